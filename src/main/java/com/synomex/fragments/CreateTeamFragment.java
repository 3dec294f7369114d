/*
 * Asks for a team name during signup, derives a lowercase alphanumeric domain and a preview URL
 * from it on every edit, and checks with the server whether that domain is free before moving on.
 * The text watcher keeps the URL field and the presenter's team name, URL and domain in step with
 * the input, and validateTeamName depends on the domain that buildTeamUrl stored. On submit,
 * setupViews validates, saves and sends a GetOrganizationDomainRequest with this fragment as
 * listener; onResponse or onError then hides the progress indicator and either advances or reports
 * a message.
 */
package com.synomex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.flow.FlowData;
import com.synomex.network.Response;
import com.synomex.signup.presenter.GetOrganizationDomainRequest;
import com.synomex.signup.presenter.InviteSession;
import com.synomex.scroll.CreateTeamListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import org.json.JSONObject;

public class CreateTeamFragment extends BaseSignupFragment implements CreateTeamListener {
	
	private EditText teamNameInput;
	private EditText teamUrlInput;
	private TextView errorText;
	
	public static CreateTeamFragment newInstance() {
		CreateTeamFragment fragment = new CreateTeamFragment();
		
		return fragment;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "CreateTeamFragment";
	}
	
	@Override
	public String getTitle() {
		return getString(R.string.title_create_team);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.create_your_team_fragment_layout, null);
		// Views are bound as soon as they are inflated, so populateFields in onResume can rely on
		// them.
		bindViews(view);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		populateFields();
	}
	
	private InputFilter teamNameFilter = new InputFilter() {
		
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			 // matches() must cover the whole string, so only a single typed non-alphanumeric
			 // character is dropped; returning null accepts the input as is, and a longer pasted
			 // chunk passes through even with symbols, which buildTeamUrl later strips.
			 if(source != null && source.toString().matches("[^A-Za-z0-9]")) {
				 return "";
			 }
			return null;
		}
	};

	private void populateFields() {
		InviteSession presenter = getPresenter();
		if(!TextUtils.isEmpty(presenter.getTeamName())) {
			// Setting the name fires the text watcher, which rebuilds the URL and stores it before
			// the URL field is restored below.
			teamNameInput.setText(presenter.getTeamName());
		}
		// The URL field is filled only when a stored URL exists.
		if(!TextUtils.isEmpty(presenter.getTeamUrl())) {
			teamUrlInput.setText(presenter.getTeamUrl());
		}
	}

	private String buildTeamUrl() {
		if(teamNameInput == null) {
			return "";
		}
		String teamName = teamNameInput.getText().toString().trim();
		teamName = teamName.replaceAll("[^A-Za-z0-9]", "");
		teamName = teamName.toLowerCase();
		getPresenter().setDomain(teamName);
		if(TextUtils.isEmpty(teamName)) {
			return "https://yourteamname.teamspace.example";
		}
		
		return String.format("https://%s.teamspace.example", teamName);
	}

	
	private void saveFields() {
		FlowData dp = getPresenter();
		dp.setTeamName(teamNameInput.getText().toString());
		dp.setTeamUrl(teamUrlInput.getText().toString());
	}
	
	@Override
	public void setupViews() {
		// A failed check leaves its error text showing and skips the network request.
		if(!validateTeamName()) {
			return;
		}
		saveFields();
		submitRequest();
	}
	
	private void submitRequest() {
		// Without a connection only a toast is shown and no progress indicator is started.
		if (!AppUtils.isNetworkAvailable((Context) getActivity())) {
			AppUtils.showToast(
					(Context) getActivity(),
					getString(R.string.err_no_connection_available_with_server));
			return;
		}
		
		getSignupActivity().showProgress();
		FlowData data = getPresenter();
		// Sends the domain that buildTeamUrl last stored, not the raw team name.
		GetOrganizationDomainRequest request = new GetOrganizationDomainRequest(data.getDomain());
		try {
			request.buildBody();
			request.setListener(this);
			request.configure();
			new com.synomex.network.RequestTask().execute(request);
		} catch (Exception e) {
			LogUtils.error("Exception Occured : CreateTeamFragment : initiateRequest " + e.getMessage());
			if (getSignupActivity() == null) {
				return;
			}
			getSignupActivity().hideProgress();
		}
	}
	
	@Override
	public void onResponse(Response response) {
		// The activity is gone once the fragment is detached, so late responses are ignored.
		if (getSignupActivity() == null) {
			return;
		}
		getSignupActivity().hideProgress();
		JSONObject jsonResponse = null;
		try {
			jsonResponse = new JSONObject(response.getResponseBody());
			boolean success =  jsonResponse.getBoolean("Success");
			// A false Success value moves to the next step; true leaves the user here with the
			// in-use message. A body that is not JSON or lacks the key throws and is ignored, so
			// only the progress indicator is hidden.
			if(!success) {
				getSignupActivity().showNextFragment();
				return;
			}
			errorText.setText(getResources().getString(
					R.string.error_msg_team_name_already_being_used));
		} catch (Exception e) {	

		}
	}

	@Override
	public void onError(Response response) {
		if (getSignupActivity() == null) {
			return;
		}
		getSignupActivity().hideProgress();
		AppUtils.showToast((Context) getActivity(), response.getError());
	}

	public void bindViews(View view) {	
		errorText = (TextView) view.findViewById(R.id.tvErrorText);
		teamNameInput = (EditText)view.findViewById(R.id.textCreateTeam);		
		teamNameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		teamNameInput.addTextChangedListener(textWatcher);
    	teamNameInput.setOnFocusChangeListener(focusListener);
		teamNameInput.setSingleLine();
		if (teamNameInput.hasFocus()) {
        	teamNameInput.clearFocus();
        }
		teamUrlInput = (EditText)view.findViewById(R.id.textTeamUrl);
		// Placeholder shown until the first name edit replaces it through the text watcher.
		teamUrlInput.setText("https://yourteamname.teamspace.example");		
		// setFilters replaces any existing filters, so the character filter and the 26-character
		// cap are the only ones active on the name field.
		InputFilter[] fa = new InputFilter[2];
		fa[0] = teamNameFilter;
		fa[1] = new InputFilter.LengthFilter(26);
		teamNameInput.setFilters(fa);
	}
	
	private TextWatcher textWatcher = new TextWatcher() {		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {	
			errorText.setText("");
			String teamName = teamNameInput.getText().toString().trim();
			String url = buildTeamUrl();
			if(teamUrlInput != null) {
				teamUrlInput.setText(url);
			}
			getPresenter().setTeamUrl(url);
			// The team name is stored trimmed but with its symbols and case kept, while the domain
			// holds the stripped form.
			getPresenter().setTeamName(teamName);
			getSignupActivity().updateButtonText();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(!hasFocus) {
				validateTeamName();
			}
		}
	};
	
	/**
	 * Returns false with the first matching error: an empty name, then an empty derived domain, as
	 * with a pasted "!!" that strips to nothing. The domain check is skipped when there is no
	 * presenter.
	 */
	public boolean validateTeamName() {
		String teamName = teamNameInput.getText().toString();
		if (AppUtils.isEmpty(teamName)) {
			errorText.setText(getResources().getString(
					R.string.error_msg_please_enter_team_name));
			return false;
		}
		if(getPresenter() != null) {
			if(AppUtils.isEmpty(getPresenter().getDomain())) {
				errorText.setText(getResources().getString(
						R.string.error_msg_invalid_team_name));
				return false;
			}
		}
		return true;
	}

}
