/*
 * Base RelativeLayout for views that inflate a layout into themselves and are filled through the
 * abstract bindData.
 */
package com.synomex.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class InflatableLayout extends RelativeLayout {

    public InflatableLayout(Context context) {
        super(context);
    }

    public View inflateLayout(Context context, int layoutId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true the inflated views join this layout, and the returned view is
        // this layout.
        return inflater.inflate(layoutId, this, true);
    }

    public abstract void bindData(Object o);


}
