/*
 * Keeps one process-wide Socket.IO connection for the signed-in user's organisation and reports
 * its state to a single ConnectionListener and a single EventListener. connect() builds an OkHttp
 * client on a TLS context made from the platform's default trust managers, installs it as the
 * Socket.IO default transport, and opens the socket with the stored user token in the query. It
 * then subscribes the private Emitter.Listener fields to lifecycle events and to the org-specific
 * server event. Those handlers keep the connecting and connected flags that isConnecting() and
 * isConnected() read, and send a local broadcast on connect and on connect error. A named server
 * event refreshes SocketWatcher's last-active time, and each ping lets SocketWatcher decide
 * whether to request a server-side disconnect.
 */
package com.synomex.socket;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.ClientEvent;
import com.synomex.request.DisconnectSocketRequest;
import com.synomex.scroll.ResponseListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.KinsisLogger;
import com.synomex.utils.LogUtils;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class SocketManager {

    /**
     * Prefix for the log lines written by this class's handlers and methods.
     */
    public static final String TAG = "a";
    /**
     * Replaced by each connect() that gets past isConnecting(); it is set to null before the user
     * checks, and disconnect() clears it only while connected.
     */
    public io.socket.client.Socket socket;
    /**
     * Set by the connecting and connect events and cleared by the disconnect, connect error and
     * timeout handlers; isConnecting() reads it so connect() does not open a second socket while
     * one is under way.
     */
    public boolean connecting;
    /**
     * Only onConnect() sets it true; isConnected(), and through it
     * SocketWatcher.shouldDisconnect(), read it.
     */
    protected boolean connected;
    private ConnectionListener connectionListener;
    private EventListener eventListener;
    /**
     * Handles the "serverEvent_<orgId>" event bound in registerHandlers. The first argument is
     * cast to JSONObject before the try block, so only failures from the lookup onward are logged
     * and swallowed. A payload with no serverEvent value returns before the watcher time is
     * touched, so only named events count as activity. The listener gets the event name, a null
     * Ack and the raw argument array.
     */
    private Emitter.Listener serverEventHandler = new Emitter.Listener() {
        @Override
        public void call(Object... objects) {
            JSONObject data = (JSONObject) objects[0];
            try {
                String event = (String) AppUtils.getJsonValue(data, "serverEvent");
                if (event == null) {
                    return;
                }
                System.out.println("Server triggered event '" + event + "'");
                SocketWatcher.getInstance().setLastActiveTime(System.currentTimeMillis());
                if (eventListener != null) {
                    eventListener.onEvent(event, null, objects);
                }
                LogUtils.info(TAG + " : incoming event :: " + event);
                KinsisLogger.logEmit(TAG + " :: onHandleEvent : incoming event = " + event);
            } catch (Exception e) {
                KinsisLogger.logInfo(TAG + " :: onHandleEvent : Exception = " + e.getMessage());
                e.printStackTrace();
            }
        }
    };
    /**
     * Each ping serves as a heartbeat: SocketWatcher weighs idle time, foreground state and
     * isConnected() before it asks the server to drop the connection.
     */
    private Emitter.Listener pingHandler = new Emitter.Listener() {
        @Override
        public void call(Object... objects) {
            SocketWatcher.getInstance().disconnectIfNeeded();
            return;
        }
    };

    private Emitter.Listener connectingHandler = new Emitter.Listener() {
        @Override
        public void call(Object... objects) {
            KinsisLogger.logEmit(TAG + " :: onConnecting : connecting");
            LogUtils.info(TAG + " : onConnecting() :: connecting");
            // Marks an attempt as under way, so isConnecting() turns true before
            // socket.connected() does.
            connecting = true;
            return;
        }
    };

    private Emitter.Listener connectHandler = new Emitter.Listener() {
        @Override
        public void call(Object... objects) {
            // connecting stays true after the connection opens, so isConnecting() keeps returning
            // true until a disconnect, error or timeout handler clears it.
            connecting = true;
            onConnect();
            return;
        }
    };


    /**
     * Clearing both flags lets a later connect() get past isConnecting(), provided socket.connected() is
     * also false.
     */
    private Emitter.Listener disconnectHandler = new Emitter.Listener() {
        @Override
        public void call(Object... objects) {
            KinsisLogger.logEmit(TAG + " :: onDisconnected : Connection disconnected");
            LogUtils.info(TAG + " : onDisconnected() :: Connection disconnected");
            connected = false;
            connecting = false;
            if (connectionListener != null) {
                connectionListener.onDisconnected();
            }
            return;
        }
    };


    /**
     * Unlike the timeout handler, a connect error also broadcasts the connection-change intent and
     * notifies the listener through onDisconnected().
     */
    private Emitter.Listener connectErrorHandler = new Emitter.Listener() {
        @Override
        public void call(Object... objects) {
            KinsisLogger.logInfo(TAG + " :: onConnectionError : Error = " + objects.toString());
            LogUtils.error(TAG + ": onConnectionError :: =" + objects.toString());
            connected = false;
            connecting = false;
            LocalBroadcastManager.getInstance(App.getInstance().getApplicationContext()).sendBroadcast(new Intent("${applicationId}.socket.connection.change"));
            if (connectionListener != null) {
                connectionListener.onDisconnected();
            }
            return;
        }
    };

    private Emitter.Listener connectTimeoutHandler = new Emitter.Listener() {
        @Override
        public void call(Object... objects) {
            KinsisLogger.logInfo(TAG + " :: onConnectionTimeout : Timeout error = " + objects.toString());
            LogUtils.error(TAG + ": onConnectionTimeout :: =" + objects.toString());
            // A timeout only resets the flags: no broadcast is sent and the listener is not told.
            connected = false;
            connecting = false;
        }
    };

    /**
     * Created by the first getInstance() call and never reset by this class.
     */
    private static SocketManager instance;

    /**
     * Supplies the user token that connect() puts into the handshake query.
     */
    private PreferenceStore tokenStore;

    private SocketManager() {
        tokenStore = new PreferenceStore(App.getInstance().getApplicationContext());
    }

    public static SocketManager getInstance() {
        if (instance == null) {
            instance = new SocketManager();
        }

        return instance;
    }

    /**
     * Binds each handler to the current socket; connect() calls it for every new socket after
     * socket.off() has stripped the old one. The server event name embeds the org id, so an orgId
     * of 42 listens on "serverEvent_42".
     */
    private void registerHandlers(String orgId) {
        socket.on("connect", connectHandler);
        socket.on("disconnect", disconnectHandler);
        socket.on("connect_error", connectErrorHandler);
        socket.on("connect_timeout", connectTimeoutHandler);
        socket.on("connecting", connectingHandler);
        socket.on("ping", pingHandler);
        socket.on("serverEvent_" + orgId, serverEventHandler);
    }


    /**
     * Returns null if the TlsSocketFactory constructor throws, because the exception is only
     * printed.
     */
    public static SSLContext createSslContext() {
        SSLContext sslContext = null;
        try {
            sslContext = new TlsSocketFactory().getSslContext();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    /**
     * Only one listener is kept: a later call replaces the earlier one, and passing null stops
     * notifications.
     */
    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Steps run in a fixed order: skip if a connection is active or under way, detach and drop the
     * old socket, require a signed-in user with an org id, install the TLS OkHttp client as the
     * Socket.IO default transport, then create, wire and start the new socket. A
     * URISyntaxException from the socket URL is rethrown unchecked, while security exceptions are
     * only printed.
     */
    public void connect() {
        try {
            KinsisLogger.logEmit(TAG + " :: connect : socket URL = " + Constants.ServerUrls.socketUrl);
            if (isConnecting()) {
                return;
            }

            // The old socket loses its handlers before the user checks: IO.socket makes a new
            // connection each time, and an old one (kept for the emits it still holds) would hand
            // every event on again. A missing user or empty orgId therefore leaves socket null.
            if (socket != null) {
                socket.off();
            }
            socket = null;
            AuthenticatedUser user = AuthenticatedUser.getInstance();

            if (user == null) {
                return;
            }

            String orgId = user.getOrgId();

            if (TextUtils.isEmpty(orgId)) {
                return;
            }

            SSLContext sslContext = createSslContext();
            // The platform's default hostname verifier is paired with a context built on the
            // default trust managers, so both the hostname and certificate checks follow the
            // device's defaults.
            HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

            OkHttpClient client = TlsSocketFactory.createClient(hostnameVerifier, sslContext);
            // The same client serves as both the web socket and the call factory
            IO.setDefaultOkHttpWebSocketFactory((WebSocket.Factory) client);

            IO.setDefaultOkHttpCallFactory((Call.Factory) client);
            IO.Options options = new IO.Options();
            // With forceNew false the Socket.IO client may reuse a cached manager for the same
            // URL; reconnection stays on for up to 10 attempts.
            options.forceNew = false;
            options.reconnection = true;
            options.reconnectionAttempts = 10;

            // The query becomes token=<stored token>; a stored token abc, for example, yields
            // token=abc.
            options.query = "token".toLowerCase() + "=" + tokenStore.getUserToken();

            // Handlers are registered before socket.connect(), so the first connect or
            // connect_error event is not missed.
            socket = IO.socket(Constants.ServerUrls.socketUrl, options);
            registerHandlers(orgId);

            socket.connect();
        } catch (URISyntaxException e) {
            KinsisLogger.logDebug(TAG + " :: connect : URISyntaxException = " + e.getMessage());
            throw new RuntimeException(e);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * True while a socket exists and either the flag is set or the client reports an open
     * connection. A null socket always gives false, so connect() goes on after the early returns
     * that left the socket null.
     */
    public boolean isConnecting() {
        return socket != null && (connecting || socket.connected());
    }

    /**
     * Called from connectHandler, which has already set connecting. It sets connected, broadcasts
     * the connection-change intent through LocalBroadcastManager and then tells the listener.
     */
    public void onConnect() {
        KinsisLogger.logEmit(TAG + " :: onConnect : Connection established");
        LogUtils.info(TAG + " : onConnect() :: Connection established");
        connected = true;
        LocalBroadcastManager.getInstance(App.getInstance().getApplicationContext()).sendBroadcast(new Intent("${applicationId}.socket.connection.change"));
        if (connectionListener != null) {
            connectionListener.onConnected();
        }
    }

    /**
     * Asks the server through DisconnectSocketRequest to end the session instead of closing the
     * local socket. The response is ignored and exceptions are only printed, so the local flags
     * change only through the disconnect handlers.
     */
    public void requestDisconnect() {
        try {
            Context context = App.getInstance().getApplicationContext();
            DisconnectSocketRequest disconnectSocketRequest = new DisconnectSocketRequest(context);
            disconnectSocketRequest.setListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError error, Object response, ClientEvent clientEvent) {

                }
            });
            disconnectSocketRequest.fire();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The reference is cleared only when socket.connected() is true. Otherwise the instance is kept, and
     * connect() may still return early.
     */
    public void disconnect() {
        if (socket != null && socket.connected()) {
            socket.disconnect();
            socket = null;
        }
    }

    /**
     * Behaves like connect() with extra logging, so isConnecting() still prevents a second socket.
     */
    public void retryConnect() {
        KinsisLogger.logInfo(TAG + " :: retryConnect : try to connect again...");
        LogUtils.info(TAG + " In retryConnect");
        connect();
    }

    /**
     * Reflects the last lifecycle event handled, not socket.connected(); it stays false until the
     * first connect event.
     */
    public boolean isConnected() {
        return connected;
    }

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    public interface EventListener {
        void onEvent(String event, Ack ack, Object... args);
    }

    /**
     * Wraps a TLS SSLContext initialised with the platform's default trust managers. Each
     * createSocket overload delegates to that context's socket factory; SocketManager itself uses
     * only getSslContext() and the static createClient().
     */
    public static class TlsSocketFactory extends SSLSocketFactory {

        SSLContext context = null;

        public TlsSocketFactory()
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException, IOException, CertificateException {
            this.context = SSLContext.getInstance("TLS");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            // A null KeyStore makes the factory fall back to the platform's default trusted CAs.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            // Null key managers and a null SecureRandom let the installed providers supply their
            // defaults.
            this.context.init(null, trustManagers, null);
        }

        /**
         * Builds the OkHttp client used for both Socket.IO transports. OkHttp's
         * sslSocketFactory(factory, trustManager) takes the trust manager explicitly, so
         * getTrustManager() looks it up separately from the given context.
         */
        public static OkHttpClient createClient(HostnameVerifier hostnameVerifier, SSLContext sslCont) throws GeneralSecurityException {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            return new OkHttpClient.Builder()
                    .hostnameVerifier(hostnameVerifier)
                    .sslSocketFactory(sslCont.getSocketFactory(), getTrustManager())
                    .build();
        }

        /**
         * Returns the first X509TrustManager from the default factory, initialised on the default
         * trust store, or throws IllegalStateException if there is none.
         */
        private static X509TrustManager getTrustManager() throws GeneralSecurityException {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            for (TrustManager manager : trustManagers) {
                if (manager instanceof X509TrustManager) {
                    X509TrustManager trustManager = (X509TrustManager) manager;
                    X509Certificate[] x509Certificates = trustManager.getAcceptedIssuers();
                    int len = x509Certificates.length;
                    for (int i = 0; i < len; ++i) {
                        X509Certificate certificate = x509Certificates[i];
                    }


                    return trustManager;
                }
            }
            throw new IllegalStateException("Could not find an X509TrustManager");
        }

        /**
         * The context built in the constructor; createSslContext() reads it from here.
         */
        public SSLContext getSslContext() {
            return this.context;
        }

        @Override
        public Socket createSocket(String host, int port)
                throws IOException, UnknownHostException {
            // Each createSocket overload hands its arguments unchanged to the wrapped context's
            // factory.
            return this.context.getSocketFactory().createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port,
                                   InetAddress localHost, int localPort)
                throws IOException, UnknownHostException {
            return this.context.getSocketFactory().createSocket(host, port,
                    localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port)
                throws IOException {
            return this.context.getSocketFactory().createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port,
                                   InetAddress localAddress, int localPort)
                throws IOException {
            return this.context.getSocketFactory().createSocket(address, port,
                    localAddress, localPort);
        }

        @Override
        public Socket createSocket(Socket s, String host, int port,
                                   boolean autoClose) throws IOException {
            return this.context.getSocketFactory().createSocket(s, host, port,
                    autoClose);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return new String[0];
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return new String[0];
        }
    }
}
