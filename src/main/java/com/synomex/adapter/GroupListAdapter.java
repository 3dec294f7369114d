/*
 * Shows Group items in named sections, with one header row per section key and one child row per
 * group. Rows cache their views in a GroupRowHolder, and public groups can show a join button. A
 * name search uses the same snapshot scheme as the contact list: setGroups resets filteredGroups,
 * the first search copies groups into it, and publishResults swaps groups for the matches. The
 * lock guards both maps between setGroups and the worker thread that runs the search. Joining adds
 * the current user through GroupService, and success is handled on the main thread via handler.
 */
package com.synomex.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.image.AsyncImageLoader;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.GroupMember;
import com.synomex.service.GroupService;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FontUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class GroupListAdapter extends SectionAdapter implements Filterable, SectionAdapter.SectionSource {
	
	private Filter filter;
	private final Object lock = new Object();
	private Filter.FilterListener filterListener;
	/**
	 * Affects only public group rows; private rows hide the join button regardless.
	 */
	private boolean showJoinButtons = true;
	private Context context;
	private Handler handler;
	private AsyncImageLoader imageLoader;
	private PublicGroupAdapter.OnGroupJoinListener groupJoinListener;
	
	/**
	 * Section key to groups in insertion order; this order defines every group position.
	 */
	Map<String,ArrayList<Group>> groups = new LinkedHashMap<String,ArrayList<Group>>();
	/**
	 * Null until the first search after setGroups, then holds the unfiltered sections used as the
	 * search base.
	 */
	Map<String,ArrayList<Group>> filteredGroups;
	
	public GroupListAdapter(Context context) {
		this.context = context;
		this.imageLoader = new AsyncImageLoader(context);
		handler = new Handler(Looper.getMainLooper());
	}

    /**
     * Requires a non-empty string; for example "work" becomes "Work".
     */
    private String capitalize(final String line) {
        return Character.toUpperCase(line.charAt(0)) + line.substring(1);
    }

	@Override
	public int getChildrenCount(int groupPosition) {
		String key = getGroupNames().get(groupPosition);
		return groups.get(key).size();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			View convertView, ViewGroup parent) {
		 // A newly inflated row gets its views looked up once and stored in its tag, and recycled
		 // rows reuse them.
		 GroupRowHolder holder;        
	        if (convertView == null) { 
	             convertView = LayoutInflater.from(context).inflate(R.layout.group_list_row_layout, parent, false);
	             holder = new GroupRowHolder(convertView);
	             // Typefaces are set only when a row is inflated, while the later subtitle
	             // typeface is reapplied on every bind.
	             holder.title.setTypeface(FontUtils.getRegularTypeface(context));
	             holder.subtitle.setTypeface(FontUtils.getRegularTypeface(context));
	             convertView.setTag(holder);
	        } else {
	             holder = (GroupRowHolder) convertView.getTag();
	        }
	        
	        final Group group =  (Group) getItem(childPosition);
			holder.title.setVisibility(View.VISIBLE);
	        holder.title.setText(group.groupName);
	        
	        // Public groups show no subtitle; private groups show member names and never a join
	        // button.
	        if (group.isPublic) {
	        	holder.subtitle.setVisibility(View.GONE);
	        	if (showJoinButtons) {
	        	    // The button is offered only when the current user is neither admin nor member
	        	    // of the group.
	        	    holder.joinButton.setVisibility(group.isAdmin() || group.isCurrentUserMember() ? View.GONE : View.VISIBLE);
	        	} else {
	        		holder.joinButton.setVisibility(View.GONE);
	        	}
	        } else {
	        	holder.subtitle.setText(group.getMemberNames());
	        	holder.joinButton.setVisibility(View.GONE);
	        	holder.subtitle.setVisibility(View.VISIBLE);
	        }
	        
	        // The listener is replaced on every bind so a recycled row joins the group it now
	        // shows.
	        holder.joinButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					joinGroup(group);
				}
			});
	        
			holder.subtitle.setAlpha(0.5f);
			holder.subtitle.setTypeface(Typeface.DEFAULT);
	        imageLoader.loadImage(group.profileThumbUrl, group.groupName, holder.profileImage);
	        return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, View convertView, ViewGroup parent) {
		if (convertView == null) {
	         LayoutInflater inflater = (LayoutInflater) context
	             .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	         convertView = inflater.inflate(R.layout.favourite_section_layout, parent, false);
	    }
		TextView textView = (TextView)convertView.findViewById(R.id.section_text);
		textView.setAllCaps(false);
		String text = getGroupNames().get(groupPosition);
		// The catch-all key is shown as the localized "others" label instead of the capitalized
		// key.
		if (AppUtils.isOtherSection(text)) {
			textView.setText(context.getResources().getString(R.string.label_others));
		} else {
			textView.setText(capitalize(text));
		}

	    return convertView;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		String key = getGroupNames().get(groupPosition);
		return groups.get(key).get(childPosition);
	}

	@Override
	public ArrayList<String> getGroupNames() {
		// A new list is built on each call, so section lookups cost time in proportion to the
		// section count.
		return new ArrayList<String>(groups.keySet());
	}
	
	public void setFilterListener(Filter.FilterListener listener) {
		this.filterListener = listener;
	}

	public void setGroups(Map<String, ArrayList<Group>> groups) {
		// The lock keeps a concurrent search from copying a partly refilled map. Clearing
		// filteredGroups makes the next search take a fresh copy.
		synchronized (lock) {
			this.groups.clear();
			this.groups.putAll(groups);
			filteredGroups = null;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Takes effect when rows are next bound; no change notice is sent.
	 */
	public void setShowJoinButtons(boolean showJoinButtons) {
		this.showJoinButtons = showJoinButtons;
	}
	
	@Override
	public int getGroupCount() {
		return getGroupNames().size();
	}
	
	@Override
	public boolean isSectionValid(int section) {
		// An index beyond the section count throws from ArrayList.get.
		return getGroupNames().get(section) == null ? false : true;
	}

	@Override
	public int getSectionForPosition(int position) {
		return super.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		String[] sections = new String[sectionLetters.length()];
		for (int i=0; i < sectionLetters.length(); i++) {
			sections[i] = "" + sectionLetters.charAt(i);
		}
		return sections;
	}

	@Override
	public int getPositionForSection(int section) {
		// The match is exact and case-sensitive. A letter that names no section maps to position
		// 0, and a found key at index i maps to getGroupStartPosition(i).
		String letter = String.valueOf(sectionLetters.charAt(section));
		int position = getGroupNames().indexOf(letter);
		if (position != -1) {
			return getGroupStartPosition(position);
		} else { 
			return 0;
		}
	}

	@Override
	public Filter getFilter() {
		// Created lazily and reused, so all searches share one filter.
		if (filter==null)
			filter = new GroupFilter();

		return filter;
	}

	private class GroupFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			Map<String,ArrayList<Group>> snapshot;
			synchronized (lock) {
				// This copy is taken before groups is replaced by search results, so it keeps the
				// full data for every later query.
				if (filteredGroups == null) {
					filteredGroups = new LinkedHashMap<String,ArrayList<Group>>(groups);
				}
				snapshot = filteredGroups;
			}
			// An empty query restores a copy of every section; the count is the number of
			// sections.
			if (constraint == null || constraint.length() == 0) {
				synchronized (lock) {
					Map<String,ArrayList<Group>> list = new LinkedHashMap<String,ArrayList<Group>>(snapshot);
					results.values = list;
					results.count = list.size();
				}
			}
			else {
				String searchString = constraint.toString().toLowerCase();


				Map<String,ArrayList<Group>> filtered = snapshot;

				Set<Map.Entry<String, ArrayList<Group>>> valueSet = filtered.entrySet();
				int count = filtered.size();
				Map<String, ArrayList<Group>> outMap = new LinkedHashMap<String, ArrayList<Group>>(count);
				for (Map.Entry<String, ArrayList<Group>> entry : valueSet) {
					// Example: with {"f":[Family, Friends], "w":[Work]} and the query "fri", the
					// result is {"f":[Friends]} with count 1. Sections with no match are left out.
					for (Group object : filtered.get(entry.getKey())) {
						// Groups with a null or empty name are skipped and never match.
						if (TextUtils.isEmpty(object.groupName)) {
							continue;
						}
						String contentString = object.groupName.toLowerCase();
						if (contentString.contains(searchString)) {
							if (outMap.containsKey(entry.getKey())) {
								ArrayList<Group> list = outMap.get(entry.getKey());
								list.add(object);
							} else {
								ArrayList<Group> list = new ArrayList<Group>();
								list.add(object);
								outMap.put(entry.getKey(), list);
							}
						}
					}
				}			
				results.values = outMap;
				results.count = outMap.size();
			}
			return results;
		}


		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The result map becomes the live data. The cast holds because both branches build a
			// LinkedHashMap.
			groups = (LinkedHashMap<String,ArrayList<Group>>) results.values;
			// A listener must be set through setFilterListener before any search finishes, as it
			// is called without a null check.
			filterListener.onFilterComplete(results.count);
			if (results.count > 0)
				notifyDataSetChanged();
			else {
				notifyDataSetChanged();
				notifyDataSetInvalidated();
			}
		}
	}
	
	/**
	 * Caches a row's four views so binding needs no repeated findViewById calls.
	 */
	public static class GroupRowHolder {
		ImageView profileImage;
		TextView title;
		TextView subtitle;
		Button joinButton;

	    public GroupRowHolder(View base) {
	        super();
	        profileImage = (ImageView) base.findViewById(R.id.profileImage);
	        title = (TextView) base.findViewById(R.id.txtTitle);
	        subtitle = (TextView) base.findViewById(R.id.txtSubTitle);
	        joinButton = (Button)base.findViewById(R.id.joinButton);
	    }
	}
	
	
	// Adds the current user as the only member of the group and sends it to the service.
	private void joinGroup(final Group group) {
		
		// The group's member list is replaced, so the request names only the current user.
		AuthenticatedUser user = AuthenticatedUser.getInstance();
		GroupMember member = GroupMember.newMember(user.getUserId(), group.groupId);
		member.name = user.getName();
		group.members = new ArrayList<GroupMember>();
		group.members.add(member);

		GroupService service = GroupService.getInstance();
		service.addGroupMember(group, new GroupService.GroupCallback() {
			@Override
			public void onSuccess(GroupService.GroupAction action) {
				// Success handling is posted to the main looper because it shows a toast and
				// notifies the list. The optional join listener runs after that.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						AppUtils.showToast(context, R.string.you_join_public_group_successfully);
						notifyDataSetChanged();
						notifyDataSetInvalidated();
						if(groupJoinListener != null)
							groupJoinListener.onGroupJoined(group);
					}
				});
			}
			
			@Override
			public void onFailure(GroupService.GroupAction action) {
				AppUtils.showToast(context, R.string.error_msg_failed_to_join_public_group);
			}
		});
	}
}
