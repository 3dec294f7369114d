package com.synomex.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.synomex.widgets.share.ShareAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the app to share the message with, or in navigation mode the app to navigate
 * with. Each item carries the app's label, package (subject) and activity (text).
 */
public class ShareDialogFragment extends DialogFragment {

    private String title;
    private String message;
    private boolean navigationMode;
    private ShareAdapter.OnShareItemListener listener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNavigationMode(boolean navigationMode) {
        this.navigationMode = navigationMode;
    }

    public void setOnShareItemListener(ShareAdapter.OnShareItemListener listener) {
        this.listener = listener;
    }

    private List<ShareAdapter.ShareItem> loadItems() {
        Intent query;
        if (navigationMode) {
            query = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0"));
        } else {
            query = new Intent(Intent.ACTION_SEND).setType("text/plain");
            query.putExtra(Intent.EXTRA_TEXT, message);
        }
        PackageManager pm = getActivity().getPackageManager();
        List<ShareAdapter.ShareItem> items = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(query, 0)) {
            if (info.activityInfo.packageName.equals(getActivity().getPackageName())) {
                continue;
            }
            items.add(new ShareAdapter.ShareItem(String.valueOf(info.loadLabel(pm)),
                    info.activityInfo.packageName, info.activityInfo.name, info.loadIcon(pm)));
        }
        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller's texts and listener are not saved, so a copy restored after a configuration
        // change closes; the user opens the chooser again.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ShareAdapter adapter = new ShareAdapter(getActivity(), loadItems());
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onShareItemSelected(adapter.getShareItem(which));
                        }
                    }
                })
                .create();
    }
}
