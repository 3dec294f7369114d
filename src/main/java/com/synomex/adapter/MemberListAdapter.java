/*
 * Shows a list of contacts, each row with a name, a thumbnail and a delete button, backed by the
 * list passed to the constructor. The adapter keeps that list object and changes it in place, both
 * when a row is deleted and in setMembers, and tells ItemRemovedListener after each deletion.
 */
package com.synomex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.image.AsyncImageLoader;
import com.synomex.model.Contact2;
import com.synomex.model.UserContact;
import com.synomex.utils.FontUtils;

import java.util.ArrayList;

/**
 * Adapter listing members, each row with a delete button.
 */
public class MemberListAdapter extends BaseAdapter {

	private ArrayList<Contact2> members;

	private Context context;

	private AsyncImageLoader imageLoader;

	/**
	 * Called after each removal, once the list has been refreshed.
	 */
	private ItemRemovedListener itemRemovedListener;

	public interface ItemRemovedListener{
		public void onItemRemoved();
	}
	public MemberListAdapter(Context context, ArrayList<Contact2> members, ItemRemovedListener itemRemovedListener) {
		super();
		this.context = context;
		this.members = members;
		this.imageLoader = new AsyncImageLoader(context);
		this.itemRemovedListener = itemRemovedListener;
	}

	protected void removeItem(int position) {
		try {

			// An empty list returns early; any exception during removal, such as one from a stale
			// index, is caught and printed, and the listener is then not called.
			if (members.size() == 0) {
				return;
			}
			members.remove(position);
			notifyDataSetChanged();
			itemRemovedListener.onItemRemoved();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The given list is copied before the adapter's list is cleared, so passing the adapter's own
	 * list keeps its contents.
	 */
	public void setMembers(ArrayList<Contact2> members) {
		ArrayList<Contact2> copy = new ArrayList<Contact2>(members);
		this.members.clear();
		this.members.addAll(copy);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View v = view;
		MemberRowViewHolder holder = null;
		if (v == null) {
			holder = new MemberRowViewHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.member_list_item_layout, parent, false);

			holder.profileImage = (ImageView) v.findViewById(R.id.profile_pic_img_view);
			holder.nameView = (TextView) v.findViewById(android.R.id.text1);
			holder.deleteButton = (ImageButton) v.findViewById(R.id.delete_button);
			holder.nameView.setTypeface(FontUtils.getRegularTypeface(context));
			v.setTag(holder);
		} else {
			holder = (MemberRowViewHolder) v.getTag();
		}

		Contact2 contact = (Contact2) getItem(position);
		String contactName;
		// A contact with an empty or null name is shown by its phone number, which also goes to
		// the image loader as the name.
		if (TextUtils.isEmpty(contact.getName())) {
			contactName = contact.getPhoneNumber();
		} else {
			contactName = contact.getName();
		}

		holder.nameView.setText(contactName);
		// The delete button's view id is set to the row position and the click handler reads it
		// back to find which row to remove, so the id changes on every bind.
		holder.deleteButton.setId(position);
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeItem(v.getId());
			}
		});

		String photoURL;
		// An empty URL is passed when privacy does not allow the photo.
		if (UserContact.isPrivacyAllowed(contact.getPrivacyProfile(), contact.isWhiteListed())) {
			photoURL = contact.getProfileThumbUrl();
		} else {
			photoURL = "";
		}
		imageLoader.loadImage(photoURL, contactName, holder.profileImage);
		return v;
	}

	public class MemberRowViewHolder{
		ImageView profileImage;
		TextView nameView;
		ImageButton deleteButton;
	}
		
}
