/*
 * Shows a JSON array as a list of single-line text rows and filters that list by one field.
 * setItems stores the array both as the visible list and as the filter's source. The Filter
 * matches the searchKey field of each source object and then swaps the visible list. getView and
 * getItem read the visible list through getJsonItem.
 */
package com.synomex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.synomex.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonListAdapter extends ArrayAdapter implements Filterable{

    private JSONArray items ;
    private JSONArray sourceItems;
    private Context context = null;
    private TextView textView;
    private int resourceId;
    private String searchKey;

    public JsonListAdapter(Context context, int resourceId) {
        super(context,resourceId);
        this.context = context;
        this.resourceId = resourceId;
        this.sourceItems = new JSONArray();
    }


    /**
     * Returns the source objects whose searchKey value contains the constraint, ignoring letter
     * case; an empty constraint matches every object. Filtering always starts from sourceItems, so
     * filtering for "an" after filtering for "a" does not narrow the earlier result.
     */
    private JSONArray filterItems(String constraint){

        JSONArray  result = new JSONArray();
        try {
            for(int i =0;i<sourceItems.length();i++){
                JSONObject item = sourceItems.getJSONObject(i);
                String display =  AppUtils.getJsonString(item,searchKey);
                if(display.toLowerCase().contains(constraint.toLowerCase())){
                    result.put(item);
                }
            }
        } catch (JSONException e) {
            Log.e("","Cannot process JSON results", e);
        }
        return result;
    }





    public JSONObject getJsonItem(int position) {
        try {
            return items.getJSONObject(position);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // An out-of-range position, or a call before setItems when items is null, gives an empty
        // object instead of an exception.
        return new JSONObject();
    }

    public void setSearchKey(String key) {searchKey = key;}
    /**
     * Both fields point to the same array until a filter result replaces items.
     */
    public void setItems(JSONArray items){
        this.items = items;
        this.sourceItems = items;

    }


    @Override
    public int getCount() {
       // Before setItems is called, items is null and the list shows no rows.
       int result = 0;
       if(items != null){
            result = items.length();
        }
        return result;
    }

    @Override
    public Filter getFilter() {

       return new Filter() {
           @Override
           protected FilterResults performFiltering(CharSequence constraint) {
               FilterResults result = new FilterResults();
               // A null constraint leaves values unset and the count at 0, so publishResults keeps
               // the current items and invalidates the list.
               if(constraint != null){

                   JSONArray filtered = filterItems(constraint.toString());
                   result.values =filtered;
                   result.count = filtered.length();

               }

               return result;


           }

           @Override
           protected void publishResults(CharSequence constraint, FilterResults results) {
               // A non-empty result calls notifyDataSetChanged; an empty one calls
               // notifyDataSetInvalidated, even though items has been swapped to the empty array.
               if(results!=null && results.values != null){
                   items = (JSONArray) results.values;
               }

               if(results!=null && results.count > 0){

                   notifyDataSetChanged();
               }else{
                   notifyDataSetInvalidated();
               }

           }
       };
    }

    @Override
    public Object getItem(int position) {
        return getJsonItem(position);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if(rowView==null){

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Rows use the platform's one-line layout, and their text is the searchKey field of
            // the object at this position.
            rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);

        }

        textView = (TextView) rowView.findViewById(android.R.id.text1);
        JSONObject row = getJsonItem(position);
        textView.setText(AppUtils.getJsonString(row,searchKey));
        return rowView;
    }


}
