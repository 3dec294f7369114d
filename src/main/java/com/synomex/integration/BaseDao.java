/*
 * Holds an Android Context for subclasses and routes content-provider reads and writes through its
 * ContentResolver; query rejects a null context before it delegates.
 */
package com.synomex.integration;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public abstract class BaseDao {

    private Context context;

    public BaseDao(Context context) {
        this.context = context;
    }

    protected ContentResolver getContentResolver() {
        return context.getContentResolver();
    }

    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This check surfaces a missing context as IllegalArgumentException instead of a failure
        // inside the resolver call.
        if (context == null) throw new IllegalArgumentException("Invalid context");
        return getContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public Context getContext() {
        return context;
    }
}
