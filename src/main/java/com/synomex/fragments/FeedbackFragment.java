/*
 * Lets the user type feedback and send it from the toolbar. The send item checks that the text is
 * not blank, then fires a UserFeedbackEvent whose callback runs on the main looper, shows a
 * sending toast and goes back at once. onResponse later shows either the server's error message or
 * a success message as a toast. The instance is retained across configuration changes and adds its
 * own options menu.
 */
package com.synomex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alphabiov3.R;
import com.synomex.CommonActivity;
import com.synomex.model.ApiError;
import com.synomex.request.ClientEvent;
import com.synomex.request.UserFeedbackEvent;
import com.synomex.scroll.ResponseListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;

public class FeedbackFragment extends BaseFragment implements ResponseListener {

    public static final String TAG = FeedbackFragment.class.getSimpleName();
    private CheckBox copyCheckBox;
    private EditText feedbackInput;

    /**
     * Creates the fragment and places it in R.id.container through ChatUtils.
     */
    public static FeedbackFragment newInstance(Context context, boolean forward) {
        FeedbackFragment fragment = new FeedbackFragment();
        ChatUtils.replaceFragment(TAG, R.id.container, fragment, context, forward);
        return fragment;
    }

    private void bindViews(View root){
        copyCheckBox = (CheckBox) root.findViewById(R.id.chkbox);
        feedbackInput = (EditText) root.findViewById(R.id.editFeedback);
    }

    /**
     * A blank entry only shows a toast and keeps the screen open. If building or firing the event
     * throws, the exception is logged, its message is shown as a toast, and the screen also stays
     * open. The back step runs only after a successful fire.
     */
    private void sendFeedback(){
        String feedback = feedbackInput.getText().toString();
        if (AppUtils.isBlank(feedback)) {
            AppUtils.showToast(getAppContext(), R.string.msg_comment_empty);
        } else {
            try {
                UserFeedbackEvent event = new UserFeedbackEvent(getAppContext(), feedback, null);
                event.setListener(this);
                event.setLooper(Looper.getMainLooper());
                event.fire();
                AppUtils.showToast(getAppContext(), R.string.msg_sending_feedback);
                getActivity().onBackPressed();
            } catch (Exception e) {
                LogUtils.logThrowable(TAG, e);
                AppUtils.showToast(getAppContext(), e.getMessage());
            }
        }
    }

    /**
     * Needs the host activity to be a CommonActivity; it is called from onActivityCreated, once
     * the activity is attached.
     */
    public void setActionBarTitle() {
        ((CommonActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.navdrawer_item_feedback));
    }


    /**
     * An error takes precedence over data, and when both are null nothing is shown.
     */
    @Override
    public void onResponse(ApiError error, Object data, ClientEvent req) {
        if (error != null) {
            AppUtils.showToast(getAppContext(), error.getErrorMessage());
        } else if (data != null) {
            AppUtils.showToast(getAppContext(), R.string.msg_success_feedback);
        }

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle();
    }

    /**
     * setHasOptionsMenu(true) is what makes onCreateOptionsMenu and onOptionsItemSelected run for
     * this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the compose mail menu with its attachment item hidden, leaving the send item.
        inflater.inflate(R.menu.compose_mail_menu, menu);
        menu.findItem(R.id.menu_attachment_file).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_feedback_layout, container, false);
        bindViews(root);
        return root;
    }

    /**
     * Home hides the keyboard and then falls through to the base handling; send is handled and
     * consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.debug(TAG + ", onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, true));
        switch (item.getItemId()) {
            case android.R.id.home:
                AppUtils.hideKeyboard(getActivity(), feedbackInput.getWindowToken());
                break;
            case R.id.menu_send:
                sendFeedback();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
