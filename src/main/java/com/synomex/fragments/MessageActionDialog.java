/*
 * Shows a dialog of actions for one message, passed in as a parcelable under "message_result". The
 * dialog has a header with the sender name and time, the message text rendered from HTML, and
 * copy, forward and share buttons. onCreateView runs loadMessageData before populateViews, because
 * populateViews reads the fields that loadMessageData fills. Each action only runs when the
 * message's website text is non-empty. onStart sizes the window from the screen width and the
 * saved orientation, and onConfigurationChanged re-runs that sizing after a rotation.
 */
package com.synomex.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.ForwardActionActivity;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Listing;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.ShareUtils;
import com.synomex.utils.ThemeUtils;

public class MessageActionDialog extends DialogFragment {
    private Listing messageResult;
    private String displayName;
    private String userId;
    private int orientation;

    public static MessageActionDialog newInstance() {
        return new MessageActionDialog();
    }

    /**
     * Fills the views from messageResult and displayName, so loadMessageData must have run first.
     * Both header texts use the light-theme primary colour when the user's theme id is 2, and the
     * dark-theme colour for any other id.
     */
    private void populateViews(View v) {
        ((TextView) v.findViewById(R.id.displayName)).setText(String.format("%s", displayName));
        ((TextView) v.findViewById(R.id.timestamp)).setText(ChatUtils.formatChatListTime(messageResult.getDetail().getCreatedAt()));
        ((ImageView) v.findViewById(R.id.photo_view)).setVisibility(View.GONE);
        v.findViewById(R.id.dialogTitleLayout)
                .setBackgroundResource(ThemeUtils.getPrimaryColorRes(AuthenticatedUser.getInstance()));
        ((TextView) v.findViewById(R.id.displayName)).setTextColor(
                AuthenticatedUser.getInstance().getThemeId() == 2 ?
                        getResources().getColor(R.color.primary_text_default_material_light) :
                        getResources().getColor(R.color.primary_text_default_material_dark)
        );
        ((TextView) v.findViewById(R.id.timestamp)).setTextColor(
                AuthenticatedUser.getInstance().getThemeId() == 2 ?
                        getResources().getColor(R.color.primary_text_default_material_light) :
                        getResources().getColor(R.color.primary_text_default_material_dark)
        );

        // The body is the website string rendered through AppUtils.fromHtml; when that string is
        // null the body keeps whatever text the layout gives it.
        if (messageResult.getDetail().getWebsite() != null) {
            ((TextView) v.findViewById(R.id.chat_content)).setText(AppUtils.fromHtml(messageResult.getDetail().getWebsite()));
        }

        // A non-null filter hides only the copy button; forward and share stay visible and still
        // act on the website text.
        if (messageResult.getDetail().getFilter() != null) {
            v.findViewById(R.id.btn_copy).setVisibility(View.GONE);
        }


        v.findViewById(R.id.btn_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyMessage();
            }
        });

        v.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forwardMessage();
            }
        });
        v.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMessage();
            }
        });
    }

    /**
     * Any exception from the clipboard service is only printed, and the toast after the try block
     * is shown whether or not the copy succeeded.
     */
    private void copyToClipboard(String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", text);
            clipboard.setPrimaryClip(clip);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppUtils.showToast(getActivity(), R.string.copy_to_clipboard);
    }

    /**
     * userId comes from the phone field. displayName comes from the owner, or else from the
     * badge's group name. With neither, displayName stays null, and String.format in populateViews
     * then shows the literal text "null".
     */
    private void loadMessageData() {
        if (getArguments() != null) {
            messageResult = getArguments().getParcelable("message_result");
        }
        userId = messageResult.getDetail().getPhone();
        if(messageResult.getDetail().getOwner() != null){
            displayName = messageResult.getDetail().getOwner().getDisplayName(-1);
        }else if(messageResult.getDetail().getBadge() != null){
            displayName = messageResult.getDetail().getBadge().groupName;
        }else{
            return;
        }
    }

    /**
     * Copies the rendered plain text rather than the raw HTML, then closes the dialog; an empty or
     * null message does nothing and leaves the dialog open.
     */
    public void copyMessage() {
        if (!TextUtils.isEmpty(messageResult.getDetail().getWebsite())) {
            copyToClipboard(AppUtils.fromHtml(messageResult.getDetail().getWebsite()).toString());
            dismiss();
        }
    }

    /**
     * Sends the rendered plain text to ShareUtils for sharing to other apps; unlike copy and
     * forward, the dialog is not dismissed here.
     */
    public void shareMessage() {
        if (!TextUtils.isEmpty(messageResult.getDetail().getWebsite())) {
            ShareUtils.shareTextToApps(getActivity(), AppUtils.fromHtml(messageResult.getDetail().getWebsite()).toString(), false);
            return;
        }
        messageResult.getDetail().getFilter();
    }

    /**
     * Forwards the raw HTML, not the rendered text, with the score as the content type. It then
     * dismisses the dialog and finishes the host activity, so the user does not come back to that
     * screen.
     */
    public void forwardMessage() {
        if (!TextUtils.isEmpty(messageResult.getDetail().getWebsite())) {
            Intent intent = new Intent(getActivity(), ForwardActionActivity.class);
            intent.putExtra("extra_fwd_msg", messageResult.getDetail().getWebsite());
            intent.putExtra("extra_content_type", messageResult.getDetail().getScore());
            getActivity().startActivity(intent);
            dismiss();
            getActivity().finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Records the new orientation for onStart, then calls onStart directly so the window width
        // is recomputed for the rotated screen.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
        onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog gets its content, which is
        // why this comes before the layout is inflated.
        if (getDialog() != null)
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate( R.layout.fragment_dialog_search_message_view, container, false);
        // The orientation is cached here because onStart uses it to choose between the full and
        // the reduced width.
        orientation = getResources().getConfiguration().orientation;
        loadMessageData();
        populateViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            int width;
            // Display.getSize exists from API 13 on; older devices fall back to the deprecated
            // getWidth.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                width = size.x ;
            } else {
                width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            }
            // Landscape keeps 80% of the screen width, and a 24dp margin is then taken off in both
            // orientations. For example, 2000px in landscape at density 3 gives 1600 - 72 =
            // 1528px. The height is left as the window attributes already have it.
            width = orientation == Configuration.ORIENTATION_PORTRAIT ? width : (int) (width * 0.8);
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            int height = getDialog().getWindow().getAttributes().height;
            getDialog().getWindow().setLayout(width - margin, height);
        }
    }
}
