package com.synomex;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.alphabiov3.R;
import com.synomex.model.ApiError;
import com.synomex.request.ChangePasswordClientEvent;
import com.synomex.request.ClientEvent;
import com.synomex.request.ResetDefaultPasswordClientEvent;
import com.synomex.scroll.ResponseListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ThemeUtils;

/**
 * Sets a new password. With the "firstLogin" extra it replaces the default password the server
 * reported at sign-in (resetDefaultPassword), and the login completes on RESULT_OK; otherwise it
 * changes the signed-in user's password (updatePassword).
 */
public class ChangePasswordActivity extends BaseActivity2 implements ResponseListener {

    private boolean firstLogin;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private Button changeButton;
    private ProgressBar progressBar;

    /**
     * The same rules as sign-up: a password of at least 8 characters, typed twice alike.
     */
    private boolean validate(String password) {
        if (TextUtils.isEmpty(password)) {
            passwordInput.setError(getString(R.string.error_msg_please_set_a_password));
            return false;
        }
        if (password.length() < 8) {
            passwordInput.setError(getString(R.string.error_msg_password_length_should_be_min_five_char));
            return false;
        }
        if (!password.equals(confirmPasswordInput.getText().toString())) {
            confirmPasswordInput.setError(getString(R.string.error_msg_passwords_dont_match));
            return false;
        }
        return true;
    }

    private void changePassword() {
        String password = passwordInput.getText().toString();
        if (!validate(password)) {
            return;
        }
        try {
            ClientEvent event;
            if (firstLogin) {
                ResetDefaultPasswordClientEvent resetEvent = new ResetDefaultPasswordClientEvent(this, password);
                resetEvent.setFirstLogin(true);
                event = resetEvent;
            } else {
                event = new ChangePasswordClientEvent(this, password);
            }
            event.setListener(this);
            // The reply shows a toast and may finish this screen, so it comes on the main looper.
            event.setLooper(Looper.getMainLooper());
            setLoading(true);
            event.fire();
        } catch (Exception e) {
            setLoading(false);
            AppUtils.showToast(this, e.getMessage());
        }
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        changeButton.setEnabled(!loading);
    }

    @Override
    public void onResponse(ApiError error, Object response, ClientEvent event) {
        setLoading(false);
        if (error != null) {
            AppUtils.showToast(this, error.getErrorMessage());
            return;
        }
        AppUtils.showToast(this, R.string.msg_password_changed);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstLogin = getIntent().getBooleanExtra("firstLogin", false);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A first login has to set the password; leaving returns to the sign-in screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_change_password);
        applyToolbarColor(toolbar);
        ThemeUtils.applyToolbarTheme(this, toolbar, currentUser);

        passwordInput = (EditText) findViewById(R.id.new_password);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_password);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        changeButton = (Button) findViewById(R.id.btn_change_password);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }
}
