/*
 * Builds one row for a field tag. The owning SyncItem supplies the label and the value kind, and
 * the FieldTagSync supplies the value text. That text is shown either as-is with tappable links or
 * parsed and reformatted as a date. A null return means no row should be shown.
 */
package com.synomex.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.model.FieldTagSync;
import com.synomex.model.SyncItem;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

public class FieldViewFactory {
    public static View createUserFieldView(Context context, ViewGroup parent, final FieldTagSync fieldTagSync, View.OnClickListener onClickListener) {
        LayoutInflater vi = LayoutInflater.from(context);
        View row = vi.inflate(R.layout.add_user_field_tag_layout, parent, false);
        TextView valueTextView = (TextView) row.findViewById(R.id.valueTextView);
        TextView labelLblFieldView = (TextView) row.findViewById(R.id.lblField);
        // Tagging the row lets a click listener get the FieldTagSync back from the clicked view.
        row.setTag(fieldTagSync);
        SyncItem item = fieldTagSync.getOwner();
        if (item == null) return null;
        labelLblFieldView.setText(AppUtils.capitalize(item.getSortName()));
        // A sort name of "firmname", in any letter case, is overwritten on the SyncItem itself, so
        // the item keeps "Firm Name" after this call returns.
        if(item.getSortName()!=null && item.getSortName().equalsIgnoreCase("firmname")){
            item.setSortName("Firm Name");
            labelLblFieldView.setText(item.getSortName());
        }

        // This check comes after labelling, so an item with an empty sort name yields null rather
        // than a row.
        if (TextUtils.isEmpty(item.getSortName())) return null;
        // 1: text field, 2: date picker
        switch (item.getKind()) {
            case 1:
               valueTextView.setText(TextUtils.isEmpty(fieldTagSync.getCreatedOn()) ? context.getString(R.string.label_none) : fieldTagSync.getCreatedOn());
                applyLinkMode(valueTextView,true);

                break;
            case 2:
                // A stored value is parsed and shown with an abbreviated month, a two-digit day
                // and a four-digit year. Kinds other than 1 and 2 leave the value view as
                // inflated.
                valueTextView.setText(TextUtils.isEmpty(fieldTagSync.getCreatedOn()) ? context.getString(R.string.label_none) : AppUtils.formatDate("MMM dd, yyyy", AppUtils.parseDate(fieldTagSync.getCreatedOn())));
                applyLinkMode(valueTextView,false);
                break;
        }

        if (onClickListener != null) {
            row.setOnClickListener(onClickListener);
        }
        return row;
    }

    public static void applyLinkMode(TextView textView, boolean isPhoneNumber)
    {
        // True links web addresses, emails and phone numbers, and installs LinkMovementMethod so
        // taps on them work. False passes an empty mask and clears the movement method.
        boolean enabled = isPhoneNumber;
        int mask = enabled ? (Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS) : 0;
        Linkify.addLinks(textView, mask);
        textView.setMovementMethod(enabled ? LinkMovementMethod.getInstance() : null);
        LogUtils.debug(String.valueOf(textView.getText()));
    }
}
