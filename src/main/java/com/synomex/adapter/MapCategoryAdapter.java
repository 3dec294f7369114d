/*
 * Fills a grid with EconomyItem categories set through setCategories. Each cell shows a title, a
 * fare and an icon that Picasso fetches from a URL built by Constants.host. getView inflates a new
 * cell on every call and does not reuse convertView.
 */
package com.synomex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.config.Constants;
import com.synomex.model.EconomyItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MapCategoryAdapter extends BaseAdapter {

	Context context;
	private ArrayList<EconomyItem> categories = new ArrayList<EconomyItem>();

	public MapCategoryAdapter(Context context) {
		this.context = context;
		// Each adapter keeps its own inflater.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Only swaps the list reference. It does not notify the grid, so notifyDataSetChanged is
	 * needed before new categories are drawn.
	 */
	public void setCategories( ArrayList<EconomyItem> categories ){
		this.categories = categories;
	}
	@Override
	public int getCount() {
		return categories.size() != 0 ? categories.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position index, not the EconomyItem, so callers read categories directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class CategoryViewHolder {

		TextView title;
		ImageView icon;
		TextView fare;
	}

	/**
	 * Field initializers run before the constructor body whatever their place in the class, so the
	 * inflater assigned in the constructor is not reset to null.
	 */
	private LayoutInflater inflater=null;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The holder is built fresh on each call and never stored as a tag.
		CategoryViewHolder holder = new CategoryViewHolder();
		View row = inflater.inflate(R.layout.map_grid_view_item, null);

		holder.title = (TextView) row.findViewById(R.id.tvCategoryTitle);
		holder.fare = (TextView) row.findViewById(R.id.tvCategoryFare);
		holder.icon = (ImageView) row.findViewById(R.id.ivCategory);

		final EconomyItem item = categories.get(position);

		holder.title.setText(item.getTitle());
		holder.fare.setText(item.getFare());
		//fetch the image
		Picasso.with(context)
				.load(Constants.host(item.getIconUrl()))
				.into(holder.icon);

		return row;
	}
}
