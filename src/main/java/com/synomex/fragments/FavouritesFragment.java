/*
 * Shows favourite contacts and groups plus one section per enabled integration, or, under other
 * settings, a rules web page in place of the list. onCreateView binds the views, reads the profile
 * prefix and builds the adapter, while the data is loaded in onResume. When feature B is on or no
 * rules URL is set, reloadData fills the lists and refreshAdapter turns them into sections via
 * buildItems and updates the empty state; otherwise the rules URL is loaded into the web view. A
 * broadcast receiver is registered in onResume and unregistered in onPause, and it reloads the
 * same way while the fragment is visible. A hidden search item and the adapter filter drive
 * onFilterComplete, which swaps the list for the empty view.
 */
package com.synomex.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.BaseActivity2;
import com.synomex.CommonActivity;
import com.synomex.adapter.FavouriteSectionAdapter;
import com.synomex.model.Contact2;
import com.synomex.model.TemplateGroup;
import com.synomex.model.Group;
import com.synomex.model.ItemGroup;
import com.synomex.model.ListItemWrapper;
import com.synomex.model.UserProfile;
import com.synomex.scroll.Displayable;
import com.synomex.service.IntegrationLoader;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FavouritesFragment extends BaseSearchFragment implements SearchView.OnQueryTextListener, Filter.FilterListener {
    public static final String TAG = FavouritesFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private TextView emptyView;
    private TextView noFavouriteView;
    //EXPANDED header image
    private ImageView headerImageView;
    private WebView webView;
    private FavouriteSectionAdapter favouritesAdapter;
    /**
     * Contacts and groups marked as favourite, merged into one list and sorted by title in
     * loadFavourites.
     */
    private ArrayList<Displayable> favouriteContacts = new ArrayList<>();
    private ArrayList<UserProfile> apps = new ArrayList<>();
    /**
     * Enabled integrations; buildItems turns each one that has items into its own section.
     */
    private ArrayList<TemplateGroup> groups = new ArrayList<>();
    /**
     * Profile display name used to prefix the titles of muted integrations; it stays null when
     * loadPrefix finds no stored profile.
     */
    private String prefix;

    /**
     * Maps a list item to a view type: 0 for Displayable, 1 for UserProfile, 3 for TemplateGroup,
     * and -1 for null or anything else. The checks run in that order, so an object that is both
     * Displayable and one of the other types gets 0.
     */
    public static int viewTypeOf(Object item) {
        if (item == null) {
            return -1;
        } else if (item instanceof Displayable) {
            return 0;
        } else if (item instanceof UserProfile) {
            return 1;
        } else if (item instanceof TemplateGroup) {
            return 3;
        } else {
            return -1;
        }
    }

    public static final BaseSearchFragment newInstance(Context context) {
        return new FavouritesFragment();
    }

    public static FavouritesFragment newInstance(Context context, boolean forward) {
        FavouritesFragment fragment = new FavouritesFragment();
        ChatUtils.replaceSupportFragment(TAG, R.id.container, fragment, context, forward);
        return fragment;
    }

    /**
     * The itemCount argument is stored as the section's priority, not as a count of items.
     */
    private ItemGroup createSection(String title, int itemCount, ArrayList<Object> items) {
        ItemGroup g = new ItemGroup();
        g.setTitle(title);
        g.setPriority(itemCount);
        g.setItems(items);
        return g;
    }

    /**
     * Progress updates are received but not acted on.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int progress) {
        }
    };

    /**
     * Enables JavaScript, DOM storage and script-opened windows for the rules page. On Jelly Bean
     * and up it turns off cross access from file URLs. It uses a hardware layer from KitKat on and
     * a software layer before that. It then loads the URL, and ContentWebViewClient keeps
     * navigation inside this web view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebPage(String url) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webView.setWebViewClient(new ContentWebViewClient());
        webView.setWebChromeClient(chromeClient);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.loadUrl(url);
    }

    /**
     * The argument is the feature B flag passed from bindViews, not a list state. The web view is
     * shown, and the header and list hidden, only when B is off and a rules URL exists, which is
     * the case in which onResume loads the page.
     */
    private void toggleWebView(boolean empty) {
        boolean hasUrl = !empty && !TextUtils.isEmpty(SettingsManager.getSettings().getRulesUrl());
        if (hasUrl) {
            webView.setVisibility(View.VISIBLE);
            headerImageView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            webView.setVisibility(View.GONE);
            headerImageView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Reloads and rebuilds the sections on any of the registered actions, but ignores broadcasts
     * while the fragment is not visible.
     */
    public BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isVisible()) return;
            reloadData();
            refreshAdapter();
        }
    };

    /**
     * Called from onResume and undone in onPause, so each registration is paired with one
     * unregistration.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("${applicationId}.ACTION_LOAD_USER");
        filter.addAction("${applicationId}.GROUP_PEOPLE_UPDATE");
        filter.addAction("${applicationId}.UPDATE_INTEGRATION_CMD_RECEIVER");


        getActivity().registerReceiver(reloadReceiver, filter);
    }

    /**
     * While the header shows, the list gets top padding equal to the header image height, so its
     * first row starts below the image. Nothing happens before the header view is bound.
     */
    private void setHeaderVisible(boolean visible) {
        if (headerImageView != null) {
            headerImageView.setVisibility(visible ? View.VISIBLE : View.GONE);
            recyclerView.setPadding(0, visible ? (int) getResources().getDimension(R.dimen.header_image_height) : 0, 0, 0);
        }
    }

    /**
     * Appends rather than replaces, so reloadData clears groups first to avoid duplicates.
     */
    private void loadGroups() {
        ArrayList<TemplateGroup> loadedGroups = IntegrationLoader.getInstance(getActivity()).getEnabledIntegrations();
        if (loadedGroups != null && !loadedGroups.isEmpty()) {
            groups.addAll(loadedGroups);
        }
    }

    /**
     * Favourite contacts come first, then favourite groups. The combined list is sorted
     * case-insensitively by title, with null titles treated as empty so they sort first. The
     * comparator casts each item to ListItemWrapper, so every loaded favourite must be one.
     */
    private void loadFavourites() {
        ArrayList<Displayable> loadedContacts = Contact2.loadFavoriteContacts();
        if (loadedContacts != null && !loadedContacts.isEmpty()) {
            favouriteContacts.addAll(loadedContacts);
        }
        ArrayList<Displayable> loadedGroups = Group.loadFavoriteGroups(getActivity());
        if (loadedGroups != null && !loadedGroups.isEmpty()) {
            favouriteContacts.addAll(loadedGroups);
        }
        Collections.sort(this.favouriteContacts, new Comparator<Displayable>() {

            @Override
            public int compare(Displayable o1, Displayable o2) {
                ListItemWrapper i1 = (ListItemWrapper) o1;
                ListItemWrapper i2 = (ListItemWrapper) o2;
                String s1 = i1.getTitle() == null ? "" : i1.getTitle().toLowerCase();
                String s2 = i2.getTitle() == null ? "" : i2.getTitle().toLowerCase();
                return s1.compareTo(s2);
            }
        });
    }

    /**
     * All lists are cleared first so repeated resumes and broadcasts do not stack copies.
     * Favourites load only when feature F is on and the user is not tracked; integrations load
     * every time.
     */
    private void reloadData() {
        favouriteContacts.clear();
        apps.clear();
        groups.clear();
        if (SettingsManager.getSettings().isFeatureF()
                && !SettingsManager.getSettings().isTracked()) {
            loadFavourites();
        }
        loadGroups();
    }

    /**
     * buildItems runs before updateEmptyState, so the header visibility set by updateEmptyState is
     * the one that sticks.
     */
    private void refreshAdapter() {
        favouritesAdapter.setSections(buildItems());
        updateEmptyState();
    }

    /**
     * Empty means neither favourites nor integrations were loaded. The header shows only when
     * there are integrations but no favourites. With 0 favourites and 2 integrations it is
     * visible; with 0 and 0 it is hidden, even though buildItems has just shown it. The message
     * mentions favourites and apps when feature B or F is on, and apps alone otherwise.
     */
    private void updateEmptyState() {
        boolean empty = (favouriteContacts == null || favouriteContacts.isEmpty())
                && (groups == null || groups.isEmpty());
        setHeaderVisible(!empty && (favouriteContacts == null || favouriteContacts.isEmpty()));
        noFavouriteView.setVisibility(empty ? View.VISIBLE : View.GONE);
        boolean hasFeatureToShow = SettingsManager.getSettings().isEnabledB()
                || SettingsManager.getSettings().isFeatureF();
        if (hasFeatureToShow) {
            noFavouriteView.setText(R.string.no_favourite_or_apps);
        } else {
            noFavouriteView.setText(R.string.no_apps);
        }
    }

    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager catLayoutMgr = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(catLayoutMgr);
        favouritesAdapter = new FavouriteSectionAdapter(getActivity());
        favouritesAdapter.setFilterListener(this);
        recyclerView.setAdapter(favouritesAdapter);
    }

    private void loadPrefix() {
        com.synomex.model.integration.UserProfile profileInfo = com.synomex.model.integration.UserProfile.loadCurrent(getContext());
        if (profileInfo != null) {
            prefix = profileInfo.getDisplayName();
        }
    }

    /**
     * Builds one favourites section when any favourites exist, then one section per integration
     * that has items, in the integrations' order. Each integration section holds just the
     * integration object, uses its unread count as priority and its subtitle as key. A muted
     * integration's title gets the prefix: prefix "Me" and id "sales" give "Me sales", while an
     * empty prefix leaves "sales".
     */
    public ArrayList<ItemGroup> buildItems() {
        ArrayList<ItemGroup> g = new ArrayList<ItemGroup>();
        if (favouriteContacts != null && !favouriteContacts.isEmpty()) {
            ArrayList<Object> items = new ArrayList<Object>();
            items.addAll(favouriteContacts);
            // The star drawable id is what lands in this section's priority field, while
            // integration sections use their unread count there.
            g.add(createSection(getString(R.string.label_favourite_contacts), R.drawable.ic_star_white_24dp, items));
        }
        // Shows the header when there are no favourites; updateEmptyState adjusts this afterwards.
        setHeaderVisible(favouriteContacts == null || favouriteContacts.isEmpty());
        if (groups != null && !groups.isEmpty()) {
            for (TemplateGroup integration : groups) {
                if (integration.getItems() == null || integration.getItems().isEmpty()) continue;
                ArrayList<Object> sectionItems = new ArrayList<Object>();
                sectionItems.add(integration);
                ItemGroup group = new ItemGroup();
                String displayName = integration.getId();
                if (integration.isMuted()) {
                    displayName = TextUtils.isEmpty(prefix) ? integration.getId() : prefix + " " + integration.getId();
                }
                group.setTitle(displayName);
                group.setPriority(integration.getUnreadCount());
                //use key for sub title of groups
                group.setKey(integration.getSubtitle());
                group.setItems(sectionItems);
                g.add(group);
            }
        }
        return g;
    }

    /**
     * toggleWebView runs last because it needs the web view, header and list already found.
     */
    public void bindViews(View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        emptyView = (TextView) root.findViewById(R.id.emptyElement);
        noFavouriteView = (TextView) root.findViewById(R.id.noFavouriteOrAppView);
        headerImageView = (ImageView) root.findViewById(R.id.headerImageView);
        webView = (WebView) root.findViewById(R.id.webkitWebView1);
        toggleWebView(SettingsManager.getSettings().isEnabledB());
    }

    /*
    * Notify the build filter callback when the search is complete for
    * showing the proper results views
    */
    public void onFilterComplete(int count) {
        // A filter that matches nothing hides the list and shows emptyView; any match restores the
        // list.
        emptyView.setVisibility(count <= 0 ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The add item is shown only when features B and F are on and the user is not tracked. The
     * search item is hidden but still wired to this fragment's query listener. Its expand listener
     * returns true, so both expanding and collapsing go ahead. The casts require the host activity
     * to be a BaseActivity2.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.favouriate_menu, menu);
        boolean showAdd = SettingsManager.getSettings().isEnabledB()
                && SettingsManager.getSettings().isFeatureF()
                && !SettingsManager.getSettings().isTracked();
        setMenuItemIcon(menu, R.id.action_add, R.drawable.ic_add_white_24dp);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(false);
        menu.findItem(R.id.action_add).setVisible(showAdd);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.hint_search));
            applySearchViewTheme(searchView);
            searchView.setOnQueryTextListener(this);
            ((BaseActivity2) getActivity()).hideLoadingView();
            MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener() {
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    LogUtils.debug(TAG + " , onMenuItemActionCollapse(), " + item.getTitle());
                    ((BaseActivity2) getActivity()).hideLoadingView();
                    return true; // Return true to collapse action view
                }

                public boolean onMenuItemActionExpand(MenuItem item) {
                    LogUtils.debug(TAG + " , onMenuItemActionExpand(), " + item.getTitle());
                    return true; // Return true to expand action view
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Views are bound and the adapter is created here; the data itself is loaded in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.favourite_recycle_view_layout, container, false);
        bindViews(root);
        loadPrefix();
        setupRecyclerView();
        return root;
    }

    /**
     * The add item launches CommonActivity with screen code 13, and every item still falls through
     * to the base handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.debug(TAG + ",onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, false));
        int id = item.getItemId();
        if (id == R.id.action_add) {
            CommonActivity.launch(getActivity(), 13);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(reloadReceiver);
    }

    public boolean onQueryTextChange(String query) {
        if (query != null && favouritesAdapter != null) {
            favouritesAdapter.getFilter().filter(query);
            return true;
        }
        return false;
    }

    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * With feature B on or no rules URL, the lists are reloaded and turned into sections.
     * Otherwise only the rules page loads and the list stays as bindViews left it. The receiver is
     * registered in both cases.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (SettingsManager.getSettings().isEnabledB() || TextUtils.isEmpty(SettingsManager.getSettings().getRulesUrl())) {
            reloadData();
            refreshAdapter();
        } else {
            loadWebPage(SettingsManager.getSettings().getRulesUrl());
        }
        registerReceivers();
    }

    /**
     * Keeps navigation in the fragment's web view: every link is loaded into the same view and
     * reported as handled. SSL errors are logged and handed to AppUtils.handleSslError, and page
     * start and finish keep the default behaviour.
     */
    class ContentWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LogUtils.error(TAG + "::onReceivedSslError : ERROR = " + error);
            AppUtils.handleSslError(getActivity(), handler);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.info(TAG + ":: URL =" + url);
            view.loadUrl(url);
            return true;
        }
    }

}
