/*
 * Lists chat messages that carry file attachments, grouped into labeled sections stored as a list
 * of pairs, with flat positions found by walking the sections in order. Each row shows a file
 * label, a time, sender details, a size and a thumbnail or type icon. It shows a progress bar
 * while the per-message MediaUploadManager is running. A tap asks for storage permissions through
 * TedPermission, then either opens the file when it is finished or on disk, or starts a download
 * when the network is available. FileFilter snapshots the sections on its first run after
 * setItems, matches file labels case-insensitively, and falls back to the snapshot when the result
 * holds no sections.
 */
package com.synomex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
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

public class FileListAdapter2 extends RecyclerView.Adapter implements Filterable {

    public static final String LOG_TAG = "";
    private final Object filterLock = new Object();
    private Context context;
    /**
     * Sections currently displayed; FileFilter.publishResults replaces this list with its result.
     */
    private List<Pair<String, List<ChatMessage>>> sections;
    /**
     * Unfiltered snapshot taken on the first filter run after setItems; null means no snapshot
     * exists yet.
     */
    private ArrayList<Pair<String, List<ChatMessage>>> originalItems;
    private MediaImageLoader thumbnailLoader;
    /**
     * The manager last picked by requestDownload; beginDownload starts whatever this field holds,
     * so it must be set first.
     */
    private MediaUploadManager downloadTask;
    private Filter filter;
    private Filter.FilterListener filterListener;
    /**
     * Pixel size read from a dimension resource and passed to every thumbnail load.
     */
    private int imageSize;


    public FileListAdapter2(Context context) {
        this.context = context;
        this.sections = new ArrayList<>();
        this.imageSize = (int) context.getResources().getDimension(R.dimen.image_size);
    }

