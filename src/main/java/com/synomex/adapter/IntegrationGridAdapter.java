/*
 * Shows NotificationRecord entries in a grid and narrows them with a prefix filter. The
 * constructor loads the records once from IntegrationDao, keeps that list as displayedItems and
 * keeps a separate copy in allItems. The filter always reads allItems and publishResults replaces
 * displayedItems, so each search starts from the full set. Each cell's title is the record's
 * getImageUrl text, and its icon comes from IntegrationLoader's icon map keyed by getSubtitle.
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
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.integration.IntegrationDao;
import com.synomex.model.integration.NotificationRecord;
import com.synomex.service.IntegrationLoader;

import java.util.ArrayList;
import java.util.List;

public class IntegrationGridAdapter extends BaseAdapter implements Filterable {
    List<NotificationRecord> displayedItems;
    List<NotificationRecord> allItems;
    private Context context = null;
	Filter filter;

    public IntegrationGridAdapter(Context context) {
        this.context = context;
        IntegrationDao integrationDao = new IntegrationDao(context);
        displayedItems = integrationDao.getAllSorted();
        // A separate copy, so replacing or changing displayedItems during filtering leaves the
        // full set intact.
        allItems = new ArrayList<>(displayedItems);

    }

    @Override
    public int getCount() {
        // A null list from the DAO counts as an empty grid.
        return displayedItems == null ? 0 : displayedItems.size();
    }

	@Override
	public Filter getFilter() {
		if( filter == null )
			filter = new IntegrationFilter();
		return filter;
	}

	@Override
    public Object getItem(int position) {
        return displayedItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the record's own id, so ids stay the same across filtering.
        return displayedItems.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IntegrationViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.add_integration_grid_cell_layout, null);
            holder = new IntegrationViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.integrationTitleTV);
            holder.icon = (ImageView) convertView.findViewById(R.id.thumbImageView);
            convertView.setTag(holder);

        } else
            holder = (IntegrationViewHolder) convertView.getTag();

       // When the map has no icon for the subtitle, resource 0 clears the image, so a recycled
       // cell does not keep the previous record's icon.
       Integer resId = IntegrationLoader.getIntegrationIcons().get(displayedItems.get(position).getSubtitle());
        if ( resId != null)
            holder.icon.setImageResource(resId);
        else
            holder.icon.setImageResource(0);
        // The title is the same field that the filter's prefix test reads.
        holder.title.setText(displayedItems.get(position).getImageUrl());
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    private static class IntegrationViewHolder {
        public TextView title;

        public ImageView icon;

    }

	private class IntegrationFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			int count = 0;
			// Matching is a case-insensitive prefix test: "ma" matches "Mail sync" but not
			// "Email".
			if ( constraint != null && constraint.length() != 0 ){

				String prefixString = constraint.toString().toLowerCase();

				final int itemCount = allItems.size();
				final ArrayList<NotificationRecord> newValues = new ArrayList<>();

				for (int i = 0; i < itemCount; i++) {
					if ( allItems.get(i).getImageUrl().toLowerCase().startsWith(prefixString ) ){
						newValues.add(allItems.get(i));
					}
				}
				filterResults.values = newValues;
				count = newValues.size();
			}
			else{
				// An empty query returns a copy of the full set.
				filterResults.values = new ArrayList<>(allItems);
				count = ((ArrayList)filterResults.values).size();
			}

			filterResults.count = count;
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// An empty result invalidates the grid instead of sending a change notice.
			displayedItems = (ArrayList<NotificationRecord>) results.values;
			if (results != null && results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

}
