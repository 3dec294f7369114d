/*
 * Shows a themed support-library dialog that builds one input widget per field of a
 * MessageTemplate command, titles it in a toolbar, and passes the command to a listener on submit.
 * Callers set the command and listener before the view is created. onCreate picks a style from the
 * signed-in user's theme, onCreateDialog drops the window title, and onCreateView inflates the
 * layout and runs initViews. initViews inflates an underlined Spinner for each spinner-kind field
 * and an EditText wrapped in a TextInputLayout for every other field, and stores each widget on
 * its field. Spinner options come from the field name as a JSON array or, when it is empty, from a
 * UserIntegrationProjectsRequest answered on the main looper.
 */
package com.synomex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.scroll.ResponseListener;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.MessageTemplate;
import com.synomex.request.ClientEvent;
import com.synomex.request.UserIntegrationProjectsRequest;
import com.synomex.utils.FontUtils;
import com.synomex.utils.InputValidator;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenCommandParamsDialog extends DialogFragment {

	/**
	 * Prefixes this dialog's debug log lines.
	 */
	public static final String TAG = "y";

	private LinearLayout paramsContainer;
	private Button cancelButton;
	private Button submitButton;
	private Toolbar toolbar;

	/**
	 * When no command has been set, initViews adds no widgets, leaves the toolbar untitled and
	 * submit passes null.
	 */
	private MessageTemplate command;
	private OnCommandSubmitListener listener;

	/**
	 * Returns the object elements of a JSON array string; for example
	 * "[{"value":"B"},null,{"value":"C"}]" gives two objects. Null or empty input gives an empty
	 * list, and an unparsable string is printed and also gives an empty list.
	 */
	private List<JSONObject> parseJsonArray(String source) {
		List<JSONObject> result = new ArrayList<>();
		try {
			if (TextUtils.isEmpty(source))
				return result;
			JSONArray jsonArray = new JSONArray(source);
			if (source != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					if (!jsonArray.isNull(i) && jsonArray.get(i) != null)
						result.add((JSONObject) jsonArray.get(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	private void initViews(View view) {
		paramsContainer = (LinearLayout) view
				.findViewById(R.id.paramsContainer);
		submitButton = (Button) view.findViewById(R.id.submitButton);
		toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		// Tints the toolbar icons according to the signed-in user's theme.
		ThemeUtils.applyToolbarIconTint(toolbar, AuthenticatedUser.getInstance(), getActivity());
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The command comes from the container tag set at the end of initViews; submitting
				// does not dismiss the dialog.
				MessageTemplate cmd = (MessageTemplate) paramsContainer.getTag();
				if(listener != null) listener.onSubmit(cmd);
				LogUtils.debug(TAG + ", onClick(), " + (cmd == null ? "command object is null" : cmd.getName()));
			}
		});
		cancelButton = (Button) view.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtils.debug(TAG + ", onClick(), Cancel button");
				FullScreenCommandParamsDialog.this.dismiss();
			}
		});
		if(command != null) {
			for (MessageTemplate.TemplateField f : command.getFields()) {
				if(f.isSpinnerKind()) { // add spinner view and load values if needed
					final Spinner spinner;
					// Inflated against paramsContainer without attaching, so it gets the
					// container's layout params and is attached exactly once by addView below.
					spinner = (Spinner) getActivity().getLayoutInflater().inflate(R.layout.spinner_underline, paramsContainer, false);
					JsonOptionAdapter adapter = new JsonOptionAdapter(getActivity(), R.layout.simple_spinner_item, parseJsonArray(f.getName()));
					// Drop-down rows use the platform layout, while the closed spinner uses the
					// app's own item layout.
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
					spinner.setSelection(0);
					f.setSpinner(spinner);
					paramsContainer.addView(spinner);
					// Has an effect only when the field name is empty; otherwise the inline
					// options above stay.
					loadSpinnerOptions(spinner, command, f);
				} else { // add simple edittext view
					View inputLayoutView = getActivity().getLayoutInflater()
							.inflate(R.layout.edittext_with_input_layout_view, paramsContainer, false);
					final EditText editText = (EditText) inputLayoutView.findViewById(R.id.etInput);
					TextInputLayout inputLayout = (TextInputLayout) inputLayoutView.findViewById(R.id.text_input_layout);
					inputLayout.setHint(f.getHint());
					f.setEditText(editText);
					editText.setTypeface(FontUtils.getRegularTypeface(getActivity()));
					// Uses the red selector only when a user is signed in and the theme id is 4,
					// otherwise the default selector.
					editText.setBackgroundResource(AuthenticatedUser.getInstance() != null && AuthenticatedUser.getInstance().getThemeId() == 4 ?
							R.drawable.edittext_bg_selector_red : R.drawable.edittext_bg_selector);
					editText.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// Removes compound drawables when InputValidator.check rejects the
							// text, and prints any exception thrown by the check.
							try {
								if (!InputValidator.check(s.toString()))
									editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void afterTextChanged(Editable s) {

						}
					});
					paramsContainer.addView(inputLayoutView);
				}
			}

			// The toolbar title is the group id, a space, then the command name.
			toolbar.setTitle(command.getGroup().getId() + " " + command.getName()); ;

			paramsContainer.setTag(command);
		}
	}
	/**
	 * Requests options only for fields with an empty name. The callback is delivered on the main
	 * looper; an error or null response returns early, and a JSON exception or a failure to build
	 * or fire the request is printed, leaving the spinner's items unchanged.
	 */
	private void loadSpinnerOptions(final Spinner spinner, final MessageTemplate command, final MessageTemplate.TemplateField field) {
		if(TextUtils.isEmpty(field.getName())) { // only spinners with empty source
			try {
				UserIntegrationProjectsRequest req = new UserIntegrationProjectsRequest(getActivity(), command);
				req.setLooper(Looper.getMainLooper());
				req.setListener(new ResponseListener() {
					@Override
					public void onResponse(ApiError err, Object responseObject, ClientEvent evt) {
						if (err != null)
							return;
						if (responseObject != null && spinner != null) {
							try {
								// Expects a JSONObject with a "Data" array of option objects,
								// which is re-parsed so that null entries are dropped.
								JSONArray data = ((JSONObject) responseObject).getJSONArray("Data");
								if (data == null)
									return;
								List<JSONObject> source = parseJsonArray(data.toString());
								JsonOptionAdapter adapter = (JsonOptionAdapter) spinner.getAdapter();
								// The spinner's adapter refills its shared list and notifies the
								// spinner, which redraws with the fetched options.
								adapter.replaceItems(source); // trigger update list and notify adapter
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
				req.fire();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setListener(OnCommandSubmitListener listener) {
		this.listener = listener;
	}

	public void setCommand(MessageTemplate command) {
		this.command = command;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When there is no signed-in user, -1 is passed as the theme id.
		int color = AuthenticatedUser.getInstance() == null ? -1 : AuthenticatedUser.getInstance().getThemeId();
		setStyle(STYLE_NO_TITLE, ThemeUtils.getThemeStyle(color, true));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title feature must be requested before the dialog gets its content view, which the
		// fragment sets only after this method returns.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = getActivity();
		Rect displayRectangle = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		View v = inflater.inflate(R.layout.integration_command_params_full_screen_app_compactlayout, container, false);
		// Sets the minimum width to 90% of the activity's visible frame width, e.g. 720 px gives
		// 648 px.
		v.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
		initViews(v);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Lets the keyboard resize the window and keeps it hidden when the dialog opens.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.onViewCreated(view, savedInstanceState);
	}

	public interface OnCommandSubmitListener {
		void onSubmit(MessageTemplate command);
	}

	// custom adapter for internal usage with spinner views
	public class JsonOptionAdapter extends ArrayAdapter {

		/**
		 * Layout for the closed spinner view; dropDownLayoutRes holds the popup row layout and is
		 * 0 until setDropDownViewResource is called.
		 */
		int itemLayoutRes;
		int dropDownLayoutRes;
		/**
		 * Shares the list given to super, which is why replaceItems edits it in place.
		 */
		List<JSONObject> items;

		public JsonOptionAdapter(Context context, int resource,  List<JSONObject> objects) {
			super(context, resource, objects);
			this.itemLayoutRes = resource;
			this.items = objects;
		}

		/**
		 * Inflates the layout only when convertView is null, then writes the item's "value" string
		 * in black to android.R.id.text1; errors such as a missing key are printed, and the view
		 * is still returned.
		 */
		private View createItemView(int position, View convertView, ViewGroup parent, int itemLayoutRes) {
			if (convertView == null) {
				LayoutInflater inflater =
						LayoutInflater.from(getContext());
				convertView = inflater.inflate(itemLayoutRes, parent, false);
			}
			try {
				JSONObject item = getJsonItem(position);
				TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
				tv.setTextColor(Color.BLACK);
				tv.setText(item.getString("value"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
		@Override
		public void setDropDownViewResource(int resource) {
			this.dropDownLayoutRes = resource;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return createItemView(position, convertView, parent, dropDownLayoutRes);
		}
		public int positionOf(JSONObject item) { return super.getPosition(item); }
		public JSONObject getJsonItem(int position) { return (JSONObject) super.getItem(position); }
		/**
		 * Clears and refills the shared list, then calls notifyDataSetChanged so the spinner picks
		 * up the new items.
		 */
		public void replaceItems(List<JSONObject> items) {
			this.items.clear();
			this.items.addAll(items);
			notifyDataSetChanged();
		}

		@Override
		public Context getContext() {
			return super.getContext();
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public Object getItem(int position) {
			return getJsonItem(position);
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		@Override
		public int getPosition(Object item) {
			// Casts the argument to JSONObject, so passing any other type throws
			// ClassCastException.
			return positionOf((JSONObject) item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createItemView(position, convertView, parent, itemLayoutRes);
		}

	}
}
