/*
 * Lists the organizations held in the presenter and, when one is tapped, runs that organization's
 * setup against the server before either logging in at once or moving to the next signup step. A
 * tap stores the row's subdomain as the presenter's domain and fires a SyncOsRequest; this
 * fragment receives its result and, later, the result of the login event in onRequestFinished,
 * telling them apart by event type. After a successful sync the returned settings are imported
 * and, if the stored settings carry the version flag, autoLogin fetches config and then fires a
 * LoginClientEvent whose success launches the main activity. The list is disabled while a request
 * is in flight.
 */
package com.synomex.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.SignupAppCompActivity;
import com.synomex.App;
import com.synomex.image.AsyncImageLoader;
import com.synomex.integration.OrgSettingsDao;
import com.synomex.model.ApiError;
import com.synomex.request.ClientEvent;
import com.synomex.request.LoginClientEvent;
import com.synomex.request.SyncOsRequest;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FontUtils;
import com.synomex.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class DomainListFragment extends BaseSignupFragment implements
		AdapterView.OnItemClickListener, ResponseListener {

	private TextView titleText;
	private ListView domainList;
	private DomainListAdapter adapter;
	
	/**
	 * Disabling the list blocks further taps while a request is running, so a second organization
	 * cannot be chosen mid-request.
	 */
	private void setListEnabled(boolean enabled) {
		domainList.setEnabled(enabled);
	}

	public static DomainListFragment newInstance() {
		return new DomainListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "DomainListFragment";
	}

	@Override
	public String getTitle() {
		return getString(R.string.title_select_your_team);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.domain_list_fragment, null);
	}

	/**
	 * Returns true when it has taken over the flow, in which case the caller must not advance. The
	 * config callback posts to the UI thread before touching the list or firing the login; on
	 * error the Next button is shown again and the list re-enabled so the user can pick again.
	 */
	private boolean autoLogin() {
		if(SettingsManager.getSettings().isVersionFlag()) {
			getSignupActivity().showProgress();
			setListEnabled(false);
			AppUtils.fetchConfig(new ResponseListener() {
						
				@Override
				public void onRequestFinished(ApiError error, Object result, ClientEvent event) {
					
					if (error != null) {
						if(getActivity() != null) {
							getSignupActivity().hideProgress();
							getSignupActivity().setNextButtonVisible(true);
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									setListEnabled(true);
								}
							});
							
						}
						return;
					}
					if(result != null) {
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									requestTeamLogin();
								}
							});
							
						}
					}
				}
			});
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the email and domain in the presenter and the auth key in the stored settings; the main
	 * looper is handed to the event and this fragment is its listener, so the outcome arrives in
	 * onRequestFinished. An exception while building or firing is logged and its message shown as
	 * a toast.
	 */
	private void requestTeamLogin() {
		try {
			getSignupActivity().showProgress();
			setListEnabled(false);
			LoginClientEvent event = new LoginClientEvent(
					App.getInstance().getApplicationContext(), 
					getPresenter().getEmail(), 
					"");
			event.setDomain(getPresenter().getDomain());
			event.setAuthKey(SettingsManager.getSettings().getAuthKey());
			event.setListener(this);
			event.setLooper(Looper.getMainLooper());
			event.fire();
		} catch (Exception e) {
			LogUtils.logThrowable(LoginFragment.class.getSimpleName(), e);
			AppUtils.showToast((Context) getActivity(), e.getMessage());
		}
	}

	/**
	 * Without a network only a toast is shown and the list stays enabled. The request carries the
	 * domain that onItemClick just stored.
	 */
	private void checkSubdomain() {
		if (!AppUtils.isNetworkAvailable((Context) getActivity())) {
			AppUtils.showToast((Context) getActivity(),
					getString(R.string.err_no_connection_available_with_server));
			return;
		}
		try {
			getSignupActivity().showProgress();
			setListEnabled(false);
			SyncOsRequest request = new SyncOsRequest(
					getActivity(),
					getPresenter().getEmail(),
					getPresenter().getDomain());
			request.setListener(this);
			request.setLooper(Looper.getMainLooper());
			request.fire();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v,
			int currentPos, long id) {
		try {
			Adapter listAdapter = adapterView.getAdapter();
			// Each adapter item is one organization's JSON object; its subdomain replaces the
			// presenter's domain before the request, since checkSubdomain reads it from there.
			JSONObject domainObj = (JSONObject) listAdapter.getItem(currentPos);
			if(domainObj != null) {
				String currentDomain = getPresenter().getDomain();
				String organizationDomain = (String)AppUtils.getJsonValue(domainObj, "subdomain");
				getPresenter().setDomain(organizationDomain);
				checkSubdomain();
			}
			LogUtils.trackAction(title+", onItemClick(), "+((String)AppUtils.getJsonValue(domainObj, "subdomain")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void bindViews(View view) {
		titleText = (TextView) view.findViewById(R.id.tvSelectTeam);
		titleText.setTypeface(FontUtils.getBoldTypeface(getAppContext()));
		domainList = (ListView) view.findViewById(R.id.domainList);
		domainList.setOnItemClickListener(this);
		// The adapter is given the presenter's list itself, so the rows show that list as it
		// stands when the views are bound.
		adapter = new DomainListAdapter(getActivity(), getPresenter().getItems());
		domainList.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		bindViews(getView());
		// Selection is made by tapping a row, so the activity's Next button is hidden on this
		// step.
		getSignupActivity().setNextButtonVisible(false);
	}


	@Override
	public void onRequestFinished(ApiError error, Object result, ClientEvent event) {
		// Results that arrive while the fragment is not visible are only logged.
		if (!isVisible()) {
			LogUtils.debug(title + " : onFinish UI is not live");
			return;
		}
		getSignupActivity().hideProgress();
		// The list is re-enabled before the result is examined, so every result handled here,
		// success or error, unlocks it.
		setListEnabled(true);
		if(error != null) {
			if (event instanceof LoginClientEvent) {
				AppUtils.showToast(App.getInstance().getApplicationContext(), error.getErrorMessage());
				return;
			} else if (event instanceof SyncOsRequest) {
				AppUtils.showToast(App.getInstance().getApplicationContext(), error.getErrorMessage());
				
			}
			return;
		}
		
		if (event instanceof LoginClientEvent) {
			// A successful login leaves the signup flow for the main activity.
			SignupAppCompActivity.launchMainActivity(getActivity());
		} else if (event instanceof SyncOsRequest) {
			try {
				// After importing, both the in-memory bitmap and the thumbnail file stored under
				// the app name are removed.
				OrgSettingsDao.importSettings((JSONObject) result);
				App.getInstance().removeCachedBitmap(getAppContext().getString(R.string.app_name));
				File imageFile = AppUtils.getThumbFile(getAppContext().getString(R.string.app_name));
				if(imageFile != null && imageFile.exists()) {
					imageFile.delete();
				}
				// When autoLogin has started the login chain the step ends here; otherwise the
				// flow moves to the next fragment.
				if(autoLogin()) {
					return;
				}								
				getSignupActivity().showNextFragment();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows one row per organization object, reusing row views through a ViewHolder kept in each
	 * view's tag.
	 */
	public static class DomainListAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<JSONObject> domains;
		private AsyncImageLoader imageLoader;

		public DomainListAdapter(Context context,
				ArrayList<JSONObject> domainsList) {
			this.context = context;
			this.domains = domainsList;
			imageLoader = new AsyncImageLoader(context);
		}

		@Override
		public int getCount() {
			return domains.size();
		}

		@Override
		public Object getItem(int position) {
			return domains.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as row ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already holds its ViewHolder, so the view lookups in its constructor
			// run once per inflated row.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.domain_list_row_item, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject domainObj = (JSONObject) getItem(position);
			holder.bind(domainObj,imageLoader);
			return convertView;
		}

		public static class ViewHolder {
			TextView nameText;
			TextView urlText;
			ImageView logoImage;

			public ViewHolder(View itemView) {
				nameText = (TextView) itemView.findViewById(R.id.orgName);
				urlText = (TextView) itemView.findViewById(R.id.orgUrl);
				logoImage = (ImageView) itemView.findViewById(R.id.orgProfilePic);
				nameText.setTypeface(FontUtils.getBoldTypeface(App.getInstance().getApplicationContext()));
				urlText.setTypeface(FontUtils.getRegularTypeface(App.getInstance().getApplicationContext()));
				urlText.setAlpha(0.5f);
				// This later call replaces the regular typeface set above, so the URL line shows
				// in the system default face at half opacity.
				urlText.setTypeface(Typeface.DEFAULT);
			}

			public void bind(JSONObject domainObj, AsyncImageLoader imageLoader) {
				try {
					String subDomainName = (String) AppUtils.getJsonValue(domainObj, "name");
					String subDomainUrl = (String) AppUtils.getJsonValue(domainObj, "emaildomains");
					String identifier = (String) AppUtils.getJsonValue(domainObj, "subdomain");
					String logoImageUrl = (String) AppUtils.getJsonValue(domainObj, "logoThumbnail");
					String _id = (String) AppUtils.getJsonValue(domainObj, "_id");
					// The displayed address is always built from the subdomain, replacing the
					// emaildomains value read above: subdomain "sales" shows as
					// sales.orgportal.example.
					subDomainUrl = identifier + ".orgportal.example";
					subDomainName = TextUtils.isEmpty(subDomainName) ? "" : subDomainName;
					nameText.setText(subDomainName);
					subDomainUrl = TextUtils.isEmpty(subDomainUrl)? "" : subDomainUrl;
					urlText.setText(subDomainUrl);
					// The row's _id is passed along with the logo URL, and the given drawable
					// resource serves as the default image.
					imageLoader.displayThumb(logoImageUrl, _id, R.drawable.ic_orgnization, logoImage);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Left empty because this step advances from onRequestFinished after a row is tapped, not from
	 * a submit action.
	 */
	@Override
	public void setupViews() {
		
	}
}
