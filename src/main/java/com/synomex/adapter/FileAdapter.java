/*
 * Shows chat file attachments in a list grouped into named sections. Each section pairs a name
 * with its messages, and the sections are flattened into one run of list positions. getItemView
 * binds each row from the message at a flat position: title, coloured subtitle, size, time and
 * thumbnail. It also attaches an upload listener that writes transfer results back into that
 * message. Tapping a row opens the file or starts a download through the message's
 * MediaUploadManager. Filtering narrows a one-time copy of the sections by file name, and
 * filterLock guards copies into and out of the section list.
 */
package com.synomex.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.image.MediaImageLoader;
import com.synomex.image.MediaUploadManager;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.MessageFile;
import com.synomex.scroll.UploadListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.FontUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.ThumbnailResolver;

import java.util.ArrayList;
import java.util.List;

public class FileAdapter extends SectionedBaseAdapter implements Filterable {

    private Context context;
    /**
     * Sections currently shown. Every position lookup walks this list in order, and the filter
     * swaps its results in here.
     */
    private List<Pair<String, List<ChatMessage>>> sections;

    /**
     * Copy of sections taken on the first filter run and reused by every later run; setData does
     * not touch it.
     */
    private ArrayList<Pair<String, List<ChatMessage>>> unfilteredSections;

    /**
     * Task for the download most recently started from a row tap; executeDownload acts on this
     * field.
     */
    private MediaUploadManager downloadTask;

    /**
     * Reassigned on every thumbnail load, so it holds only the loader of the last bound row.
     */
    private MediaImageLoader thumbnailLoader;
    private Filter filter;


    /**
     * Guards copying into and out of sections between setData and the background filter run.
     */
    private final Object filterLock = new Object();

    /**
     * Pixel size read once from the image_size dimension and passed to every thumbnail load.
     */
    private int thumbnailSize;

    public FileAdapter(Context context) {

        this.context = context;

        sections = new ArrayList<>();

        thumbnailSize = (int) context.getResources().getDimension(R.dimen.image_size);

    }

    /**
     * Prefers the name part of the local path. It falls back to the stored file name, and to the
     * label_none string when both are empty.
     */
    private String getDisplayName(MessageFile file) {

        String displayName = FileUtils.getFileName(file.getLocalPath());

        if (TextUtils.isEmpty(displayName)) {
            displayName = TextUtils.isEmpty(file.getFileName()) ? context.getResources().getString(R.string.label_none) : file.getFileName();
        }
        return displayName;
    }

    /**
     * Builds "By sender in target" for group chats or "By sender to target" otherwise, and colours
     * both names. The target text comes from the message's profile thumb URL value, HTML-decoded
     * like the sender name.
     */
    private SpannableString buildSubtitle(ChatMessage message) {

        String senderName = AppUtils.fromHtml(message.getSenderName()).toString();
        String targetName = AppUtils.fromHtml(message.getProfileThumbUrl()).toString();

        String subTitle = String.format("By %s %s %s", senderName, message.isGroupChat() ? "in" : "to", targetName);

        SpannableString sb = new SpannableString(subTitle);

        // Both lookups take the first match in the whole string, so a target text that also occurs
        // earlier in the line is coloured at that earlier spot.
        int index = subTitle.indexOf(senderName);


        if (index != -1) {

            sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_secondary_primary_300)), index, index + senderName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        index = subTitle.indexOf(targetName);

