/*
 * Shows favourite contacts and groups under named sections of a grouped list, keeping a map from
 * section key to its entries in insertion order. Section keys are read from that map on every
 * call, so header titles, child lookups, section sizes and fast-scroll positions all follow the
 * map's current order. FavouriteFilter narrows the map by a case-insensitive name match against an
 * unfiltered snapshot, then publishes the narrowed map as the new items. setItems replaces the
 * contents and drops the snapshot, so the next filter pass starts from the new data. filterLock
 * guards the snapshot, because setItems and the filter's worker thread can both reach it.
 */
package com.synomex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.image.AsyncImageLoader;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.utils.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class FavouriteAdapter extends SectionTags implements Filterable,SectionTags.SectionAdapter {

	Context context;
	private LayoutInflater inflater;
	private Filter.FilterListener filterListener;
	/**
	 * Guards filteredItems and the copies taken from it, since performFiltering runs on a Filter
	 * worker thread while setItems runs on the caller's thread.
	 */
	private final Object filterLock = new Object();
	/**
	 * Unfiltered copy of the items, taken when filtering first starts
	 */
	private Map<String, ArrayList<Object>> filteredItems = null;
	
	/**
	 * Section key to its items, in insertion order.
	 * Replaced by {@link FavouriteFilter} after filtering.
	 */
	public Map<String, ArrayList<Object>> items;
	private AsyncImageLoader imageLoader; 
	public FavouriteAdapter(Context context) {
		this.context = context;
		items = new LinkedHashMap<String, ArrayList<Object>>();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// One loader serves the whole adapter; getChildView passes it each row's thumbnail URL and
		// name.
		imageLoader = new AsyncImageLoader(context);
	}

	@Override
	public int getSectionSize(final int section){
		// section must be an index into getSectionKeys().
		String key = getSectionKeys().get(section);
		ArrayList<Object> children = items.get(key);
		return children.size();
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			View convertView, ViewGroup parent) {

		// Reuses the FavouriteViewHolder stored in the view tag when convertView is recycled, so
		// the three findViewById lookups run only for newly inflated rows.
		FavouriteViewHolder holder = null;
		View currentView = convertView;
		if (currentView == null) {
			holder = new FavouriteViewHolder();
			currentView = inflater.inflate(R.layout.favourite_item_layout, parent, 
	                 false);
			holder.profileImage = (ImageView) currentView.findViewById(R.id.profile_pic_img_view);
			holder.nameView = (TextView) currentView.findViewById(R.id.profile_name_text_view);
			holder.statusView = (TextView) currentView.findViewById(R.id.profile_status_text_view);
			currentView.setTag(holder);
		} else {
			holder = (FavouriteViewHolder) currentView.getTag();
		}
		
		// The item comes from the superclass's getItem, using childPosition alone; only Contact2
		// and Group items fill the row, and any other type leaves name, status and photo URL null.
		Object object = getItem(childPosition);
		String  name = null,photoURL = null,status = null;
		if(object instanceof Contact2){
			Contact2 contact = (Contact2) object;
			name = contact.name;
			status = contact.getStatusText(context);
			photoURL = contact.profileThumbUrl;
		}else if(object instanceof Group){
			Group group = (Group) object;
			name = group.groupName;
			// A group's status line lists its member names in place of a presence text.
			status = group.getMemberNames();
			photoURL = group.profileThumbUrl;
		}
		holder.nameView.setText(name);
		holder.statusView.setText(status);
		imageLoader.loadImage(photoURL, name, holder.profileImage);
		return currentView;
	}

	@Override
	public View getGroupView(int groupPosition, View convertView,
			ViewGroup parent) {
		View view = convertView;
		if(view == null){
			
			// Inflates the section header only when no view is recycled; a recycled view keeps its
			// layout and only gets a new title.
			LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.favourite_section_layout, 
                                    parent, 
                                    false);
		}
		TextView sectionTitleView = (TextView)view.findViewById(R.id.section_text);
		// Turns off any all-caps styling, so the title shows with only its first letter forced to
		// upper case by capitalize.
		sectionTitleView.setAllCaps(false);
		
		final String sectionKey = getSectionKeys().get(groupPosition);
		
		String sectionTitle = sectionKey;
		// The section that AppUtils treats as the other section shows the localised label_others
		// string instead of its raw key.
		if(AppUtils.isOtherSection(sectionTitle)) {
			sectionTitle = context.getResources().getString(R.string.label_others);
		}
		sectionTitleView.setText(capitalize(sectionTitle));

		return view;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Resolves the key by position in insertion order, then the child within that section's
		// list; for keys [A, B] with B holding [x, y], getChild(1, 1) returns y.
		String key = getSectionKeys().get(groupPosition);
		ArrayList<Object> values = items.get(key);
		return values.get(childPosition);
	}
	
	public String capitalize(final String word) {
		// Upper-cases only the first character and leaves the rest as it is, so "others" becomes
		// "Others"; word must hold at least one character.
		final StringBuilder sb = new StringBuilder(word);
		sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
		return sb.toString();
	}


	@Override
	public ArrayList<String> getSectionKeys() {
		// Copies the key set into a new list on every call, in the LinkedHashMap's insertion
		// order; callers index into this list, so this order is the section order throughout the
		// adapter.
		return new ArrayList<String>(items.keySet());
	}

	public static class FavouriteViewHolder {
		ImageView profileImage;
		TextView nameView;
		TextView statusView;
	}
	
	public void setFilterListener(Filter.FilterListener filterListener) {
		this.filterListener = filterListener;
	}
	
	public void setItems(Map<String, ArrayList<Object>> items) {
		// Fills the existing map in place under the lock and resets the snapshot, so the next
		// performFiltering copies the new contents rather than stale ones.
		synchronized (filterLock) {
			this.items.clear();
			this.items.putAll(items);
			filteredItems = null;
		}
	}

	@Override
	public boolean hasSection(int sectionIndex) {
		return getSectionKeys().get(sectionIndex) != null;
	}

	@Override
	public Object[] getSections() {
		// Builds one single-character string for each character of SECTION_CHARS to serve as the
		// fast-scroll index; a new array is made on each call.
		String[] mSections = new String[SectionTags.SECTION_CHARS.length()];
		for(int i = 0; i < SectionTags.SECTION_CHARS.length(); i++) {
			mSections[i] = "" + SectionTags.SECTION_CHARS.charAt(i);
		}
		return mSections;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Maps a fast-scroll index to a section only when a section key equals that one character;
		// for keys [A, C] and the character C, index is 1 and section 1's start position is
		// returned, while a character with no section falls back to position 0.
		String sectionTitle = String.valueOf(SECTION_CHARS.charAt(sectionIndex));
		int index = getSectionKeys().indexOf(sectionTitle);
		if(index != -1) {
			return getSectionStartPosition(index);
		}
		return 0;
	}
	
	@Override
	public int getSectionOffset(final int section) {
		return super.getSectionOffset(section);
	}

	@Override
	public Filter getFilter() {
		// Created lazily and then reused, so every caller shares one filter and its snapshot
		// handling.
		if(filter == null){
			filter  = new FavouriteFilter();
		}
		return filter;
	}
	private Filter filter;
	private class FavouriteFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			final FilterResults results = new FilterResults();
			final Map<String, ArrayList<Object>> snapshot;
			synchronized (filterLock) {
				// The first filter pass after construction or setItems copies items into the
				// snapshot; later passes reuse it, because by then items may already hold a
				// narrowed result.
				if(filteredItems == null){
					filteredItems = new LinkedHashMap<String, ArrayList<Object>>(items);
				}
				snapshot = filteredItems;
			}
			// A null or empty prefix restores every section by handing back a fresh copy of the
			// snapshot, so the published map is never the snapshot map itself.
			if (prefix == null || prefix.length() == 0) {
				synchronized (filterLock) {
					final Map<String, ArrayList<Object>> list = new LinkedHashMap<String, ArrayList<Object>>(snapshot);
					results.values = list;
					results.count = list.size();
				}
			} else {
				// Matching lower-cases both sides and looks for the text anywhere in the name:
				// with A=[Anna, Alex] and B=[Bob], the prefix "AN" gives A=[Anna] and drops B.
				final String searchText = prefix.toString().toLowerCase();
				final Map<String, ArrayList<Object>> values = snapshot;

				final int infoCount = values.size();

				// A section enters the result only once one of its entries matches, and sections
				// keep their snapshot order, so sections with no match are left out.
				final Map<String, ArrayList<Object>> groupedValues = new LinkedHashMap<String, ArrayList<Object>>(infoCount);

				for (Map.Entry<String,ArrayList<Object>> info : values.entrySet()){
					ArrayList<Object> list = values.get(info.getKey());

					for (Object o : list){
						if(o instanceof Contact2){
							Contact2 contact = (Contact2)o;
							// Contacts with an empty or null name never match; groups are matched
							// on groupName in the same way.
							if(!TextUtils.isEmpty(contact.getName()) && contact.getName().toLowerCase().contains(searchText)){
								if(groupedValues.containsKey(info.getKey())){
									groupedValues.get(info.getKey()).add(contact);
								}else{
									ArrayList<Object> groupList = new ArrayList<Object>();
									groupList.add(contact);
									groupedValues.put(info.getKey(), groupList);
								}
							}


						}else if(o instanceof  Group){
							Group group = (Group)o;
							if(!TextUtils.isEmpty(group.groupName) && group.groupName.toLowerCase().contains(searchText)){
								if(groupedValues.containsKey(info.getKey())){
									groupedValues.get(info.getKey()).add(group);
								}else{
									ArrayList<Object> groupList = new ArrayList<Object>();
									groupList.add(group);
									groupedValues.put(info.getKey(), groupList);
								}
							}

						}

					}

				}

				results.values = groupedValues;
				// count is the number of matching sections, not of matching entries; the example
				// above yields 1.
				results.count = groupedValues.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
			// Replaces items with the published map, which performFiltering builds as a
			// LinkedHashMap in both branches. The listener is invoked unconditionally, so
			// setFilterListener must be called before any filter runs.
			items = (LinkedHashMap<String, ArrayList<Object>>) filterResults.values;
			filterListener.onFilterComplete(filterResults.count);
			// When no section matches, the adapter also reports its data as invalidated after the
			// change notification.
			if (filterResults.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetChanged();
				notifyDataSetInvalidated();
			}
		}
	};


	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getSectionCount() {
		return getSectionKeys().size();
	}

}
