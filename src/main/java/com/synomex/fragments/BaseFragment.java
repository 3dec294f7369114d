/*
 * Shared base for the app's fragments, holding helpers that style the activity's custom action bar
 * (title, subtitle, navigation icon), tint menu icons and the search field for the user's theme,
 * and handle back navigation. Theme id 2 is treated as the light theme: texts and icons get the
 * light-theme text colour or black, while other themes use white or the dark-theme colour.
 * onCreate turns on the options menu and instance retention and records the orientation. onResume
 * invalidates the menu, so onPrepareOptionsMenu re-tints a fixed set of menu ids each time. Most
 * action-bar helpers expect a custom view that contains actionBarTitle and actionBarSubTitle.
 */
package com.synomex.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.network.Request;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FontUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;

import java.lang.reflect.Field;

/**
 * Subclasses that override the lifecycle methods rely on calling super to get the options menu,
 * instance retention and menu tinting set up here.
 */
public abstract class BaseFragment extends Fragment {

    //Activity orientation state
    public int orientation;


    /**
     * Show the up button in action bar
     */
    public static void enableHomeUp(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }


    /**
     * Set icon in action bar
     */
    public void setActionBarIcon(Drawable drawable) {
        getActivity().getActionBar().setIcon(drawable);
    }


    /**
     * Set menu icon
     */
    public void setMenuIcon(Menu menu, int itemId, int resId) {
        // Items that are missing or carry no icon are left alone, so a menu without, say, a search
        // entry passes through unchanged.
        if (menu.findItem(itemId) == null || menu.findItem(itemId).getIcon() == null)
            return;

        // Tinting needs the activity, so a detached fragment skips it.
        if (getActivity() != null) {
            menu.findItem(itemId).setIcon(ThemeUtils.getTintedIcon(getActivity(), resId));
        }
    }

    /**
     * Set favorite menu icon state
     */
    public void setFavoriteState(Menu menu, boolean state) {
        MenuItem starMenu = menu.findItem(R.id.action_favorite);
        setFavoriteIcon(starMenu, state);
    }

    public void setFavoriteIcon(MenuItem favorite, boolean state) {
        // true picks the filled star tinted yellow, false the outlined star tinted with the
        // dark-theme text colour.
        int resId = state ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_border_white_24dp;
        int colorId = state ? R.color.color_yellow : R.color.primary_text_default_material_dark;

        AuthenticatedUser authUser = AuthenticatedUser.getInstance();
        // For theme 2 only the unselected colour changes, to the light-theme text colour; a
        // selected star stays yellow.
        if (authUser.getThemeId() == 2) {
            if (state) {
                colorId = R.color.color_yellow;
            } else {
                colorId = R.color.primary_text_default_material_light;
            }
        }

        Drawable drawable = ContextCompat.getDrawable(getAppContext(), resId);
        // SRC_ATOP paints the colour over the star's opaque pixels only, keeping its shape.
        drawable.setColorFilter(getResources().getColor(colorId), PorterDuff.Mode.SRC_ATOP);
        // The icon is swapped only when the item exists and already shows an icon, the same rule
        // setMenuIcon applies.
        if (favorite != null && favorite.getIcon() != null) {
            favorite.setIcon(drawable);
        }
    }


    /**
     * Set action bar title and subtitle
     */
    public void setActionBarTitle(String title, boolean showSubTitle) {
        // Relies on the activity's action bar having a custom view containing actionBarTitle and
        // actionBarSubTitle.
        View view = getActivity().getActionBar().getCustomView();
        TextView textView = (TextView) view.findViewById(R.id.actionBarTitle);
        TextView subTitleView = (TextView) view.findViewById(R.id.actionBarSubTitle);
        textView.setTypeface(FontUtils.getBoldTypeface(getActivity()));
        subTitleView.setTypeface(FontUtils.getRegularTypeface(getActivity()));
        textView.setText(title);
        int state =  showSubTitle ? View.VISIBLE : View.GONE;
        subTitleView.setVisibility(state);
        // Only the texts are tinted here; with a null icon the -1 resource id is never loaded.
        tintIcons(null, textView, subTitleView, -1);
    }

    /**
     * Set title in action bar
     */
    public void setTitleResource(int titleRes) {
        View view = getActivity().getActionBar().getCustomView();
        TextView textView = (TextView) view.findViewById(R.id.actionBarTitle);
        TextView subTitleView = (TextView) view.findViewById(R.id.actionBarSubTitle);
        textView.setTypeface(FontUtils.getBoldTypeface(getActivity()));
        subTitleView.setTypeface(FontUtils.getRegularTypeface(getActivity()));
        // Unlike setActionBarTitle this does not call tintIcons, so the title keeps whatever
        // colour it had before.
        textView.setText(titleRes);
        subTitleView.setVisibility(View.GONE);
    }


