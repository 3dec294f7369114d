/*
 * Shows a grid of EconomyItem entries passed in through the fragment arguments. newInstance stores
 * the list under "list", and onCreate reads it back before any view exists. onCreateView inflates
 * the layout and binds the grid, which fills it through showItems. showItems can be called again
 * later with another list, and each call installs a new MapCategoryAdapter.
 */
package com.synomex.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.alphabiov3.R;
import com.synomex.adapter.MapCategoryAdapter;
import com.synomex.model.EconomyItem;

import java.util.ArrayList;

public class MapEconomyFragment extends Fragment {
    private GridView gridView;

    /**
     * Starts empty so showItems has a list when there are no arguments. onCreate replaces it with
     * the argument list whenever arguments exist.
     */
    private ArrayList<EconomyItem> economyItems = new ArrayList<EconomyItem>();
    private ArrayList<Bitmap> icons = new ArrayList<Bitmap>();

    public static MapEconomyFragment newInstance(ArrayList<EconomyItem> list) {
        Bundle args = new Bundle();
        MapEconomyFragment fragment = new MapEconomyFragment();
        args.putParcelableArrayList("list", list);
        fragment.setArguments(args);

        return fragment;
    }

    private void bindViews(View v) {
        gridView = (GridView) v.findViewById(R.id.gridViewUberEconomy);

        showItems(economyItems);
    }

    /**
     * Needs gridView, which bindViews assigns from onCreateView, so calling it before then throws
     * NullPointerException. The adapter is attached first and then given its items, and
     * notifyDataSetChanged redraws the grid.
     */
    public void showItems(ArrayList<EconomyItem> items) {
        final MapCategoryAdapter adapter = new MapCategoryAdapter(getActivity());
        gridView.setAdapter(adapter);
        adapter.setCategories(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (null != args) {

            // When the bundle lacks "list", getParcelableArrayList returns null and replaces the
            // empty list.
            economyItems = args.getParcelableArrayList("list");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_economy, container, false);

        bindViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
