/*
 * Shows a list of files as swipeable rows with name, size, modification time and a thumbnail
 * chosen from the file extension. A tap opens the file; a long press switches to selection mode
 * and starts an action mode whose callback is the SelectionCallback. Further taps toggle selection
 * and report it through that callback, and the swipe-revealed delete area reports through
 * onItemClickedWithDelete. Selection lives in selectedPositions, keyed by adapter position, so
 * removeItem shifts it when a row goes away. Swipe open states are kept per file name by the
 * ViewBinderHelper, which saveState and restoreState carry across instance state.
 */
package com.synomex.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.BaseActivity2;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.ThumbnailResolver;
import com.synomex.widgets.swipablelayout.SwipeRevealLayout;
import com.synomex.widgets.swipablelayout.ViewBinderHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter {

	private Context context = null;
	private List<File> files = new ArrayList<>();
	/**
	 * Tracks the open or closed swipe state per key; keys are file names, and swiping starts
	 * disabled until setSwipeEnabled turns it on.
	 */
	private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
	private LayoutInflater inflater;
	private boolean selectionMode = false;
	private SelectionCallback selectionListener;
	/**
	 * Only selected positions are stored; deselecting deletes the entry rather than storing false.
	 */
	private SparseBooleanArray selectedPositions;
	private ActionMode actionMode = null;

	public FileListAdapter(Context context, List<File> files) {
		this.context = context;
		this.files = files;
		inflater = LayoutInflater.from(context);
		viewBinderHelper.setEnabled(false);
		selectedPositions = new SparseBooleanArray();
	}

	/**
	 * Keys above the removed position move down one and the removed key is dropped: selections {1,
	 * 3, 5} with position 3 removed become {1, 4}.
	 */
	public void removeItem(int position) {
		files.remove(position);
		SparseBooleanArray shifted = new SparseBooleanArray();
		for (int i = 0; i < selectedPositions.size(); i++) {
			int key = selectedPositions.keyAt(i);
			if (key < position)
				shifted.put(key, selectedPositions.valueAt(i));
			else if (key > position)
				shifted.put(key - 1, selectedPositions.valueAt(i));
		}
		selectedPositions = shifted;
		notifyItemRemoved(position);
	}

	public void restoreState(Bundle savedInstanceState) {
		viewBinderHelper.restoreStates(savedInstanceState);
	}

	public void setSelectionListener(SelectionCallback listener) {
		selectionListener = listener;
	}

	/**
	 * onLongClick sets this flag to true itself; nothing in this adapter sets it back to false, so
	 * the caller does that here.
	 */
	public void setSelectionMode(boolean selectionModeOn) {
		selectionMode = selectionModeOn;
	}

	public boolean isEmpty() {
		return getItemCount() == 0;
	}

	public Object getFile(int adapterPosition) {
		return files.get(adapterPosition);
	}

	/**
	 * Clears the stored selections without rebinding; rows already on screen keep their checked
	 * look until they are bound again.
	 */
	public void clearSelection() {
		selectedPositions.clear();
	}

	@Override
	public int getItemCount() {
		if (files == null)
			return 0;
		return files.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		FileViewHolder viewHolder = (FileViewHolder) holder;

		if (files != null && position >= 0 && position < files.size()) {
			File file = files.get(position);
			viewBinderHelper.bind(viewHolder.swipeLayout, file.getName());
			viewHolder.bind(file);
		}

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.swipable_row_layout, null, true);
		return new FileViewHolder(view);
	}

	public void saveState(Bundle savedInstanceState) {
		viewBinderHelper.saveStates(savedInstanceState);
	}

	public void setSwipeEnabled(boolean swipeEnable) {
		viewBinderHelper.setEnabled(swipeEnable);
	}

	public interface SelectionCallback extends ActionMode.Callback {

		void onItemClickedWithDelete(ActionMode mode, View view, int position, boolean selected, boolean deleteClicked);

		void onItemClicked(ActionMode actionMode, View view, int position, boolean selected);
	}

	private class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		private SwipeRevealLayout swipeLayout;
		private View deleteLayout;
		private TextView nameText;
		private TextView sizeText;
		private TextView timeText;
		private ImageView thumbnail;
		private CheckBox checkBox;
		private RelativeLayout infoLayout;

		public FileViewHolder(View view) {
			super(view);

			swipeLayout = (SwipeRevealLayout) view.findViewById(R.id.swipe_layout);
			deleteLayout = view.findViewById(R.id.delete_layout);
			nameText = (TextView) view.findViewById(R.id.text);
			sizeText = (TextView) view.findViewById(R.id.tvFileSize);
			timeText = (TextView) view.findViewById(R.id.tvTimestamp);
			thumbnail = (ImageView) view.findViewById(R.id.swipable_layout_thumb);
			infoLayout = (RelativeLayout) view.findViewById(R.id.file_info_content_layout);
			checkBox = (CheckBox) view.findViewById(R.id.chkSelection);
		}

		private boolean toggleSelection(View view, int position) {
			boolean selected = false;
			if (infoLayout != null) {
				boolean toggle = true;
				// A selected position is removed and reports false; an unselected one is stored
				// and reports true.
				if (selectedPositions.get(position, false)) {
					selectedPositions.delete(position);
					toggle = false;
				} else {
					selectedPositions.put(position, toggle);
				}

				selected = toggle;
				infoLayout.setSelected(toggle);
				checkBox.setChecked(toggle);
			}

			return selected;
		}

		public void bind(File file) {
			deleteLayout.setOnClickListener(this);
			infoLayout.setOnClickListener(this);
			infoLayout.setOnLongClickListener(this);

			sizeText.setText(FileUtils.formatFileSize(file.length()));
			nameText.setText(file.getName());
			timeText.setText(ChatUtils.formatDateShort(file.lastModified()));

			Picasso.with(context).load(ThumbnailResolver.getThumbnailResource(FileUtils.getExtension(file.getAbsolutePath()))).into(thumbnail);

			// Selection is reapplied from selectedPositions on every bind because holders are
			// reused for other positions.
			infoLayout.setSelected(selectedPositions.get(getAdapterPosition(), false));
			checkBox.setChecked(selectedPositions.get(getAdapterPosition(), false));
		}

		@Override
		public void onClick(View view) {

			switch (view.getId()) {
				case R.id.file_info_content_layout:
					if (!selectionMode) {
						int filePosition = getAdapterPosition();
						if (filePosition == RecyclerView.NO_POSITION)
							break;
						File file = files.get(filePosition);
						AppUtils.openFile(context, file.getAbsolutePath());
					} else {
						// Selection toggles only once an action mode exists, which onLongClick
						// starts.
						if(selectionListener!=null && actionMode !=null) {
							boolean selected = toggleSelection(infoLayout, getLayoutPosition());
							selectionListener.onItemClicked(actionMode, infoLayout, getLayoutPosition(), selected);
						}
					}
					break;

				case R.id.delete_layout:

					int adapterPosition = getAdapterPosition();
					if (adapterPosition == RecyclerView.NO_POSITION)
						break;
					// A selected row that is being deleted loses its selection entry before the
					// callback runs.
					if(selectedPositions.get(adapterPosition, false)) {
						selectedPositions.delete(adapterPosition);
					}

					// The final argument is the current selectionMode value, and selected is
					// always passed as false.
					if (selectionListener != null)
						selectionListener.onItemClickedWithDelete(actionMode, infoLayout, getLayoutPosition(), false, selectionMode);
					break;
			}
		}

		@Override
		public boolean onLongClick(View view) {
			// The long press is consumed only when it starts selection mode; the context must be a
			// BaseActivity2 to start the action mode, and the pressed row becomes the first
			// selection.
			if (!selectionMode && selectionListener != null) {
				selectionMode = true;
				actionMode = ((BaseActivity2)context).startSupportActionMode(selectionListener);

				if(selectionListener!=null && actionMode !=null) {
					boolean selected = toggleSelection(itemView, getLayoutPosition());
					selectionListener.onItemClicked(actionMode, view, getLayoutPosition(), selected);
				}
				return true;
			}
			return false;
		}
	}
}