    /**
     * Apply theme tint to the navigation icon and title texts
     */
    private void tintIcons(ImageView navIcon, TextView textView, TextView subTitleView, int resId) {
        // Any failure, such as resId not naming a drawable, is printed and ignored, leaving the
        // earlier colours in place.
        try {
            AuthenticatedUser authUser = AuthenticatedUser.getInstance();
            // Theme 2 tints the icon and both texts with the light-theme text colour; other themes
            // tint only the icon white and leave the texts as they are.
            if (authUser.getThemeId() == 2) {
                if (navIcon != null) {
                    // The drawable is loaded again from resId, so the tinted copy replaces
                    // whatever image the ImageView held.
                    Drawable drawable = getActivity().getResources().getDrawable(resId);
                    int color = getResources().getColor(R.color.primary_text_default_material_light);
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    navIcon.setImageDrawable(drawable);
                }
                if (textView != null) {
                    textView.setTextColor(getResources().getColor(R.color.primary_text_default_material_light));
                }

                if (subTitleView != null) {
                    subTitleView.setTextColor(getResources().getColor(R.color.primary_text_default_material_light));
                }
            } else {
                if (navIcon != null) {
                    Drawable drawable = getActivity().getResources().getDrawable(resId);
                    int color = Color.WHITE;
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    navIcon.setImageDrawable(drawable);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setup custom action bar from resource
     */
    public void setupCustomActionBar(Activity activity,
                                     int resId,
                                     int iconId,
                                     View.OnClickListener clickListener) {
        View view = activity.getActionBar().getCustomView();
        ImageView navIcon = (ImageView) view.findViewById(R.id.navigationIcon);
        navIcon.setVisibility(View.VISIBLE);
        navIcon.setImageResource(iconId);
        navIcon.setOnClickListener(clickListener);
        TextView textView = (TextView) view.findViewById(R.id.actionBarTitle);
        textView.setTypeface(FontUtils.getBoldTypeface(getActivity()));
        // resId is a string resource for the title, while iconId serves both as the image here and
        // as the drawable tintIcons reloads.
        textView.setText(resId);
        // Dark-theme text colours are set first and tintIcons, called last, overrides them for
        // theme 2; moving that call earlier would let these lines undo the light-theme colours.
        textView.setTextColor(getResources().getColor(R.color.primary_text_default_material_dark));
        TextView subTitleView = (TextView) view.findViewById(R.id.actionBarSubTitle);
        subTitleView.setTextColor(getResources().getColor(R.color.primary_text_default_material_dark));
        subTitleView.setVisibility(View.GONE);

        tintIcons(navIcon, textView, subTitleView, iconId);
    }


    /**
     * Set listener on custom action bar
     */
    public void setActionBarClickListener(View.OnClickListener listener) {
        // A missing custom view or layout is logged and the listener is simply not set.
        try {
            View view = getActivity().getActionBar().getCustomView();
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.customActionBarLayoutId);
            layout.setOnClickListener(listener);
        } catch (Exception e) {
            LogUtils.logThrowable("BaseFragment", e);
        }
    }






    /**
     * Initialize the loader, or restart it when requested
     */
    public <T> void initOrRestartLoader(boolean restartLoader,
                                        int loaderIdx,
                                        LoaderManager.LoaderCallbacks<T> listener) {
        // restartLoader drops any existing loader with this id and starts a new one, while
        // initLoader reuses an existing loader and its data when there is one; both pass null
        // arguments.
        if (restartLoader) {
            getLoaderManager().restartLoader(loaderIdx, null, listener);
        } else {
            getLoaderManager().initLoader(loaderIdx, null, listener);
        }
    }

    public void setBackNavigation(int titleId) {
        // Shows the back arrow as the navigation icon; tapping it runs backClickListener, which
        // calls the activity's onBackPressed.
        setupCustomActionBar(getActivity(), titleId, R.drawable.abc_ic_ab_back_material, backClickListener);
    }

    /**
     * Set SearchView text and hint colors
     */
    public void setupSearchView(View searchView) {
        AuthenticatedUser authUser = AuthenticatedUser.getInstance();
        // Theme 2 counts as light here, giving black text and a grey hint; every other theme gets
        // white text and hint.
        boolean isLight = (authUser.getThemeId() == 2);

        // Looks up the support widget's text field; if the view has none, nothing is changed.
        SearchView.SearchAutoComplete searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        if (searchTextView != null) {
            try {
                // Sets TextView's private cursor drawable field to 0 through reflection; any
                // exception is swallowed and the default cursor stays.
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchTextView, 0);
            } catch (Exception e) {
            }

            searchTextView.setTextColor(isLight ? Color.BLACK : Color.WHITE);
            searchTextView.setHintTextColor(isLight ? Color.GRAY : Color.WHITE);
        }
    }




    public View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getActivity().onBackPressed();
        }
    };