    /**
     * Formats the sender name and the mobileNumber value into one string. It colors the first
     * place each value appears with the secondary color, and leaves a value unstyled when indexOf
     * finds nothing.
     */
    private SpannableString formatFileDetails(ChatMessage f) {
        String senderName = AppUtils.emptyIfNull(f.getSenderName()).toString();
        String mobileNumber = AppUtils.emptyIfNull(f.getProfileThumbUrl()).toString();
        String space = f.isGroupChat() ? "" : "";
        String formattedDetails = String.format("", senderName, space, mobileNumber);
        SpannableString spannableString = new SpannableString(formattedDetails);

        int senderNameStart = formattedDetails.indexOf(senderName);
        if (senderNameStart != -1) {
            spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_secondary_primary_300)),
                    senderNameStart, senderNameStart + senderName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int mobileNumberStart = formattedDetails.indexOf(mobileNumber);
        if (mobileNumberStart != -1) {
            spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_secondary_primary_300)),
                    mobileNumberStart, mobileNumberStart + mobileNumber.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }


    /**
     * Prefers the name taken from the local path, then the stored file name, and finally the
     * "none" label.
     */
    private String getFileName(final MessageFile f) {
        String path = FileUtils.getFileName(f.getPath());
        if (TextUtils.isEmpty(path)) {
            if (TextUtils.isEmpty(f.getFileName())) {
                return context.getResources().getString(R.string.label_none);
            } else {
                return f.getFileName();
            }
        } else {
            return path;
        }
    }

    /**
     * A caption wins over the file name; otherwise only the last extension is removed, so
     * "report.final.pdf" becomes "report.final" and a name with no dot stays as it is.
     */
    private String getFileLabel(final MessageFile f) {
        if (f == null) {
            return "";
        }
        if (!TextUtils.isEmpty(f.getCaption())) {
            return f.getCaption();
        }
        String fileName = getFileName(f);
        return fileName.lastIndexOf(".") == -1 ? fileName : fileName.substring(0, fileName.lastIndexOf("."));
    }

    /**
     * Uses the size on disk, and falls back to the declared content size when FileUtils reports 0;
     * a null attachment gives 0.
     */
    private long getFileSize(MessageFile f) {
        if (f == null)
            return 0;
        long actualSize = FileUtils.getFileSize(f.getPath());
        return actualSize == 0 ? f.getContentSize() : actualSize;
    }

    private void handleFileClick(final FileViewHolder holder, final ChatMessage cm) {
        // A file counts as available either when a download finish date is recorded or when a file
        // exists at the stored path.
        boolean isAlreadyDownloaded = cm.getAttachment().getDownloadFinishDate() > 0;
        if (isAlreadyDownloaded || FileUtils.exists(cm.getAttachment().getPath())) {
            MessageAdapter.openMessage(context, cm);
        } else {
            // In this branch isAlreadyDownloaded is always false, so requestDownload will show the
            // progress bar.
            requestDownload(holder, cm, isAlreadyDownloaded);
        }
    }

    private void bindFileState(final FileViewHolder holder, final ChatMessage message) {

        boolean isAlreadyDownloaded = message.getAttachment().getDownloadFinishDate() > 0;
        boolean abortAttempt = message.getAttachment().getDownloadAbortAttempt() > 0;
        boolean downloadStarted = message.getAttachment().getDownloadStartDate() > 0;
        if (downloadStarted) {
        }
        MediaUploadManager uploadTask = MediaUploadManager.getOrCreate(message);
        // The bar shows only while a download is unfinished and a manager exists and is running.
        if (isAlreadyDownloaded || uploadTask == null || !uploadTask.isUploading()) {
            holder.progressBar.setVisibility(View.GONE);
        } else {
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        if (uploadTask != null) {

            // The listener is set again on each bind and captures this holder and message.
            uploadTask.setListener(new UploadListener() {
                @Override
                public void onProgress(int progress) {
                    LogUtils.debug("DownloadTask:: " + "Progress : " + progress);
                }

                @Override
                public void onComplete(final ChatMessage cm, ApiError error) {
                    try {
                        if (error == null) {
                            // On success, the result's path, abort count, finish date and last
                            // error are copied into the bound message, so later clicks see the
                            // file as downloaded.
                            message.getAttachment().setPath(cm.getAttachment().getPath());
                            message.getAttachment().setDownloadAbortAttempt(cm.getAttachment().getDownloadAbortAttempt());
                            message.getAttachment().setDownloadFinishDate(cm.getAttachment().getDownloadFinishDate());
                            message.getAttachment().setLastDownloadError(cm.getAttachment().getLastDownloadError());
                        } else {
                            // On error, one is added to the abort count from the result and its
                            // last error is kept.
                            message.getAttachment().setDownloadAbortAttempt(cm.getAttachment().getDownloadAbortAttempt() + 1);
                            message.getAttachment().setLastDownloadError(cm.getAttachment().getLastDownloadError());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs even if copying the fields threw, so the bar never stays visible after
                    // completion.
                    holder.progressBar.setVisibility(View.GONE);

                }
            });
        }
        bindThumbnail(holder, message, imageSize);
    }

    private void bindThumbnail(FileViewHolder holder, final ChatMessage cm, int imageSize) {
        // A new loader is made on each bind, targeting this holder's icon at the given size.
        thumbnailLoader = new MediaImageLoader(holder.fileIcon, imageSize);
        try {
            // Message types 7 and 5 get an icon resolved from the file name; others load their media
            if (cm.messageType == 7 || cm.messageType == 5) {
                com.squareup.picasso.Picasso.with(context).load(ThumbnailResolver.getThumbnailResource(cm.getAttachment().
                        getFileName())).into(holder.fileIcon);
            } else {
                thumbnailLoader.displayMedia(holder.fileIcon, cm, imageSize);
            }
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        }
    }

    private void requestDownload(final FileViewHolder holder, final ChatMessage cm,
                                 boolean isAlreadyDownloaded) {
        // Checks the network through the application context; when offline it only shows a toast.
        if (AppUtils.isNetworkAvailable(App.getInstance().getApplicationContext())) {
            downloadTask = MediaUploadManager.getOrCreate(cm);
            // The download starts only when the manager is not already running, so repeated taps
            // do not start it twice.
            if (downloadTask != null && !downloadTask.isUploading()) {
                AppUtils.showToast(context, R.string.downloading_media);
                holder.progressBar.setVisibility(isAlreadyDownloaded ? View.GONE : View.VISIBLE);
                beginDownload();
            }
        } else {
            AppUtils.showToast(App.getInstance().getApplicationContext(), R.string.network_connection_not_available);
        }
    }

    private void beginDownload() {
        try {
            // Any exception is only printed, so a failed start leaves the row as it is with no
            // error shown.
            downloadTask.startUpload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public FileViewHolder newViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.file_list_item, parent, false);
        return new FileViewHolder(view);
    }

    /**
     * Walks the sections, keeping a running total. With sizes 2 and 3, position 3 falls in [2, 5)
     * and returns the second item of section 1; a position past the end returns null.
     */
    public ChatMessage getItem(int position) {

        int sectionTotal = 0;
        for (int index = 0; index < sections.size(); index++) {
            if (position >= sectionTotal && position < sectionTotal + sections.get(index).second.size())
                return sections.get(index).second.get(position - sectionTotal);
            sectionTotal += sections.get(index).second.size();
        }
        return null;
    }

    public void setFilterListener(Filter.FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    public void bindItem(final FileViewHolder holder, int position) {

        final ChatMessage message = getItem(position);

        MessageFile attachment = message.getAttachment();
        holder.fileName.setText(getFileLabel(attachment));
        holder.fileTimestamp.setText(String.valueOf(ChatUtils.formatChatListTime(message.getCreationDate())));


        holder.displayName.setText(formatFileDetails(message));
        holder.fileSize.setText(FileUtils.formatFileSize(getFileSize(attachment)));

        bindFileState(holder, message);
        // Each tap checks both storage permissions first; only a grant leads to opening or
        // downloading the file, and a denial does nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TedPermission(context).setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        handleFileClick(holder, message);
                        LogUtils.trackAction(LOG_TAG + ", onClick(), " + (message == null ? "message object is null" : message.getMessageId()));
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> arrayList) {
                    }


                }).setPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE").check();
            }
        });


    }

    /**
     * Copies the new sections into the current list and clears the snapshot, so the next filter
     * run starts from this data.
     */
    public void setItems(ArrayList<Pair<String, List<ChatMessage>>> filteredSections) {
        this.sections.clear();
        this.sections.addAll(filteredSections);
        originalItems = null;
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new FileFilter();
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        // Adds up the item counts of all sections; the result matches the range that getItem can
        // resolve.
        int total = 0;
        for (int index = 0; index < sections.size(); index++) {
            total += sections.get(index).second.size();
        }
        return total;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever the rows shift.
        return position;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final FileViewHolder viewHolder = (FileViewHolder) holder;
        bindItem(viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    private class FileFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new Filter.FilterResults();
            // Create the list if it doesn't exist
            if (originalItems == null) {
                synchronized (filterLock) {
                    // new ArrayList copies only the list, so the snapshot shares the same pair and
                    // message objects.
                    originalItems = new ArrayList<Pair<String, List<ChatMessage>>>(sections);
                }
            }

            if (constraint == null || constraint.length() == 0) {
                synchronized (filterLock) {
                    // An empty query restores a copy of the snapshot, and the count is its number
                    // of sections.
                    ArrayList<Pair<String, List<ChatMessage>>> list = new ArrayList<Pair<String, List<ChatMessage>>>(originalItems);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                String searchText = constraint.toString().toLowerCase();


                List<Pair<String, List<ChatMessage>>> originalValues = originalItems;
                int count = originalValues.size();
                ArrayList<Pair<String, List<ChatMessage>>> newValues = new ArrayList<Pair<String, List<ChatMessage>>>(count);

                // Builds one output pair for each snapshot section, even one with no matches. The
                // result count therefore equals the snapshot's section count, and each section
                // label is replaced.
                for (int i = 0; i < originalItems.size(); i++) {
                    ArrayList<ChatMessage> sectionArray = new ArrayList<>();

                    for (int j = 0; j < originalItems.get(i).second.size(); j++) {
                        ChatMessage m = originalValues.get(i).second.get(j);
                        // Null messages are skipped rather than matched.
                        if (m != null) {
                            String label = getFileLabel(m.getAttachment());
                            // Matches on the label from getFileLabel, which is the caption or the
                            // file name without its extension.
                            if (label.toLowerCase().contains(searchText)) {
                                sectionArray.add(m);
                            }
                        }
                    }
                    newValues.add(new Pair<String, List<ChatMessage>>("", sectionArray));
                }

                results.values = newValues;
                results.count = newValues.size();

            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            sections = (ArrayList<Pair<String, List<ChatMessage>>>) results.values;
            // The listener is called only when exactly one section comes back, and it receives
            // that section's item count; with several sections it is not called.
            if (filterListener != null && sections.size() == 1) {
                filterListener.onFilterComplete(sections.get(0).second.size());
            }
            if (results.count <= 0) {
                // A result with no sections puts the unfiltered snapshot back on screen.
                sections = originalItems;
            }
            notifyDataSetChanged();
        }
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {

        TextView fileName, fileSize, fileTimestamp, displayName;
        ImageView fileIcon;
        ProgressBar progressBar;

        public FileViewHolder(View itemView) {
            super(itemView);
            fileName = (TextView) itemView.findViewById(R.id.fileName);
            fileSize = (TextView) itemView.findViewById(R.id.fileSize);
            fileTimestamp = (TextView) itemView.findViewById(R.id.msgTimeStamp);
            fileIcon = (ImageView) itemView.findViewById(R.id.fileIcon);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBarView);
            displayName = (TextView) itemView.findViewById(R.id.displayName);
            fileName.setTypeface(FontUtils.getRegularTypeface(context));
        }

    }
}
