/*
 * Plain record of category text fields plus a local row id. save stores it through
 * OfflineDataDao2, inserting first and updating afterwards.
 */
package com.synomex.model;

import android.content.Context;

import com.synomex.integration.OfflineDataDao2;
import com.synomex.utils.LogUtils;

public class CategoryRecord {

	private static final String TAG = "c";
	
	private String title;
	private String description;
	private String subtitle;
	private String link;
	private String imageUrl;

	private String footer;
	/**
	 * -1 until the first insert succeeds; save then keeps the returned id here.
	 */
	private long localId = -1;
	
	public long getLocalId() {
		return localId;
	}

	public void setLocalId(long localId) {
		this.localId = localId;
	}
	
	/**
	 * Failures are only logged under TAG. After a failed insert the id stays -1, so the next call
	 * inserts again.
	 */
	public void save(Context ctx) {

		try {
			
			OfflineDataDao2 reader = new OfflineDataDao2(ctx, this);
			
			if(reader == null) {
				return;
			}
			
			// A record given an id through setLocalId is updated rather than inserted.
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
	
}
