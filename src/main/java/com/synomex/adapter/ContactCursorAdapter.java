/*
 * Shows contacts from a content provider query in a list, one row per cursor row. newView inflates
 * a row and attaches a ContactViewHolder as its tag, and bindView then reads that holder and fills
 * it from the current cursor row. runQuery builds the query from the signed-in user and the filter
 * text: the user is either a customer or not, and for non-customers groupId can also be set. Until
 * a cursor is supplied the adapter starts with none and reports zero rows.
 */
package com.synomex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.database.DatabaseContract;
import com.synomex.model.AuthenticatedUser;
import com.synomex.utils.FontUtils;

public class ContactCursorAdapter extends CursorAdapter implements FilterQueryProvider {
    private com.synomex.image.AsyncImageLoader imageLoader;
    /**
     * Read only in the non-customer branch of runQuery, where a non-empty value switches the query
     * to users who are not yet members of this group.
     */
    private String groupId;


    /**
     * Looks up the row's child views once per inflated row, so later binds reuse them instead of
     * calling findViewById again.
     */
    public static class ContactViewHolder {
        public TextView nameText;
        public TextView statusText;
        public ImageView chatIcon;
        public ImageView profileImage;
        public TextView connectionStatus;

        public ContactViewHolder(View view) {
            super();
            bindViews(view);
        }

        private void bindViews(View rootView) {
            profileImage = (ImageView) rootView.findViewById(R.id.profile_pic_img_view);
            nameText = (TextView) rootView.findViewById(R.id.profile_name_text_view);
            statusText = (TextView) rootView.findViewById(R.id.profile_status_text_view);
            chatIcon = (ImageView) rootView.findViewById(R.id.chatIcon);
            connectionStatus = (TextView) rootView.findViewById(R.id.connection_status);
            // Storing the holder as the row's tag is what lets bindView cast view.getTag() back to
            // a ContactViewHolder.
            rootView.setTag(this);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // This works only for rows made by newView, since the tag is set in the holder's
        // constructor.
        ContactViewHolder holder = (ContactViewHolder) view.getTag();
        cursor.getString(cursor.getColumnIndex("userId"));
        String mobileNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
        String addressbookName = cursor.getString(cursor.getColumnIndex("adressBookContactName"));
        String displayName = cursor.getString(cursor.getColumnIndex("name"));
        String contactName = cursor.getString(cursor.getColumnIndex("contactName"));
        cursor.getInt(cursor.getColumnIndex("AddressbookRecordId"));
        String status = cursor.getString(cursor.getColumnIndex("status"));
        // parseBoolean gives true only for "true" in any letter case, so a null or missing value,
        // or "1", hides the online indicator.
        boolean isOnline = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isOnline")));

        // Picks the first non-empty name in this order: address book name, contact name, display
        // name, phone number. For example, with no address book name and contactName "Ann", the
        // result is "Ann".
        String actualUserName = !TextUtils.isEmpty(addressbookName) ? addressbookName : contactName;
        actualUserName = !TextUtils.isEmpty(actualUserName) ? actualUserName : displayName;
        actualUserName = !TextUtils.isEmpty(actualUserName) ? actualUserName : mobileNumber;

        String profileThumbUrl = cursor.getString(cursor.getColumnIndex("profileThumbURL"));
        // The visible name is always the display name; the fallback name computed above goes only
        // to the image loader.
        holder.nameText.setText(displayName);
        holder.statusText.setText(status);
        holder.statusText.setAlpha(0.5f);
        holder.statusText.setTypeface(Typeface.DEFAULT);
        holder.connectionStatus.setVisibility(isOnline ? View.VISIBLE : View.GONE);
        // The loader gets the thumbnail URL together with the fallback name, so a row with no name
        // fields still has the phone number to pass.
        imageLoader.loadImage(profileThumbUrl, actualUserName, holder.profileImage);
    }

