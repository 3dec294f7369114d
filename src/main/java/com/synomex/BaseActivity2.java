/*
 * A base activity that styles and tracks every screen built on it. onCreate requests content
 * transitions, applies the signed-in user's theme and then sets the status bar color. Subclasses
 * can call applyToolbarColor, setCustomToolbarView and setMenuIconTint to style their toolbar and
 * menu. Colors come from IntegrationLoader values first, then from the user's theme. On pause it
 * records when the whole app left the foreground. On resume it reports the socket connection state
 * as active.
 */
package com.synomex;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.res.Resources.Theme;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alphabiov3.R;
import com.synomex.model.AuthenticatedUser;
import com.synomex.service.IntegrationLoader;
import com.synomex.socket.SocketWatcher;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.ToolbarStyler;
import com.synomex.utils.KinsisLogger;

public class BaseActivity2 extends AppCompatActivity implements ComponentCallbacks2
{
    private static final String TAG = "c";
    public AuthenticatedUser currentUser;
    ProgressDialog progressDialog = null;

    /**
     * Tints toolbar items. A non-empty headerButtonColor from the integration commands JSON wins
     * (for example "#FF0000" tints red). Otherwise theme 2 gets black and any other non-light
     * toolbar gets white. Any exception, such as an unparsable color string, is printed and
     * ignored.
     */
    public void applyToolbarColor(Toolbar toolbar) {
	    try{
		   if(this.currentUser == null)
			  this.currentUser = AuthenticatedUser.getInstance();
		   String headerButtonColor = AppUtils.getJsonString(IntegrationLoader.commandsJson, "headerButtonColor");
		   if ( !(TextUtils.isEmpty(headerButtonColor)) ) {
			  ToolbarStyler.tintToolbar(toolbar, Color.parseColor(headerButtonColor), this);
		   } else {
			  if( currentUser.getThemeId() == 2 ) ToolbarStyler.tintToolbar(toolbar, Color.BLACK, this);
			  else if( !(AppUtils.usesLightToolbar()) ) ToolbarStyler.tintToolbar(toolbar, Color.WHITE, this);
		   }

		   // Toolbars that are not light stop here. Light toolbars also get a basic black tint on
		   // top of the earlier tint.
		   if( !(AppUtils.usesLightToolbar()) && !(AppUtils.usesLightToolbar()) ) return;
		   ToolbarStyler.tintToolbarBasic(toolbar, Color.BLACK, this);
	    }catch (Exception e){
		   e.printStackTrace();
	    }
    }

    
    @TargetApi(21)
    private void applyTaskDescription(String statusBarColor){
        try {
            Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
            setTaskDescription(new ActivityManager.TaskDescription(AppUtils.getString(R.string.app_name), icon, Color.parseColor(statusBarColor)));
            if(icon != null){
                // The bitmap is only needed to build the task description, so it is recycled right
                // away.
                icon.recycle();
            }
        } catch (Exception e) {
            // ignored
        }
    }
    
    /**
     * A color of 0 means "use the theme's colorPrimaryDark". The order of precedence is: the dirty
     * flag (which also sets a light status bar), then a non-empty selectedId, then a fixed color
     * for light toolbars, then the given or theme color. Below SDK 21 this does nothing.
     */
    public void setStatusBarColor(int color){
        // Set status bar color on lolipop
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            TypedValue typedValue = new TypedValue();
            Theme theme = this.getTheme();
            // The color is resolved before the try so the catch block can still fall back to the
            // theme color.
            theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            try {
                if( IntegrationLoader.dirty ) {
                    getWindow().setStatusBarColor( Color.parseColor(IntegrationLoader.selectedId) );
                    applyTaskDescription( IntegrationLoader.selectedId );
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else if( !(TextUtils.isEmpty(IntegrationLoader.selectedId)) ) {
                    getWindow().setStatusBarColor( AppUtils.parseColor(IntegrationLoader.selectedId) );
                    applyTaskDescription( IntegrationLoader.selectedId );
                } else if ( AppUtils.usesLightToolbar() ) {
                    getWindow().setStatusBarColor( AppUtils.parseColor("#3c3c3c"));
                } else {
                    if(color ==0) {
                        color = typedValue.data;
                    }
                    getWindow().setStatusBarColor(color);
                }
            } catch (Exception e) {
                e.printStackTrace();
	            if(color ==0) {
		            color = typedValue.data;
	            }
                getWindow().setStatusBarColor(color);
            }
        }
    }

    /**
     * The icon is replaced only when the item exists and already has an icon, so items without
     * icons stay iconless.
     */
    public void setMenuIconTint(Menu menu, int itemId, int drawableRes) {
	    if( (menu.findItem(itemId) != null) && (menu.findItem(itemId).getIcon() != null) ) {
		   menu.findItem(itemId).setIcon(ThemeUtils.getTintedIcon(this, drawableRes));
	    }
    }

    public void refreshActionBar() {
	    getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    // Window features must be requested before content is added, so this runs before
	    // super.onCreate.
	    getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
	    super.onCreate(savedInstanceState);
        currentUser = AuthenticatedUser.getInstance();
        if(currentUser != null)
            setTheme(ThemeUtils.getThemeStyle(currentUser.getThemeId(), true));

        // Passing 0 selects the theme's colorPrimaryDark, resolved after setTheme has applied the
        // user's theme.
        setStatusBarColor(0);
    }
    public void hideLoadingView(){
        final View txtLoading = findViewById(android.R.id.text1);
        if(txtLoading != null) {
            // With a zero delay the hide still waits until the current message finishes, rather
            // than running inline.
            txtLoading.postDelayed(new Runnable() {
                public void run() {
                    txtLoading.setVisibility(View.GONE);
                }
            }, 0);
        }
    }

    public void setCustomToolbarView(View customView){
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(false);
	    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    actionBar.setCustomView(customView);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
	    int viewId = item.getItemId();
	    switch(viewId) {
		    case android.R.id.home: {
			    // The home/up button finishes with the exit transition, and the event still goes
			    // on to super.
			    supportFinishAfterTransition();
		    } break;
	    }
	    return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        /*record the time the app went to the background*/
        boolean isRunningFg = AppUtils.isAppInForeground(App.getInstance().getApplicationContext());
        // The time is recorded only when no activity of the app remains in the foreground, not on
        // every switch between screens.
        if( isRunningFg == false ) {
            LogUtils.info("Application went to background");
            SocketWatcher.getInstance().setLastActiveTime(System.currentTimeMillis());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.updateSocketConnectionState(true);
    }

    @Override
    public void onTrimMemory( int level ) {
        try {
            System.runFinalization();
            Runtime.getRuntime().gc();
            System.gc();
        } catch ( Exception e ) {
            e.printStackTrace();
            KinsisLogger.logDebug("BaseCompactActivity :: onTrimMemmory : Exception = "+e.getMessage());
        }
    }
}
