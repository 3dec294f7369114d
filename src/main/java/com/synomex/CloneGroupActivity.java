package com.synomex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.alphabiov3.R;
import com.synomex.fragments.NewGroupFragment;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ThemeUtils;

import java.util.ArrayList;
import com.synomex.utils.ChatUtils;

/**
 * Copies a group: NewGroupFragment opens with the group's members (less the signed-in user, who
 * becomes the new group's admin) and a "Copy Of" name, and creates it as a new group.
 */
public class CloneGroupActivity extends BaseActivity {

    public Toolbar toolbar;

    public static void start(Activity activity, String groupId) {
        Intent intent = new Intent(activity, CloneGroupActivity.class);
        intent.putExtra("extra_group_id", groupId);
        activity.startActivity(intent);
    }

    public void setToolbarTitle(int resId) {
        toolbar.setTitle(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate.setContentView(R.layout.container_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        delegate.setSupportActionBar(toolbar);
        delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ThemeUtils.applyToolbarTheme(this, toolbar, userSession);

        Group group = Group.findByGroupId(getIntent().getStringExtra("extra_group_id"));
        if (group == null) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            ArrayList<Contact2> members = new ArrayList<Contact2>();
            for (Contact2 member : group.getMemberItems()) {
                if (!ChatUtils.isCurrentUser(member.userId)) {
                    members.add(member);
                }
            }
            NewGroupFragment.newWithMembers(this, members, group.groupName, false);
        }
    }
}
