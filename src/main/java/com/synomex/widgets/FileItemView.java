package com.synomex.widgets;

import android.content.Context;

import com.alphabiov3.R;
import com.synomex.model.Listing;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FileUtils;

/**
 * Search result row for a file hit: the file name, its size and when it was shared.
 */
public class FileItemView extends SearchRowView {

    public FileItemView(Context context) {
        super(context);
    }

    @Override
    public void bindData(Object o) {
        Listing.ListingDetail detail = ((Listing) o).getDetail();
        imageView.setImageResource(R.drawable.ic_chat_file);
        if (detail == null || detail.getFilter() == null) {
            return;
        }
        Listing.ListingFilter file = detail.getFilter();
        titleText.setText(file.getCategory());
        String size = file.getLimit() < 0 ? "" : FileUtils.formatFileSize(file.getLimit()) + "  ";
        subtitleText.setText(size + ChatUtils.formatChatListTime(detail.getCreatedAt()));
    }
}
