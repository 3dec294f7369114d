/*
 * Shows the socket connection state as a clickable row whose status icon follows
 * SocketManager.getInstance().isConnected(). The icon is refreshed when the view is built, when it
 * is attached to a window, and when a local broadcast with the connection-change action arrives.
 * Attaching registers a ConnectionChangeReceiver through LocalBroadcastManager and detaching
 * unregisters it, so updates only reach the row while it is on screen. A click while disconnected,
 * with a network available, shows a blinking icon and asks SocketManager to reconnect; the blink
 * stays until the next broadcast or reattach redraws the icon.
 */
package com.synomex.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.socket.SocketManager;
import com.synomex.utils.AppUtils;

public class ConnectionStatusRow extends RelativeLayout implements View.OnClickListener {
    TextView statusText;
    TextView titleText;
    ImageView statusImage;
    ImageView iconImage;
    Context context;
    ConnectionChangeReceiver receiver;

    public ConnectionStatusRow(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ConnectionStatusRow(Context context, AttributeSet attributeSet) {
        // Uses the theme's android.R.attr.textViewStyle as the default style for this layout's
        // attributes.
        super(context, attributeSet, android.R.attr.textViewStyle);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflating with this as the root adds the row layout's views as children of this
        // RelativeLayout, so the lookups below search inside it.
        View inflatedView = LayoutInflater.from(context).inflate(R.layout.connection_status_list_item, this);
        setOnClickListener(this);
        statusText = (TextView) inflatedView.findViewById(R.id.txtConnectionStatus);
        statusImage = (ImageView) inflatedView.findViewById(R.id.connectionStatus);
        titleText = (TextView) inflatedView.findViewById(R.id.title);
        iconImage = (ImageView) inflatedView.findViewById(R.id.icon);
        updateStatusImage();
    }

    private void updateStatusImage() {
        // Reads the live socket state rather than anything carried in a broadcast, so every call
        // brings the icon in line with SocketManager.
        int drawable = SocketManager.getInstance().isConnected() ? R.drawable.ic_socket_connected : R.drawable.ic_socket_disconnect;
        if (statusImage != null) {
            statusImage.setImageResource(drawable);
        }
    }

    private void startBlinkAnimation() {
        // The resource must be an animation-list, because the cast below fails for any other
        // drawable type.
        statusImage.setImageResource(R.drawable.connetction_blink);
        AnimationDrawable animationDrawable = (AnimationDrawable) statusImage.getDrawable();
        animationDrawable.start();
    }

    public void registerConnectionReceiver() {
        // The same receiver instance is reused across registrations, so
        // unregisterConnectionReceiver removes the one that was registered.
        if (receiver == null) {
            receiver = new ConnectionChangeReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("${applicationId}.socket.connection.change");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void unregisterConnectionReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The socket state may have changed while the row was detached and no receiver was
        // listening, so the icon is refreshed before listening again.
        updateStatusImage();
        registerConnectionReceiver();
    }

    @Override
    public void onClick(View v) {
        boolean isConnected = SocketManager.getInstance().isConnected();
        if (isConnected) {
            return;
        }
        // Connected rows ignore clicks, and with no network only a toast is shown, so a retry
        // starts only from a disconnected state with a network available.
        if (!AppUtils.isNetworkAvailable(context)) {
            AppUtils.showToast(context, context.getString(R.string.network_connection_not_available));
            return;
        }
        startBlinkAnimation();
        SocketManager.getInstance().retryConnect();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterConnectionReceiver();
    }

    public class ConnectionChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateStatusImage();
        }
    }
}
