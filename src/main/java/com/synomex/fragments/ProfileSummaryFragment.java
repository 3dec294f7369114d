/*
 * Signup step that shows the team name, team URL, display name and e-mail gathered earlier, and
 * sends the flow's queued requests. onResume rebinds the four fields and fills them from the
 * FlowData presenter each time the step is shown. setupViews starts a RequestQueue built on that
 * presenter, with this fragment as its listener; an empty queue hides the progress and moves to
 * the next step, and a failure shows the message and hides the progress.
 */
package com.synomex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alphabiov3.R;
import com.synomex.flow.FlowData;
import com.synomex.signup.presenter.RequestQueue;
import com.synomex.signup.presenter.SocketRequest;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

public class ProfileSummaryFragment extends BaseSignupFragment implements SocketRequest.Listener {
    private EditText teamNameEdit, teamUrlEdit, displayNameEdit, profileNameEdit;

    /**
     * Posts to the activity's UI thread, so callers on any thread can change the loading state;
     * nothing is done without an activity.
     */
    private void setLoading(final boolean state){
        if (getSignupActivity() != null){
            getSignupActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getSignupActivity().setLoading(state);
                }
            });
        }
    }

    public ProfileSummaryFragment() {
    }

    public static ProfileSummaryFragment newInstance() {
        return new ProfileSummaryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "ProfileSummaryFragment";
    }

    private void fillFields() {
        FlowData flowData = getPresenter();

        // The answers of the earlier steps: the team's name and address, the user's name and e-mail.
        teamNameEdit.setText(flowData.getTeamName());
        // Each field is overwritten with the flow values on every resume, so edits made in the
        // fields do not survive a pause and resume.
        teamUrlEdit.setText(flowData.getTeamUrl());
        displayNameEdit.setText(flowData.getName());
        profileNameEdit.setText(flowData.getEmail());
    }

    private void initiateRequest() {
        // Without a network only a toast is shown; no progress appears and no request is made.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showToast(getActivity(), getString(R.string.err_no_connection_available_with_server));
            return;
        }

        getSignupActivity().showProgress();

        // The queue works on the same presenter that fillFields reads; completion and failure come
        // back through onQueueEmpty and onRequestFailed.
        RequestQueue queue = new RequestQueue(getPresenter());
        try {
            queue.setListener(this);
            queue.start();
        } catch (Exception e) {
            LogUtils.error("Exception Occured : ProfileSummaryFragment : initiateRequest " + e.getMessage());
            if(getSignupActivity() == null)
                return;

            getSignupActivity().hideProgress();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Passing a null root means the layout params of the layout's root are not applied when it
        // is inflated.
        return inflater.inflate(R.layout.profile_summary_fragment_layout, null);
    }

    public void bindViews(View view) {
        teamNameEdit = (EditText) view.findViewById(R.id.etTeamName);
        teamUrlEdit = (EditText) view.findViewById(R.id.etTeamUrl);
        displayNameEdit = (EditText) view.findViewById(R.id.etDisplayName);
        profileNameEdit = (EditText) view.findViewById(R.id.etProfileName);
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = this.getView();
        // Views are looked up again on every resume, before fillFields writes to them.
        bindViews(view);
        fillFields();
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_profile_summary);
    }

    @Override
    public void setupViews() {
        initiateRequest();
    }

    @Override
    public void onRequestComplete(SocketRequest socketRequest) {

    }

    @Override
    public void onQueueEmpty() {
        if(getSignupActivity() == null) return;
        getSignupActivity().hideProgress();
        getSignupActivity().showNextFragment();
    }

    @Override
    public void onRequestFailed(String aMessage, int status) {
        // The toast is shown before the activity check, so the message appears even if the signup
        // activity is gone.
        AppUtils.showToast(getActivity(), aMessage);
        if(getSignupActivity() == null){
            return;
        }
        setLoading(false);
        getSignupActivity().hideProgress();
    }
}
