/*
 * Row stored through OfflineDataDao: save inserts it while localId is -1 and updates it
 * afterwards. Besides its general accessors, it offers media-named accessors that read and write
 * the same fields. Setting through one name therefore changes what the others return.
 */
package com.synomex.model;

import android.content.Context;

import com.synomex.integration.OfflineDataDao;
import com.synomex.utils.LogUtils;

public class ItemRecord {

	private static final String TAG = "b";
	
	private String title;
	private String description;
	private String subtitle;
	private String link;
	private String imageUrl;
	private int status;
	private int priority;
	private int position;
	private String note;
	private String footer;
	/**
	 * -1 marks a row not stored yet; the first successful save replaces it with the inserted id.
	 */
	private long localId = -1;
	
	public long getLocalId() {
		return localId;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setLocalId(long localId) {
		this.localId = localId;
	}

	/**
	 * Errors are only logged under TAG. If insert throws, localId stays -1 and the next call
	 * inserts again.
	 */
	public void save(Context ctx) {

		try {
			
			OfflineDataDao reader = new OfflineDataDao(ctx, this);
			
			// The store is built around this record, so the fields must be set before saving.
			if(reader == null) {
				return;
			}
			
			if(localId == -1) {
			
				localId = reader.insert();
			
			} else {
			
				reader.update();
			}
				
		} catch (Exception e) {
			
			LogUtils.logThrowable(TAG, e);
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}

	public String getDescription() {
		return description;
	}


	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return link;
	}
	public void setFooter(String footer) {
		this.footer = footer;
	}
	
	public String getFooter() {
		return footer;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public int getStatus() {
		return status;
	}
	
	/**
	 * True only when status is exactly 1; any other value, including the default 0, gives false.
	 */
	public boolean isActive() {
		return (status == 1);
	}
	
	public int getPriority() {
		return priority;
	}
	
	public int getPosition() {
		return position;
	}
	
	public String getNote() {
		return note;
	}

	/**
	 * The media row under the names its callers use: the offline record it belongs to (title),
	 * file name (subtitle), size (description), server media id (link), stored path (footer),
	 * instruction step (priority), media type (position) and caption (note). It counts as
	 * uploaded once its status is 1.
	 */
	public String getOfflineDataId() {
		return title;
	}

	public void setOfflineDataId(String offlineDataId) {
		this.title = offlineDataId;
	}

	public String getFileName() {
		return subtitle;
	}

	public void setFileName(String fileName) {
		this.subtitle = fileName;
	}

	/**
	 * There is no matching getter under this name; the size is read back through getDescription.
	 */
	public void setFileSize(String fileSize) {
		this.description = fileSize;
	}

	/**
	 * Set through setLink, because no setter uses this name.
	 */
	public String getMediaId() {
		return link;
	}

	/**
	 * Set through setFooter, because no setter uses this name.
	 */
	public String getS3FilePath() {
		return footer;
	}

	public int getStep() {
		return priority;
	}

	/**
	 * Writes the same field as setPriority, so the two overwrite each other.
	 */
	public void setStep(int step) {
		this.priority = step;
	}

	public int getMediaType() {
		return position;
	}

	public void setMediaType(int mediaType) {
		this.position = mediaType;
	}

	/**
	 * Reads the same position field as getMediaType and getFileType. A record can hold only one of
	 * item type or media type; setting one replaces the other.
	 */
	public int getItemType() {
		return position;
	}

	public void setItemType(int itemType) {
		this.position = itemType;
	}

	public int getFileType() {
		return position;
	}

	public String getCaption() {
		return note;
	}

	public void setCaption(String caption) {
		this.note = caption;
	}

	/**
	 * Same test as isActive, so setStatus(1) marks the media uploaded.
	 */
	public boolean isUploaded() {
		return isActive();
	}
}
