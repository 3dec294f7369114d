/*
 * Holds a record's URL, JSON payload, type and token, saved through IntegrationFilterDao and
 * parsed back with toJson. id stays -1 until the first save stores the id returned by insert;
 * later saves update instead.
 */
package com.synomex.model;

import android.content.Context;

import com.synomex.integration.IntegrationFilterDao;
import com.synomex.utils.LogUtils;

import org.json.JSONObject;

public class SyncRecord {

    private long id = -1;
    private String url;
    private String payload;
    private String type;
    private String token;

    private static final String TAG = "m";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Any exception during the insert or update is logged under TAG and swallowed, which leaves id
     * unchanged after a failed insert.
     */
    public void save(Context context){

        try {
            IntegrationFilterDao filterDao = new IntegrationFilterDao(context,this);
            if (filterDao == null){
                return;
            }

            if (this.id == -1){
                this.id = filterDao.insert();

            }else{
                filterDao.update();
            }
        }catch (Exception ex){
            LogUtils.logThrowable(TAG,ex);
        }

    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Parses the payload into a new JSONObject on each call. It returns null when parsing throws,
     * for example when the payload is not a JSON object.
     */
    public JSONObject toJson(){
        try{

            return new JSONObject(this.payload);

        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUrl() {
        return url;
    }

    public String getToken() {
        return token;
    }
}
