/*
 * Lists groups from the group table through CursorAdapter, with runQuery building the filtered
 * query as a FilterQueryProvider. In mode 2 it lists the organisation's public groups; in any
 * other mode it lists only private groups the current user belongs to. Either list can be narrowed
 * by a name substring. Public rows offer a join button that calls GroupService with the current
 * user as the only member, and success is handled on the main thread with a toast, a refresh and
 * the OnGroupJoinListener.
 */
package com.synomex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.database.DatabaseContract;
import com.synomex.image.AsyncImageLoader;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.GroupMember;
import com.synomex.service.GroupService;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FontUtils;

import java.util.ArrayList;

public class PublicGroupAdapter extends CursorAdapter implements FilterQueryProvider {

    private Context context;
    private View.OnClickListener joinClickListener;
    private AsyncImageLoader imageLoader;
    private int filterMode;
    /**
     * Bound to the main looper, so the join success work runs on the UI thread whichever thread
     * the callback uses.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private OnGroupJoinListener listener;

    /**
     * Passes the application context and no cursor to CursorAdapter, so getCount stays 0 until a
     * cursor is set.
     */
    protected PublicGroupAdapter() {
        super(App.getInstance().getApplicationContext(), null);
        context = App.getInstance().getApplicationContext();
        imageLoader = new AsyncImageLoader(context);
    }

    private void joinPublicGroup(final Group group) {
        final AuthenticatedUser user = AuthenticatedUser.getInstance();
        // The group's member list is replaced by a single entry for the current user before it is
        // sent.
        GroupMember member = GroupMember.newMember(user.getUserId(), group.groupId);
        member.name = user.getName();
        group.members = new ArrayList<>();
        group.members.add(member);

        GroupService.getInstance().addGroupMember(group, new GroupService.GroupCallback() {
            @Override
            public void onSuccess(GroupService.GroupAction action) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showToast(context, R.string.you_join_public_group_successfully);
                        notifyDataSetChanged();
                        notifyDataSetInvalidated();

                        if(listener !=null)
                            listener.onGroupJoined(group);
                    }
                });
            }

            @Override
            public void onFailure(GroupService.GroupAction action) {
                AppUtils.showToast(context, R.string.error_msg_failed_to_join_public_group);
            }
        });
    }

    @Override
    public int getCount() {
        if(getCursor() == null)
            return 0;
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        Cursor cursor = getCursor();

        // Positions past the last row return null, for example position 3 of a 3-row cursor;
        // otherwise the shared cursor is returned moved to the row.
        if(cursor == null || position > cursor.getCount()-1)
            return null;

        cursor.moveToPosition(position);
        return cursor;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the row positions, not database ids, so they change when rows shift.
        return position;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        GroupViewHolder holder = (GroupViewHolder) view.getTag();
        final Group group = Group.fromCursorLimited(cursor, 10);

        holder.nameText.setText(group.groupName);

        // Public groups hide the status line and show Join only when the user is neither admin nor
        // member; other groups show member names and never Join.
        if (group.isPublic) {
            holder.statusText.setVisibility(View.GONE);
            holder.joinButton.setVisibility(group.isAdmin() || group.isCurrentUserMember() ? View.GONE : View.VISIBLE);
        } else {

            holder.statusText.setText(group.getMemberNames());
            holder.joinButton.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.VISIBLE);
        }

        // The listener is set on every bind because views are reused and it must capture this
        // row's group.
        holder.joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinPublicGroup(group);
            }
        });

        holder.statusText.setAlpha(0.5f);
        holder.statusText.setTypeface(Typeface.DEFAULT);

        imageLoader.loadImage(group.profileThumbUrl, group.groupName, holder.avatar);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.group_list_row_layout, parent, false);
        GroupViewHolder holder = new GroupViewHolder(view);
        holder.nameText.setTypeface(FontUtils.getRegularTypeface(context));
        holder.statusText.setTypeface(FontUtils.getRegularTypeface(context));

        view.setTag(holder);
        return view;
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        Cursor c = null;
        // Booleans are matched as the strings "true" and "false", as Boolean.toString produces
        // them.
        String where = "isPublic =? AND orgID =?";

        String orgId = AuthenticatedUser.getInstance().getOrgId();
        String[] selArgs;

        // mode 2 lists public groups; otherwise only private groups the user is a member of
        if (filterMode == 2) {
            if(TextUtils.isEmpty(constraint)) {
                selArgs = new String[]{Boolean.toString(true), orgId};
            }else {
                where += " AND groupName like ?";
                // Argument order must match the placeholders: with constraint "de" the clause is
                // isPublic =? AND orgID =? AND groupName like ?, with arguments "true", the org id
                // and "%de%".
                selArgs = new String[]{Boolean.toString(true), orgId, "%" + constraint + "%"};
            }
        } else {
            if (!TextUtils.isEmpty(constraint)) {
                where += " AND groupName like ?";
                where += " AND groupId IN (SELECT GroupMember.groupRefId FROM GroupMember WHERE GroupMember.memberId =?)";
                // Here the name pattern comes before the user id because the like clause is
                // appended before the membership subquery.
                selArgs = new String[]{Boolean.toString(false), orgId, "%" + constraint + "%",
                        AuthenticatedUser.getInstance().getUserId()};
            }else {
                where += " AND groupId IN (SELECT GroupMember.groupRefId FROM GroupMember WHERE GroupMember.memberId =?)";
                selArgs = new String[]{Boolean.toString(false), orgId, AuthenticatedUser.getInstance().getUserId()};
            }
        }

        // Sorting on LOWER makes the name order ignore case.
        String orderBy = "LOWER(groupName) Asc";

        c = context.getContentResolver().query(DatabaseContract.GroupTable.groupUri, null, where, selArgs, orderBy);
        return c;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Delegates unchanged; like the base method, it returns the previous cursor without
        // closing it.
        return super.swapCursor(cursor);
    }

    /**
     * Caches the row's views; newView stores the holder as the view tag and bindView reads it
     * back.
     */
    class GroupViewHolder {
        ImageView avatar;
        TextView nameText;
        TextView statusText;
        Button joinButton;

        public GroupViewHolder(View convertView) {
            avatar = (ImageView) convertView.findViewById(R.id.profileImage);
            nameText = (TextView) convertView.findViewById(android.R.id.text1);
            statusText = (TextView) convertView.findViewById(android.R.id.text2);
            joinButton = (Button) convertView.findViewById(R.id.joinButton);
            joinButton.setOnClickListener(joinClickListener);
        }
    }

    public interface OnGroupJoinListener {
        void onGroupJoined(Group group);
    }
}
