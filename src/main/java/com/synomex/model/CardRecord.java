/*
 * Plain record of card text fields plus a local row id. save writes it through WoundStore: it
 * inserts while the record has no id yet and updates the stored row once it has one.
 */
package com.synomex.model;

import android.content.Context;

import com.synomex.integration.WoundStore;
import com.synomex.utils.LogUtils;

public class CardRecord {

	private static final String TAG = "ak";
	
	private String title;
	private String description;
	private String subtitle;
	private String link;
	private String imageUrl;
	private String author;
	private String category;
	private String note;
	private String date;
	private String footer;
	/**
	 * -1 marks a record that is not stored yet; the first successful save replaces it with the id
	 * that insert returns.
	 */
	private long localId = -1;
	
	public long getLocalId() {
		return localId;
	}

	public void setLocalId(long localId) {
		this.localId = localId;
	}
	
	/**
	 * Call again after changing fields to update the stored row. Failures are only logged under
	 * TAG; if insert throws, localId stays -1, so the next save tries to insert again.
	 */
	public void save(Context ctx) {

		try {
			
			// The store is built around this record, so set the fields before calling save.
			WoundStore reader = new WoundStore(ctx, this);
			
			if(reader == null) {
				return;
			}
			
			// Calling setLocalId with an existing row id beforehand makes save update that row
			// instead of inserting a new one.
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

	public String getSubtitle() {
		return subtitle;
	}

	public void setDescription(String description) {
		this.description = description;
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
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getCategory() {
		return category;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public String getAuthor() {
		return author;
	}

	public void setDate(String date) {
		this.date = date;
		
	}
	
	public String getDate() {
		return date;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public String getNote() {
		return note;
	}
}
