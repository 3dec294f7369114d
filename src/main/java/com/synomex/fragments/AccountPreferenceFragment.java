package com.synomex.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.ActiveSessionsActivity;
import com.synomex.BaseActivity;
import com.synomex.ChangePasswordActivity;
import com.synomex.GenericPreferenceDetailsActivity;
import com.synomex.model.AuthenticatedUser;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

/**
 * The account page of the settings (GenericPreferenceDetailsActivity, preference 2): shows who is
 * signed in, and leads to changing the password, the active sessions and logging out.
 */
public class AccountPreferenceFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = AccountPreferenceFragment.class.getSimpleName();

    private void bindViews(View root) {
        AuthenticatedUser user = AuthenticatedUser.getInstance();
        if (user != null) {
            ((TextView) root.findViewById(R.id.account_name_text)).setText(user.getName());
            ((TextView) root.findViewById(R.id.account_email_text)).setText(user.getEmail());
        }
        root.findViewById(R.id.change_password_layout).setOnClickListener(this);
        root.findViewById(R.id.active_sessions_layout).setOnClickListener(this);
        root.findViewById(R.id.logout_layout).setOnClickListener(this);
    }

    /**
     * Logging out needs the server, so it is refused offline; BaseActivity.logoutUser clears the
     * local session once the server agrees.
     */
    private void confirmLogout() {
        if (!AppUtils.isNetworkAvailable(getAppContext())) {
            AppUtils.showToast(getAppContext(), R.string.network_connection_unavailable);
            return;
        }
        AppUtils.showConfirmDialog(getActivity(), R.string.msg_confirm_logout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtils.trackAction(TAG + ", confirmLogout(), OK");
                BaseActivity.logoutUser();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof GenericPreferenceDetailsActivity) {
            ((GenericPreferenceDetailsActivity) getActivity()).setToolbarTitle(getString(R.string.title_account));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_password_layout:
                LogUtils.trackAction(TAG + ", onClick(), Change password");
                startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
                break;
            case R.id.active_sessions_layout:
                LogUtils.trackAction(TAG + ", onClick(), Active sessions");
                startActivity(new Intent(getActivity(), ActiveSessionsActivity.class));
                break;
            case R.id.logout_layout:
                LogUtils.trackAction(TAG + ", onClick(), Logout");
                confirmLogout();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_account_preference, container, false);
        bindViews(root);
        return root;
    }
}
