/*
 * Drives a sequence of signup or sign-in fragments that the constructor picks from the Mode, with
 * index pointing at the step on screen. next and previous move index by one and return null
 * instead of leaving the list. push inserts a step so that next shows it. The shared InviteSession
 * collects the answers that isCurrentStepComplete checks before canAdvance lets the flow move on.
 */
package com.synomex.flow;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.synomex.fragments.BaseSignupFragment;
import com.synomex.fragments.CreateProfileFragment;
import com.synomex.fragments.CreateTeamFragment;
import com.synomex.fragments.DomainListFragment;
import com.synomex.fragments.InvitePeopleListFragment;
import com.synomex.fragments.LoginFragment;
import com.synomex.fragments.ProfileSummaryFragment;
import com.synomex.fragments.SignupEmailFragment;
import com.synomex.signup.presenter.InviteSession;
import com.synomex.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SignupFlow {

    public enum Mode {
        SIGNUP_MOBILE,
        SIGNUP_FROM_INVITAION,
        SIGNIN,
        INVITE_PEOPLE
    }

    public Mode mode;
    public boolean started = false;
    List<BaseSignupFragment> steps;
    int index;
    InviteSession answers;

    /**
     * Leaves steps and answers null, which is why the step getters check steps for null and
     * getAnswers creates answers lazily.
     */
    private SignupFlow() {
        // this is not a client accessible constructor
    }

    public SignupFlow(Mode mode) {
        this.mode = mode;
        steps = new ArrayList<BaseSignupFragment>();
        index = 0;
        answers = new InviteSession();

        switch (mode) {
            case SIGNUP_MOBILE:
                // SIGNUP_MOBILE has no break, so it falls through and gets four steps: email,
                // team, profile and summary. SIGNUP_FROM_INVITAION starts at the profile step.
                steps.add(SignupEmailFragment.newInstance());
                steps.add(CreateTeamFragment.newInstance());
            case SIGNUP_FROM_INVITAION:
                steps.add(CreateProfileFragment.newInstance());
                steps.add(ProfileSummaryFragment.newInstance());
                break;
            case SIGNIN:
                steps.add(LoginFragment.newInstance(LoginFragment.LoginMode.EMAIL));
                // With a fixed domain, SIGNIN has two steps, email then password; otherwise a
                // domain list sits between them.
                if (!AppUtils.hasFixedDomain()) {
                    steps.add(DomainListFragment.newInstance());
                }
                steps.add(LoginFragment.newInstance(LoginFragment.LoginMode.PASSWORD));
                break;
            case INVITE_PEOPLE:
                steps.add(InvitePeopleListFragment.newInstance());
                break;
        }
    }

    /**
     * Find the index of a Fragment class type
     */
    public int indexOf(Fragment fragment) {
        if (steps == null) {
            return -1;
        }
        // An exact instance match wins. Otherwise the first step whose class name matches,
        // ignoring case, is used, so a new instance of the same fragment type still finds its
        // slot.
        if (steps.contains(fragment)) {
            return steps.indexOf(fragment);
        }
        int index = 0;
        for (BaseSignupFragment f : steps) {
            if (f.getClass().getName().equalsIgnoreCase(fragment.getClass().getName())) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public BaseSignupFragment getCurrentStep() {
        if (steps == null) return null;
        return steps.get(index);
    }

    public BaseSignupFragment getStep(int i) {
        if (steps == null) return null;
        return steps.get(i);
    }

    public void addStep(BaseSignupFragment fragment) {
        steps.add(fragment);
    }

    /**
     * Inserts a step right after the current one, so next() shows it.
     */
    public void push(BaseSignupFragment fragment) {
        steps.add(index + 1, fragment);
    }

    public boolean hasNext() {
        if (steps == null) return false;
        // For 3 steps, index 2 is the last one and hasNext is false there.
        return (index < steps.size() - 1);
    }

    public boolean canAdvance() {
        return hasNext() && isCurrentStepComplete();
    }

    public InviteSession getAnswers() {
        if (answers == null) {
            answers = new InviteSession();
        }
        return answers;
    }

    public boolean isCurrentStepComplete() {
        if (getCurrentStep() instanceof CreateTeamFragment) {
            return !TextUtils.isEmpty(answers.getTeamName());
        } else if (getCurrentStep() instanceof CreateProfileFragment) {
            return !TextUtils.isEmpty(answers.getName()) && !TextUtils.isEmpty(answers.getPassword());
        } else if (getCurrentStep() instanceof ProfileSummaryFragment) {
            return true;
        } else if (getCurrentStep() instanceof SignupEmailFragment) {
            return !TextUtils.isEmpty(answers.getEmail());
        }
        // Any other step type, such as the login, domain list or invite steps, counts as
        // incomplete, so canAdvance is false on those steps.
        return false;
    }

    public BaseSignupFragment next() {
        // Mirrors hasNext: at the last step index stays put and null is returned.
        if (index >= steps.size() -1) return null;
        index++;
        return getStep(index);
    }

    public BaseSignupFragment previous() {
        if (index == 0) {
            return null;
        }
        index--;
        return getStep(index);
    }

    public boolean isInviteMode() {
        return Mode.INVITE_PEOPLE == mode;
    }
}
