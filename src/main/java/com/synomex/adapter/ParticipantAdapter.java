/*
 * Shows contacts grouped into ordered sections in a RecyclerView. Each flat adapter position is
 * mapped to a section and a row by adding up section sizes in the order of the sections map.
 * Binding fills in the name, status text, avatar and favourite checkbox, and adds a header on the
 * first row of a section when headers are enabled. Ticking a row or its checkbox updates the
 * contact and fires a ContactFavoriteEvent. Filtering keeps an unfiltered snapshot in
 * filteredSections, searches it by name and swaps the result into sections, so every later
 * position lookup works on the filtered map.
 */
package com.synomex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.fragments.ContactInfoFragment;
import com.synomex.image.AsyncImageLoader;
import com.synomex.model.ApiError;
import com.synomex.model.Contact2;
import com.synomex.request.ClientEvent;
import com.synomex.request.ContactFavoriteEvent;
import com.synomex.scroll.ResponseListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ParticipantAdapter
	extends RecyclerView.Adapter
	implements Filterable, SectionTags.SectionAdapter, ResponseListener
{
	/**
	 * Supplies the 27 fast-scroll index entries, a to z then '#'. getPositionForSection matches
	 * these single characters against section keys, so only a section keyed by the same lowercase
	 * character can be jumped to.
	 */
	public static String INDEX_LETTERS = "abcdefghijklmnopqrstuvwxyz#";

	/**
	 * Holds the row views for one contact. The checkbox tag carries the bound Contact2, set by
	 * bindHolder, so the row click listener knows which contact it acts on even after the holder
	 * is recycled.
	 */
	public class ParticipantViewHolder extends RecyclerView.ViewHolder {

		private TextView   headerText;
		private TextView   nameText;
		private TextView   statusText;
		private ImageView  avatarImage;
		private CheckBox   checkBox;

		public ParticipantViewHolder(View itemView) {
			super(itemView);

			nameText     = ((TextView)   itemView.findViewById(R.id.profile_name_text_view));
			statusText   = ((TextView)   itemView.findViewById(R.id.profile_status_text_view));
			headerText   = ((TextView)   itemView.findViewById(R.id.header));
			avatarImage  = ((ImageView)  itemView.findViewById(R.id.profile_pic_img_view));
			checkBox     = ((CheckBox)   itemView.findViewById(R.id.checkbox));

			checkBox.setButtonDrawable(R.drawable.favouriate_chk_box_style);
			checkBox.setAlpha(0.54f);
			checkBox.setPadding(0, 0, 20, 0);

			// A tap anywhere on the row flips the checkbox first and then reads its new state, so
			// the request sends the value the user now sees.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					checkBox.toggle();
					boolean isFavorite = checkBox.isChecked();
					setParticipantChecked(
							(Contact2) checkBox.getTag(), isFavorite
					);
				}
			});
		}
	}

	/**
	 * The insertion order of this LinkedHashMap fixes the section order and therefore every flat
	 * position. After a filter runs, this field points at the filtered map.
	 */
	Map<String, ArrayList<Contact2>> sections = new LinkedHashMap<String, ArrayList<Contact2>>();
	/**
	 * Holds an unfiltered copy, taken on the first filter run and searched by every later run,
	 * because sections itself is replaced by filter results. setSections refreshes it only once it
	 * exists.
	 */
	private Map<String, ArrayList<Contact2>> filteredSections;
	private boolean headersEnabled;
	private Context context;
	private Filter filter;
	private Filter.FilterListener filterListener;
	/**
	 * Guards the copies between sections and filteredSections made by setSections on one side and
	 * by the filter's worker thread on the other.
	 */
	private final Object lock = new Object();
	private HashMap<String, Boolean> expandedSections = new HashMap<String, Boolean>();
	private AsyncImageLoader pictureLoader;

	public ParticipantAdapter(Context context) {
		this.context = context;
		this.pictureLoader = new AsyncImageLoader(context);
	}

	/**
	 * Sends a ContactFavoriteEvent, with the adapter as its listener. status is 1 to mark a
	 * favourite and 0 to clear it; updateStatus is 1 for a group and 0 for a person.
	 */
	private void loadPicture(int status, Contact2 contact, int updateStatus){

		// A group is keyed by its server name, a person by user id.
		String userkey = contact.isGroup() ? contact.getServerName() : contact.getUserId();

		try{

			ContactFavoriteEvent event = new ContactFavoriteEvent(
					context, userkey, status, updateStatus
			);

			event.setListener(this);
			event.fire();

		}catch (Exception ex){
			// Any failure while building or firing the event is logged and shown as a toast. The
			// contact's local favourite flag, already set by setParticipantChecked, stays changed.
			LogUtils.logThrowable(ContactInfoFragment.class.getSimpleName(), ex);
			AppUtils.showToast(context, ex.getMessage());
		}

	}

	/**
	 * Returns true only when headers are enabled and the position is the first row of its section.
	 * With sections of sizes 3 and 2, positions 0 and 3 return true and all others false.
	 */
	public boolean isFirstInSection(int position) {

		if (headersEnabled) {

			int sectionIndex = getSectionIndex(position);

			if (hasSection(sectionIndex)) {
				int sectionPosition = getSectionStartPosition(sectionIndex);
				return sectionPosition == position;
			}
			return false;
		}
		return false;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewHolder, int position)
	{
		return createHolder(viewHolder, position);
	}

	/**
	 * viewType is ignored, so every row uses the same layout and a header is a view inside a row,
	 * not a row of its own.
	 */
	public ParticipantViewHolder createHolder(ViewGroup parent, int viewType)
	{
		View itemView = LayoutInflater.from(context).inflate(
				R.layout.multi_choice_participation_list_item, parent, false
		);
		return new ParticipantViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindHolder((ParticipantViewHolder) holder, position);
	}

	public void bindHolder(final ParticipantViewHolder holder, final int position)
	{
		final Contact2 contact = (Contact2) getItem(position);

		// Online contacts and groups show their status and everyone else the away label. On the
		// next line, a non-empty status message replaces that text, but only for online contacts
		// and groups, so an offline contact always reads as away.
		String socketStatus = contact.isOnline || contact.isGroup() ? contact.status : AppUtils.getString(R.string.label_away);

		socketStatus = (contact.isOnline || contact.isGroup()) && !TextUtils.isEmpty(contact.statusMessage) ? contact.getStatusText(context) : socketStatus;

		holder.nameText.setText(AppUtils.fromHtml(contact.name));
		holder.statusText.setText(AppUtils.fromHtml(socketStatus));

		holder.checkBox.setTag(contact);
		// Unlike a checked-change listener, an OnClickListener does not fire on the setChecked
		// call below, so binding a recycled row never sends a request. When a click does run it,
		// the checkbox has already toggled itself.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isFavorite = holder.checkBox.isChecked();
				setParticipantChecked(contact, isFavorite);
			}
		});
		holder.checkBox.setChecked(contact.favorite);

		pictureLoader.loadImage(contact.getProfileThumbUrl(), contact.name, holder.avatarImage);
		bindHeader(holder, position, isFirstInSection(position));
	}

	protected void bindHeader(ParticipantViewHolder holder, int position,
			boolean firstInSection)
	{
		if (firstInSection) {
			holder.headerText.setVisibility(View.VISIBLE);

			String key = getSectionKeys().get(getSectionIndex(position));
			// A key accepted by AppUtils.isOtherSection is titled with the others label; any other
			// key is shown capitalized.
			holder.headerText.setText(AppUtils.isOtherSection(key) ? (context.getResources().getString(R.string.label_others)) : FavouriteListAdapter.capitalize(key));

		} else {
			// A recycled holder may still show a header from an earlier position, so the header
			// has to be hidden explicitly here.
			holder.headerText.findViewById(R.id.header).setVisibility(View.GONE);
		}
	}

	/**
	 * The contact object is updated before the request goes out, so a later rebind shows the new
	 * state whether or not the request succeeds. For example, ticking a group sends status 1 with
	 * updateStatus 1.
	 */
	public void setParticipantChecked(Contact2 contact, boolean isSelected) {
		int status = contact.isGroup() ? 1 : 0;
		contact.setFavorite(isSelected);
		loadPicture(isSelected ? 1 : 0, contact, status);

	}

	@Override
	public long getItemId(int position)
	{
		// Ids are plain positions, so they change whenever the sections or the filter change.
		return position;
	}

	@Override
	public void onItemsUpdated(ApiError error, Object results, ClientEvent event) {

	}

	@Override
	public int getItemCount() {
		// Passing the section count makes getSectionStartPosition add up every section: sizes 3
		// and 2 give 5 items.
		return getSectionStartPosition(getSectionCount());
	}

	/**
	 * Copies the caller's entries into the adapter's own map. An existing filter snapshot is
	 * replaced too, so the next search covers the new data, while the rows shown are unfiltered
	 * until a filter runs again.
	 */
	public void setSections(Map<String, ArrayList<Contact2>> sections)
	{
		synchronized (lock) {
			this.sections.clear();
			this.sections.putAll(sections);
			if (filteredSections != null) {
				filteredSections = new LinkedHashMap<String, ArrayList<Contact2>>(sections);
			}
		}
		notifyDataSetChanged();
	}

	public void setHeadersEnabled(boolean headersEnabled)
	{
		// Takes effect at the next bind only; no refresh is requested here.
		this.headersEnabled = headersEnabled;
	}

	@Override
	public ArrayList<String> getSectionKeys()
	{
		// Builds a new key list in map order on every call. Index i in this list is section index
		// i everywhere in the adapter.
		return new ArrayList(this.sections.keySet());
	}

	public int getSectionCount()
	{
		return getSectionKeys().size();
	}

	/**
	 * With sizes 3 and 2, position 4 lies in section 1, which starts at 3, giving row 1.
	 */
	protected int getPositionInSection(int position) {
		return position - getSectionStartPosition(getSectionIndex(position));
	}

	/**
	 * Adds section sizes until the running total passes position, then steps back one. For sizes 3
	 * and 2 and position 4, the totals are 3 then 5, the index reaches 2 and the result is 1.
	 * Position 3 also gives 1; position 2 gives 0.
	 */
	protected int getSectionIndex(int position) {
		int sectionStartPosition = 0;
		int sectionIndex = 0;

		while ((sectionStartPosition <= position) && (sectionIndex <= getSectionCount())) {
			sectionStartPosition += getSectionSize(sectionIndex);
			sectionIndex++;
		}

		sectionIndex--;
		return sectionIndex;
	}

	@Override
	public Object[] getSections()
	{
		// The index labels come from INDEX_LETTERS alone, whatever sections actually exist.
		String[] sections = new String[INDEX_LETTERS.length()];
		for (int i = 0; i < INDEX_LETTERS.length(); i++) {
			sections[i] = ("" + INDEX_LETTERS.charAt(i));
		}
		return sections;
	}

	public boolean hasSection(int sectionIndex) {
		return getSectionKeys().get(sectionIndex) != null;
	}

	@Override
	public int getPositionForSection(int section)
	{
		String alpha = String.valueOf(INDEX_LETTERS.charAt(section));
		int index = getSectionKeys().indexOf(alpha);
		if (index != -1) {
			return getSectionStartPosition(index);
		}
		return 0;
	}

	protected int getSectionStartPosition(int sectionIndex)
	{
		// Clamping to the number of sections lets the section count itself be passed to get the
		// total item count.
		int position = 0, p1 = Math.min(this.sections.size(), sectionIndex);
		for (int i = 0; i < p1; i++) {
			position += getSectionSize(i);
		}
		return position;
	}

	public int getSectionSize(int sectionIndex)
	{
		// Reads from sections, so after filtering these are the sizes of the filtered lists.
		return ((ArrayList) this.sections.get(getSectionKeys().get(sectionIndex))).size();
	}

	public Object getChild(int sectionIndex, int childIndex)
	{
		return ((ArrayList) this.sections.get(getSectionKeys().get(sectionIndex))).get(childIndex);
	}

	public Object getItem(int position)
	{
		// Splits the position into a section and a row, then takes the contact from the list under
		// that section's key.
		return getChild(getSectionIndex(position), getPositionInSection(position));
	}

	public void setFilterListener(Filter.FilterListener filterListener)
	{
		this.filterListener = filterListener;
	}

	@Override
	public Filter getFilter()
	{
		// Created once and reused, so every query searches the same snapshot in filteredSections.
		if (this.filter == null) {
			this.filter = new ParticipantFilter();
		}
		return this.filter;
	}

	private class ParticipantFilter extends Filter
	{
		private ParticipantFilter()
		{
		}

		/**
		 * Under the Filter contract this runs on a worker thread, and publishResults later runs on
		 * the UI thread.
		 */
		protected Filter.FilterResults performFiltering(CharSequence prefix)
		{
			Filter.FilterResults results = new Filter.FilterResults();

			// The first run snapshots the current sections before any result replaces them; later
			// runs keep searching that snapshot.
			if (filteredSections == null) {
				synchronized (lock) {
					filteredSections = new LinkedHashMap<String, ArrayList<Contact2>>(sections);
				}
			}

			// A null or empty query returns a copy of the whole snapshot, restoring every section.
			// The count is the number of sections, not contacts.
			if ((prefix == null) || (prefix.length() == 0)) {
				synchronized (lock) {
					Map<String, ArrayList<Contact2>> list = new LinkedHashMap<String, ArrayList<Contact2>>(filteredSections);
					results.values = list;
					results.count = list.size();
				}
			}
			else {
				// Matching is a case-insensitive substring test on the name, so "an" matches
				// "Daniel" in section "d". Contacts with empty names never match, sections with no
				// match are left out and section order is kept.
				String searchText = prefix.toString().toLowerCase();

				Map<String, ArrayList<Contact2>> values = filteredSections;
				int count = values.size();

				Map<String, ArrayList<Contact2>> newValues = new LinkedHashMap<String, ArrayList<Contact2>>(count);

				Iterator entryIterator = values.entrySet().iterator();
				while (entryIterator.hasNext()) {

					Map.Entry<String, ArrayList<Contact2>> entry = (Map.Entry<String, ArrayList<Contact2>>) entryIterator.next();

					ArrayList<Contact2> section = values.get(entry.getKey());

					for (Contact2 contact : section) {

						if((!TextUtils.isEmpty(contact.getName())) && (contact.getName().toLowerCase().contains(searchText))){
							if (newValues.containsKey(entry.getKey())) {
								ArrayList<Contact2> list = newValues.get(entry.getKey());
								list.add(contact);
							} else {
								ArrayList<Contact2> list = new ArrayList<Contact2>();
								list.add(contact);
								newValues.put(entry.getKey(), list);
							}
						}
					}

				}

				results.values = newValues;
				// This count is also the number of non-empty sections.
				results.count = newValues.size();
			}
			return results;
		}

		/**
		 * The result becomes the adapter's data, so positions, sizes and headers all follow the
		 * filtered map until the next filter run or setSections. filterListener has to be set with
		 * setFilterListener before filtering starts.
		 */
		protected void publishResults(CharSequence constraint, Filter.FilterResults results)
		{
			sections = ((LinkedHashMap)results.values);
			filterListener.onFilterComplete(results.count);

			int newCount = results.count;
			notifyDataSetChanged();
		}
	}
}
