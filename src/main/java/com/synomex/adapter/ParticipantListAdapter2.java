/*
 * Binds rows from a participant Cursor and keeps each row's views in a
 * ContactListAdapter2.ContactViewHolder. newView inflates the row and attaches the holder through
 * initViewHolder. bindView reads the memberId, userName and adminUserId columns plus a Contact2
 * built from the same row, then sets the name, status, admin badge and thumbnail. The signed-in
 * user's row, matched by PreferenceStore's user id, is relabelled as you and online and shows the
 * authenticated user's own thumbnail.
 */
package com.synomex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.image.AsyncImageLoader;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.UserContact;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FontUtils;

public class ParticipantListAdapter2 extends CursorAdapter {
	private PreferenceStore currentUser;
	AsyncImageLoader imageLoader;

	public ParticipantListAdapter2(Context context, Cursor cursor,
			boolean autoRequery) {
		super(context, cursor, autoRequery);
		currentUser = new PreferenceStore(context);
		imageLoader = new AsyncImageLoader(context);
	}

	/**
	 * Only the fields this row layout has are filled; connectionStatus stays null.
	 */
	private void initViewHolder(View v) {
		ContactListAdapter2.ContactViewHolder holder = new ContactListAdapter2.ContactViewHolder();
		holder.profileImage = (ImageView) v
				.findViewById(R.id.profile_pic_img_view);
		holder.profileName = (TextView) v
				.findViewById(R.id.user_addr_book_name);
		holder.profileStatus = (TextView) v.findViewById(R.id.user_status);
		holder.groupAdmin = (TextView) v.findViewById(R.id.group_admin);
		holder.userProfileName = (TextView) v
				.findViewById(R.id.user_profile_name);
		v.setTag(holder);
	}

	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		// The holder was attached in newView, which the cursor adapter calls before binding a new
		// view.
		ContactListAdapter2.ContactViewHolder holder = (ContactListAdapter2.ContactViewHolder) convertView.getTag();

		String userId = cursor.getString(cursor
				.getColumnIndex("memberId"));
		String userName = cursor.getString(cursor
				.getColumnIndex("userName"));
		String adminUserId = cursor.getString(cursor
				.getColumnIndex("adminUserId"));

		Contact2 contact = Contact2.fromCursor(cursor);

		String contactName = contact.getDisplayName(-1);
		// When isLastSeenPrivacy is true the contact's status text is shown; otherwise the away
		// label is shown.
		String status = contact.isLastSeenPrivacy() ? contact.getStatusText(context) : AppUtils.getString(R.string.label_away);
		// These two lines toggle opposite views. With an empty contactName the status is hidden
		// and "~userName" is shown; with a name the status shows and the username is hidden.
		holder.profileStatus.setVisibility(TextUtils.isEmpty(contactName) ? View.GONE : View.VISIBLE);
		holder.userProfileName.setVisibility(TextUtils.isEmpty(contactName) ? View.VISIBLE : View.GONE);

		holder.profileName.setText(contactName);
		holder.profileName.setTypeface(FontUtils.getMediumTypeface(context));
		holder.userProfileName.setTypeface(FontUtils.getRegularTypeface(context));

		holder.profileStatus.setAlpha(0.5f);
		holder.profileStatus.setTypeface(Typeface.DEFAULT);
		holder.profileStatus.setText(status);
		holder.userProfileName.setText(TextUtils.isEmpty(userName) ? "" : String.format("~%s", userName));

		holder.groupAdmin
				.setVisibility(TextUtils.isEmpty(adminUserId) ? View.GONE
						: View.VISIBLE);
		String imageUrl = contact.getProfileThumbUrl();

		// This runs after the general binding so its label, status, visibility and image override
		// them for the current user.
		if (userId != null && userId.equals(currentUser.getUserId())) {
			holder.profileStatus.setText(context.getResources().getString(
					R.string.online));
			holder.profileName.setText(AppUtils.getString(R.string.label_you));
			holder.profileStatus.setVisibility(View.VISIBLE);
			holder.userProfileName.setVisibility(View.GONE);
			imageUrl = AuthenticatedUser.getInstance().getProfileThumbUrl();
		}

		// The image URL is passed only when the contact's privacy settings allow it; otherwise an
		// empty string goes to the loader along with the name.
		imageLoader.loadImage(UserContact.isPrivacyAllowed(
				contact.getPrivacyProfile(), contact.isWhiteListed()) ? imageUrl
				: "", contactName, holder.profileImage);

	}

	@Override
	public int getCount() {
		Cursor cursor = getCursor();
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		Cursor cursor = getCursor();
		// Moves the adapter's shared cursor to the row and returns the cursor itself. A position
		// past the last row gives null.
		if (cursor != null && position <= cursor.getCount() - 1) {
			cursor.moveToPosition(position);
			return cursor;
		}
		return null;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.participant_list_row_item, parent, false);
		initViewHolder(view);

		return view;
	}

}
