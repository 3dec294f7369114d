/*
 * On any broadcast it receives, this receiver shows a dialog that cannot be dismissed and whose
 * only button opens the app's store listing. It first asks AppUtils.canShowDialog for permission
 * and asks the nested singleton whether its dialog is already up, and it builds a new dialog only
 * when both checks pass. The dialog reference is static, so the "already showing" check works
 * across receiver instances, since each broadcast may arrive on a fresh one.
 */
package com.synomex.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import com.alphabiov3.R;
import com.synomex.utils.AppUtils;

public class ForceAppUpgradeReceiver extends BroadcastReceiver {

	public static class ForceUpgradeDialog{
		
		private static ForceUpgradeDialog instance;
		/**
		 * Static so every receiver instance sees the last dialog built; show replaces it each time
		 * it runs.
		 */
		private static AlertDialog dialog;
		
		private ForceUpgradeDialog(){}
		
		public static ForceUpgradeDialog getInstance(){
			if(instance == null){
				instance = new ForceUpgradeDialog();
			}
			return instance;
		}
		
		public void show(final Context context){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            builder.setMessage(R.string.upgrade_app_dialog_label)
                    .setNegativeButton(R.string.label_upgrade, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        	dialog.dismiss();
                        	
                        	Intent intent = new Intent(Intent.ACTION_VIEW, 
	                        			Uri.parse("market://details?id=" + context.getApplicationInfo().packageName));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							context.startActivity(intent);
                        }
                    });
            dialog = builder.create();
            // With both touch-outside and back cancel turned off, the upgrade button is the only
            // way to close the dialog.
            dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			// The system-alert window type lets the dialog appear from a receiver context that has
			// no activity window.
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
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
		
		ForceUpgradeDialog forceUpgradeDialog = ForceUpgradeDialog.getInstance();
		// Skips the dialog while one from an earlier broadcast is still visible, so repeated
		// broadcasts don't stack dialogs.
		if(AppUtils.canShowDialog(context) && !forceUpgradeDialog.isDialogShowing()){
            forceUpgradeDialog.show(context);
        }
	}
}
