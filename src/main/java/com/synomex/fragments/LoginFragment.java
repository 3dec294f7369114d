/*
 * Drives a three-step login flow, where LoginMode chooses among entering an email, entering a
 * password and requesting a password reset. The host signup activity calls setupViews on "next".
 * It validates the input and fires network requests. Most of them report back to onFinish, which
 * picks the next step from the type of ClientEvent that finished. The email, domain and
 * organization list are kept in the shared presenter so later steps and fragments can read them.
 * Views are looked up again in every onResume, so bindViews and setLoginMode run on each resume,
 * while onCreate must read the mode first because getTitle and validate depend on it.
 */
package com.synomex.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.AuthenticationActivity;
import com.synomex.ChangePasswordActivity;
import com.synomex.SignupAppCompActivity;
import com.synomex.integration.OrgSettingsDao;
import com.synomex.scroll.ResponseListener;
import com.synomex.model.ApiError;
import com.synomex.request.ClientEvent;
import com.synomex.request.DefaultPasswordStatusRequest;
import com.synomex.request.LoginClientEvent;
import com.synomex.request.ResetPasswordRequest;
import com.synomex.request.SyncOsRequest;
import com.synomex.request.UserOrganizationsRequest;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginFragment extends BaseSignupFragment implements ResponseListener {
    public enum LoginMode {
        EMAIL, PASSWORD, RESET_PASSWORD
    }

    /**
     * Read from the "loginmode" argument in onCreate and applied to the views on every resume by
     * setLoginMode. getTitle switches on it, so it has to be set before the title is requested.
     */
    public LoginMode loginMode;
    /**
     * Obtained from the host activity in onCreate. It shows the keyboard for the password field
     * and toggles it when "forgot password" is tapped.
     */
    private InputMethodManager inputMethodManager;
    private EditText emailField, passwordField, domainField;
    private TextView forgotPasswordText;
    public TextView errorText, emailExampleText;

    /**
     * Stores the mode in the arguments under the same "loginmode" key that readLoginMode reads
     * back, so the mode survives when the fragment is re-created.
     */
    public static LoginFragment newInstance(LoginMode loginMode) {
        LoginFragment fragment = new LoginFragment();

        Bundle args = new Bundle();
        args.putSerializable("loginmode", loginMode);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Handles a successful UserOrganizationsRequest. It expects a JSONObject holding an
     * "organizations" array. With a fixed domain, any non-empty array sets the email and a
     * hard-coded domain and moves on. Otherwise it collects the non-null entries and prefetches
     * each logo thumbnail. For example, [null, {"subdomain":"a"}] gives one entry and logs
     * straight into "a", while two entries become the presenter's items and the next fragment
     * shows them. Any exception, such as a missing key or a failed cast, is only printed.
     */
    private void handleOrganizations(Object object) {
        if (null != object) {
            try {
                final JSONArray organizations = ((JSONObject) object).getJSONArray("organizations");
                // An empty array means no team was found for the email. The message appears inline
                // when the email field is bound, and as a toast otherwise.
                if (organizations == null || organizations.length() == 0) {
                    if (emailField != null) {
                        errorText.setText(getResources().getString(AppUtils.hasFixedDomain() ?
                                R.string.error_msg_user_is_not_associated_with_team :
                                R.string.error_msg_user_is_not_associated_with_any_team));
                    } else {
                        AppUtils.showToast(getSignupActivity(),
                                AppUtils.hasFixedDomain() ? R.string.error_msg_user_is_not_associated_with_team :
                                        R.string.error_msg_user_is_not_associated_with_any_team);
                    }
                    return;
                }

                if (AppUtils.hasFixedDomain()) {
                    getPresenter().setEmail(emailField.getText().toString().trim());
                    getPresenter().setDomain("entrecapv7org");
                    getSignupActivity().showNextFragment();
                    return;
                }

                ArrayList<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < organizations.length(); i++) {
                    if (!organizations.isNull(i)) {
                        final String logoThumbnailObject = (String) AppUtils.getJsonValue(organizations.getJSONObject(i), "logoThumbnail");
                        if (!TextUtils.isEmpty(logoThumbnailObject)) {
                            AppUtils.prefetchImage(logoThumbnailObject);
                        }
                        list.add(organizations.getJSONObject(i));
                    }
                }
                // A single team is logged into directly
                if (list.size() == 1) {
                    final String subdomain = (String) AppUtils.getJsonValue(list.get(0), "subdomain");
                    // When the single entry has no subdomain, it falls through and is shown as a
                    // one-item list, the same way several entries are.
                    if (!TextUtils.isEmpty(subdomain)) {
                        loginToTeam(subdomain);
                        return;
                    }
                }

                getPresenter().setItems(list);
                getSignupActivity().showNextFragment();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Locks the form and the next button, then fires a SyncOsRequest for the trimmed email and the
     * chosen team. This request has its own listener instead of the fragment's onFinish, so it
     * skips the visibility check. On error it re-enables everything and hides progress. On success
     * it imports the org settings, marks them loaded and calls finishLogin(team). Progress is
     * hidden only after finishLogin returns, which may already have started another request.
     */
    private void loginToTeam(final String team) {
        setFormEnabled(false);

        getSignupActivity().setNextButtonEnabled(false);
        getSignupActivity().showProgress();
        try {
            SyncOsRequest request = new SyncOsRequest(getActivity(), emailField.getText().toString().trim(), team);
            request.setListener(new ResponseListener() {
                @Override
                public void onFinish(ApiError apiError, Object object, ClientEvent clientEvent) {
                    setFormEnabled(true);

                    getSignupActivity().setNextButtonEnabled(true);

                    if (null != apiError) {
                        getSignupActivity().hideProgress();
                        return;
                    }

                    OrgSettingsDao.importSettings((JSONObject) object);

                    SettingsManager.getSettings().setOrgSettingsLoaded(true);

                    finishLogin(team);

                    getSignupActivity().hideProgress();
                }
            });
            request.setLooper(Looper.getMainLooper());
            request.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each field is null-checked, so async callbacks can call this even when bindViews has not run
     * or a view is missing.
     */
    private void setFormEnabled(boolean enabled) {
        if (emailField != null) {
            emailField.setEnabled(enabled);
        }
        if (passwordField != null) {
            passwordField.setEnabled(enabled);
        }
        if (domainField != null) {
            domainField.setEnabled(enabled);
        }
        if (forgotPasswordText != null) {
            forgotPasswordText.setEnabled(enabled);
        }
    }

    /**
     * Returns true only when flag T is set, teamId is non-empty and the network is up. In that
     * case fetchConfig has been started and login finishes inside its callback, not here. With no
     * network it shows a toast and returns false. With the flag off or an empty team it returns
     * false silently, so finishLogin continues on its normal path. For example, flag T with team
     * "acme" and network gives true.
     */
    private boolean refreshSession(String teamId) {
        if (SettingsManager.getSettings().isFlagT() && !TextUtils.isEmpty(teamId)) {
            if (AppUtils.isNetworkAvailable(App.getInstance().getApplicationContext())) {
                getSignupActivity().showProgress();
                AppUtils.fetchConfig(new ResponseListener() {
                    @Override
                    public void onFinish(ApiError apiError, Object o, ClientEvent clientEvent) {
                        if (null != apiError) {
                            // The callback can arrive after the fragment has detached. Then
                            // getActivity is null and no view is touched.
                            if (null != getActivity()) {
                                getSignupActivity().hideProgress();

                                getSignupActivity().setNextButtonEnabled(true);

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setFormEnabled(true);
                                    }
                                });
                            }
                            return;
                        }

                        // Only a non-null config result goes on to loginWithPassword, which is
                        // posted to the UI thread.
                        if (null != o && null != getActivity()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loginWithPassword();
                                }
                            });
                        }
                    }
                });
            } else {
                AppUtils.showToast(App.getInstance().getApplicationContext(), R.string.network_connection_not_available);
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Completes the email step for a team. When refreshSession has started a config refresh, only
     * the domain is stored here. An empty team locks the form and looks up the email's
     * organizations. A non-empty team stores the email and domain and shows the next fragment, and
     * the presenter is advanced first only when the domain is not fixed.
     */
    private void finishLogin(final String team) {
        if (refreshSession(team)) {
            getPresenter().setDomain(team);
            return;
        }

        if (TextUtils.isEmpty(team)) {
            setFormEnabled(false);

            getSignupActivity().setNextButtonEnabled(false);

            verifyEmail();
        } else {
            getPresenter().setEmail(emailField.getText().toString().trim());
            getPresenter().setDomain(team);
            if (!AppUtils.hasFixedDomain()) {
                getSignupActivity().getPresenter().next();
            }
            getSignupActivity().showNextFragment();
        }
    }

    /**
     * In reset mode only, copies the email kept in the presenter by the earlier email step, so the
     * user need not type it again. It runs from onResume after bindViews has assigned emailField.
     */
    private void prefillEmailForReset() {
        if (loginMode == LoginMode.RESET_PASSWORD) {
            emailField.setText(getPresenter().getEmail());
        }
    }

    private void readLoginMode() {
        loginMode = (LoginMode) getArguments().getSerializable("loginmode");
    }

    /**
     * Each hint uses the matching settings value when it is not blank, and falls back to a string
     * resource otherwise.
     */
    private void setHints() {
        emailField.setHint(AppUtils.isBlank(SettingsManager.getSettings().getPrivacyUrl())
                ? AppUtils.getString(R.string.hint_enter_your_work_email)
                : SettingsManager.getSettings().getPrivacyUrl());
        passwordField.setHint(AppUtils.isBlank(SettingsManager.getSettings().getTermsUrl())
                ? AppUtils.getString(R.string.hint_enter_your_password)
                : SettingsManager.getSettings().getTermsUrl());
        emailExampleText.setHint(AppUtils.isBlank(SettingsManager.getSettings().getSupportUrl())
                ? AppUtils.getString(R.string.hint_demo_example)
                : SettingsManager.getSettings().getSupportUrl());
    }

    /**
     * When offline, it re-enables the form and the next button, because finishLogin disabled them
     * before calling here. Otherwise it stores the trimmed email and fires
     * UserOrganizationsRequest, whose reply goes through onFinish to handleOrganizations.
     */
    private void verifyEmail() {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showToast(getActivity(), getString(R.string.err_no_connection_available_with_server));
            setFormEnabled(true);
            getSignupActivity().setNextButtonEnabled(true);
            return;
        }

        getSignupActivity().showProgress();

        getPresenter().setEmail(emailField.getText().toString().trim());
        try {
            final UserOrganizationsRequest request = new UserOrganizationsRequest(getSignupActivity(), getPresenter().getEmail());
            request.setListener(this);
            request.setLooper(Looper.getMainLooper());
            request.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First lookup for the entered email when settings are not configured. The SyncOsRequest
     * carries only the email. Its reply reaches onFinish's SyncOsRequest branch, which imports
     * settings and calls finishLogin with the shared key now in settings. An empty key there leads
     * on to verifyEmail.
     */
    private void lookupTeamsByEmail() {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showToast(getActivity(), getString(R.string.err_no_connection_available_with_server));
            setFormEnabled(true);
            getSignupActivity().setNextButtonEnabled(true);
            return;
        }
        setFormEnabled(false);

        getSignupActivity().setNextButtonEnabled(false);

        getSignupActivity().showProgress();
        try {
            final SyncOsRequest request = new SyncOsRequest(getActivity(), emailField.getText().toString().trim());
            request.setListener(this);
            request.setLooper(Looper.getMainLooper());
            request.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the entered password to ask whether it is still a default password. The reply is
     * handled in onFinish's DefaultPasswordStatusRequest branch. If building or firing the request
     * throws, the error is logged and its message shown as a toast.
     */
    private void checkDefaultPassword() {
        try {
            getSignupActivity().showProgress();

            setFormEnabled(false);

            getSignupActivity().setNextButtonEnabled(false);

            final DefaultPasswordStatusRequest request = new DefaultPasswordStatusRequest(getSignupActivity(), passwordField.getText().toString());
            request.setListener(this);
            request.setLooper(Looper.getMainLooper());
            request.fire();
        } catch (Exception e) {
            LogUtils.logThrowable(AuthenticationActivity.class.getSimpleName(), e);
            AppUtils.showToast(getSignupActivity(), e.getMessage());
        }
    }

    /**
     * Uses the trimmed email from the field and the domain stored in the presenter during the
     * email step. On success, onFinish calls onPasswordResetSuccess.
     */
    private void resetPassword() {
        try {
            getSignupActivity().showProgress();

            ResetPasswordRequest resetPasswordReq = new ResetPasswordRequest(getSignupActivity(),
                    emailField.getText().toString().trim(), getPresenter().getDomain());
            resetPasswordReq.setListener(this);
            resetPasswordReq.setLooper(Looper.getMainLooper());
            resetPasswordReq.fire();
        } catch (Exception e) {
            LogUtils.logThrowable(AuthenticationActivity.class.getSimpleName(), e);
            AppUtils.showToast(getSignupActivity(), e.getMessage());
        }
    }

    /**
     * Takes the email from the presenter rather than the field, because the email field is hidden
     * in PASSWORD mode. The password is sent untrimmed, together with the presenter's domain and
     * the stored auth key. The form is disabled only after fire() returns, so an exception skips
     * that step and shows a toast instead.
     */
    private void loginWithPassword() {
        try {
            getSignupActivity().showProgress();
            getSignupActivity().setNextButtonEnabled(false);
            LoginClientEvent loginReq = new LoginClientEvent(App.getInstance().getApplicationContext(),
                    getPresenter().getEmail(), passwordField.getText().toString());

            loginReq.setDomain(getPresenter().getDomain());
            loginReq.setAuthKey(SettingsManager.getSettings().getAuthKey());
            loginReq.setListener(this);
            loginReq.setLooper(Looper.getMainLooper());
            loginReq.fire();

            setFormEnabled(false);
        } catch (Exception e) {
            LogUtils.logThrowable(LoginFragment.class.getSimpleName(), e);
            AppUtils.showToast(getActivity(), e.getMessage());
        }
    }

    /**
     * Starts SignupAppCompActivity with mode 102, the same extra LandingFragment sends for its
     * login button.
     */
    private void openSignup() {
        Intent intent = new Intent(getActivity(), SignupAppCompActivity.class);
        intent.putExtra("mode", 102);
        startActivity(intent);
    }

    /**
     * Shows the toast and finishes the current activity before starting a fresh
     * SignupAppCompActivity.
     */
    private void onPasswordResetSuccess() {
        AppUtils.showToast(getSignupActivity(), R.string.success_msg_for_reset_password);
        getSignupActivity().finish();
        openSignup();
    }

    /**
     * Handles "next" for the current mode after validate passes. EMAIL stores the email, then
     * looks up teams if settings are unconfigured, or else finishes login with the stored shared
     * key. RESET_PASSWORD sends the reset request. PASSWORD shows progress, disables the form and
     * refreshes config. Once the config arrives, it posts loginWithPassword to the UI thread. When
     * offline, it only shows a toast.
     */
    @Override
    public void setupViews() {
        if (!validate()) return;

        if (loginMode == LoginMode.EMAIL) {
            getPresenter().setEmail(emailField.getText().toString().trim());
            if (!SettingsManager.isConfigured()) {
                lookupTeamsByEmail();
            } else {
                finishLogin(SettingsManager.getSettings().getSharedKey());
            }
        } else if (loginMode == LoginMode.RESET_PASSWORD) {
            resetPassword();
        } else {
            if (!validate()) return;

            if (AppUtils.isNetworkAvailable(App.getInstance().getApplicationContext())) {
                getSignupActivity().showProgress();

                setFormEnabled(false);

                AppUtils.fetchConfig(new ResponseListener() {
                    @Override
                    public void onFinish(ApiError apiError, Object o, ClientEvent clientEvent) {
                        if (null != apiError) {
                            if (null != getActivity()) {
                                getSignupActivity().hideProgress();

                                getSignupActivity().setNextButtonEnabled(true);

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setFormEnabled(true);
                                    }
                                });
                            }

                            return;
                        }

                        if (null != o && null != getActivity()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loginWithPassword();
                                }
                            });
                        }
                    }
                });
            } else {
                AppUtils.showToast(App.getInstance().getApplicationContext(), R.string.network_connection_not_available);
            }
        }
    }

    /**
     * Shared callback for every request fired with this fragment as listener. A response that
     * arrives while the fragment is not visible is dropped. Otherwise progress is hidden and the
     * form and button are re-enabled first. Branches that start another request, such as
     * checkDefaultPassword or finishLogin, disable them again.
     */
    @Override
    public void onFinish(final ApiError apiError, Object object, ClientEvent clientEvent) {
        if (!isVisible()) {
            LogUtils.debug(title + " : onFinish UI is not live");
            return;
        }

        getSignupActivity().hideProgress();
        setFormEnabled(true);
        getSignupActivity().setNextButtonEnabled(true);

        if (null != apiError) {
            // For a login error with the password field bound, status -1 shows unable_to_login and
            // every other code shows invalid_login, so 500 also gives invalid_login. Without the
            // field, the server's own message appears as a toast.
            if (clientEvent instanceof LoginClientEvent) {
                if (passwordField == null) {
                    AppUtils.showToast(App.getInstance().getApplicationContext(), apiError.getErrorMessage());
                } else {
                    int resId = R.string.invalid_login;
                    if (apiError.getStatusCode() == 500) {
                        resId = R.string.invalid_login;
                    } else if (apiError.getStatusCode() == -1) {
                        resId = R.string.unable_to_login;
                    }
                    errorText.setText(getString(resId));
                }
            } else if (clientEvent instanceof ResetPasswordRequest) {
                // A reset error shows text only for status 501. Other reset errors leave the
                // screen unchanged.
                if (apiError.getStatusCode() == 501) {
                    errorText.setText(getString(AppUtils.hasFixedDomain()
                            ? R.string.error_msg_user_is_not_associated_with_team
                            : R.string.error_msg_user_is_not_associated_with_any_team));
                }
            }

            return;
        }

        // After a successful login, flag T goes straight to the main activity, and otherwise the
        // default-password check runs first.
        if (clientEvent instanceof LoginClientEvent) {
            if (SettingsManager.getSettings().isFlagT()) {
                SignupAppCompActivity.launchMainActivity(getActivity());
            } else {
                checkDefaultPassword();
            }
        } else if (clientEvent instanceof UserOrganizationsRequest) {
            handleOrganizations(object);
        } else if (clientEvent instanceof ResetPasswordRequest) {
            // The host can be gone by the time a reset reply arrives, and then the success
            // handling is skipped.
            if (getSignupActivity() == null) {
                return;
            }

            getSignupActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPasswordResetSuccess();
                }
            });
        } else if (clientEvent instanceof DefaultPasswordStatusRequest) {
            // Parses the reply from its string form. A true "defaultPassword" opens
            // ChangePasswordActivity with firstLogin for request code 102, and onActivityResult
            // handles the result. A missing key throws and is printed, so neither screen opens.
            try {
                final JSONObject jsonObject = new JSONObject(object.toString());
                final boolean resetPasswordEnabled = jsonObject.getBoolean("defaultPassword");
                if (resetPasswordEnabled) {
                    Intent intent = new Intent(getSignupActivity(), ChangePasswordActivity.class);
                    intent.putExtra("firstLogin", true);
                    startActivityForResult(intent, 102);
                } else {
                    SignupAppCompActivity.launchMainActivity(getActivity());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (clientEvent instanceof SyncOsRequest) {
            try {
                OrgSettingsDao.importSettings((JSONObject) object);

                finishLogin(SettingsManager.getSettings().getSharedKey());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps each mode to a title string. loginMode must be non-null, since a Java switch on a null
     * enum throws NullPointerException.
     */
    @Override
    public String getTitle() {
        String title = null;
        switch (loginMode) {
            case EMAIL:
                title = getString(R.string.label_login);
                break;
            case PASSWORD:
                title = getString(R.string.title_password);
                break;
            case RESET_PASSWORD:
                title = getString(R.string.label_reset_password);
                break;
        }

        return title;
    }

    /**
     * Runs on every resume. It assigns all views and attaches textWatcher to three fields. The
     * keyboard's done action on the email field triggers the host's next button, touching it
     * collapses the header to the title only, and losing focus checks each field and writes any
     * problem to errorText. "Forgot password" pushes a RESET_PASSWORD instance onto the presenter
     * and shows it. The host's button text is refreshed last, after all fields are set up.
     */
    public void bindViews(View view) {
        emailField = (EditText) view.findViewById(R.id.etEmail);
        passwordField = (EditText) view.findViewById(R.id.etPassword);
        domainField = (EditText) view.findViewById(R.id.etDomain);
        forgotPasswordText = (TextView) view.findViewById(R.id.tvForgotPwd);
        errorText = (TextView) view.findViewById(R.id.tvErrorText);
        emailExampleText = (TextView) view.findViewById(R.id.tvEmailExample);

        emailField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        emailField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        domainField.addTextChangedListener(textWatcher);

        if (AppUtils.isBrandedBuild()) {
            forgotPasswordText.setTextColor(getResources().getColor(R.color.color_primary));
        }

        setHints();

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    getSignupActivity().goNext(getSignupActivity().nextButton);
                }
                return false;
            }
        });

        emailField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    getSignupActivity().showTitleOnly();
                }

                return false;
            }
        });

        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // A blank email reports "required" and returns, so only a non-blank email is
                    // checked for format.
                    if (AppUtils.isBlank(emailField.getText().toString().trim())) {
                        errorText.setText(getResources().getString(R.string.error_msg_email_is_required));
                        return;
                    }

                    if (!AppUtils.isValidEmail(emailField.getText().toString().trim())) {
                        errorText.setText(getResources().getString(R.string.error_msg_please_enter_correct_email));
                    }
                }
            }
        });

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (AppUtils.isBlank(passwordField.getText().toString())) {
                        errorText.setText(getResources().getString(R.string.err_please_enter_password));
                    }
                }
            }
        });

        domainField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (AppUtils.isBlank(domainField.getText().toString())) {
                        errorText.setText(getResources().getString(R.string.error_msg_team_domain_is_required));
                    }
                }
            }
        });

        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.trackAction(BaseSignupFragment.title + ", onClick(), forgot password");
                // Both show flags are passed to toggleSoftInput with a bitwise OR.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED | InputMethodManager.SHOW_IMPLICIT, 0);
                getSignupActivity().getPresenter().push(LoginFragment.newInstance(LoginMode.RESET_PASSWORD));
                getSignupActivity().showNextFragment();
            }
        });

        getSignupActivity().updateButtonText();
    }

    /**
     * The domain field is always hidden. EMAIL and RESET_PASSWORD show the email field and example
     * and hide the password field and the forgot link. PASSWORD hides the email field and example,
     * shows the password field with focus and keyboard, and shows the forgot link. viewToGone is
     * assigned in both branches, so it is never null when hidden.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setLoginMode(LoginMode loginMode) {
        this.loginMode = loginMode;

        getSignupActivity().setBackButtonVisible(true);
        getSignupActivity().setNextButtonVisible(true);

        this.domainField.setVisibility(View.GONE);

        View viewToGone = null;
        if (loginMode == LoginMode.EMAIL
                || loginMode == LoginMode.RESET_PASSWORD) {
            emailField.setVisibility(View.VISIBLE);
            emailExampleText.setVisibility(View.VISIBLE);
            passwordField.setVisibility(View.GONE);
            viewToGone = forgotPasswordText;
        } else {
            emailField.setVisibility(View.GONE);
            passwordField.setVisibility(View.VISIBLE);
            passwordField.requestFocus();
            inputMethodManager.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
            forgotPasswordText.setVisibility(View.VISIBLE);
            viewToGone = this.emailExampleText;
        }

        viewToGone.setVisibility(View.GONE);
    }

    public boolean validate() {
        try {
            if (loginMode == LoginMode.EMAIL
                    || loginMode == LoginMode.RESET_PASSWORD) {
                String email = emailField.getText().toString().trim();
                if (AppUtils.isBlank(email)) {
                    errorText.setText(getResources().getString(R.string.error_msg_email_is_required));
                    return false;
                }
                if (!AppUtils.isValidEmail(email)) {
                    errorText.setText(getResources().getString(R.string.error_msg_please_enter_correct_email));
                    return false;
                }
            } else {
                if (TextUtils.isEmpty(passwordField.getText().toString())) {
                    errorText.setText(getResources().getString(R.string.err_please_enter_password));
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Only the email modes can return false. PASSWORD always returns true.
     */
    public boolean isEmailProvided() {
        if ((loginMode == LoginMode.EMAIL || loginMode == LoginMode.RESET_PASSWORD)
                && AppUtils.isBlank(emailField.getText().toString().trim())) {
            return false;
        }

        return true;
    }

    public LoginMode getLoginMode() {
        return loginMode;
    }

    /**
     * Any RESULT_OK opens the main activity, whatever the request code, and other results leave
     * the screen as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            SignupAppCompActivity.launchMainActivity(getActivity());
        }
    }

    /**
     * Sets the shared title used in log messages, and reads the mode before anything else uses it.
     * getActivity must be non-null here to fetch the input service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = "LoginFragment";

        readLoginMode();
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Any edit in a watched field clears the error message and lets the host refresh its button
     * text. The other two callbacks do nothing.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            errorText.setText("");
            getSignupActivity().updateButtonText();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Only inflates the layout. Views are bound later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment_layout, null);

        return view;
    }

    /**
     * bindViews must run first, because prefillEmailForReset and setLoginMode use the fields it
     * assigns. errorText is cleared last so the screen opens with no message.
     */
    @Override
    public void onResume() {
        super.onResume();

        bindViews(getView());

        prefillEmailForReset();

        setLoginMode(loginMode);

        errorText.setText("");
    }
}
