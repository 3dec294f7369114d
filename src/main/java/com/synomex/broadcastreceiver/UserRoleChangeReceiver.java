/*
 * On any broadcast it receives, this receiver shows a dialog with the role-change message that
 * cannot be dismissed; its OK button sends the user to the group screen. The nested singleton
 * keeps the dialog in a static field, so the receiver can skip a second dialog while the first is
 * visible. show also does nothing unless AppUtils reports an authenticated user.
 */
package com.synomex.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import com.alphabiov3.R;
import com.synomex.MainActivity;
import com.synomex.utils.AppUtils;

public class UserRoleChangeReceiver extends BroadcastReceiver {
	
	public static class RoleChangeDialog{
		private static RoleChangeDialog instance;
		/**
		 * Replaced on every successful show; isDialogShowing only looks at the most recent dialog.
		 */
		private static AlertDialog dialog;
		
		private RoleChangeDialog(){}
		
		public static RoleChangeDialog getInstance(){
			if(instance == null){
				instance = new RoleChangeDialog();
			}
			return instance;
		}
		
		/**
		 * message is a string resource id, such as R.string.label_user_role_change passed from
		 * onReceive.
		 */
		public void show(final Context context, int message){
			// When no user is authenticated, no dialog is built and the static dialog keeps its
			// previous value.
			if(!AppUtils.isAuthenticated()){
				return;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            builder.setMessage(message)
                    .setNegativeButton(android.R.string.ok, 
                    		new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        	dialog.dismiss();
                        	// Cancel is off, so this button is the only exit, and it always calls
                        	// MainActivity.launchGroupScreen with the captured context.
                        	MainActivity.launchGroupScreen(context);
                        }
                    });
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            // The system-alert type lets the dialog open from the receiver's non-activity context.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
		}
		
		public boolean isDialogShowing(){
			if(dialog == null){
				return false;
			}
			return dialog.isShowing();
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		RoleChangeDialog roleChangeDialog = RoleChangeDialog.getInstance();
		if(AppUtils.canShowDialog(context) && !roleChangeDialog.isDialogShowing()){
			roleChangeDialog.show(context, R.string.label_user_role_change);
        }
	}
}
