/*
 * Adds a left navigation drawer and an account header to BaseActivity2. A subclass sets a layout
 * that contains drawer_layout and then calls setupDrawer. setupDrawer builds the item list from
 * resource arrays and feature flags, and it creates drawerToggle. onPostCreate,
 * onConfigurationChanged and onOptionsItemSelected all use drawerToggle, so setupDrawer must run
 * before them. Tapping an item either launches a screen directly or passes the item to the
 * registered OnNavItemSelectedListener. onResume rebinds the account header each time and fetches
 * the organization logo over the network. The fragment set through setCurrentFragment decides what
 * the clear-confirmation dialog clears.
 */
package com.synomex;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.avatar.drawable.LetterAvatar;
import com.synomex.adapter.NavItemAdapter;
import com.synomex.fragments.ChatMessageFragment2;
import com.synomex.fragments.NoteFragment;
import com.synomex.fragments.PostListFragment;
import com.synomex.image.AsyncImageLoader;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.MediaItem;
import com.synomex.model.integration.UserProfile;
import com.synomex.request.ClientEvent;
import com.synomex.request.UserBrandingRequest;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.CrashReporter;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationDrawerActivity extends BaseActivity2 implements View.OnClickListener {
    /**
     * Each drawer item carries one of these in its info field, and handleNavItem switches on it.
     * Values with no case, such as Separator, About or Connection, only close the drawer.
     */
    public enum NavItemType {
        Setting, Separator, Chat, Contacts, New, Groups, Broadcast, Feedback, About, File, Connection, Documents, Default, Favorite
    }
    public ActionBarDrawerToggle drawerToggle;
    public DrawerLayout drawerLayout;
    private ListView drawerList;
    /**
     * Built by loadNavItems and handed to navAdapter at the end of setupDrawer.
     */
    private ArrayList<MediaItem> navItems;
    private NavItemAdapter navAdapter;
    private OnNavItemSelectedListener navItemListener;
    private OnDrawerOpenedListener drawerOpenedListener;
    private Fragment currentFragment;
    private Handler handler;
    /**
     * Picks entries by index from the parallel title and icon arrays: 0 New, optional 9 Favorite,
     * 3 Contacts, optional 6 File, then 7 Feedback and 8 Setting. With both feature flags off this
     * gives 4 items, and with both on it gives 6. A missing icon resource comes back as -1.
     */
    private void loadNavItems(){
        try{
            String[] itemTitles = getResources().getStringArray(R.array.navigation_drawer_main_item_title);
            TypedArray itemIcons = getResources().obtainTypedArray(R.array.navigation_drawer_main_item_icon);
            navItems = new ArrayList<MediaItem>();
            navItems.add(new MediaItem(itemTitles[0], itemIcons.getResourceId(0, -1), NavItemType.New));
            if(SettingsManager.getSettings().isFeatureF()){
            	navItems.add(new MediaItem(itemTitles[9], itemIcons.getResourceId(9, -1), NavItemType.Favorite));
            }
			navItems.add(new MediaItem(itemTitles[3], itemIcons.getResourceId(3, -1), NavItemType.Contacts));
			if(SettingsManager.getSettings().isFeatureI()){
			    navItems.add(new MediaItem(itemTitles[6], itemIcons.getResourceId(6, -1), NavItemType.File));
			}
			navItems.add(new MediaItem(itemTitles[7], itemIcons.getResourceId(7, -1), NavItemType.Feedback));
            navItems.add(new MediaItem(itemTitles[8], itemIcons.getResourceId(8, -1), NavItemType.Setting));
        	itemIcons.recycle();
		}catch (Exception e){
			e.printStackTrace();
		}
    }
    /**
     * Does nothing offline. Otherwise a branding request is sent, and a non-null response is
     * parsed on the UI thread. The organization's logoThumbnail and name are then loaded into the
     * given view, replacing the letter cover bindAccountView set earlier. Parse errors are printed
     * and ignored.
     */
    private void loadOrgLogo(final ImageView logoView){
	    // org image
	    if( ! AppUtils.isNetworkAvailable(this)) { return; }

	    UserBrandingRequest request = new UserBrandingRequest(this);
	    request.setListener(new ResponseListener()
	    {
		  @Override
		  public void onResponse(ApiError error, final Object response, ClientEvent event)
		  {
			 if(response != null){
				runOnUiThread(new Runnable() {
					 public void run() {
						try {
							JSONObject organization = (JSONObject)AppUtils.getJsonValue((JSONObject) response, "organization");
							String imageUrl = (String) AppUtils.getJsonValue(organization, "logoThumbnail");
							String orgName = (String) AppUtils.getJsonValue(organization, "name");
							new AsyncImageLoader(getBaseContext()).loadImage(imageUrl, orgName, logoView);
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				});
			 }
		  }
	    });
	    request.fire();
    }
    /**
     * Maps theme ids 2 to 11 to a header background. Only theme 2 also switches the text to black.
     * Theme 1 or any unknown id keeps color_primary with white text. For example, theme 4 gives a
     * red_primary background with white text. All three text views always get the same color.
     */
    private void applyAccountColors(AuthenticatedUser me, View mAccountView, TextView txtDisplayName, TextView txtOrganizationName, TextView txtUserEmail){
	    int textColor = Color.WHITE;
	    int backgroundColorId = R.color.color_primary;
	    switch (me.getThemeId()){
		   case 2: { backgroundColorId = R.color.color_gray_primary; textColor = Color.BLACK; } break;
		   case 3: backgroundColorId = R.color.color_dark_blue_primary; break;
		   case 4: backgroundColorId = R.color.color_red_primary; break;
		   case 5: backgroundColorId = R.color.color_purple_primary; break;
		   case 6: backgroundColorId = R.color.color_cyna_primary; break;
		   case 7: backgroundColorId = R.color.color_green_primary; break;
		   case 8: backgroundColorId = R.color.color_blue_primary; break;
		   case 9: backgroundColorId = R.color.color_pink_primary; break;
		   case 10: backgroundColorId = R.color.color_yellow_primary; break;
		   case 11: backgroundColorId = R.color.color_dark_primary; break;
	    }
	    mAccountView.setBackgroundResource(backgroundColorId);
	    txtDisplayName.setTextColor(textColor);
	    txtOrganizationName.setTextColor(textColor);
	    txtUserEmail.setTextColor(textColor);
    }
    public void setNavItemListener(OnNavItemSelectedListener listener){
        navItemListener = listener;
    }
    private void notifyNavItemSelected(MediaItem navItem){
        if(navItemListener != null){
            navItemListener.onNavItemSelected(navItem);
        }
    }

    public void setDrawerOpenedListener(OnDrawerOpenedListener drawerOpenedListener) {
        this.drawerOpenedListener = drawerOpenedListener;
    }
    
    /**
     * The listener does not check which button was pressed. After dismissing, it clears whatever
     * the current fragment holds: a chat, posts or notes. A null fragment or any other fragment
     * type only closes the dialog.
     */
    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Close dialog
            dialog.dismiss();
            if (currentFragment != null && currentFragment instanceof ChatMessageFragment2) {
                ((ChatMessageFragment2) currentFragment).onDialogClick();
            } else if(currentFragment != null && currentFragment instanceof PostListFragment) {
            	((PostListFragment) currentFragment).clearAllPosts();
            } else if(currentFragment != null && currentFragment instanceof NoteFragment){
            	((NoteFragment) currentFragment).clearNotes();
            }
        }
    };
    
    /**
     * The fragment that dialogClickListener answers.
     */
    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    /**
     * Asks before clearing the chat, posts or notes of the current fragment.
     */
    public void confirmClearChat(Activity activity) {
        AppUtils.showConfirmDialog(activity, getString(R.string.alert_clear_chat), dialogClickListener);
    }

    /**
     * The order matters. Items are loaded first, and drawerLayout must be found before
     * findDrawerList can look inside it. The adapter starts with no items and gets navItems only
     * after the toggle and click listener are wired.
     */
    public void setupDrawer() {
        loadNavItems();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        findDrawerList();

        navAdapter = new NavItemAdapter(getApplicationContext(), null);
        drawerList.setAdapter(navAdapter);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, android.R.color.transparent, R.string.app_name, R.string.app_name) {
            public void onDrawerClosed(View view) {
            	invalidateOptionsMenu();
            }
            // The opened listener runs before the menu is invalidated, so it can change state that
            // onPrepareOptionsMenu will read.
            public void onDrawerOpened(View drawerView) {
                if(drawerOpenedListener != null){
                    drawerOpenedListener.onDrawerOpened();
                }
            	invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_left, Gravity.LEFT);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        navAdapter.setItems(navItems);
    }
    /**
     * The list sits inside the navdrawer panel, so it is looked up through that panel. If
     * drawerLayout is null the lookup is skipped.
     */
    private void findDrawerList(){
        if(drawerLayout == null)
            return;
        LinearLayout drawerPanel = (LinearLayout)drawerLayout.findViewById(R.id.navdrawer);
        drawerList = (ListView)drawerPanel.findViewById(R.id.left_drawer);
    }
    /**
     * The click handlers are attached before the user check, so they work even when no user is
     * signed in. A missing user stops the binding of names and images.
     */
    private void bindAccountView(){
    	View mAccountView = findViewById(R.id.user_account_view);
    	if(mAccountView == null)
    		return;

        ImageView imgUserAvatar = (ImageView) mAccountView.findViewById(R.id.profile_image);
	    ImageView imgOrgCover = (ImageView) mAccountView.findViewById(R.id.org_image_view);
        TextView txtDisplayName = (TextView) mAccountView.findViewById(R.id.profile_name_text);
        TextView txtOrganizationName = (TextView) mAccountView.findViewById(R.id.organization_name_text);
        TextView txtUserEmail = (TextView) mAccountView.findViewById(R.id.user_email_textview);

        imgUserAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtils.trackAction("RecentChatFragment, onClick(), ProfileImageView");
				UserProfileActivity.open(NavigationDrawerActivity.this, null);
                closeDrawer();
			}
		});
        mAccountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtils.trackAction("RecentChatFragment, onClick(), Account view");
                UserProfileActivity.open(NavigationDrawerActivity.this, null);
                closeDrawer();
			}
		});
        AuthenticatedUser me = AuthenticatedUser.getInstance();
        if(me == null)
        	return;
	    // Bind organization info
	    UserProfile profile = UserProfile.loadCurrent(this);
	    if(profile != null) {
		   txtOrganizationName.setText(profile.getDisplayName());

		   // The cover is a 128x128 bold letter tile built from the display name. Its color is
		   // picked from that name, using an empty string when the name is null, so the same name
		   // always gets the same color.
		   String companyName = profile.getDisplayName();
		   Drawable drawable = TextDrawable.builder()
			    .beginConfig()
			    .width(128)
			    .height(128)
			    .bold()
			    .endConfig()
			    .buildRect(LetterAvatar.forText(companyName).toUpperCase(), ColorGenerator.MATERIAL.getColor(AppUtils.emptyIfNull(profile.getDisplayName())));
		   imgOrgCover.setImageDrawable(drawable);
	    }
        // A missing name removes the view from the layout (GONE), while a missing email keeps its
        // space (INVISIBLE).
        if(me.getName() == null){
        	txtDisplayName.setVisibility(View.GONE);
        } else {
        	txtDisplayName.setVisibility(View.VISIBLE);
        	txtDisplayName.setText(me.getName());
        }
        if(me.getEmail() == null){
        	txtUserEmail.setVisibility(View.INVISIBLE);
        } else {
        	txtUserEmail.setVisibility(View.VISIBLE);
        	txtUserEmail.setText(me.getEmail());
        }
	    applyAccountColors(me, mAccountView, txtDisplayName, txtUserEmail, txtOrganizationName);
        
        // Change avatar
        new AsyncImageLoader(getBaseContext()).loadImage(
		    me.getProfileThumbUrl(),
		    me.getName(),
		    imgUserAvatar
        );

	    loadOrgLogo(imgOrgCover);
    }

    public void openMainActivity(){
        // Launching is skipped when this activity is already a MainActivity.
        if(!(this instanceof MainActivity)){
            MainActivity.launchGroupScreen(this);
        }
    }
    
    public void closeDrawer(){
        if(drawerLayout != null){
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }
    
	public void lockDrawer(){
		if(drawerLayout != null){
    		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}
	
	public void unlockDrawer(){
		if(drawerLayout != null){
    		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
	}
    
    protected boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    @Override
    public void onBackPressed() {
        // While the drawer is open, back only closes it.
        if (isDrawerOpen()) {
            closeDrawer();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard stays hidden on entry and the window pans instead of resizing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // This replaces the process-wide default handler, so uncaught exceptions on any thread
        // without its own handler go to CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

        handler = new Handler();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the indicator match whether the drawer was restored open or
        // closed.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated. Returning true still lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Items the toggle does not handle return false without calling super, so BaseActivity2's
        // home-button finish is not reached from here.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The header is rebound on every resume, so profile or theme changes made on other screens
        // show up on return.
        bindAccountView();
    }

    @Override
    public void onClick(View v) {
        // Only profile_image is handled, and only for views that were given this activity as their
        // click listener.
        switch (v.getId()) {
        case R.id.profile_image:
        	LogUtils.trackAction("RecentChatFragment, onClick(), Account view");
            UserProfileActivity.open(this, null);
            closeDrawer();
            break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
 
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    	/**
    	 * Some types launch screens directly, while Contacts, Favorite and File go to the
    	 * registered listener. The Settings result comes back through onActivityResult with
    	 * request code 2201. The drawer closes after every tap, including unhandled types.
    	 */
    	private void handleNavItem(MediaItem navItem){
    		LogUtils.trackAction("RecentChatFragment, ,onItemClick(), "+navItem.name);
    		switch (navItem.info) {
                case New:
                    CommonActivity.launch(NavigationDrawerActivity.this, 9);
                    break;
                case Chat:
                    openMainActivity();
                    break;
                case Contacts:
                case Favorite:
                case File:
                    notifyNavItemSelected(navItem);
                    break;
                case Setting:
                	startActivityForResult(new Intent(NavigationDrawerActivity.this,SettingCompatActivity.class), 2201);
                    break;
                case Feedback:
                    CommonActivity.launch(NavigationDrawerActivity.this, 7);
                    break;
                case Broadcast:
                    CommonActivity.launch(NavigationDrawerActivity.this, 5);
                    break;
                case Groups:
                    CommonActivity.launch(NavigationDrawerActivity.this, 4);
                    break;
                default:
                    break;
            }
            drawerLayout.closeDrawer(Gravity.LEFT);
		}
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// The item comes from the adapter at the tapped position and is cast to MediaItem.
        	MediaItem navItem = (MediaItem) parent.getItemAtPosition(position);
        	handleNavItem(navItem);
        }
    }
 
    /**
     * Receives Contacts, Favorite and File items so the host can show them itself.
     */
    public interface OnNavItemSelectedListener{
        public void onNavItemSelected(MediaItem item);
    }
    /**
     * Called from the drawer toggle each time the drawer finishes opening.
     */
    public interface OnDrawerOpenedListener{
        public void onDrawerOpened();
    }
}
