/*
 * Sets the given priority on the ContactSynchronizer singleton from a background thread and
 * returns null. The task must be executed with at least one Priority, because only the first one
 * is read.
 */
package com.synomex.image;

import android.os.AsyncTask;

import com.synomex.request.BaseRequest.Priority;
import com.synomex.request.ContactSynchronizer;

public class ItemSaveTask extends AsyncTask<Priority, Void, String>{

	
	protected String saveItem(Priority... priorities) {
		Priority priority = priorities[0];
		ContactSynchronizer.getInstance().setPriority(priority);
		return null;
	}
	
	@Override
	protected String doInBackground(Priority... params) {
		return saveItem(params);
	}
		
}
