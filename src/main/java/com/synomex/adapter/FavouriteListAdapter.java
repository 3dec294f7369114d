/*
 * Shows contacts grouped into named sections, with one header row per section key and one child
 * row per Contact2. It also offers a name search and a join button that sends the row's contact to
 * GroupService as a group. setGroups copies a section map into groups and clears filteredGroups.
 * The next filter run copies groups into filteredGroups, and every later search starts from that
 * full copy rather than from the previous result, because publishResults replaces groups with the
 * matches. The lock guards both maps between setGroups and the background filtering thread. Join
 * results are posted back to the main thread through handler.
 */
package com.synomex.adapter;

import android.content.Context;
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
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.model.GroupMember;
import com.synomex.model.UserContact;
import com.synomex.service.GroupService;
import com.synomex.utils.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class FavouriteListAdapter extends SectionAdapter implements Filterable, SectionAdapter.SectionSource {

    /**
     * Section key to contacts; LinkedHashMap insertion order defines section order and so every
     * group index used below. publishResults swaps in a new map, so this reference changes after
     * each search.
     */
    public Map<String, ArrayList<Contact2>> groups = new LinkedHashMap<String, ArrayList<Contact2>>();
    private Filter.FilterListener filterListener;
    private PublicGroupAdapter.OnGroupJoinListener groupJoinListener;
    private final Object lock = new Object();
    private Filter filter;
    /**
     * Null until the first search after setGroups; from then on it holds the unfiltered sections
     * that each search reads.
     */
    private Map<String, ArrayList<Contact2>> filteredGroups;
    private Context context;
    public AsyncImageLoader imageLoader;
    /**
     * Bound to the main looper so work from GroupService callbacks runs on the UI thread.
     */
    private Handler handler;

    public FavouriteListAdapter(Context context) {
        this.context = context;
        this.imageLoader = new AsyncImageLoader(context);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Needs a non-empty string, since charAt(0) throws on an empty one; for example "bob" becomes
     * "Bob".
     */
    public static String capitalize(final String line) {
        return Character.toUpperCase(line.charAt(0)) + line.substring(1);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Group positions are resolved through a fresh key list built from the map's iteration
        // order, so position 0 is the first section inserted.
        String key = getGroupNames().get(groupPosition);
        return groups.get(key).size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favourite_item_layout, parent, false);
        }

        TextView profileName = (TextView) convertView.findViewById(R.id.profile_name_text_view);
        TextView profileStatus = (TextView) convertView.findViewById(R.id.profile_status_text_view);
        ImageView profileImage = (ImageView) convertView.findViewById(R.id.profile_pic_img_view);
        Button joinButton = (Button)convertView.findViewById(R.id.joinButton);

        final Contact2 contact = (Contact2) getItem(childPosition);
        profileName.setText(AppUtils.fromHtml(contact.name));
        // The button appears only for a checked contact that is neither hidden nor blocked; every
        // other row hides it so recycled views don't keep an old state.
        if (contact.isChecked) {
            joinButton.setVisibility(contact.isHidden || contact.isBlocked ? View.GONE : View.VISIBLE);
        } else {
            joinButton.setVisibility(View.GONE);
        }
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact's fields are mapped onto a new Group, so the join request uses the
                // contact's userId as the group id and isChecked as the public flag.
                Group group = new Group();
                group.groupId = contact.userId;
                group.groupName = contact.name;
                group.profileThumbUrl = contact.profileThumbUrl;
                group.isSelected = contact.isHidden;
                group.isPublic = contact.isChecked;
                joinGroup(group);
            }
        });
        // The real status text is shown only when isLastSeenPrivacy() is true; otherwise the row
        // shows the away label.
        profileStatus.setText(contact.isLastSeenPrivacy() ? contact.getStatusText(context) : AppUtils.getString(R.string.label_away));
        // An empty URL is passed unless the privacy check passes or the contact has a server name;
        // the contact name is passed in every case.
        imageLoader.loadImage(UserContact.isPrivacyAllowed(contact.getPrivacyProfile(), contact.isWhiteListed()) || contact.hasServerName() ? contact.getProfileThumbUrl() : "", contact.name, profileImage);
        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.favourite_section_layout, parent, false);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.section_text);
        textView.setAllCaps(false);
        String text = getGroupNames().get(groupPosition);
        // The catch-all section key is shown as the localized "others" label instead of the
        // capitalized key.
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
        // Builds a new list on every call, and it is called for each row and count, so the cost
        // grows with the number of sections.
        return new ArrayList<String>(groups.keySet());
    }

    public void setFilterListener(Filter.FilterListener listener) {
        this.filterListener = listener;
    }

    public void setGroups(Map<String, ArrayList<Contact2>> groups) {
        // Holding the lock stops performFiltering from copying a half-refilled map. Resetting
        // filteredGroups makes the next search copy the new data.
        synchronized (lock) {
            this.groups.clear();
            this.groups.putAll(groups);
            filteredGroups = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return getGroupNames().size();
    }

    @Override
    public boolean isSectionValid(int section) {
        // ArrayList.get throws for an index outside the section count, so callers must pass a
        // valid section.
        return getGroupNames().get(section) == null ? false : true;
    }

    @Override
    public int getSectionForPosition(int position) {
        return super.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        // One single-character section per character of sectionLetters, in the same order.
        String[] sections = new String[sectionLetters.length()];
        for (int i = 0; i < sectionLetters.length(); i++) {
            sections[i] = "" + sectionLetters.charAt(i);
        }
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        // The letter must equal a section key exactly, case included. If "B" is the key at index
        // 1, the result is getGroupStartPosition(1); a letter with no section maps to position 0.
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
        // Created once and reused, so every search runs through the same filter and its lock.
        if (filter == null) {
            filter = new FavouriteFilter();
        }

        return filter;
    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the main thread,
     * which is why the map reads here take the lock.
     */
    private class FavouriteFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            Map<String, ArrayList<Contact2>> snapshot;
            synchronized (lock) {
                // Because publishResults replaces groups with the matches, this copy taken before
                // the first search is what keeps the full data available for later queries.
                if (filteredGroups == null) {
                    filteredGroups = new LinkedHashMap<String, ArrayList<Contact2>>(groups);
                }
                snapshot = filteredGroups;
            }
            // An empty query returns a copy of the full snapshot, which restores every section.
            // The count is the number of sections, not contacts.
            if (constraint == null || constraint.length() == 0) {
                synchronized (lock) {
                    Map<String, ArrayList<Contact2>> list = new LinkedHashMap<String, ArrayList<Contact2>>(snapshot);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Both sides are lowercased with the default locale, so the match ignores case and
                // finds the query anywhere in the name.
                String searchString = constraint.toString().toLowerCase();


                Map<String, ArrayList<Contact2>> filtered = snapshot;

                Set<Map.Entry<String, ArrayList<Contact2>>> valueSet = filtered.entrySet();
                int count = filtered.size();
                Map<String, ArrayList<Contact2>> outMap = new LinkedHashMap<String, ArrayList<Contact2>>(count);
                // Example: with {"a":[Anna, Adam], "b":[Bob]} and the query "an", the result is
                // {"a":[Anna]} with count 1. Sections without hits are dropped, and the section
                // and contact order is kept.
                for (Map.Entry<String, ArrayList<Contact2>> entry : valueSet) {
                    for (Contact2 object : filtered.get(entry.getKey())) {
                        // Contacts with a null or empty name never match any non-empty query.
                        if (TextUtils.isEmpty(object.getName())) {
                            continue;
                        }
                        String contentString = object.getName().toLowerCase();
                        if (contentString.contains(searchString)) {
                            if (outMap.containsKey(entry.getKey())) {
                                ArrayList<Contact2> list = outMap.get(entry.getKey());
                                list.add(object);
                            } else {
                                ArrayList<Contact2> list = new ArrayList<Contact2>();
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
            // Both branches build a LinkedHashMap, so the cast holds. The adapter now shows this
            // result map until the next search or setGroups.
            groups = (LinkedHashMap<String, ArrayList<Contact2>>) results.values;
            // setFilterListener must be called before any search completes, since the listener is
            // called without a null check.
            filterListener.onFilterComplete(results.count);
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetChanged();
                // When no section matched, the view is also invalidated after the change notice.
                notifyDataSetInvalidated();
            }
        }
    }

    public Context getContext() {
        return context;
    }
    
    // Adds the current user as the only member of the group and sends it to the service.
    private void joinGroup(final Group group) {
		
		// The request carries only the current user, because any members already on the group
		// object are replaced.
		AuthenticatedUser user = AuthenticatedUser.getInstance();
		GroupMember member = GroupMember.newMember(user.getUserId(), group.groupId);
		member.name = user.getName();
		group.members = new ArrayList<GroupMember>();
		group.members.add(member);

		GroupService service = GroupService.getInstance();
		// Success work is posted to the main-thread handler because it shows a toast and notifies
		// the list.
		service.addGroupMember(group, new GroupService.GroupCallback() {
			@Override
			public void onSuccess(GroupService.GroupAction action) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						AppUtils.showToast(context, R.string.you_join_public_group_successfully);
						notifyDataSetChanged();
						notifyDataSetInvalidated();
						// The join listener is optional and is skipped when unset.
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
