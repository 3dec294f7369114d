/*
 * Shows a toolbar menu list which, as built here, holds a single For You entry, and opens a screen
 * when a row is tapped. UserProfile objects carry the row data: email holds an id, city and
 * country the label, rank a drawable id, while bio and address are read when opening a web page.
 * refreshList rebuilds items and a new MenuAdapter from onActivityCreated. onItemClick sends the
 * row recognised by forYouId to RecentMentionsCompatActivity, and any other row, when the network
 * is up, to WebAppActivity with a URL from buildUrl.
 */
package com.synomex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.CommonActivity;
import com.synomex.RecentMentionsCompatActivity;
import com.synomex.WebAppActivity;
import com.synomex.image.UrlImageLoader;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.UserProfile;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FontUtils;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;

public class FavouriteListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public static final String TAG;
    /**
     * Compared with a row's email in onItemClick to recognise the For You entry; it is public and
     * not final.
     */
    public static String forYouId;

    static {
        TAG = "ba";
        forYouId = "1234567890";
    }

    private MenuAdapter adapter;
    private ListView listView;
    /**
     * menu list entries
     */
    private ArrayList<UserProfile> items = new ArrayList<>();

    /**
     * @param newFragment
     * @return
     */
    public static FavouriteListFragment newInstance(Context context, boolean newFragment) {
        FavouriteListFragment fragment = new FavouriteListFragment();
        ChatUtils.replaceFragment(TAG, R.id.container, fragment, context, newFragment);
        return fragment;
    }

    /**
     * Builds the full URL, filling in the user and organization IDs
     *
     * @param urlString
     * @return
     */
    private String buildUrl(String urlString) {

        // Returns an empty string when the template is empty, there is no user, or either id is
        // empty.
        AuthenticatedUser user = AuthenticatedUser.getInstance();
        if (TextUtils.isEmpty(urlString) || user == null)
            return "";

        if (!TextUtils.isEmpty(user.getUserId()) && !TextUtils.isEmpty(user.getOrgId())) {
            // Replaces each ":userID" and ":organizationID" token and appends the result to
            // AppUtils.getServerUrl(11). For example, "users/:userID/orgs/:organizationID" with
            // ids 7 and 3 becomes that base plus "users/7/orgs/3".
            String url = AppUtils.getServerUrl(11) + urlString.replace(
                    ":userID", user.getUserId())
                    .replace(":organizationID", user.getOrgId());
            return url;
        } else
            return "";

    }

    /**
     * init views
     *
     * @param view
     */
    private void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.favouriteList);
        // Row taps go to this fragment's onItemClick.
        listView.setOnItemClickListener(this);
    }

    private void addForYouItem() {

        UserProfile forYouObj = new UserProfile();
        // The email field carries forYouId so onItemClick can tell this row apart; city and
        // country both hold the label, and rank holds a drawable resource id.
        forYouObj.setEmail(forYouId);
        forYouObj.setCity(getResources().getString(R.string.action_for_you));
        forYouObj.setCountry(getResources().getString(R.string.action_for_you));
        forYouObj.setRank(R.drawable.ic_menu_for_you);
        items.add(forYouObj);

    }

    /**
     * update toolbarmenu  list
     */
    private void refreshList() {

        // Clearing first keeps repeated calls from stacking duplicate For You rows in the retained
        // list.
        this.items.clear();
        addForYouItem();
        // An empty list hides the ListView; otherwise a new adapter is built over this same items
        // list.
        if (!this.items.isEmpty()) {
            listView.setVisibility(View.VISIBLE);
            adapter = new MenuAdapter(getActivity(), this.items);
            listView.setAdapter(this.adapter);
        } else {

            listView.setVisibility(View.GONE);
        }
    }

    public void setTitle() {
        ((CommonActivity) getActivity()).setToolbarTitle(
                getResources().getString(R.string.toolbarMenu_frgament_title));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so listView exists when refreshList sets its adapter.
        refreshList();
        setTitle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.favorite_list_layout, container, false);
        initViews(v);
        return v;
    }

    /**
     * when tapon a row
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserProfile toolbarmenuOBJ = (UserProfile) adapter.getItem(position);
        LogUtils.debug(TAG + ", onItemClick(), " + (toolbarmenuOBJ == null ? "toolbarmenu object is null" : toolbarmenuOBJ.getCountry()));

        // An exception from any step below is printed and the tap is dropped.
        try {
            // The For You row opens without a network check; any other row needs a connection
            // first.
            if (toolbarmenuOBJ.getEmail().equals(forYouId)) {
                startActivity(new Intent(getActivity(), RecentMentionsCompatActivity.class));
                return;
            }

            if (!AppUtils.isNetworkAvailable(getActivity())) {
                AppUtils.showToast(getActivity(), R.string.network_connection_unavailable);
                return;
            }
            // Passes bio as a URL template filled by buildUrl, which may return an empty string,
            // along with address and a display title built from city.
            WebAppActivity.openIntegratedPage(getActivity(),
                    buildUrl(toolbarmenuOBJ.getBio()),
                    toolbarmenuOBJ.getAddress(),
                    AppUtils.getDisplayTitle(getActivity(), toolbarmenuOBJ.getCity()));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * custom adapter
     */
    public class MenuAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<UserProfile> items;
        private UrlImageLoader imageLoader;

        public MenuAdapter(Context context,
                           ArrayList<UserProfile> items) {
            this.context = context;
            // Holds the caller's list itself, so the fragment's items and this adapter share the
            // same rows.
            this.items = items;
            imageLoader = new UrlImageLoader(context);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the id, so ids are not stable across list rebuilds.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            com.synomex.fragments.FavouriteListFragment.MenuAdapter.ViewHolder holder;
            // Inflates the row and caches its view lookups only for a new row; recycled rows reuse
            // the holder stored in their tag.
            if (convertView == null) {
                holder = new com.synomex.fragments.FavouriteListFragment.MenuAdapter.ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.mentions_list_item, parent, false);
                holder.profileImage = (ImageView) convertView.findViewById(R.id.profile_pic);
                holder.profileImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.nameView = (TextView) convertView.findViewById(R.id.profile_name);
                holder.nameView.setTypeface(FontUtils.getRegularTypeface(context));
                convertView.setTag(holder);
            } else {
                holder = (com.synomex.fragments.FavouriteListFragment.MenuAdapter.ViewHolder) convertView.getTag();
            }

            UserProfile toolbarmenuOBJ = (UserProfile) getItem(position);
            // An empty city gives an empty label; otherwise AppUtils.getDisplayTitle formats it.
            String userName = TextUtils.isEmpty(toolbarmenuOBJ.getCity()) ?
                    "" : AppUtils.getDisplayTitle(getActivity(), toolbarmenuOBJ.getCity());
            holder.nameView.setText(userName);
            // The loader gets lastName, the email id and the label, and draws into the row's image
            // view.
            imageLoader.displayImageWithLabel(toolbarmenuOBJ.getLastName(),
                    toolbarmenuOBJ.getEmail(),
                    userName, holder.profileImage);

            return convertView;
        }

        public class ViewHolder {
            ImageView profileImage;
            TextView nameView;
        }
    }
}
