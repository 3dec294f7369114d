/*
 * Holds one profile record whose list-like fields (notes, links, emails, phones, addresses, tags)
 * are kept as JSON array strings. Each of these fields can be set from a raw string or from a list
 * of objects, which toJsonArray reduces to an array of ids. The matching getters return the
 * string, parse it into a JSONArray, or parse it into a list of strings, printing any parse error
 * instead of throwing. sync writes the record through NotificationFactory and uses lastSyncedAt to
 * choose between insert and update.
 */
package com.synomex.model;

import android.content.Context;

import com.synomex.integration.NotificationFactory;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;

public class Profile implements Cloneable{

	public int count;

	public String title;
	public String summary;

	public String notesJson;
	public String linksJson;
	public String emailsJson;
	public String phonesJson;
	public String addressesJson;
	public String tagsJson;

	public int level;
	public int priority;
	/**
	 * -1 means the record has not been inserted yet; sync replaces it with the value insert
	 * returns.
	 */
	private long lastSyncedAt = -1;

	public boolean archived;
	public boolean visible;
	public boolean locked;
	public boolean pinned;
	public boolean flagged;
	public boolean enabled;

	public int getPriority() { return this.priority;}
	public int getLevel() { return this.level;}
	public boolean isArchived() { return this.archived; }
	public boolean isFlagged() { return this.flagged; }
	public boolean isVisible() { return this.visible; }
	public boolean isPinned() { return this.pinned; }
	public boolean isLocked() { return this.locked; }
	public boolean isEnabled() { return this.enabled; }


	public long getLastSyncedAt() {return this.lastSyncedAt; }
	public int getCount() {return this.count;}
	public void setCount(int count) {this.count = count;}
	public void setLastSyncedAt(long timestamp) {this.lastSyncedAt = timestamp;}



	// Inserts the profile when it has no id yet, otherwise updates it
	public void sync(Context ctx){
		try{
			NotificationFactory nf = new NotificationFactory(ctx, this);
			if (nf == null) {
				return;
			}
			// Whatever insert returns is stored, so the next call updates. If insert returned -1,
			// the next call would insert again. An exception leaves lastSyncedAt unchanged.
			if (lastSyncedAt == -1) {
				lastSyncedAt = nf.insert();
			} else {
				nf.update();
			}
		} catch(Exception ex){
			LogUtils.logThrowable(Profile.class.getSimpleName(), ex);
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setEmailsJson(ArrayList<Object> emails) {
		this.emailsJson = toJsonArray(emails).toString();
	}

	public void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	public String getTitle() {
		return this.title;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setPhonesJson(ArrayList<Object> phones) {
		this.phonesJson = toJsonArray(phones).toString();
	}

	public void setSummary(String summary){
		this.summary = summary;
	}

	public void setFlagged(boolean status){
		this.flagged = status;
	}

	public String getSummary() {
		return this.summary;
	}

	public void setAddressesJson(ArrayList<Object> addrs) {
		this.addressesJson = toJsonArray(addrs).toString();
	}
	/**
	 * Stores the string as given, with no check that it is a valid JSON array; the getters deal
	 * with that when reading.
	 */
	public void setEmailsJson(String emails) {
		this.emailsJson = emails;
	}

	public void setVisible(boolean isVisible) {
		this.visible = isVisible;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setLinksJson(ArrayList<Object> links) {
		this.linksJson = toJsonArray(links).toString();
	}

	public void setPhonesJson(String phones) {
		this.phonesJson = phones;
	}

	public void setLocked(boolean isLocked) {
		this.locked = isLocked;
	}

	public void setNotesJson(ArrayList<Object> notes) {
		this.notesJson = toJsonArray(notes).toString();
	}

	public void setAddressesJson(String addresses) {
		this.addressesJson = addresses;
	}

	public void setPinned(boolean isPinned) {
		this.pinned = isPinned;
	}

	public void setTagsJson(ArrayList<Object> tags) {
		this.tagsJson = toJsonArray(tags).toString();
	}

	public void setLinksJson(String links) {
		this.linksJson = links;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public String getEmailsJson() {
		return this.emailsJson;
	}
	/**
	 * Keeps only Group and Contact2 items, storing groupId or userId respectively; nulls and other
	 * types are skipped. For example [group g1, null, "x", contact u7] gives ["g1","u7"]. On an
	 * error the stack trace is printed and the array built so far is returned.
	 */
	public JSONArray toJsonArray(ArrayList<Object> objList) {
		JSONArray arr = new JSONArray();
		try {
			String id;
			for (Object obj : objList) {
				if (obj == null) {
					continue;
				}
				if (obj instanceof Group) {
					id = ((Group) obj).groupId;
					arr.put(id);
				} else if (obj instanceof Contact2) {
					id = ((Contact2) obj).userId;
					arr.put(id);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return arr;
	}
	public void setNotesJson(String notes) {
		this.notesJson = notes;
	}
	
	public ArrayList<String> getEmailList() {
		return parseStringList(this.emailsJson);
	}

	public void setTagsJson(String tags) {
		this.tagsJson = tags;
	}

	public JSONArray getEmailsArray() {
		try {
			// On a parse failure the error is printed and an empty array is returned, so callers
			// never get null; the other *Array getters below work the same way.
			return new JSONArray(this.emailsJson);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new JSONArray();
		}
	}

	public String getPhonesJson() {
		return this.phonesJson;
	}

	public ArrayList<String> getPhoneList() {
		return parseStringList(this.phonesJson);
	}

	public JSONArray getPhonesArray() {
		try {
			return new JSONArray(this.phonesJson);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new JSONArray();
		}
	}

	public String getAddressesJson() {
		return this.addressesJson;
	}

	public ArrayList<String> getAddressList() {
		return parseStringList(this.addressesJson);
	}

	public JSONArray getAddressesArray() {
		try {
			return new JSONArray(this.addressesJson);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new JSONArray();
		}
	}

	public String getLinksJson() {
		return this.linksJson;
	}

	public ArrayList<String> getLinkList() {
		return parseStringList(this.linksJson);
	}

	public JSONArray getLinksArray() {
		try {
			return new JSONArray(this.linksJson);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new JSONArray();
		}
	}

	public String getNotesJson() {
		return this.notesJson;
	}

	public ArrayList<String> getNotesList() {
		return parseStringList(this.notesJson);
	}

	public JSONArray getNotesArray() {
		try {
			return new JSONArray(this.notesJson);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new JSONArray();
		}
	}

	public String getTagsJson() {
		return this.tagsJson;
	}

	public ArrayList<String> getTagList() {
		return parseStringList(this.tagsJson);
	}

	public JSONArray getTagsArray() {
		try {
			return new JSONArray(this.tagsJson);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new JSONArray();
		}
	}

	/**
	 * Shared by the *List getters. JSON nulls are skipped. On a parse or read error the error is
	 * printed and the strings collected so far are returned, so an unparsable field gives an empty
	 * list.
	 */
	private ArrayList<String> parseStringList(String jsonArr) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			JSONArray arr = new JSONArray(jsonArr);
			if (arr == null) {
				return null;
			}
			for (int i = 0; i < arr.length(); i++) {
				if (arr.isNull(i)) {
					continue;
				}
				list.add(arr.getString(i));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list;
	}

}