    /**
     * Clear the query of the search view and hide the keyboard
     */
    public void clearSearch(View view) {
        // Find the EditText in the search view widget
        EditText mSearchEditText = (EditText) view
                .findViewById(view.getContext().getResources()
                        .getIdentifier("android:id/search_src_text", null, null));

        // Set the text to be empty
        if (mSearchEditText != null) {
            mSearchEditText.setText("");
            // The keyboard is hidden using the search field's window token.
            AppUtils.hideKeyboard(getAppContext(), mSearchEditText.getWindowToken());
            // Only a framework SearchView also has its query reset, with false so the empty query
            // is not submitted; the lookup above resolves the framework id by name, and a view
            // without that field is left untouched.
            if (view instanceof android.widget.SearchView) {
                ((android.widget.SearchView) view).setQuery("", false);
            }
        }
    }


    public void setTitleText(String subTitle) {
        // The argument becomes the main title and the subtitle is hidden.
        setActionBarTitle(subTitle, false);
    }

    public void setSubtitle(String subTitle) {
        // This helper and the ones below return without changes when the fragment is not attached
        // to an activity.
        if (getActivity() == null) return;
        TextView subTitleView = (TextView) getActivity().getActionBar().getCustomView().findViewById(R.id.actionBarSubTitle);
        subTitleView.setVisibility(View.VISIBLE);
        subTitleView.setText(subTitle);
        subTitleView.setTypeface(FontUtils.getRegularTypeface(getActivity()));
        // Only the subtitle is tinted, and only under theme 2.
        tintIcons(null, null, subTitleView, -1);
    }

    public void setTitleTextSize(int sizeSp) {
        if (getActivity() == null) return;
        TextView titleView = (TextView) getActivity().getActionBar().getCustomView().findViewById(R.id.actionBarTitle);
        // Size is in scale-independent pixels, so a value of 18 follows the user's font-size
        // setting.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }

    public void setSubtitleTextSize(int sizeSp) {
        if (getActivity() == null) return;
        TextView subTitleView = (TextView) getActivity().getActionBar().getCustomView().findViewById(R.id.actionBarSubTitle);
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }

    public void hideSubtitle() {
        if (getActivity() == null) return;
        TextView subTitleView = (TextView) getActivity().getActionBar().getCustomView().findViewById(R.id.actionBarSubTitle);
        subTitleView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation is recorded when the fragment is created.
        orientation = this.getResources().getConfiguration().orientation;
        // Without this the framework would not call this fragment's menu callbacks.
        setHasOptionsMenu(true);
        // The instance, with its fields, is kept when the activity is re-created.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button in the action bar behaves like the system back key and is reported as
            // handled.
            case android.R.id.home: {
                getActivity().onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Icons are re-tinted every time the menu is prepared, before the default handling.
        setupMenuIcons(menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Invalidating on resume forces the menu to be prepared again, so icon tints follow the
        // current theme.
        getActivity().invalidateOptionsMenu();
    }

    public void hideActionBar() {
        getActivity().getActionBar().hide();
    }

    /**
     * Set icon resource id on menu
     */
    private void setupMenuIcons(Menu menu) {
        // Every id is tried on every menu; ids the current menu lacks are skipped inside
        // setMenuIcon.
        if(menu != null) {
            setMenuIcon(menu, R.id.action_search, R.drawable.ic_search_white_24dp);
            setMenuIcon(menu, R.id.menu_search, R.drawable.ic_search_white_24dp);
            setMenuIcon(menu, R.id.menu_create, R.drawable.ic_add_white_24dp);
            setMenuIcon(menu, R.id.action_full_screen, R.drawable.ic_fullscreen_white_24dp);
            setMenuIcon(menu, R.id.action_edit, R.drawable.ic_mode_edit_white_24dp);
            setMenuIcon(menu, R.id.action_share, R.drawable.ic_share_white_24dp);
            setMenuIcon(menu, R.id.menu_send, R.drawable.ic_send_white_24dp);
            setMenuIcon(menu, R.id.menu_overflow, R.drawable.ic_more_vert_white_24dp);
            setMenuIcon(menu, R.id.action_group_by, R.drawable.ic_filter_list_white_24dp);
        }
    }

    public Context getAppContext() {
        // The context comes from App rather than from getActivity().
        return App.getInstance().getApplicationContext();
    }

     /**
      * Callback that receives a request together with an error object.
      */
     public interface OnSelectionListener {
        void onSessionUpdate(Request request, ApiError error);
    }

}
