/*
 * Adapts a list of share targets into icon-and-title rows from item_share, reusing inflated rows
 * through a ViewHolder kept in each row's tag. ShareItem also carries a subject and text that this
 * adapter never displays, and OnShareItemListener lets callers receive the chosen item.
 */
package com.synomex.widgets.share;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;

import java.util.List;

public class ShareAdapter extends BaseAdapter {

    int textColor;
    private int layoutResId;
    private LayoutInflater inflater;
    List<ShareItem> items;

    /**
     * The list is kept, not copied, so its current size and contents drive getCount and getView.
     */
    public ShareAdapter(Context context, List<ShareItem> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        textColor = ContextCompat.getColor(context,R.color.black);
        layoutResId = R.layout.item_share;
    }
    public ShareItem getShareItem(int position) {
        return items.get(position);
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getShareItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View hasView, ViewGroup parent) {
        ShareItem shareItem = getShareItem(position);
        ViewHolder holder;
        // The text colour is set once when a row is inflated. Recycled rows already have it and
        // get their holder back from the tag.
        if (hasView == null) {
            hasView = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder(hasView);
            holder.titleView.setTextColor(textColor);
        } else {
            holder = (ViewHolder) hasView.getTag();
        }
        holder.iconView.setImageDrawable(shareItem.icon);
        holder.titleView.setText(shareItem.title);
        return hasView;
    }

    public class ViewHolder {
        public TextView titleView;
        public ImageView iconView;

        /**
         * Storing the holder in the view's tag is what lets getView reuse it for recycled rows.
         */
        public ViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.title);
            iconView = (ImageView) view.findViewById(R.id.icon);
            view.setTag(this);
        }
    }

    /**
     * Only title and icon are shown by the adapter. Subject and text travel with the item for
     * whoever handles the selection.
     */
    public static class ShareItem {
        public String title;
        public String subject;
        public String text;
        public Drawable icon;

        public ShareItem(String title, String subject, String text, Drawable icon) {
            this.title = title;
            this.subject = subject;
            this.text = text;
            this.icon = icon;
        }
    }
    public interface OnShareItemListener{
        void onShareItemSelected(ShareItem shareItem);

    }
}
