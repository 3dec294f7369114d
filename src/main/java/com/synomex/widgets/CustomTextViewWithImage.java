/*
 * Compound row that shows a phone number, an optional country code and an edit image button,
 * inflated from one layout into this RelativeLayout. Callers read and write the two texts through
 * getText/setText and getCountryCode/setCountryCode, and attach their own click handler to the
 * button; the view itself does nothing when the button is tapped. Every constructor calls
 * initViews, so the fields are set before any accessor runs.
 */
package com.synomex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alphabiov3.R;

public class CustomTextViewWithImage extends RelativeLayout {
    private ImageButton editButton;
    private TextView phoneNumberText;
    private TextView countryCodeText;

    private Context context;

    public CustomTextViewWithImage(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public CustomTextViewWithImage(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        initViews();
    }

    public CustomTextViewWithImage(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflating with this as the root adds the layout's views as children, so the three
        // lookups below find them inside this view.
        View inflatedView = LayoutInflater.from(context).inflate(R.layout.edit_phone_number_widget, this);
        editButton = (ImageButton) inflatedView.findViewById(R.id.edit_image_button);
        phoneNumberText = (TextView) inflatedView.findViewById(R.id.phone_number_text);
        countryCodeText = (TextView) inflatedView.findViewById(R.id.country_code_text);
        // The country code stays hidden until setCountryCode is called; getCountryCode still
        // returns its text while hidden.
        countryCodeText.setVisibility(GONE);
    }

    public String getText() {
        return phoneNumberText.getText().toString();
    }

    public String getCountryCode() {
        return countryCodeText.getText().toString();
    }

    public void setEditImageButtonListener(OnClickListener listener) {
        editButton.setOnClickListener(listener);
    }

    public void setText(String message) {
        phoneNumberText.setText(message);
    }

    public void setCountryCode(String message) {
        // Any call makes the slot visible, even for an empty string, and nothing in this class
        // hides it again.
        countryCodeText.setVisibility(VISIBLE);
        countryCodeText.setText(message);
    }

    public void setTextColor(int color) {
        // Only the phone number is recolored; the country code keeps the color set by its layout.
        phoneNumberText.setTextColor(color);
    }
}
