/*
 * Edits a single text value, which is a name, a status or an email address chosen by editType, and
 * hands it back to the target fragment. The arguments are read in onActivityCreated, after
 * onCreateView has bound the views, and that step sets the length filter, the starting text, the
 * cursor and the preset-status list. The OK button, the IME Done action and a tap on a preset
 * status all end in returnResult, which passes the value to the target and pops the screen. The
 * host activity must be UserProfileActivity or ViewContactActivity.
 */
package com.synomex.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.UserProfileActivity;
import com.synomex.ViewContactActivity;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

public class EditFieldFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener {
	
	public static final String TAG = "q";

	private EditText mEditText;
	private TextView mTextCount;
	private ListView mStatusList;
	private LinearLayout mStatusListLayout;

	private String mScreenTitle;

	// 1: Name, 2: Status, 3: Email Address
	private int mEditType;
	private String mOriginalValue;

	public static EditFieldFragment newInstance(String title, String value, int editType) {
		final EditFieldFragment f = new EditFieldFragment();
		final Bundle args = new Bundle();

		args.putString("screenTitle", title);
		args.putInt("editType", editType);
		args.putString("editValue", value);

		f.setArguments(args);

		return f;
	}

	private void setupTextWatcher() {
		// The watcher reads mEditType each time the text changes, so it works even though it is
		// attached before onActivityCreated sets that value. The setText call there fires it once
		// and fills in the counter.
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the limit (139 for status, else 25) minus the current length. For example,
				// 10 characters typed in a name shows 15.
				final int monikerCharCount = (mEditType == 2 ? 139 : 25) - s.length();
				mTextCount.setText(String.valueOf(monikerCharCount));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void bindViews(View view) {
		mTextCount = (TextView) view.findViewById(R.id.count_char_text);
		mEditText = (EditText) view.findViewById(R.id.editText);
		mEditText.setOnEditorActionListener(this);
		mStatusListLayout = (LinearLayout) view.findViewById(R.id.statusListLayout);
		mStatusList = (ListView) view.findViewById(R.id.statusList);
		mStatusList.setOnItemClickListener(this);

		Button insetCancel = (Button) view.findViewById(R.id.button_cancel);
		Button insetOK = (Button) view.findViewById(R.id.button_ok);

		insetCancel.setOnClickListener(this);
		insetOK.setOnClickListener(this);

		setupTextWatcher();
	}

	/**
	 * Returns true when the input must not be submitted. Empty text always blocks, with a
	 * type-specific toast for types 1 to 3 and no toast for any other type, and type 3 also blocks
	 * an address that fails isValidEmail.
	 */
	private boolean validateInput() {
		String value = mEditText.getText().toString();
		if (AppUtils.isEmpty(value)) {
			if (mEditType == 1) {
				AppUtils.showToast(getAppContext(), R.string.validation_name_empty);
			} else if (mEditType == 2) {
				AppUtils.showToast(getAppContext(),
						R.string.validation_status_empty);
			} else if (mEditType == 3) {
				AppUtils.showToast(getAppContext(),
						R.string.validation_email_empty);
			} else {
				return true;
			}

			return true;
		}

		// Check if email is valid
		if (mEditType == 3) {
			if (!AppUtils.isValidEmail(value)) {
				AppUtils.showToast(getAppContext(), R.string.invalid_email_id);
				return true;
			}
		}

		return false;
	}

	private void updateStatusList() {
		// The list is hidden by default and shown only for the status type, which offers preset
		// phrases from status_array_list.
		mStatusListLayout.setVisibility(View.GONE);

		if (mEditType == 2) {
			mStatusListLayout.setVisibility(View.VISIBLE);

			mEditText.setHint(R.string.hint_status);

			String statusArray[] = getAppContext().getResources().getStringArray(
					R.array.status_array_list);

			ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
					android.R.layout.simple_list_item_1, android.R.id.text1, statusArray);
			mStatusList.setAdapter(adapter);
		}
	}

