/*
 * Backs a list view of Contact2 entries and narrows them with a background Filter. getView
 * inflates a row once and caches its views in a ContactViewHolder kept as the row's tag. It then
 * fills the name and status and hands the thumbnail URL to AsyncImageLoader. On its first run the
 * filter copies the list into originalItems and matches every later search against that copy, so a
 * shorter query widens the results again. publishResults swaps in the new list and notifies the
 * view.
 */
package com.synomex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.image.AsyncImageLoader;
import com.synomex.model.Contact2;

import java.util.ArrayList;

public class ContactListAdapter2 extends BaseAdapter implements Filterable,
		SectionIndexer {
	private Context context;
	private AsyncImageLoader imageLoader;
	/**
	 * The list currently shown. Each filter result replaces it, so getCount, getItem and getView
	 * follow the latest search.
	 */
	ArrayList<Contact2> items;
	/**
	 * Full list copied on the first filter run and null until then. Both filter branches read from
	 * it.
	 */
	private ArrayList<Contact2> originalItems;
	/**
	 * Guards the creation and copying of originalItems, because performFiltering runs on a worker
	 * thread.
	 */
	private Object lock = new Object();
	Filter filter;

	public ContactListAdapter2(Context context, ArrayList<Contact2> items) {
		this.context = context;
		this.items = items;
		this.imageLoader = new AsyncImageLoader(context);
	}

	/**
	 * ParticipantListAdapter2 also uses this holder and fills groupAdmin and userProfileName,
	 * which this adapter leaves null.
	 */
	public static class ContactViewHolder {
		ImageView profileImage;
		TextView profileName;
		TextView profileStatus;
		TextView connectionStatus;
		TextView groupAdmin;
		TextView userProfileName;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return super.areAllItemsEnabled();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Filter getFilter() {
		if (filter == null)
			filter = new ContactFilter();
		return filter;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position in the current filtered list, so the same contact gets a
		// different id after a search.
		return position;
	}

	/**
	 * Section indexing gives fixed answers: every section starts at position 0 and every position
	 * is in section 0.
	 */
	@Override
	public int getPositionForSection(int section) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactViewHolder holder = null;
		View row = null;

		// A row is inflated only when no recycled view is offered. The holder tag lets recycled
		// rows skip the findViewById lookups.
		if (convertView == null) {
			holder = new ContactViewHolder();
			row = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.select_contact_list_item, parent, false);

			holder.profileImage = (ImageView) row
					.findViewById(R.id.profile_pic_img_view);
			holder.profileName = (TextView) row
					.findViewById(R.id.profile_name_text_view);
			holder.profileStatus = (TextView) row
					.findViewById(R.id.profile_status_text_view);
			holder.connectionStatus = (TextView) row
					.findViewById(R.id.connection_status);
			row.setTag(holder);

		} else {
			holder = (ContactViewHolder) convertView.getTag();
			row = convertView;
		}

		Contact2 contact = (Contact2) getItem(position);
		holder.profileName.setText(contact.getDisplayName(contact.addressbookRecordId));
		holder.profileStatus.setText(contact.getStatus());

		// This is hidden on every bind, so a recycled row never keeps a visible connection status.
		holder.connectionStatus.setVisibility(View.GONE);

		imageLoader.loadImage(contact.getProfileThumbUrl(),
                contact.getDisplayName(contact.addressbookRecordId),
                holder.profileImage);

		return row;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	private class ContactFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			// The full list is copied before any matching takes place.
			if (originalItems == null) {
				synchronized (lock) {
					originalItems = new ArrayList<Contact2>(items);
				}
			}

			// An empty query returns a fresh copy of the full list, so items and originalItems
			// stay separate lists.
			if (constraint == null || constraint.length() == 0) {

				ArrayList<Contact2> list;
				synchronized (lock) {
					list = new ArrayList<Contact2>(originalItems);
				}

				filterResults.values = list;
				filterResults.count = list.size();
			} else {
				// Matching is a substring test: "an" matches both "plan" and "answer".
				String searchText = constraint.toString().toLowerCase();

				// The name is tested first, then the email, then customName. The else-if chain
				// stops at the first match, so each contact is added at most once. For example,
				// with query "Ann" lowercased to "ann", a contact whose name is null and whose
				// customName is "Joanne" matches on customName.
				ArrayList<Contact2> values = originalItems;

				final int count = values.size();
				final ArrayList<Contact2> newValues = new ArrayList<Contact2>(
						count);

				for (int i = 0; i < count; i++) {
					final Contact2 contact = values.get(i);
					boolean fits = false;
					if (contact.getName() != null
							&& (contact.getName().toLowerCase()
									.contains(searchText))) {
						fits = true;
					} else if (contact.getEmailAddress() != null
							&& contact.getEmailAddress().toLowerCase()
									.contains(searchText)) {
						fits = true;
					} else if (contact.customName != null
							&& contact.customName.toLowerCase().contains(
									searchText)) {
						fits = true;
					}
					if (fits)
						newValues.add(contact);

				}
				filterResults.values = newValues;
				filterResults.count = newValues.size();

			}
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// On the UI thread, items becomes the filtered list. When the result is empty the view
			// is also invalidated after the change notice.
			items = (ArrayList<Contact2>) results.values;
			if (results != null && results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetChanged();
				notifyDataSetInvalidated();
			}

		}
	}

}
