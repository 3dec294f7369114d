/*
 * First signup step, where the user types an email address. On each text change a watcher clears
 * the error line and stores the trimmed address in the InviteSession presenter only when it
 * validates, else an empty string. It then has the signup activity refresh its button. Errors
 * appear when the field loses focus or when setupViews runs, and setupViews stores the lower-cased
 * address and moves to the next fragment only if validation passes.
 */
package com.synomex.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.signup.presenter.InviteSession;
import com.synomex.utils.AppUtils;

public class SignupEmailFragment extends BaseSignupFragment {

    private EditText emailField;
    private TextView emailErrorView;

    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Any earlier error disappears as soon as the user edits.
            emailErrorView.setText("");

            // An empty or invalid entry stores "" rather than the partial text, so the session
            // holds either a valid address or nothing.
            if (!isEmailValid()) {
                getPresenter().setEmail("");
            } else {
                String s1 = emailField.getText().toString().trim();
                getPresenter().setEmail(s1);
            }

            // Runs on every keystroke so the button text follows the current validity.
            getSignupActivity().updateButtonText();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public static SignupEmailFragment newInstance() {
        return new SignupEmailFragment();
    }

    private void prefillEmail() {
        InviteSession session = getPresenter();
        // emailField must already be bound, which is why onResume calls initViews first; setting
        // the text fires the watcher, which stores the address again.
        if (!TextUtils.isEmpty(session.getEmail())) {
            emailField.setText(session.getEmail());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigns the inherited title field; getTitle returns a different string from resources.
        title = "Signup";
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout params are not resolved against
        // the container.
        return inflater.inflate(R.layout.signup_with_email_fragment_layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are bound on every resume rather than in onViewCreated, so each listener setup
        // must tolerate running again.
        initViews(getView());
        prefillEmail();
    }

    public void initViews(View view) {
        this.emailField = (EditText) view.findViewById(R.id.etEmail);
        this.emailErrorView = (TextView) view.findViewById(R.id.tvEmailError);
        emailField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Removing first keeps repeated resumes from registering the watcher twice, which would
        // run onTextChanged twice per edit.
        emailField.removeTextChangedListener(emailWatcher);
        emailField.addTextChangedListener(emailWatcher);
        emailField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only the down event acts; returning false lets the field still handle the touch
                // and take focus.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    getSignupActivity().showTitleOnly();
                }

                return false;
            }
        });
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                // Done on the keyboard acts like the next button; returning false leaves the event
                // unconsumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    getSignupActivity().goNext(getSignupActivity().nextButton);
                }
                return false;
            }
        });
        attachFocusValidation();
        getSignupActivity().updateButtonText();
    }

    private void attachFocusValidation() {
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checks only on focus loss; a valid address sets no error text.
                if (!hasFocus) {
                    if (AppUtils.isEmpty(getEmailText()))
                        emailErrorView.setText(getResources().getString(R.string.error_msg_email_address_is_required));
                    else if (!AppUtils.isValidEmail(getEmailText()))
                        emailErrorView.setText(getResources().getString(R.string.error_msg_enter_correct_email_address));
                    else
                        return;
                }
            }
        });
    }

    private String getEmailText() {
        return emailField.getText().toString().trim();
    }

    private boolean isEmailValid() {
        String emailString = emailField.getText().toString().trim();
        if (AppUtils.isEmpty(emailString)) {
            return false;
        }

        if (!AppUtils.isValidEmail(emailString)) {
            return false;
        }

        return true;
    }

    /**
     * Same checks as isEmailValid, but this also writes the matching error message: "required" for
     * empty, "enter correct" otherwise.
     */
    public boolean validateEmail() {
        String emailString = emailField.getText().toString().trim();
        boolean isEmailValid = false;

        if (AppUtils.isEmpty(emailString)) {
            emailErrorView.setText(getResources().getString(R.string.error_msg_email_address_is_required));
            return isEmailValid;
        }

        if (!AppUtils.isValidEmail(emailString)) {
            emailErrorView.setText(getResources().getString(R.string.error_msg_enter_correct_email_address));
            return isEmailValid;
        }

        isEmailValid = true;
        return isEmailValid;
    }

    @Override
    public void setupViews() {
        if (!validateEmail()) {
            return;
        }

        storeLowerCaseEmail();
        getSignupActivity().showNextFragment();
    }

    private void storeLowerCaseEmail() {
        getPresenter().setEmail(emailField.getText().toString().toLowerCase().trim());
    }

    @Override
    public String getTitle() {
        return getString(R.string.label_create_team);
    }
}