        if (index != -1) {
            sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_secondary_primary_300)), index, index + targetName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return sb;
    }

    /**
     * A finish date above zero, or a local file that exists, counts as available and opens through
     * MessageAdapter. Otherwise a download begins and the flag is passed on.
     */
    private void openOrDownload(final FileViewHolder viewHolder, final ChatMessage message) {

        boolean downloadStarted = message.getFile().getDownloadFinishDate() > 0;

        if (downloadStarted || FileUtils.exists(message.getFile().getLocalPath())) {
            MessageAdapter.openMessage(context, message);
        } else {
            downloadFile(viewHolder, message, downloadStarted);
        }

    }

    /**
     * Creates a fresh loader bound to this row's icon on every bind.
     */
    private void loadThumbnail(FileViewHolder holder, ChatMessage message, int size) {

        thumbnailLoader = new MediaImageLoader(holder.fileIcon, size);

        // these message types show a fixed icon instead of a loaded thumbnail
        if (message.messageType == 7 || message.messageType == 5) {

            // ThumbnailResolver picks the drawable from the file name, so the name decides which
            // icon appears.
            int mediaResource = ThumbnailResolver.getThumbnailResource(message.getFile().getFileName());

            holder.fileIcon.setImageDrawable(context.getResources().getDrawable(mediaResource));

        } else {

            thumbnailLoader.displayMedia(holder.fileIcon, message, size);

        }

    }

    /**
     * Stops with a toast when no network is available. Otherwise it reuses the message's
     * MediaUploadManager and starts it only when it is not already running, so a second tap during
     * a transfer does nothing.
     */
    private void downloadFile(FileViewHolder viewHolder, ChatMessage message, boolean downloadStarted) {

        if (!AppUtils.isNetworkAvailable(App.getInstance().getApplicationContext())) {

            AppUtils.showToast(App.getInstance().getApplicationContext(), R.string.network_connection_not_available);
            return;
        }

        // Kept in the field so executeDownload can reach it; a later tap on another row replaces
        // it.
        downloadTask = MediaUploadManager.getOrCreate(message);

        if (downloadTask != null) {

            if (!downloadTask.isUploading()) {

                AppUtils.showToast(context, R.string.downloading_media);

                // openOrDownload reaches this method only when no finish date is set, so
                // downloadStarted is false here and the bar is made visible.
                viewHolder.progressBar.setVisibility(downloadStarted ? View.GONE : View.VISIBLE);

                executeDownload();

            }
        }
    }

    /**
     * Returns the caption when one is set. Otherwise it returns the display name cut at its last
     * dot, so "report.v2.pdf" gives "report.v2". A name with no dot comes back whole, and a null
     * file gives an empty string. The filter matches against this same text.
     */
    private String getFileNameWithoutExtension(MessageFile file) {

        if (file == null) {
            return "";
        }

        if (!TextUtils.isEmpty(file.getCaption())) {
            return file.getCaption();
        }

        String name = getDisplayName(file);
        if (name.lastIndexOf(".") == -1) {
            return name;
        }
        return name.substring(0, name.lastIndexOf("."));
    }

    /**
     * Uses the size of the file on disk and falls back to the stored content size when that reads
     * as zero; a null file gives 0.
     */
    private long getFileSize(MessageFile file) {

        if (file == null) {
            return 0;
        }

        long size = FileUtils.getFileSize(file.getLocalPath());
        if (size == 0) {
            size = file.getContentSize();
        }
        return size;
    }

    /**
     * Any exception from starting the task is printed and swallowed, so a failed start leaves the
     * row's progress bar visible.
     */
    private void executeDownload() {

        try {
            downloadTask.startUploadIfPending();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the progress bar only while no finish date is set and the message's task is uploading.
     * It then hooks the task so the transfer result is copied back into the row's message.
     */
    private void bindItemView(final FileViewHolder holder, final ChatMessage message) {

        int downloadStartTime = message.getFile().getDownloadFinishDate() > 0 ? 1 : 0;

        int expirationTime = message.getFile().getRetryCount();

        long downloadCompletionTime = message.getFile().getDownloadFinishDate();

        boolean downloadCompleted = downloadCompletionTime > 0;

        // getOrCreate may return null; both the progress check and the listener are skipped then.
        final MediaUploadManager task = MediaUploadManager.getOrCreate(message);

        if (downloadStartTime == 0 && task != null && task.isUploading()) {

            holder.progressBar.setVisibility(View.VISIBLE);

        } else {

            holder.progressBar.setVisibility(View.GONE);

        }

        if (task != null) {

            // The listener captures this holder and message, so it updates the message the row
            // showed when it was bound.
            task.setListener(new UploadListener() {

                @Override
                public void onComplete(ChatMessage value, ApiError error) {

                    try {

                        // On success the local path, retry count, finish date and last error are
                        // copied from the result. On failure the retry count becomes the result's
                        // count plus one, and the error is kept.
                        if (error == null) {

                            message.getFile().setLocalPath(value.getFile().getLocalPath());
                            message.getFile().setRetryCount(value.getFile().getRetryCount());
                            message.getFile().setDownloadFinishDate(value.getFile().getDownloadFinishDate());

                            message.getFile().setLastDownloadError(value.getFile().getLastDownloadError());

                        } else {
                            message.getFile().setRetryCount(value.getFile().getRetryCount() + 1);

                            message.getFile().setLastDownloadError(value.getFile().getLastDownloadError());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs after either branch and after a caught exception, so completion always
                    // hides the bar.
                    holder.progressBar.setVisibility(View.GONE);

                }

                @Override
                public void onProgress(int value) {
                    LogUtils.debug("DownloadTask:: Progress : " + value);
                }

            });

        }

        loadThumbnail(holder, message, thumbnailSize);

    }

    /**
     * Reuses convertView through its FileViewHolder tag, so view lookups and font setup happen
     * only when a row is first inflated.
     */
    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {

        final FileViewHolder viewHolder;

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.file_list_item, null, false);

            viewHolder = new FileViewHolder();
            viewHolder.fileName = (TextView) convertView.findViewById(R.id.fileName);
            viewHolder.fileSize = (TextView) convertView.findViewById(R.id.fileSize);
            viewHolder.timestamp = (TextView) convertView.findViewById(R.id.msgTimeStamp);
            viewHolder.fileIcon = (ImageView) convertView.findViewById(R.id.fileIcon);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBarView);

            viewHolder.displayName = (TextView) convertView.findViewById(R.id.displayName);


            viewHolder.fileName.setTypeface(FontUtils.getRegularTypeface(context));

            convertView.setTag(viewHolder);

        } else {

            viewHolder = (FileViewHolder) convertView.getTag();
        }

        // Maps the flat position onto its section and message. The click listener below captures
        // this message, so it is reattached on every bind to follow recycled rows.
        final ChatMessage message = getFileItem(position);

        MessageFile file = message.getFile();

        viewHolder.fileName.setText(getFileNameWithoutExtension(file));
        viewHolder.timestamp.setText(String.valueOf(ChatUtils.formatChatListTime(message.getCreationDate())));

        viewHolder.displayName.setText(buildSubtitle(message));

        viewHolder.fileSize.setText(FileUtils.formatFileSize(getFileSize(file)));

        bindItemView(viewHolder, message);

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openOrDownload(viewHolder, message);

                LogUtils.trackAction(SECTIONED_BASE_ADAPTER + ", onClick(), " + ((String.valueOf(message)) == null ? "message object is null" : message.getMessageId()));
            }
        });

        return convertView;
    }

    @Override
    protected void onItemsChanged(int position) {
    }

    /**
     * Shows the header with the section name when this row starts a section, and hides it
     * otherwise.
     */
    @Override
    protected void bindHeader(View view, int position, boolean headerPosition) {

        if (headerPosition) {

            view.findViewById(R.id.header).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.header)).setText(getSectionNames()[getSectionForPosition(position)]);

        } else {

            view.findViewById(R.id.header).setVisibility(View.GONE);

        }

    }

    /**
     * Copies the given sections into the existing list under filterLock, then signals both
     * invalidation and change so the list rebinds. An unfilteredSections copy taken earlier stays
     * as it was.
     */
    public void setData(ArrayList<Pair<String, List<ChatMessage>>> data) {

        synchronized (filterLock) {
            sections.clear();
            sections.addAll(data);
        }

        notifyDataSetInvalidated();

        this.notifyDataSetChanged();
    }

    /**
     * Builds a new array of names in section order on every call; each header bind calls it once.
     */
    public String[] getSectionNames() {
        String[] names = new String[sections.size()];

        for (int i = 0; i < sections.size(); i++) {
            names[i] = sections.get(i).first;
        }
        return names;
    }

    /**
     * Walks the sections with a running start offset c. With sizes 3 and 2, position 4 misses
     * [0,3), then falls in [3,5) and returns item 1 of the second section. Positions past the end
     * give null.
     */
    public ChatMessage getFileItem(int position) {

        int c = 0;

        for (int i = 0; i < sections.size(); i++) {

            if (position >= c && position < c + sections.get(i).second.size()) {
                return sections.get(i).second.get(position - c);
            }

            c += sections.get(i).second.size();

        }

        return null;
    }

    /**
     * Sum of all section sizes; headers take no positions of their own.
     */
    @Override
    public int getCount() {

        int total = 0;

        for (int i = 0; i < sections.size(); i++) {

            total += sections.get(i).second.size();
        }
        return total;

    }

    @Override
    public Filter getFilter() {

        if (filter == null) {
            filter = new FileFilter();
        }
        return filter;

    }

    /**
     * Shifts alpha into the top byte of both colours. With 255 the background and the black text
     * are fully opaque; with 0 they are fully clear.
     */
    @Override
    public void bindSectionHeader(View view, int position, int alpha) {

        TextView tv = (TextView) view;
        tv.setText(getSectionNames()[getSectionForPosition(position)]);

        int alphaMask = alpha << 24;
        tv.setBackgroundColor(0xbbffbb | alphaMask);

        tv.setTextColor(alphaMask | 0x000000);

    }

    /**
     * Returns the same item as getFileItem, or null for a position outside every section.
     */
    @Override
    public Object getItem(int position) {
        int c = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (position >= c && position < c + sections.get(i).second.size()) {
                return getFileItem(position);
            }
            c += sections.get(i).second.size();
        }
        return null;
    }

    /**
     * The flat position doubles as the id, so ids shift when filtering drops items.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Clamps the section index into range and returns the flat position of that section's first
     * item. With no sections the clamp gives -1, the loop never runs and 0 is returned.
     */
    @Override
    public int getPositionForSection(int section) {
        if (section < 0)
            section = 0;
        if (section >= sections.size())
            section = sections.size() - 1;
        int c = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (section == i) {
                return c;
            }
            c += sections.get(i).second.size();
        }
        return 0;
    }

    /**
     * Returns the index of the section holding the flat position, or -1 when the position lies
     * past the end.
     */
    @Override
    public int getSectionForPosition(int position) {
        int c = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (position >= c && position < c + sections.get(i).second.size()) {
                return i;
            }
            c += sections.get(i).second.size();
        }
        return -1;

    }

    @Override
    public Object[] getSections() {
        return getSectionNames();
    }

    static class FileViewHolder {
        TextView fileName;
        TextView fileSize;
        TextView timestamp;
        ImageView fileIcon;
        TextView displayName;

        ProgressBar progressBar;

    }

    private class FileFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults newResults = new FilterResults();

            // The first run copies the current sections. Later runs keep filtering that copy, so
            // data passed to setData afterwards is not part of the filter base.
            if (unfilteredSections == null) {
                synchronized (filterLock) {
                    unfilteredSections = new ArrayList<>(sections);
                }
            }

            // An empty query returns a fresh copy of the base list, restoring every section and
            // its name.
            if (constraint == null || constraint.length() == 0) {

                synchronized (filterLock) {

                    ArrayList<Pair<String, List<ChatMessage>>> res = new ArrayList<>(unfilteredSections);
                    newResults.values = res;
                    newResults.count = res.size();
                }

            } else {

                String filterString = constraint.toString().toLowerCase();

                ArrayList<Pair<String, List<ChatMessage>>> filteredItems = unfilteredSections;

                final int count = filteredItems.size();

                // Each base section yields exactly one result section, even when none of its files
                // match, and matched messages keep their order.
                final ArrayList<Pair<String, List<ChatMessage>>> newValues = new ArrayList<>(count);

                for (int i = 0; i < unfilteredSections.size(); i++) {

                    ArrayList<ChatMessage> data = new ArrayList<>();

                    for (int j = 0; j < unfilteredSections.get(i).second.size(); j++) {

                        ChatMessage message = filteredItems.get(i).second.get(j);

                        if (message == null) {
                            continue;
                        }

                        // Case-insensitive substring test on the caption or the name without its
                        // extension, so "rep" matches "Report.pdf".
                        String fileNeame = getFileNameWithoutExtension(message.getFile());

                        if (fileNeame.toLowerCase().contains(filterString)) {
                            data.add(message);
                        }
                    }
                    // Result sections get an empty name, so headers show blank text while a query
                    // is active.
                    newValues.add(new Pair<String, List<ChatMessage>>((""), data));

                }

                // count is the number of sections, not of matched messages.
                newResults.values = newValues;
                newResults.count = newValues.size();

            }
            return newResults;
        }

        /**
         * Swaps the results in as the shown sections. A zero count, which here comes only from a
         * base with no sections, falls back to the base list.
         */
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

            sections = (ArrayList<Pair<String, List<ChatMessage>>>) filterResults.values;

            if (filterResults.count > 0) {
                notifyDataSetChanged();
            } else {
                sections = unfilteredSections;
                notifyDataSetChanged();
                notifyDataSetInvalidated();

            }
        }

    }
}
