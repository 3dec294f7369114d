/*
 * Shows a title-less confirmation dialog with a transparent window, a message and two buttons
 * whose labels and click handling come from values set on the instance. The static show() builds
 * and displays it in one call, and onCreateView later copies the message and labels into the
 * inflated layout and routes both button taps to the listener. The buttons never close the dialog
 * themselves; the listener decides, for example by calling dismiss(). The fields live only in the
 * instance and are not put in the arguments bundle, so a dialog rebuilt by the system keeps the
 * layout's default texts and has no listener.
 */
package com.synomex.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alphabiov3.R;

public class ConfirmDialogFragment extends DialogFragment {
	public static final String TAG = "n";
	/**
	 * When null, taps on either button do nothing, because both click handlers check it first.
	 */
	private ConfirmDialogListener listener;
	private String yesText;
	private String noText;
	private String message;
	
	public interface ConfirmDialogListener {
		public void onYes(ConfirmDialogFragment dialogFragment, View v);
		public void onNo(ConfirmDialogFragment dialogFragment, View v);
	}
	
	public void setListener(ConfirmDialogListener listener) {
		this.listener = listener;
	}
	
	public void setYesText(String yesText) {
		this.yesText = yesText;
	}
	
	public void setNoText(String noText) {
		this.noText = noText;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
		
	public static ConfirmDialogFragment show(AppCompatActivity activity,
			String message, String yesText, String noText,
			ConfirmDialogListener listener) {
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();
		dialog.setListener(listener);
		dialog.setYesText(yesText);
		dialog.setNoText(noText);
		dialog.show(activity.getSupportFragmentManager(), TAG);
		// The message is assigned after show(), yet it still reaches the view because show() only
		// commits a fragment transaction, and onCreateView runs later when that transaction is
		// executed.
		dialog.setMessage(message);		
		return dialog;
	}
	
	/**
	 * Accepts null, so callers can pass a field that may never have been assigned.
	 */
	public static void dismiss(ConfirmDialogFragment fragment) {
		if(fragment != null) {
			fragment.dismiss();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Dialog);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.custom_dialog_layout, container, false);
		// Null or empty values leave the layout's own text in place, so callers can pass null to
		// keep the defaults.
		if(!TextUtils.isEmpty(message)) {
			TextView mTextView = (TextView) view.findViewById(R.id.tv_message);
			mTextView.setText(message);
		}
		if(!TextUtils.isEmpty(yesText)) {
			Button button = (Button) view.findViewById(R.id.btnYes);
			button.setText(yesText);
		}
		if(!TextUtils.isEmpty(noText)) {
			Button button = (Button) view.findViewById(R.id.btnNo);
			button.setText(noText);
		}
		view.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onYes(ConfirmDialogFragment.this, v);
				}
			}
		});
		
		view.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onNo(ConfirmDialogFragment.this, v);
				}
			}
		});
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Keeps the soft keyboard hidden when the dialog window appears.
		getDialog().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onViewCreated(view, savedInstanceState);
	}
	 
}
