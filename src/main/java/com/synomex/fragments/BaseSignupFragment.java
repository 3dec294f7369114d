/*
 * Base for signup screens hosted by SignupAppCompActivity: once the activity is created, the
 * subclass's getTitle value is pushed to the activity's screen title, and getPresenter hands out
 * the activity's InviteSession model. Subclasses must supply setupViews and getTitle.
 */
package com.synomex.fragments;

import android.os.Bundle;
import android.view.View;

import com.synomex.SignupAppCompActivity;
import com.synomex.signup.presenter.InviteSession;

public abstract class BaseSignupFragment extends BaseSearchFragment {


    /**
     * Static, so one value is shared by every signup fragment; it starts as null.
     */
    public static String title = null;
    public int orientation;


    public abstract void setupViews();

    public abstract String getTitle();

    protected InviteSession getPresenter() {
        // Returns null when detached or hosted by any other activity, since instanceof is false
        // for null.
        if (!(getActivity() instanceof SignupAppCompActivity)) {
            return null;
        }
        SignupAppCompActivity activity = (SignupAppCompActivity) getActivity();
        return activity.getModel();
    }

    /**
      * Returns the hosting signup activity
      * @return SignupAppCompActivity
      */
    public SignupAppCompActivity getSignupActivity() {
        return ((SignupAppCompActivity) super.getActivity());
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Unlike getPresenter, this cast does not check the host type.
        SignupAppCompActivity activity = (SignupAppCompActivity) getActivity();
        activity.setScreenTitle(getTitle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orientation = this.getResources().getConfiguration().orientation;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
