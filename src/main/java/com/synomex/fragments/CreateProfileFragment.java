/*
 * Collects a display name and a password with its confirmation during signup, writing values into
 * the shared presenter both as the user types and when the step is submitted. Views are looked up
 * and listeners attached in onResume, after which stored presenter values are copied back into the
 * fields. Errors appear in three text views: the focus listener checks a field when it loses
 * focus, the text watcher clears all errors on any edit, and validateInputs repeats the checks in
 * order before setupViews saves and moves on.
 */
package com.synomex.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.flow.FlowData;
import com.synomex.signup.presenter.InviteSession;
import com.synomex.utils.AppUtils;

public class CreateProfileFragment extends BaseSignupFragment {
	private EditText nameInput;
	private TextView nameError;
	private EditText passwordInput;
	private TextView passwordError;
	private EditText confirmPasswordInput;
	private TextView confirmPasswordError;
	
	public static CreateProfileFragment newInstance() {
		CreateProfileFragment fragment = new CreateProfileFragment();
	
		return fragment;		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "CreateProfileFragment";
	}
	
	@Override
	public String getTitle() {
		return getString(R.string.title_create_profile);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		// With a null root, the layout's root params are not resolved against a parent view.
		return inflater.inflate(R.layout.create_profile_fragment_layout, null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Binding runs on every resume, so the fields are always looked up from the current view
		// before populateFields uses them.
		bindViews(getView());
		populateFields();
	}

	private void populateFields() {
		InviteSession presenter = getPresenter();
		if(!TextUtils.isEmpty(presenter.getName())) {
			// Setting text here fires the text watcher, which writes the trimmed name back into
			// the presenter.
			nameInput.setText(presenter.getName());
		}
		// The password field is filled only when a stored password exists.
		if(!TextUtils.isEmpty(presenter.getPassword())) {
			passwordInput.setText(presenter.getPassword());
		}
	}
	
	/**
	 * Surrounding spaces are ignored on both sides, so "secret12 " matches "secret12".
	 */
	private boolean passwordsMatch() {
		return passwordInput.getText().toString().trim().equals(
				confirmPasswordInput.getText().toString().trim());
	}
	
	/**
	 * Stores the raw name and the trimmed password. textWatcher stores trimmed values.
	 */
	private void saveFields() {
		FlowData dp = getPresenter();
		dp.setName(nameInput.getText().toString());
		dp.setPassword(passwordInput.getText().toString().trim());
	}
	
	@Override
	public void setupViews() {
		if(!validateInputs()) {
			return;
		}
		saveFields();
		getSignupActivity().showNextFragment();
	}

	public void bindViews(View view) {		
		nameError = (TextView) view.findViewById(R.id.tvErrorName);
		passwordError = (TextView) view.findViewById(R.id.tvErrorPassword);
		confirmPasswordError = (TextView) view.findViewById(R.id.tvErrorCnfPassword);
		nameInput = (EditText) view.findViewById(R.id.etName);
		nameInput.setSingleLine();
		AppUtils.applyDefaultFilters(nameInput);
		passwordInput = (EditText) view.findViewById(R.id.etPassword);
		confirmPasswordInput = (EditText) view.findViewById(R.id.etCnfPassword);		
		nameInput.addTextChangedListener(textWatcher);
		passwordInput.addTextChangedListener(textWatcher);
		confirmPasswordInput.addTextChangedListener(textWatcher);
		nameInput.setOnFocusChangeListener(focusListener);
		passwordInput.setOnFocusChangeListener(focusListener);
		confirmPasswordInput.setOnFocusChangeListener(focusListener);
	}
	
	private TextWatcher textWatcher = new TextWatcher() {		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// All three errors are cleared on any edit in any of the fields, so a message never
			// outlives the text it was about.
			nameError.setText("");
			passwordError.setText("");
			confirmPasswordError.setText("");
			String name = nameInput.getText().toString().trim();
			String password = passwordInput.getText().toString().trim();
			String confirmPassword = confirmPasswordInput.getText().toString().trim();
			getPresenter().setName(name);
			// The password is stored only once both fields have text; it is not compared with the
			// confirmation here, that check is left to validation.
			if(!TextUtils.isEmpty(confirmPassword) && !TextUtils.isEmpty(password)) {
				getPresenter().setPassword(password);
			}
			// Lets the host activity refresh its button label after the presenter values change.
			getSignupActivity().updateButtonText();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {	
			// Each field is checked only as focus leaves it, and only its own error view is set;
			// the first failing check returns, so one message shows per field.
			if(!hasFocus) {
				if(v == nameInput) {
					if (AppUtils.isEmpty(nameInput.getText().toString())) {
						nameError.setText(getResources().getString(
								R.string.error_msg_please_enter_name));
						return;
					}
				}
				if(v == passwordInput) {
					if(AppUtils.isEmpty(passwordInput.getText().toString())) {
						passwordError.setText(getResources().getString(
								R.string.error_msg_please_set_a_password));
						return;
					}
					// Counts the untrimmed text, so leading or trailing spaces count toward the 8
					// characters.
					if(passwordInput.getText().toString().length() < 8) {
						passwordError.setText(getResources().getString(
								R.string.error_msg_password_length_should_be_min_five_char));
						return;
					}
				}
				
				if(v == confirmPasswordInput) {
					if(!passwordsMatch()) {
						confirmPasswordError.setText(getResources().getString(
								R.string.error_msg_passwords_dont_match));
					}
				}				
			}
		}
	};
	
	/**
	 * Stops at the first failure, so at most one error shows per submit. The length check counts
	 * the untrimmed text: " abc123 " has 8 characters and passes although its trimmed form has 6.
	 */
	public boolean validateInputs() {
		String name = nameInput.getText().toString();
		String password = passwordInput.getText().toString();
		if (AppUtils.isEmpty(name)) {
			nameError.setText(getResources().getString(
					R.string.error_msg_please_enter_name));
			return false;
		}
		if (TextUtils.isEmpty(password.trim())) {
			passwordError.setText(getResources().getString(
					R.string.error_msg_please_set_a_password));
			return false;
		}
		if (password.length() < 8) {
			passwordError.setText(getResources().getString(
					R.string.error_msg_password_length_should_be_min_five_char));
			return false;
		}
		if (!passwordsMatch()) {
			confirmPasswordError.setText(getResources().getString(
					R.string.error_msg_passwords_dont_match));
			return false;
		}
		return true;
	}
}