	private void moveCursorToEnd(String value) {
		try {
			// The position is clamped to 139, the status length limit; setSelection past the text
			// end throws IndexOutOfBoundsException, which is caught and logged.
			mEditText.setSelection(TextUtils.isEmpty(value) ? 0 :
					(value.length() > 139 ? 139 : value.length()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void returnResult(String value) {
		// A missing target or one of another type gets no value, and the screen still closes.
		BaseFragment fragment = (BaseFragment) getTargetFragment();
		if (fragment instanceof UserProfileFragment) {
			((UserProfileFragment) fragment).updateField(mEditType, value);
		} else if (fragment instanceof GroupInfoFragment) {
			((GroupInfoFragment) fragment).updateGroupName(mEditType, value);
		}

		getActivity().onBackPressed();
	}

	/**
	 * Any host that is not UserProfileActivity is cast to ViewContactActivity.
	 */
	public void applyValue(String value) {
		if (getActivity() instanceof UserProfileActivity) {
			((UserProfileActivity) getActivity()).setToolbarTitle(value);
		} else {
			((ViewContactActivity) getActivity()).setToolbarTitle(value);

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// These are read here, after bindViews in onCreateView, so mEditText already exists when
		// the filters and text are applied.
		mEditType = getArguments().getInt("editType");
		mScreenTitle = getArguments().getString("screenTitle");
		mOriginalValue = getArguments().getString("editValue");

		if (mEditType == 2) {
			// Status input is capped at 139 characters, which is the same limit the counter and
			// moveCursorToEnd use.
			mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					139) });
		} else {
			AppUtils.applyDefaultFilters(mEditText);
		}

		mEditText.setText(TextUtils.isEmpty(mOriginalValue) ? "" : mOriginalValue);
		moveCursorToEnd(mOriginalValue);

		AppUtils.showKeyboard(mEditText);
		applyValue(mScreenTitle);
		updateStatusList();
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before either button acts, so it doesn't stay up after the screen
		// closes.
		AppUtils.hideKeyboard(getActivity(), mEditText.getWindowToken());
		switch (v.getId()) {
		case R.id.button_cancel:
			LogUtils.debug(TAG + ", onClick(), button cancel");
			getActivity().onBackPressed();
			break;
		case R.id.button_ok:
			LogUtils.debug(TAG + ", onClick(), button OK");
			if (validateInput())
				return;

			// An unchanged value closes the screen without calling the target; if there is no
			// original value, any valid input is returned.
			if (mOriginalValue != null && mOriginalValue.equals(mEditText.getText().toString())) {
				getActivity().onBackPressed();
				return;
			}

			returnResult(mEditText.getText().toString());
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		final View layout = inflater.inflate(R.layout.edit_profile_layout, container, false);

		bindViews(layout);

		return layout;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// IME Done follows the same steps as OK. It returns true only when a result was delivered,
		// so other cases keep the editor's default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			AppUtils.hideKeyboard(getActivity(), mEditText.getWindowToken());

			if (validateInput()) {
				return false;
			}

			if (mOriginalValue != null && mOriginalValue.equals(mEditText.getText().toString())) {
				getActivity().onBackPressed();
				return false;
			}

			returnResult(mEditText.getText().toString());

			return true;
		}

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// A preset status is returned directly, skipping validateInput and the check for an
		// unchanged value.
		String value = (String) adapterView.getItemAtPosition(position);

		AppUtils.hideKeyboard(getActivity(), mEditText.getWindowToken());

		if (value != null) {
			returnResult(value);
		}

		LogUtils.debug(TAG + ", onItemClick(), " + value);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Tells the host that the editor is showing, using the same two-host cast as applyValue.
		if (getActivity() instanceof UserProfileActivity) {
			((UserProfileActivity) getActivity()).onEditFieldResumed();
		} else {
			((ViewContactActivity) getActivity()).onEditFieldResumed();
		}
	}
}
