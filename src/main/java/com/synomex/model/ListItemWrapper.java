/*
 * Wraps a Contact2 or a Group as a Displayable, taking the title and description from whichever
 * type it holds.
 */
package com.synomex.model;

import com.synomex.scroll.Displayable;

public class ListItemWrapper implements Displayable {

	private Object item;
	
	public ListItemWrapper(final Object item) {
		this.item = item;
	}
	
	public Object getItem() {
		return item;
	}

	/**
	 * Items that are neither Contact2 nor Group give "".
	 */
	public String getTitle() {
		String title = "";
		if(item instanceof Contact2) {
			title = ((Contact2) item).name;
		} else if(item instanceof Group){
			title = ((Group) item).groupName;
		}
		return title;
	}


	/**
	 * The description is the thumbnail url: getProfileThumbUrl for a Contact2 and the
	 * profileThumbUrl field for a Group; any other item gives "".
	 */
	public String getDescription() {
		String desc = "";
		if(item instanceof Contact2) {
			desc = ((Contact2) item).getProfileThumbUrl();
		} else if(item instanceof Group){
			desc = ((Group) item).profileThumbUrl;
		}
		return desc;
	}

}
