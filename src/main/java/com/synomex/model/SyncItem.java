/*
 * Holds one sortable record (names, contact fields, status and kind codes, sequence) that sorts by
 * sortName and is written out through the integration ContactLoader, a different class from the
 * one in the contacts package. loadCurrent rebuilds the current item from a tag id kept in
 * PreferenceStore. sync inserts or updates the item, with id -1 marking an item not yet inserted.
 */
package com.synomex.model;

import android.content.Context;
import android.text.TextUtils;

import com.synomex.integration.ContactLoader;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

public class SyncItem implements Comparable{

	private long id = -1;
	private String displayName;
    private String sortName;
    private String email;
    private String address;
    private String phone;
    private String notes;

    private int status;
    private int kind;
    private int typeCode;
    private int sequence;

    public static SyncItem loadCurrent(Context context){
        PreferenceStore pr = new PreferenceStore(context);
        // Without a stored tag id there is nothing to look up, so null is returned rather than
        // querying the loader.
        if(AppUtils.isEmpty(pr.getUserFieldTagId())){
            return null;
        }
        ContactLoader loader = new ContactLoader(context);
        return loader.findByTagId(context, pr.getUserFieldTagId());
    }
    public void setSequence(int seq){
        this.sequence = seq;
    }
    public int getSequence(){
        return this.sequence;
    }
    public void setTypeCode(int typeCode){this.typeCode = typeCode; }
    public int getTypeCode(){ return this.typeCode; }
    public void setKind(int kind){this.kind = kind; }
    public int getKind(){ return this.kind; }

    public void setSortName(String name){
        this.sortName = name;
    }
    public String getSortName(){
        return this.sortName;
    }

    public void setDisplayName(String name){ this.displayName = name; }
    public String getDisplayName() { return this.displayName; }

    public int getStatus(){ return this.status; }
    public void setStatus(int s){ this.status = s; }

    public void setNotes(String n){ this.notes = n; }
    public void setPhone(String phone){ this.phone = phone; }
    public String getPhone(){ return this.phone; }
    public String getAddress(){ return this.address; }
    public String getNotes(){ return this.notes; }
    public void setAddress(String add){this.address = add;}
    public void setEmail(String e){ this.email = e; }
    public String getEmail(){ return this.email; }

    /**
     * An item whose sortName is null or empty comes first, and two such items compare as equal.
     * Otherwise it is a case-insensitive comparison, so "anna" and "Anna" give 0.
     */
    public int compareSortName(SyncItem another){
        if(TextUtils.isEmpty(this.sortName) || TextUtils.isEmpty(another.sortName)){
            // Each side maps to 0 if empty and 1 otherwise, and the difference is returned: empty
            // against "Bob" gives 0 - 1 = -1, while "Bob" against empty gives 1.
            return (TextUtils.isEmpty(this.sortName) ? 0 : 1) - (TextUtils.isEmpty(another.sortName) ? 0 : 1);
        }
        return this.sortName.compareToIgnoreCase(another.sortName);
    }

    @Override
    public int compareTo(Object o){
        // The cast assumes o is a SyncItem; any other type throws ClassCastException.
        SyncItem other = (SyncItem)o;
        return compareSortName(other);
    }

    public void sync(Context ctx){
        try{
            ContactLoader cl = new ContactLoader(ctx, this);
            if(cl == null){
                return;
            }
            // The id returned by insert replaces -1, so later calls update; an exception is logged
            // and leaves id unchanged.
            if(this.id == -1){
                this.id = cl.insert();
            }else{
                cl.update();
            }
        }catch(Exception ex){
            LogUtils.logThrowable(SyncItem.class.getSimpleName(), ex);
        }
    }
	public long getId(){
		return this.id;
	}
	public void setId(long id){
		this.id = id;
	}
}
