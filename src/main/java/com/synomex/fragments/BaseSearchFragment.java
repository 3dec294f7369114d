/*
 * Base for fragments that use a toolbar search and themed menu icons. onCreate records the
 * orientation, requests an options menu and retains the instance. onResume asks the host to
 * rebuild its menu unless it is a FileActivity, and each menu preparation re-tints a fixed set of
 * icon ids. applySearchViewTheme and clearSearch work on the text field inside a given search
 * view, and initOrRestartLoader chooses between restarting and initialising a loader.
 */
package com.synomex.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.FileActivity;
import com.synomex.model.AuthenticatedUser;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ThemeUtils;

import java.lang.reflect.Field;

public abstract class BaseSearchFragment extends Fragment {


    /**
     * Orientation as read in onCreate; nothing in this class updates it afterwards.
     */
    public int screenOrientation;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenOrientation = getResources().getConfiguration().orientation;
        // To populate the  ActionBar
        setHasOptionsMenu(true);
        // To retain Instance
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public void onResume() {
        super.onResume();
        Activity fa = getActivity();

        // FileActivity hosts are skipped; any other host rebuilds its options menu on resume,
        // which leads back to onPrepareOptionsMenu and re-tints the icons.
        if (!(fa instanceof FileActivity)) {
            getActivity().invalidateOptionsMenu();
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs on each menu preparation, so icons follow the current theme whenever the menu is
        // rebuilt.
        setMenuIcons(menu);
        super.onPrepareOptionsMenu(menu);
    }

    private void setMenuIcons(Menu menu) {
        // setMenuItemIcon skips ids that are not in the current menu, so this one list serves the
        // menus of all subclasses.
        if (menu != null) {
            setMenuItemIcon(menu, R.id.action_search, R.drawable.ic_search_white_24dp);
            setMenuItemIcon(menu, R.id.menu_search, R.drawable.ic_search_white_24dp);
            setMenuItemIcon(menu, R.id.menu_create, R.drawable.ic_add_white_24dp);
            setMenuItemIcon(menu, R.id.action_full_screen, R.drawable.ic_fullscreen_white_24dp);
            setMenuItemIcon(menu, R.id.action_edit, R.drawable.ic_mode_edit_white_24dp);
            setMenuItemIcon(menu, R.id.action_share, R.drawable.ic_share_white_24dp);
            setMenuItemIcon(menu, R.id.menu_send, R.drawable.ic_send_white_24dp);
            setMenuItemIcon(menu, R.id.menu_overflow, R.drawable.ic_more_vert_white_24dp);
            setMenuItemIcon(menu, R.id.action_group_by, R.drawable.ic_filter_list_white_24dp);
        }
    }

    public static void applySearchViewTheme(View anchorView) {

        // theme 2 uses dark text in the search field
        boolean darkText = AuthenticatedUser.getInstance().getThemeId() == 2;
        // Looked up by id inside the given view; if no such field is found, nothing is changed.
        SearchView.SearchAutoComplete searchTextView = (SearchView.SearchAutoComplete) anchorView.findViewById(R.id.search_src_text);

        if (searchTextView != null) {
            try {
                // Sets TextView's private cursor drawable resource to 0 by reflection; if the
                // field is missing or inaccessible, the exception is swallowed and only the colors
                // below are applied.
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchTextView, 0);
            } catch (Exception e) {

            }

            // Theme 2 gets black text and a gray hint; any other theme gets white text and a white
            // hint.
            searchTextView.setTextColor(darkText ? Color.BLACK : Color.WHITE);
            searchTextView.setHintTextColor(darkText ? Color.GRAY : Color.WHITE);
        }
    }

    public void setMenuItemIcon(Menu menu, int menuID, int res) {
        // Items without an icon are left without one rather than given the tinted drawable.
        if (menu.findItem(menuID) != null && menu.findItem(menuID).getIcon() != null) {
            menu.findItem(menuID).setIcon(ThemeUtils.getTintedIcon(getActivity(), res));
        }
    }

    public void clearSearch(View anchorView) {
        SearchView.SearchAutoComplete searchTextView = (SearchView.SearchAutoComplete) anchorView.findViewById(R.id.search_src_text);

        if (searchTextView != null) {
            // Clears the text, then hides the keyboard using the app context and the field's
            // window token.
            searchTextView.setText("");
            AppUtils.hideKeyboard(getAppContext(), searchTextView.getWindowToken());
            // The query is also reset only when anchorView is a framework
            // android.widget.SearchView; false means the empty query is not submitted.
            if (anchorView instanceof android.widget.SearchView) {
                ((android.widget.SearchView) anchorView).setQuery("", false);
            }
        }

    }

    /**
     * Restarts the loader or initialises it
     */
    public <T> void initOrRestartLoader(boolean isRestart, int loaderID, LoaderManager.LoaderCallbacks<T> loaderManager) {
        // restartLoader discards any existing loader with this id and starts a new one, while
        // initLoader reuses an existing one; both pass null arguments.
        if (isRestart) {
            getLoaderManager().restartLoader(loaderID, null, loaderManager);
        } else {
            getLoaderManager().initLoader(loaderID, null, loaderManager);
        }
    }

    public Context getAppContext() {
        // Application context from the App singleton, so it does not depend on the fragment being
        // attached.
        return App.getInstance().getApplicationContext();
    }
}
