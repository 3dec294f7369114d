package com.synomex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.CommonActivity;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.request.BaseRequest;
import com.synomex.request.ContactSynchronizer;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewGroupFragmentTest extends AppTest {

    @Test
    public void newGroupWithThreeMembersAfterANamelessOneIsRefused() throws Exception {
        String alice = SignIn.as(SignIn.ALICE);
        ContactSynchronizer.getInstance().requestSync(BaseRequest.Priority.LIGHT);
        waitUntil("the contact sync", () -> Contact2.findByUserId("5f1e0c0a2b3c4d5e6f708203") != null);
        CommonActivity myGroups = myGroups();
        assertTrue(shadowOf(myGroups).clickMenuItem(R.id.menu_create));
        CommonActivity screen = Robolectric.buildActivity(CommonActivity.class, shadowOf(myGroups).getNextStartedActivity()).setup().get();

        shadowOf(screen).clickMenuItem(R.id.menu_create);
        assertEquals(screen.getString(R.string.provide_group_subject_text), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.addMember).performClick();
        waitUntil("the people to pick", () -> screen.findViewById(R.id.multi_choice_list) != null
                && ((ListView) screen.findViewById(R.id.multi_choice_list)).getChildCount() > 0);
        click((ListView) screen.findViewById(R.id.multi_choice_list), "Bob Builder", "Carol New");
        shadowOf(screen).clickMenuItem(R.id.menu_done);
        backAsOnDevice(screen);
        waitUntil("the two picked", () -> ((ListView) screen.findViewById(R.id.selectedMembers)).getCount() == 2);
        ((EditText) screen.findViewById(R.id.editText)).setText("Launch");
        shadowOf(screen).clickMenuItem(R.id.menu_create);

        waitUntil("the group created", () -> stored("Launch") != null && screen.isFinishing());
        assertNotNull(Group.findByGroupId(stored("Launch").getString("groupID")));
        assertEquals(Arrays.asList(alice, "5f1e0c0a2b3c4d5e6f708202", "5f1e0c0a2b3c4d5e6f708203"),
                strings(stored("Launch").getJSONArray("groupMembers").toString()));
    }

    @Test
    public void peopleWhoArriveWhileThePickerIsOpenCanBePicked() throws Exception {
        SignIn.as(SignIn.ALICE);
        CommonActivity myGroups = myGroups();
        shadowOf(myGroups).clickMenuItem(R.id.menu_create);
        CommonActivity screen = Robolectric.buildActivity(CommonActivity.class, shadowOf(myGroups).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.addMember).performClick();
        waitUntil("the picker", () -> screen.findViewById(R.id.multi_choice_list) != null);
        ListView people = screen.findViewById(R.id.multi_choice_list);
        assertEquals(0, people.getCount());

        ContactSynchronizer.getInstance().requestSync(BaseRequest.Priority.LIGHT);
        waitUntil("the people to pick", () -> holds(people, "Bob Builder") && holds(people, "Carol New"));
        click(people, "Bob Builder", "Carol New");
        shadowOf(screen).clickMenuItem(R.id.menu_done);
        backAsOnDevice(screen);
        waitUntil("the two picked", () -> ((ListView) screen.findViewById(R.id.selectedMembers)).getCount() == 2);
    }

    @Test
    public void aCustomerSeesNoNewGroup() throws Exception {
        SignIn.as(SignIn.GUEST);
        assertFalse(shadowOf(myGroups()).getOptionsMenu().findItem(R.id.menu_create).isVisible());
    }

    @Test
    public void aNewBroadcastListIsPublicAndListedWithTheBroadcastLists() throws Exception {
        SignIn.as(SignIn.ALICE);
        CommonActivity lists = screen(5);
        assertTrue(shadowOf(lists).clickMenuItem(R.id.menu_create));
        CommonActivity screen = Robolectric.buildActivity(CommonActivity.class, shadowOf(lists).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.addMemberLayout).getVisibility());
        ((EditText) screen.findViewById(R.id.editText)).setText("News");
        shadowOf(screen).clickMenuItem(R.id.menu_create);

        waitUntil("the list created", () -> stored("News") != null && screen.isFinishing());
        assertTrue(stored("News").getBoolean("isPublic"));
        CommonActivity again = screen(5);
        waitUntil("the list shown", () -> holds(again.findViewById(R.id.listView), "News"));
    }

    /**
     * Robolectric's Activity.onBackPressed only finishes the activity; on a device it first pops
     * the fragment back stack, which the app's screens rely on to return from a picker or editor.
     */
    static void backAsOnDevice(Activity activity) {
        if (activity.isFinishing() && activity.getFragmentManager().popBackStackImmediate()) {
            shadowOf(activity).resetIsFinishing();
        }
    }

    /** "My groups", as the drawer opens it. */
    static CommonActivity myGroups() {
        return screen(4);
    }

    /** The drawer's screen of this number. */
    private static CommonActivity screen(int number) {
        Activity drawer = Robolectric.setupActivity(Activity.class);
        CommonActivity.launch(drawer, number);
        Intent intent = shadowOf(drawer).getNextStartedActivity();
        return Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
    }

    private JSONObject stored(String name) {
        for (JSONObject group : backend.store().groups()) {
            if (group.optString("groupName").equals(name)) {
                return group;
            }
        }
        return null;
    }

    /** Taps the rows of the list that show these names. */
    static void click(ListView list, String... names) {
        for (String name : names) {
            View row = null;
            for (int i = 0; i < list.getChildCount() && row == null; i++) {
                if (holds(list.getChildAt(i), name)) {
                    row = list.getChildAt(i);
                }
            }
            assertNotNull(name, row);
            row.performClick();
        }
    }

    static boolean holds(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (holds(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> strings(String jsonArray) {
        List<String> list = new ArrayList<>();
        for (String s : jsonArray.replaceAll("[\\[\\]\"]", "").split(",")) {
            list.add(s);
        }
        return list;
    }
}
