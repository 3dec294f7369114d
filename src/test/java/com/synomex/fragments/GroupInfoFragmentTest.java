package com.synomex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.CloneGroupActivity;
import com.synomex.ViewContactActivity;
import com.synomex.adapter.MemberAdapter;
import com.synomex.imagecrop.CropImage;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.request.BaseRequest;
import com.synomex.request.ContactSynchronizer;
import com.synomex.service.GroupService;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class GroupInfoFragmentTest extends AppTest {

    private static final String BOB = "5f1e0c0a2b3c4d5e6f708202";
    private static final String CAROL = "5f1e0c0a2b3c4d5e6f708203";

    @Test
    public void theAdminRenamesRemovesAddsHandsOverAndLeaves() throws Exception {
        String alice = SignIn.as(SignIn.ALICE);
        ViewContactActivity page = teamPage(alice);
        View avatar = page.findViewById(R.id.group_iv_icon);
        assertTrue("a round letter avatar", avatar.getWidth() > 0 && avatar.getWidth() == avatar.getHeight());
        shadowOf((ListView) page.findViewById(R.id.participant_group_list)).performItemClick(row(page, CAROL));
        pick(memberOptions(),
                page.getString(R.string.remove_xx_from_group, "Carol New"));
        yes();
        waitUntil("carol removed", () -> !members().contains(CAROL));

        page.findViewById(R.id.add_participant_view).performClick();
        waitUntil("the people to add", () -> page.findViewById(R.id.lst_view) != null
                && ((ListView) page.findViewById(R.id.lst_view)).getChildCount() > 0);
        pick((ListView) page.findViewById(R.id.lst_view), "Carol New");
        yes();
        waitUntil("carol added", () -> members().contains(CAROL));

        page.findViewById(R.id.edit_button).performClick();
        waitUntil("the name field", () -> page.findViewById(R.id.button_ok) != null);
        ((EditText) page.findViewById(R.id.editText)).setText("Everyone");
        page.findViewById(R.id.button_ok).performClick();
        NewGroupFragmentTest.backAsOnDevice(page);
        waitUntil("renamed", () -> "Everyone".equals(stored().optString("groupName")));

        waitUntil("the members", () -> row(page, CAROL) >= 0);
        shadowOf((ListView) page.findViewById(R.id.participant_group_list)).performItemClick(row(page, BOB));
        pick(memberOptions(),
                page.getString(R.string.transfer_group_ownership_to_xx));
        yes();
        waitUntil("bob the admin", () -> BOB.equals(stored().optString("adminUserID")));

        waitUntil("leave offered", () -> page.getString(R.string.leave_group)
                .contentEquals(((TextView) page.findViewById(R.id.delete_group_button)).getText()));
        page.findViewById(R.id.delete_group_button).performClick();
        yes();
        waitUntil("alice gone", () -> !members().contains(alice));
        assertFalse(stored().optBoolean("isDelete"));
    }

    @Test
    public void aMembersScreenShowsTheAdminsChangesAndTheNewAdminDeletes() throws Exception {
        String bob = SignIn.as(SignIn.BOB);
        // The contacts screen's groups tab, which reloads when a group changes.
        MemberAdapter groups = ContactListFragmentTest.contacts();
        shadowOf((Activity) ContactListFragmentTest.lastScreen).clickMenuItem(R.id.action_groups);
        String alice = "5f1e0c0a2b3c4d5e6f708201";
        JSONObject created = backend.callAs(alice, "createGroupV3", new JSONObject().put("groupName", "Launch")
                .put("groupMembers", new JSONArray().put(bob).put(CAROL)));
        String launch = created.getJSONObject("group").getString("groupID");
        waitUntil("the new group in bob's app", () -> Group.findByGroupId(launch) != null);
        waitUntil("the new group on bob's screen", () -> ContactListFragmentTest.names(groups).contains("Launch"));

        backend.callAs(alice, "updateGroupV2", new JSONObject().put("groupID", launch).put("groupName", "Liftoff"));
        waitUntil("the new name on bob's screen", () -> ContactListFragmentTest.names(groups).contains("Liftoff"));
        backend.callAs(alice, "removeMembersFromGroupV2", new JSONObject().put("groupID", launch)
                .put("groupMembers", new JSONArray().put(CAROL)));
        backend.callAs(alice, "transferOwnerShipV2", new JSONObject().put("groupID", launch).put("newAdminUserID", bob));
        waitUntil("bob the admin", () -> bob.equals(Group.findByGroupId(launch).adminUserId));

        ViewContactActivity page = open(launch, "Liftoff");
        assertEquals(page.getString(R.string.delete_and_exit_group), ((TextView) page.findViewById(R.id.delete_group_button)).getText().toString());
        page.findViewById(R.id.delete_group_button).performClick();
        yes();
        waitUntil("deleted", () -> backend.store().groups().stream()
                .anyMatch(g -> g.optString("groupID").equals(launch) && g.optBoolean("isDelete")));
    }

    @Test
    public void theGroupIsMadeFavouriteAndCopiedFromItsMenu() throws Exception {
        String alice = SignIn.as(SignIn.ALICE);
        ViewContactActivity page = teamPage(alice);
        assertTrue(shadowOf(page).clickMenuItem(R.id.action_favorite));
        waitUntil("a favourite", () -> backend.store().user(alice).optJSONObject("favorites") != null
                && backend.store().user(alice).getJSONObject("favorites").has(team));

        assertTrue(shadowOf(page).clickMenuItem(R.id.action_clone_group));
        CloneGroupActivity copy = Robolectric.buildActivity(CloneGroupActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals(2, ((ListView) copy.findViewById(R.id.selectedMembers)).getCount());
        shadowOf(copy).clickMenuItem(R.id.menu_create);
        waitUntil("the copy", () -> backend.store().groups().stream().anyMatch(g -> !g.optString("groupID").equals(team)
                && g.optString("groupName").contains("Team") && g.optJSONArray("groupMembers").length() == 3));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoPickedForTheGroupIsUploadedAndStoredOnIt() throws Exception {
        String alice = SignIn.as(SignIn.ALICE);
        ViewContactActivity page = teamPage(alice);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        page.findViewById(R.id.group_iv_icon).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(page).getNextStartedActivity();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "team.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The crop screen the group page starts saves the square crop.
        Intent crop = shadowOf(page).getNextStartedActivity();
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        ViewGroup root = (ViewGroup) cropper.findViewById(android.R.id.content);
        ((ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(1)).getChildAt(1).performClick();
        waitUntil("the crop", cropper::isFinishing);
        shadowOf(page).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        waitUntil("the photo on the group", () -> !stored().optString("groupProfileImage").isEmpty());
    }

    /** Alice's group "Team" with Bob and Carol, its page opened once its members show. */
    private ViewContactActivity teamPage(String alice) throws Exception {
        ContactSynchronizer.getInstance().requestSync(BaseRequest.Priority.LIGHT);
        team = backend.callAs(alice, "createGroupV3", new JSONObject().put("groupName", "Team")
                .put("groupMembers", new JSONArray().put(BOB).put(CAROL))).getJSONObject("group").getString("groupID");
        GroupService.getInstance().fetchGroup(team);
        waitUntil("the group and people", () -> Group.findByGroupId(team) != null && Contact2.findByUserId(CAROL) != null);
        ViewContactActivity page = open(team, "Team");
        waitUntil("the members", () -> row(page, CAROL) >= 0);
        return page;
    }

    /** The group's page, with the Intent that ViewContactActivity.start builds for a group. */
    private static ViewContactActivity open(String groupId, String name) {
        Activity list = Robolectric.setupActivity(Activity.class);
        Contact2 group = new Contact2();
        group.serverName = groupId;
        group.name = name;
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_user_details", group);
        bundle.putBoolean("extra_can_show_msg_button", true);
        ViewContactActivity.start(list, bundle);
        return Robolectric.buildActivity(ViewContactActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** The position of a member's row in the group page's participant list, or -1. */
    private static int row(Activity page, String userId) {
        ListView list = page.findViewById(R.id.participant_group_list);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Cursor member = (Cursor) list.getItemAtPosition(i);
            if (member != null && userId.equals(member.getString(member.getColumnIndex("memberId")))) {
                return i;
            }
        }
        return -1;
    }

    /** Chooses the row of the list that shows this text, as a tap on it does. */
    private static void pick(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (NewGroupFragmentTest.holds(list.getChildAt(i), text)) {
                shadowOf(list).performItemClick(list.getFirstVisiblePosition() + i);
                return;
            }
        }
        fail("no row " + text);
    }

    /** The options of a tapped member (MemberOptionsDialog), once shown. */
    private static ListView memberOptions() throws Exception {
        waitUntil("the member's options", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.list) != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).getChildCount() > 0);
        return ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
    }

    private static void yes() throws Exception {
        waitUntil("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String team;

    private JSONObject stored() {
        return backend.store().groups().stream().filter(g -> g.optString("groupID").equals(team)).findFirst().get();
    }

    private String members() throws Exception {
        return stored().getJSONArray("groupMembers").toString();
    }
}
