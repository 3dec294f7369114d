/*
 * Syncs field tags from server JSON into two tables: per-user tag values (userFieldTagUri) and tag
 * definitions (orgFieldTagUri). syncFieldTags reads "fieldTags" with full key names;
 * syncFieldValues reads "o" with short numeric keys through buildTagOperations. Both check the
 * stored rows before queueing each insert or update, then apply the operations as a batch, so
 * queued but unapplied rows are not seen by those checks. An instance also holds one tag value
 * that save writes through UserTagStore.
 */
package com.synomex.model;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.synomex.database.DatabaseContract;
import com.synomex.integration.ContactLoader;
import com.synomex.integration.UserTagStore;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldTagSync {
	
	private SyncItem owner;
	/**
	 * -1 marks a value not stored yet; save replaces it with the id that insert returns.
	 */
	private long localId = -1;
	private String label;
	private String createdOn;
	private String value;
	/**
	 * Package-visible, so code in the same package can set it without setKind.
	 */
	int kind;

	// Builds the user tag and field tag operations for one entry that uses the short numeric keys.
	private static ArrayList<ContentProviderOperation> buildTagOperations(Context ctx, JSONObject json, String usrId) {
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		// A null entry gives null, which syncFieldValues skips just like an empty list.
		if(json == null) {
			return null;
		} 
		try {
			
			// "0" is the tag id, "1" the stored value and "2" the definition name. "3" (fieldType)
			// and "4" (isAdded) are optional and default to 1.
			String name = (String) AppUtils.getJsonValue(json, "1");
			String tagId = (String) AppUtils.getJsonValue(json, "0");
			String label = (String) AppUtils.getJsonValue(json, "2");
			
			int fieldType = 1;
			int action = 1;
			
			if(json.has("3")) {
				
				fieldType = AppUtils.getJsonInt(json, "3");
			}
			
			
			if(json.has("4")) {
				
				action = AppUtils.getJsonInt(json, "4");
			}
			

			// An entry without "0" yields an empty list.
			if(tagId != null) {
				
				UserTagStore tagStore = new UserTagStore(ctx);
				
				ContactLoader tagLoader = new ContactLoader(ctx);
				
				// Lookups read the database before the batch runs, so syncFieldValues applies the
				// queued operations before an entry repeats a tagId.
				Object searchLink = tagStore.findByUserAndTag(ctx, usrId, tagId);
				
				// A user with no row for this tag gets an insert; otherwise the existing row's
				// value and isAdded are updated.
				if(searchLink == null) {
					
					ops.add(ContentProviderOperation
							.newInsert(DatabaseContract.UserFieldTagTable.userFieldTagUri)
							.withValue("value", name)
							.withValue("isAdded", action)
							.withValue("userID", usrId)
							.withValue("tagId", tagId).build());
					
				} else {
					
					ops.add(ContentProviderOperation
							.newUpdate(DatabaseContract.UserFieldTagTable.userFieldTagUri)
							.withValue("value", name)
							.withValue("isAdded", action)
							.withSelection("userID =? AND tagId =? ", new String[]{ usrId, tagId }).build());
				}
				
				Object field = tagLoader.findByTagId(ctx, tagId);
				
				// The definition is inserted only when missing. An existing definition keeps its
				// name and fieldType.
				if(field == null) {
					
					ops.add(ContentProviderOperation
							.newInsert(DatabaseContract.FieldTagTables.orgFieldTagUri)
							.withValue("tagId", tagId)
							.withValue("name", label)
							.withValue("fieldType", fieldType).build());
				}
			}
			
		} catch(Exception e) {
			// After an error, the operations queued so far are still returned and applied.
			e.printStackTrace();
		}
		
		return ops;
		
	}

	public static void syncFieldTags(Context ctx, String usrId, JSONObject json) {
		
		try {
			
			// A "fieldTags" value that is not an array throws on the cast and is only printed, so
			// nothing is written.
			JSONArray jsonArr = (JSONArray) AppUtils.getJsonValue(json, "fieldTags");
	
			if(jsonArr == null) return;
			
			if(usrId == null) return;
			
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
			// Tag ids already queued in this batch, used in place of lookups that cannot see
			// unapplied rows.
			Set<String> queuedTagIds = new HashSet<String>();
			
			UserTagStore tagStore = new UserTagStore(ctx);
			
			ContactLoader tagLoader = new ContactLoader(ctx);
			
			for(int i = 0; i < jsonArr.length(); i++) {
			
				JSONObject obj = jsonArr.getJSONObject(i);
				
				String value = AppUtils.getJsonString(obj, "value");
				String tagId = AppUtils.getJsonString(obj, "tagID");
				
				String createdOn = AppUtils.getJsonString(obj, "createdOn");
				String fieldName = AppUtils.getJsonString(obj, "name");
				
				int isAdded = 1;
				if(obj.has("isAdded")) {
					isAdded = AppUtils.getJsonInt(obj, "isAdded");
				}
				
				if(tagId != null) {
					
					// Lookups run before the batch, so a tagId already queued in this batch is
					// treated as stored and queued as an update.
					Object field = tagStore.findByUserAndTag(ctx, usrId, tagId);
					
					// Example: two entries with tagID "7" and no stored row. The first queues an
					// insert; the second queues an update that comes after that insert in the same
					// batch.
					if(field == null && !queuedTagIds.contains(tagId)) {
						
						ops.add(ContentProviderOperation
								.newInsert(DatabaseContract.UserFieldTagTable.userFieldTagUri)
								.withValue("value", value)
								.withValue("isAdded", isAdded)
								.withValue("userID", usrId)
								.withValue("tagId", tagId).build());
					} else {
						
						ops.add(ContentProviderOperation
								.newUpdate(DatabaseContract.UserFieldTagTable.userFieldTagUri)
								.withValue("value", value)
								.withValue("isAdded", isAdded)
								.withSelection("userID =? AND tagId =? ", new String[]{ usrId, tagId }).build());
					}
					
					Object tag = tagLoader.findByTagId(ctx, tagId);
					
					// add runs first and returns true only the first time a tagId is seen. So at
					// most one definition insert is queued per tagId, and only when no stored
					// definition exists.
					if(queuedTagIds.add(tagId) && tag == null) {
						
						ops.add(ContentProviderOperation
								.newInsert(DatabaseContract.FieldTagTables.orgFieldTagUri)
								.withValue("tagId", tagId)
								.withValue("createdAt", createdOn)
								.withValue("name", fieldName).build());
					}
				}
			}
			
			// All entries go in one batch; an exception earlier in the loop means none of them is
			// applied.
			AppUtils.applyBatch(ops);

			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	public static void syncFieldValues(Context ctx, String usrId, JSONObject json) {
		
		try {
			
			Object arr = AppUtils.getJsonValue(json, "o");
	
			// A missing "o" or a null user id writes nothing.
			if(arr == null) return;
			
			if(usrId == null) return;
			
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			
			// The entries come either as an array or as a single object
			if(arr instanceof JSONArray) {
				
				JSONArray jsonArr = (JSONArray) arr;
				
				int arrLen = jsonArr.length();
				
				// Tag ids seen since the last applied batch.
				Set<Object> seenTagIds = new HashSet<Object>();
			
				for(int i = 0; i < arrLen; i++) {
				
					JSONObject obj = jsonArr.getJSONObject(i);
					
					Object entryTagId = AppUtils.getJsonValue(obj, "0");
					// A repeated tag id first applies what is queued, so the lookups for that
					// entry see the earlier rows. For ids 5, 6, 5: the ops for 5 and 6 are applied
					// when the second 5 arrives, and the set restarts holding 5.
					if(entryTagId != null && !seenTagIds.add(entryTagId)) {
						AppUtils.applyBatch(ops);
						ops = new ArrayList<ContentProviderOperation>();
						seenTagIds.clear();
						seenTagIds.add(entryTagId);
					}
					
					ArrayList<ContentProviderOperation> operations = FieldTagSync.buildTagOperations(ctx, obj, usrId);
					
					// Null or empty results add nothing, but the entry's tag id stays in
					// seenTagIds.
					if(operations == null || operations.isEmpty()) {
						
						continue;
					}
					
					ops.addAll(operations);
				}
				
				
			} else if (arr instanceof JSONObject) {
				
				JSONObject obj = (JSONObject) arr;
				
				ArrayList<ContentProviderOperation> operations = FieldTagSync.buildTagOperations(ctx, obj, usrId);
				
				if(operations == null || operations.isEmpty()) {
					
				} else {
					
					ops.addAll(operations);
				}
			}
			
			
			
			// Applies whatever is left: the ops queued after the last flush, or the single
			// object's ops.
			AppUtils.applyBatch(ops);

			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	public SyncItem getOwner() {
		return owner;
	}
	
	public void setKind(int kind) {
		this.kind = kind;
	}
	
	public void setLocalId(long localId) {
		this.localId = localId;
	}
	
	/**
	 * Inserts through UserTagStore while localId is -1 and updates afterwards; errors are only
	 * logged.
	 */
	public void save(Context ctx) {

		try {
			
			// The store is built around this instance, so set the fields before calling save.
			UserTagStore tagStore = new UserTagStore(ctx, this);
			
			if(tagStore == null) {
				return;
			}
			
			if(localId == -1) {
			
				localId = tagStore.insert();
			
			} else {
			
				tagStore.update();
			}
				
		} catch (Exception e) {
			
			LogUtils.logThrowable(FieldTagSync.class.getSimpleName(), e);
		}
	}

	public void setOwner(SyncItem owner) {
		this.owner = owner;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	public long getLocalId() {
		return localId;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}
	

	public int getKind() {
		return kind;
	}

	public String getValue() {
		return value;
	}

	public String getCreatedOn() {
		return createdOn;
	}
	
}
