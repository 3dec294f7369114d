/*
 * Holds a titled, keyed group of items with a priority; it keeps exactly what its setters are
 * given.
 */
package com.synomex.model;

import java.util.ArrayList;

public class ItemGroup {

	private String title;
	private String key;
	/**
	 * -1 until setPriority is called.
	 */
	private int priority = -1;
	private ArrayList<Object> items;
	
	public String getTitle() {
		return title;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list show through
	 * getItems.
	 */
	public void setItems(ArrayList<Object> itmgrpLst) {
		this.items = itmgrpLst;
	}
	
	public ArrayList<Object> getItems() {
		return items;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public String getKey() {
		return key;
	}
}
