/*
 * Lists contacts in a RecyclerView as one flat run of rows laid over a map of named sections, and
 * each row can show its section's title as a header. Flat positions map to a section and an offset
 * within it by summing section sizes in the map's insertion order, and every lookup, header and
 * fast-scroll answer is worked out this way on each call. A row can offer a join button that
 * builds a Group from the row's contact and asks GroupService to add the signed-in user,
 * refreshing the list on the main thread once that succeeds. MemberFilter narrows the sections by
 * name against a snapshot that setItems resets.
 */
package com.synomex.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
import com.synomex.scroll.RecyclerClickHelper;
import com.synomex.utils.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemberAdapter extends RecyclerView.Adapter implements Filterable, SectionTags.SectionAdapter {

	public static final String TAG = "aj";
	/**
	 * Fast-scroll alphabet copied from SectionTags.SECTION_CHARS; getSections and
	 * getPositionForSection both read it.
	 */
	public static String sectionChars = SectionTags.SECTION_CHARS;


	private PublicGroupAdapter.OnGroupJoinListener joinListener;

	private int lastPosition = -1;
	/**
	 * Bound to the main looper, so GroupService's success callback posts its UI work to the main
	 * thread.
	 */
	private Handler mainHandler;

	private Filter.FilterListener filterListener;

	private RecyclerClickHelper.ItemClickListener itemClickListener;

	/**
	 * Guards filteredSections and the copies taken from it, which setItems and MemberFilter's
	 * worker thread both reach.
	 */
	private final Object filterLock = new Object();

	public class MemberViewHolder extends RecyclerView.ViewHolder {
		private TextView headerView, nameView, statusView;
		private ImageView profileImage;
		Button joinButton;

		public MemberViewHolder(View itemView) {
			super(itemView);
			headerView = (TextView) itemView.findViewById(R.id.header);
			nameView = (TextView) itemView.findViewById(R.id.profile_name_text_view);
			statusView = (TextView) itemView.findViewById(R.id.profile_status_text_view);
			profileImage = (ImageView) itemView.findViewById(R.id.profile_pic_img_view);
			joinButton = (Button)itemView.findViewById(R.id.joinButton);
			
			// Listeners are bound once per holder and read itemClickListener at click time, so a
			// listener set after rows exist still receives clicks.
			bindImageClick(profileImage);
			bindRowListeners( itemView);
		}

		private void bindImageClick(final View imageClick) {
			imageClick.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(itemClickListener != null){
						// getLayoutPosition is read when the click happens, so a recycled holder
						// reports the row it currently shows.
						itemClickListener.onPhotoClick(imageClick, getLayoutPosition());
					}
				}
			});
		}

		private void bindRowListeners(final View row) {
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(itemClickListener != null){
						itemClickListener.onItemClick(row, getLayoutPosition());
					}
				}
			});
			row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemLongClick(row, getLayoutPosition());
						return true;
					}
					return false;
				}
			});
		}
	}


	private Context context;
	private AsyncImageLoader imageLoader;

	/**
	 * Off by default, which hides every header; isSectionHeader checks this flag first.
	 */
	private boolean headersEnabled;

	/**
	 * Replaced by {@link MemberFilter} after filtering
	 */
	Map<String, ArrayList<Contact2>> sections = null;

	/**
	 * Unfiltered copy of the sections, taken when filtering first starts
	 */
	private Map<String, ArrayList<Contact2>> filteredSections = null;

	private Filter filter;

	public MemberAdapter(final Context context) {
		this.context = context;
		this.sections = new LinkedHashMap<>();
		this.imageLoader = new AsyncImageLoader(context);
		this.mainHandler = new Handler(Looper.getMainLooper());
	}

	private void joinPublicGroup(final Group group){
		final AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
		// Builds a member entry for the signed-in user and replaces the group's member list with
		// it, so the request carries only the joining user.
		GroupMember m = GroupMember.newMember(authenticatedUser.getUserId(), group.groupId);
		m.name = authenticatedUser.getName();
		group.members = new ArrayList<>() ;
		group.members.add(m);
		
		GroupService.getInstance().addGroupMember(group, new GroupService.GroupCallback() {
			
			@Override
			public void onSuccess(GroupService.GroupAction action) {
				// The toast, the refresh and joinListener run through mainHandler because they
				// touch views and UI listeners.
				mainHandler.post(new Runnable(){

					@Override
					public void run() {
						AppUtils.showToast(context, R.string.you_join_public_group_successfully);
						MemberAdapter.this.notifyDataSetChanged();
						
						if(null != joinListener){
							joinListener.onGroupJoined(group);
						}
					}
					
				});
				
				
			}
			
			@Override
			public void onFailure(GroupService.GroupAction action) {
				AppUtils.showToast(context, R.string.error_msg_failed_to_join_public_group);
			}
		});
	}
	public MemberViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Every row uses the same layout, and viewType is not used.
		View view = inflater.inflate(R.layout.select_people_layout_rv_adapter, parent, false);
		return new MemberViewHolder(view);
	}

	public Object getItem(final int position) {
		// Resolves a flat position in two steps, first the section and then the offset within it,
		// and reads the item from that section's list; getSectionForPosition has a worked example.
		final int sectionIndex = getSectionForPosition(position);
		final int positionInSection = getPositionInSection(position);
		return getItemAt(sectionIndex, positionInSection);
	}

	public Object getItemAt(final int section, final int position) {
		final String key = getSectionKeys().get(section);
		return sections.get(key).get(position);
	}

	@Override
	public ArrayList<String> getSectionKeys() {
		return new ArrayList<String>(sections.keySet());
	}

	public void setFilterListener(Filter.FilterListener filterListener) {
		this.filterListener = filterListener;
	}

	public void bindItem(final MemberViewHolder holder, final int position) {
		final Contact2 contact = (Contact2) getItem(position);

		holder.nameView.setText(AppUtils.fromHtml(contact.name));
		
		// The join button shows only for a checked contact that is neither hidden nor blocked; for
		// example, isChecked true with isBlocked true hides it.
		holder.joinButton.setVisibility((contact.isChecked ? ((contact.isHidden || contact.isBlocked)?View.GONE: View.VISIBLE) : View.GONE));
		final Contact2 tempcontact = contact;
		// A new listener is set on each bind, replacing the one left from the holder's previous
		// row.
		holder.joinButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Maps the row's contact onto a Group: userId becomes groupId, isHidden becomes
				// isSelected and isChecked becomes isPublic; contact and tempcontact refer to the
				// same object.
				Group group = new Group();
				group.groupId = tempcontact.userId;
				group.groupName = tempcontact.name;
				group.profileThumbUrl = tempcontact.profileThumbUrl;
				group.isSelected = contact.isHidden;
				group.isPublic = contact.isChecked;
				joinPublicGroup(group);
									
			}
		});
		final String profileStatus;
		// Status text shows only when last-seen privacy applies or a server name is present;
		// otherwise the row shows the localised away label.
		if(contact.isLastSeenPrivacy() || contact.hasServerName()){
			profileStatus = contact.getStatusText(context);
		}else{
			profileStatus = AppUtils.getString(R.string.label_away);
		}

		holder.statusView.setText(profileStatus);

		final String imagePath;
		// When privacy does not allow the photo, an empty path is passed instead of the URL,
		// together with the name.
		if (UserContact.isPrivacyAllowed(contact.getPrivacyProfile(),contact.isWhiteListed())) {
			imagePath = contact.getProfileThumbUrl();
		} else {
			imagePath = "";
		}

		imageLoader.loadImage(imagePath, contact.name, holder.profileImage);

		// Header visibility is set on every bind, because a recycled holder may still show the
		// header from a previous first row.
		boolean showHeader = isSectionHeader(position);
		bindSectionHeader(holder, position, showHeader);
	}

	protected void bindSectionHeader(final MemberViewHolder holder, final int position, boolean displaySectionHeaders) {
		if (displaySectionHeaders) {
			holder.headerView.setVisibility(View.VISIBLE);
			final int section = getSectionForPosition(position);
			final String sectionKey = getSectionKeys().get(section);

			String sectionTitle = sectionKey;
			if(AppUtils.isOtherSection(sectionTitle)) {
				sectionTitle = context.getResources().getString(R.string.label_others);
			}
			holder.headerView.setText(FavouriteListAdapter.capitalize(sectionTitle));
		} else {
			// headerView carries the id R.id.header, so this lookup returns headerView itself.
			View header = holder.headerView.findViewById(R.id.header);
			header.setVisibility(View.GONE);
		}
	}

	public void setJoinListener(PublicGroupAdapter.OnGroupJoinListener listener){
		this.joinListener = listener;
	}

	public void setItemClickListener(RecyclerClickHelper.ItemClickListener listener) {
		this.itemClickListener = listener;
	}

	/**
	 * Replaces all sections and clears the unfiltered copy.
	 *
	 * @param items the sections keyed by their title
	 */
	public void setItems(final Map<String, ArrayList<Contact2>> items) {
		synchronized (filterLock) {
			// Fills the current map in place under the lock and discards the snapshot, so the next
			// filter pass copies the new data; notifyDataSetChanged runs after the lock is
			// released.
			sections.clear();
			sections.putAll(items);
			filteredSections = null;
		}
		notifyDataSetChanged();
	}

	public void setHeadersEnabled(final boolean headersEnabled) {
		this.headersEnabled = headersEnabled;
	}

	public int getSectionCount() {
		return getSectionKeys().size();
	}

	protected int getPositionInSection(final int position) {
		// Subtracts the section's start position: position 3 in sections of sizes [2, 3] gives 3 -
		// 2 = 1, the second contact of section 1.
		final int sectionIndex = getSectionForPosition(position);
		final int sectionStart = getSectionOffset(sectionIndex);
		return position - sectionStart;
	}

	protected int getSectionForPosition(final int position) {
		// Walks cumulative section sizes until they pass position; for sizes [2, 3] and position 3
		// the offset goes 0, 2, 5 and stops at 5 > 3 with sectionCount 2, so section 1 is
		// returned.
		int sectionOffset = 0;
		int sectionCount = 0;
		while (sectionOffset <= position && sectionCount <= getSectionCount()) {
			sectionOffset += getSectionSize(sectionCount);
			sectionCount += 1;
		}
		return sectionCount - 1;
	}

	@Override
	public Object[] getSections() {
		String[] mSections = new String[sectionChars.length()];
		for (int i = 0; i < sectionChars.length(); i++) {
			mSections[i] = "" + sectionChars.charAt(i);
		}
		return mSections;
	}

	public boolean isEmpty() {
		return getItemCount() == 0;
	}

	public boolean hasSection(final int section) {
		return getSectionKeys().get(section) != null;
	}

	/**
	 * Returns the first position of the section keyed by the character at the given index,
	 * or 0 if there is no such section.
	 */
	@Override
	public int getPositionForSection(final int sectionIndex) {
		String sectionTitle = String.valueOf(sectionChars.charAt(sectionIndex));
		// Needs a section key equal to that one character; with keys [A, C] and the character C,
		// index is 1 and the result is section 1's offset.
		int index = getSectionKeys().indexOf(sectionTitle);
		if (index != -1) {
			return getSectionOffset(index);
		}
		return 0;
	}

	protected int getSectionOffset(final int section) {
		int position=0;
		// Sums the sizes of the sections before section, capped at the number of sections; for
		// sizes [2, 3], section 1 starts at 2 and section 2 yields the total, 5.
		for(int i = 0; i < Math.min(sections.size(), section); i++){
			position+=getSectionSize(i);
		}
		return position;
	}

	public int getSectionSize(final int section) {
		String key = getSectionKeys().get(section);
		ArrayList<Contact2> contacts = sections.get(key);
		return contacts.size();
	}

	@Override
	public Filter getFilter() {
		// Do not return null here
		if(this.filter == null) {
			filter = new MemberFilter();
		}
		return filter;
	}

	@Override
	public int getItemCount() {
		// Passing the section count makes getSectionOffset sum every section, which gives the
		// total number of rows.
		return getSectionOffset(getSectionCount());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	protected boolean isSectionHeader(final int position) {
		final boolean isSection;
		if (headersEnabled) {
			final int section = getSectionForPosition(position);
			// A position is a header only when it is the first row of its section: for sizes [2,
			// 3], that is positions 0 and 2.
			isSection = hasSection(section) && getSectionOffset(section) == position;
		} else {
			isSection = false;
		}
		return isSection;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((MemberViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	private class MemberFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			final FilterResults results = new FilterResults();
			final Map<String, ArrayList<Contact2>> snapshot;
			synchronized (filterLock) {
				// The first pass after construction or setItems copies the current sections; later
				// passes reuse this snapshot, since sections may by then hold an earlier filter's
				// result.
				if(filteredSections == null) {
					filteredSections = new LinkedHashMap<>(sections);
				}
				snapshot = filteredSections;
			}
			// A null or empty prefix returns a fresh copy of the whole snapshot, restoring every
			// section.
			if (prefix == null || prefix.length() == 0) {
				synchronized (filterLock) {
					final Map<String, ArrayList<Contact2>> list = new LinkedHashMap<>(snapshot);
					results.values = list;
					results.count = list.size();
				}
			} else {
				// Case-insensitive match on any part of a contact's name; only sections with at
				// least one match are added, in snapshot order, and contacts with empty names
				// never match.
				final String searchText = prefix.toString().toLowerCase();
				final Map<String, ArrayList<Contact2>> values = snapshot;
				final int infoCount = values.size();


				final Map<String, ArrayList<Contact2>> groupedValues = new LinkedHashMap<>(infoCount);

				for (Map.Entry<String,ArrayList<Contact2>> entry : values.entrySet()){
					ArrayList<Contact2> contacts = values.get(entry.getKey());
					for (Contact2 contact : contacts){
						if(!TextUtils.isEmpty(contact.getName()) && contact.getName().toLowerCase().contains(searchText)) {
							if(groupedValues.containsKey(entry.getKey())){
								groupedValues.get(entry.getKey()).add(contact);
							}else {
								ArrayList<Contact2> section = new ArrayList<>();
								section.add(contact);
								groupedValues.put(entry.getKey(), section);
							}
						}
					}

				}

				results.values = groupedValues;
				// count is the number of sections kept, not the number of contacts.
				results.count = groupedValues.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
			// performFiltering builds a LinkedHashMap in both branches, so the cast holds; the
			// listener is invoked unconditionally, so setFilterListener must be called before
			// filtering.
			MemberAdapter.this.sections = (LinkedHashMap<String, ArrayList<Contact2>>) filterResults.values;
			filterListener.onFilterComplete(filterResults.count);
			int count = filterResults.count;
			notifyDataSetChanged();
		}
	}
}