    @Override
    public int getCount() {
        // The adapter is built with a null cursor, so a count of 0 covers the time before the
        // first cursor arrives.
        Cursor cursor = getCursor();
        if (cursor != null) {
            return cursor.getCount();

        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int i) {
        Cursor cursor = getCursor();
        // The test i <= count - 1 is the same as i < count. The returned object is the shared
        // cursor moved to row i, so a later move changes what the caller holds.
        if (cursor != null && i <= cursor.getCount() - 1) {
            cursor.moveToPosition(i);
            return cursor;
        } else {
            return null;
        }

    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Each inflated row gets its holder and regular typefaces here, once, rather than on every
        // bind.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.select_contact_list_item, parent, false);
        ContactViewHolder holder = new ContactViewHolder(view);
        holder.nameText.setTypeface(FontUtils.getRegularTypeface(context));
        holder.statusText.setTypeface(FontUtils.getRegularTypeface(context));
        return view;
    }

    @Override
    public Cursor runQuery(CharSequence filterText) {

        Uri uri = DatabaseContract.UserTables.userUri;
        String selection = null;
        String[] args = null;

        // Customers see public group users, and everyone else sees users outside role 100. Each
        // branch adds a case-insensitive-free "name like ?" clause only when filter text is
        // present.
        if (AuthenticatedUser.getInstance().isCustomer()) {
            selection = DatabaseContract.UserTables.publicGroupUsersSelection();
            if (!TextUtils.isEmpty(filterText)) {
                selection += " AND name like ?";
                // Wrapping the text in % matches it anywhere in the name: "ann" becomes "%ann%",
                // which matches "Joanna".
                String searchString = "%" + filterText + "%";
                // The order of these values must follow the order of the ? placeholders in the
                // selection, with the search string last because its clause is appended at the
                // end.
                args = new String[]{AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId(), Boolean.toString(false), AuthenticatedUser.getInstance().getUserId(), searchString};
            } else {
                args = new String[]{AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId(), Boolean.toString(false), AuthenticatedUser.getInstance().getUserId()};
            }

        } else {
            selection = DatabaseContract.UserTables.nonRoleUsersSelection();
            if (!TextUtils.isEmpty(filterText)) {
                selection += " AND name like ?";
                String searchString = "%" + filterText + "%";
                args = new String[]{AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId(), String.valueOf(100), Boolean.toString(false), AuthenticatedUser.getInstance().getUserId(), searchString};
            } else {
                args = new String[]{AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId(), String.valueOf(100), Boolean.toString(false), AuthenticatedUser.getInstance().getUserId()};
            }

            // When a group is set, the URI, selection and arguments built above are all replaced.
            // The query then keeps non-deleted users of the same organisation, other than the
            // current user and outside role 100, who are not already members of groupId.
            if (!TextUtils.isEmpty(groupId)) {
                uri = DatabaseContract.GroupMemberTables.ungroupedMembersUri;
                args = new String[]{groupId};
                if (!TextUtils.isEmpty(filterText)) {
                        selection = "deletedDate = 0 AND orgID =? AND userId !=? AND roleId != 100 AND " + DatabaseContract.UserTables.nonAdminUserFilter
                                + " AND name like ? AND userId NOT IN (SELECT memberId FROM GroupMember WHERE groupRefId =?)";
                    String searchString = "%" + filterText + "%";
                    // There are four values for the four placeholders, in order: orgID, userId,
                    // the name pattern, and groupRefId.
                    args = new String[]{AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId(), searchString, groupId};
                } else {
                    selection = "deletedDate = 0 AND orgID =? AND userId !=? AND roleId != 100 AND " + DatabaseContract.UserTables.nonAdminUserFilter
                            + " AND userId NOT IN (SELECT memberId FROM GroupMember WHERE groupRefId =?)";
                    args = new String[]{AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId(), groupId};
                }
            }

        }
        // Sorting by LOWER(name) orders names without regard to letter case, so "bob" comes before
        // "Carl".
        return App.getInstance().getApplicationContext().getContentResolver().query
                (uri, null, selection, args, "LOWER(name) ASC");
    }

    /**
     * The adapter starts with no cursor; rows appear once a cursor is given to it.
     */
    protected ContactCursorAdapter() {
        super(App.getInstance().getApplicationContext(), null);
        imageLoader = new com.synomex.image.AsyncImageLoader(App.getInstance().getApplicationContext());
    }
}
