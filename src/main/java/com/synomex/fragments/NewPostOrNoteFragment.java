/*
 * Hosts a rich-text editor for writing a new post (type 1) or note (type 2), or editing an
 * existing note (type 3), next to a read-only TextView preview that mirrors the editor's HTML.
 * onCreate reads type, recipient and the editVisible flag from the arguments, and setupView builds
 * the editor, its formatting toolbar and the preview. The options menu then routes to
 * submitPostOrNote for new items or to loadArguments for saving an edited note. When editVisible
 * is true the preview is shown and the editor hidden; the floating button switches back to
 * editing. Link insertion goes through JavaScript: a toolbar tap asks the page for its selection,
 * EditorJsBridge receives it and opens showLinkDialog on the UI thread.
 */
package com.synomex.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.cp.colorpicker.ColorPickerDialog;
import com.github.clans.fab.FloatingActionButton;
import com.synomex.BaseActivity2;
import com.synomex.SendToCompActivity;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.model.MessageText;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.richeditor.RichEditor;
import jp.wasabeef.richeditor.RichEditor.Type;
import com.synomex.utils.ThemeUtils;

public class NewPostOrNoteFragment extends ChatMessageFragment {

	/**
	 * Kind of screen: 1 new post, 2 new note, 3 edit note. It defaults to 1 when arguments exist
	 * without the key, and stays 0 when there are no arguments at all.
	 */
	private int type;

	AlertDialog.Builder linkDialogBuilder;

	EditText linkTitleEdit;

	EditText linkUrlEdit;

	Menu menu;

	private RichEditor editor;

	private Contact2 userDetails;

	TextView viewText;

	private LinearLayout richLayout;

	private HorizontalScrollView editScrollView;

	/**
	 * Starting colour offered each time the picker opens; picked colours go straight to the editor
	 * and are not stored here.
	 */
	int textColor = Color.YELLOW;

	private LinearLayout editLayout;

	private FloatingActionButton editFab;

	private FrameLayout viewLayout;

	/**
	 * True means preview mode, with the editor and toolbar hidden and the preview shown; false
	 * means editing. It is saved under "isEditVisible" so it survives recreation.
	 */
	private boolean editVisible;

	/**
	 * Static, so one list is shared by every instance and outlives any single fragment. The bold,
	 * italic, strikethrough and underline buttons add and remove entries, but nothing in this
	 * class reads it.
	 */
	public static ArrayList<Type> activeFormats = new ArrayList<RichEditor.Type>();

	public static NewPostOrNoteFragment newInstance(Bundle args) {
		NewPostOrNoteFragment fragment = new NewPostOrNoteFragment();
		fragment.setArguments(args);
		return fragment;
	}

	// Saves the edited note content when it changed (edit note type only)
	private void loadArguments() {
		// Runs only for type 3. The inherited content holds the note's original HTML, so an
		// unchanged editor returns without writing anything.
		if (type == 3) {
			if (TextUtils.equals(content, editor.getHtml().toString())) {
				return;
			}

			// Wraps the new HTML with the inherited messageType and messageId, replaces the
			// content of the existing message, and hands that message to ChatManager to update.
			MessageText txt = MessageText.create(messageType, messageId, editor.getHtml().toString());
			message.setContent(txt);
			ChatManager.getInstance(getAppContext()).updateMessage(message);
		}
	}

	/**
	 * Reads the editor HTML, rejects blank content, then either forwards it to SendToCompActivity
	 * or sends it directly to userDetails. msgType is 8 for posts or 9 for notes.
	 */
	private void sendMessage(int msgType) {

		String messageContent = editor.getHtml().toString();

		if (AppUtils.isBlank(messageContent)) {
			// Type 9 gets the empty-note text and anything else the empty-post text; the screen
			// stays open so the user can keep typing.
			AppUtils.showToast(getAppContext(), msgType == 9 ? R.string.empty_note_msg : R.string.empty_post_msg);
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putInt("extra_type", msgType);
		bundle.putString("extra_messageContent", messageContent);

		// Without a recipient, only the type and HTML are passed on in the bundle, and no network
		// check happens here.
		if (userDetails == null) {
			SendToCompActivity.start(getActivity(), bundle);
		} else {
			// check if network available
			if (!AppUtils.isNetworkAvailable(getAppContext())) {
				// show not connected message
				AppUtils.showToast(getAppContext(), R.string.network_connection_unavailable);
				return;
			}

			// Addresses the message to the contact's server name when it has one, otherwise to its
			// user id, and passes the same flag along.
			ChatMessage message = ChatManager.getInstance(getAppContext()).createMessage(messageContent, userDetails.hasServerName() ? userDetails.getServerName() : userDetails.getUserId(), msgType,
					userDetails.hasServerName());

			Map<String, ChatMessage> messages = new HashMap<String, ChatMessage>();
			// A null message leaves the map empty, so nothing is sent, yet the activity still
			// finishes below.
			if (message != null) {
				messages.put(message.getMessageId(), message);
			}

			if (messages.size() > 0) {
				ChatManager.getInstance(getAppContext()).sendMessages(messages);
			}
		}
		// Reached on both paths. Only blank content or a missing network returns earlier and keeps
		// the screen open.
		getActivity().finish();

	}

	private void placeCursorAtEnd(EditText editText) {
		Editable editable = editText.getText();
		// Collapses the selection to a caret after the last character, for example position 5 for
		// "hello", so typing appends.
		Selection.setSelection(editable, editable.length());
		editText.requestFocus();
	}

	/**
	 * Maps the screen type to a message type, 1 to 8 and 2 to 9. Type 3 or 0 returns without
	 * sending because edits are saved through loadArguments instead.
	 */
	protected void submitPostOrNote() {
		int msgType;

		// type 1 is a new post, type 2 a new note
		switch (type) {
		case 1:
			msgType = 8;
			break;

		case 2:
			msgType = 9;
			break;

		default:
			return;
		}

		// Hides the keyboard before sendMessage, which may finish the activity or start another
		// one.
		AppUtils.hideKeyboard(getActivity(), editor.getWindowToken());// hide keyboard
		sendMessage(msgType);

	}

	/**
	 * Registered on the editor under the JavaScript name "Android", so page scripts can call its
	 * annotated methods.
	 */
	public class EditorJsBridge {

		Context context;

		EditorJsBridge(Context c) {
			context = c;
		}

		@JavascriptInterface
		public void spaceDetected(final String value) {
		}

		/**
		 * Receives the page's selected text, which is empty when nothing is selected. JavaScript
		 * bridge calls do not arrive on the UI thread, so the dialog is posted there.
		 */
		@JavascriptInterface
		public void getTitleforLink(final String title) {
			// The fragment may already be detached when the page calls back, in which case there
			// is no activity to show a dialog in.
			if (getActivity() == null) {
				return;
			}

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showLinkDialog(title);
				}
			});

		}
	}

	/**
	 * Builds the link dialog. A non-empty selection is prefilled and locked as the title and the
	 * cursor goes to the URL field; otherwise the title stays editable and gets the cursor.
	 */
	public void showLinkDialog(String linkTitle) {
		linkDialogBuilder = new AlertDialog.Builder(getActivity());
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View linkDialogView = layoutInflater.inflate(R.layout.link_dialog_items, null);
		linkDialogBuilder.setView(linkDialogView);
		linkTitleEdit = (EditText) linkDialogView.findViewById(R.id.et_linktitle);
		linkUrlEdit = (EditText) linkDialogView.findViewById(R.id.et_linkurl);
		linkTitleEdit.setText(linkTitle);
		linkTitleEdit.setEnabled(TextUtils.isEmpty(linkTitle));
		EditText editTextToReceiveCursor = TextUtils.isEmpty(linkTitle) ? linkTitleEdit : linkUrlEdit;
		placeCursorAtEnd(editTextToReceiveCursor);
		// OK button inserts the link into the editor
		linkDialogBuilder.setTitle("Insert Link..").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			// Reads both fields through the member references set above and inserts the link at
			// the editor's current position; empty fields are passed through unchanged.
			public void onClick(DialogInterface dialog, int id) {
				String linkTitle = linkTitleEdit.getText().toString();
				String linkUrl = linkUrlEdit.getText().toString();
				editor.insertLink(linkUrl, linkTitle);
			}
		});
		// Cancel button closes the dialog
		linkDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// The dialog is built as not cancelable, so only OK or Cancel can close it.
		AlertDialog alertDialog = linkDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are read first so that a saved editVisible below overrides the one from the
		// arguments.
		readArguments();
		if (savedInstanceState != null && savedInstanceState.containsKey("isEditVisible")) {
			editVisible = savedInstanceState.getBoolean("isEditVisible");
		}

		// Preview mode keeps the keyboard hidden; edit mode asks for it to be shown as soon as the
		// window opens.
		getActivity().getWindow()
				.setSoftInputMode(editVisible ? WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_note_or_post_fragment, container, false);
		setupView(view);
		// Applies the enabled state and the layout visibility for the current editVisible, after
		// setupView has created the views it touches.
		updateEditMode();

		return view;
	}

	@Override
	public void setupView(View v) {
		editLayout = (LinearLayout) v.findViewById(R.id.edit_Layout);
		editScrollView = (HorizontalScrollView) v.findViewById(R.id.editScrollView);
		viewText = (TextView) v.findViewById(R.id.viewPostorNote);

		viewLayout = (FrameLayout) v.findViewById(R.id.viewPostOrNoteLayout);
		editFab = (FloatingActionButton) v.findViewById(R.id.fabButtonEditNote);

		viewText.setMovementMethod(LinkMovementMethod.getInstance());
		viewText.setLinksClickable(true);
		viewText.setClickable(true);

		final String tag = (String) v.getTag();

		richLayout = (LinearLayout) v.findViewById(R.id.richLayout);
		// The editor is created in code and added to richLayout rather than inflated, so every
		// later access goes through this field.
		editor = new RichEditor(getActivity());
		richLayout.addView(editor);

		ThemeUtils.applyFabTheme(getActivity(), editFab, AuthenticatedUser.getInstance());

		editor.setOnDecorationChangeListener(new RichEditor.OnDecorationStateListener() {
			@Override
			public void onStateChangeListener(String text, List<Type> types) {
			}
		});

		editor.setPadding(16, 8, 16, 8);
		// Must be registered for the insert-link script below to reach getTitleforLink.
		editor.addJavascriptInterface(new EditorJsBridge(getActivity()), "Android");

		// Both the preview and the editor start from the inherited content, with null treated as
		// an empty string.
		viewText.setText(AppUtils.fromHtml(AppUtils.emptyIfNull(content)));
		editor.setHtml(AppUtils.emptyIfNull(content));

		// Every edit re-renders the preview from the editor's HTML, so switching to preview mode
		// never shows stale text.
		editor.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
			@Override
			public void onTextChange(String text) {
				viewText.setText(AppUtils.fromHtml(AppUtils.emptyIfNull(text)));
			}
		});

		v.findViewById(R.id.action_txt_color).setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showColorPicker(false);
			}
		});

		// The button's tag holds its on or off state, starting at false. On the first tap false
		// becomes true, the background darkens to 232 grey and BOLD is added; the next tap
		// reverses this with 245 grey. The editor is toggled on every tap either way.
		final ImageButton bold = (ImageButton) v.findViewById(R.id.action_bold);
		bold.setTag(false);
		bold.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (Boolean.parseBoolean(v.getTag().toString())) {
					v.setTag(false);
					v.setBackgroundColor(Color.rgb(245, 245, 245));
					activeFormats.remove(Type.BOLD);
				} else {
					v.setTag(true);
					v.setBackgroundColor(Color.rgb(232, 232, 232));
					activeFormats.add(Type.BOLD);
				}

				editor.setBold();
			}
		});

		final ImageButton italic = (ImageButton) v.findViewById(R.id.action_italic);
		italic.setTag(false);
		italic.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Boolean.parseBoolean(v.getTag().toString())) {
					v.setTag(false);
					v.setBackgroundColor(Color.rgb(245, 245, 245));
					activeFormats.remove(Type.ITALIC);
				} else {
					v.setTag(true);
					v.setBackgroundColor(Color.rgb(232, 232, 232));
					activeFormats.add(Type.ITALIC);
				}
				editor.setItalic();
			}
		});

		final ImageButton strike = (ImageButton) v.findViewById(R.id.action_strikethrough);
		strike.setTag(false);
		strike.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Boolean.parseBoolean(v.getTag().toString())) {
					v.setTag(false);
					v.setBackgroundColor(Color.rgb(245, 245, 245));
					activeFormats.remove(Type.STRIKETHROUGH);
				} else {
					v.setTag(true);
					v.setBackgroundColor(Color.rgb(232, 232, 232));
					activeFormats.add(Type.STRIKETHROUGH);
				}
				editor.setStrikeThrough();
			}
		});

		final ImageButton underline = (ImageButton) v.findViewById(R.id.action_underline);
		underline.setTag(false);
		underline.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Boolean.parseBoolean(v.getTag().toString())) {
					v.setTag(false);
					v.setBackgroundColor(Color.rgb(245, 245, 245));
					activeFormats.remove(Type.UNDERLINE);
				} else {
					v.setTag(true);
					v.setBackgroundColor(Color.rgb(232, 232, 232));
					activeFormats.add(Type.UNDERLINE);
				}
				editor.setUnderline();
			}
		});

		final ImageButton indentButton = (ImageButton) v.findViewById(R.id.action_indent);

		indentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editor.setIndent();

			}
		});

		final ImageButton outdentButton = (ImageButton) v.findViewById(R.id.action_outdent);

		outdentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editor.setOutdent();

			}
		});

		final ImageButton txt_align_left = (ImageButton) v.findViewById(R.id.action_align_left);
		txt_align_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editor.setAlignLeft();
			}
		});

		final ImageButton txt_align_center = (ImageButton) v.findViewById(R.id.action_align_center);
		txt_align_center.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editor.setAlignCenter();
			}
		});

		final ImageButton txt_align_right = (ImageButton) v.findViewById(R.id.action_align_right);
		txt_align_right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editor.setAlignRight();
			}
		});

		final ImageButton insert_hyperlink = (ImageButton) v.findViewById(R.id.action_insert_link);
		insert_hyperlink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Runs a script in the editor page that passes the current selection text to the
				// bridge, which then opens the link dialog.
				editor.loadUrl("javascript:Android.getTitleforLink(window.getSelection().toString());");
			}
		});

		final ImageButton bullets = (ImageButton) v.findViewById(R.id.action_list_bullets);
		bullets.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editor.setBullets();
			}
		});

		final ImageButton numbers = (ImageButton) v.findViewById(R.id.action_numbering_bullets);
		numbers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editor.setNumbers();
			}
		});

		ImageButton undo = (ImageButton) v.findViewById(R.id.action_undo);
		undo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editor.undo();
			}
		});

		ImageButton redo = (ImageButton) v.findViewById(R.id.action_redo);
		redo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editor.redo();
			}
		});

		editFab.setOnClickListener(editFabClickListener);
		// Initial visibility follows editVisible: preview mode hides the editor, its container and
		// the toolbar scroller, and shows the preview.
		richLayout.setVisibility(editVisible ? View.GONE : View.VISIBLE);
		editScrollView.setVisibility(editVisible ? View.GONE : View.VISIBLE);
		editor.setVisibility(editVisible ? View.GONE : View.VISIBLE);
		viewLayout.setVisibility(editVisible ? View.VISIBLE : View.GONE);

		editor.focusEditor();

	}

	/**
	 * Defaults to the new-post title, which also covers type 0 and any unknown type.
	 */
	protected int getTitleResId() {
		int titleRes = R.string.title_new_post;
		switch (type) {
		case 2:
			titleRes = R.string.title_new_note;
			break;

		case 1:
			titleRes = R.string.title_new_post;
			break;
		case 3:
			titleRes = R.string.title_edit_note;
			break;
		}
		return titleRes;
	}

	/**
	 * The title is set here because the host activity and its action bar exist by this point. The
	 * cast requires the host to be a BaseActivity2.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// update action bar title
		setActionBarTitle();
	}

	private void setActionBarTitle() {
		int titleRes = getTitleResId();
		((BaseActivity2) getActivity()).getSupportActionBar().setTitle(titleRes);
	}

	private void readArguments() {
		if (getArguments() == null) {
			return;
		}

		// The type defaults to 1, the recipient to null, which routes sending through
		// SendToCompActivity, and editVisible to false.
		type = getArguments().containsKey("extra_type") ? getArguments().getInt("extra_type") : 1;
		userDetails = getArguments().containsKey("extra_user_details") ? (Contact2) getArguments().getParcelable(
				"extra_user_details") : null;
		editVisible = getArguments().containsKey("isEditVisible") ? getArguments().getBoolean("isEditVisible") : false;
	}

	private void updateEditMode() {
		// The editor is disabled while the preview is shown, so it cannot take input while it is
		// hidden.
		editor.setEnabled(!editVisible);

		viewLayout.setVisibility(editVisible ? View.VISIBLE : View.GONE);
		richLayout.setVisibility(editVisible ? View.GONE : View.VISIBLE);
	}

	/**
	 * Switches to edit mode: it shows the editor, toolbar and container, hides the preview,
	 * enables the editor, toggles the keyboard and focuses the editor.
	 */
	private View.OnClickListener editFabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// editVisible is cleared and the send item shown only once the menu exists; the view
			// switch below happens either way.
			if (menu != null) {
				editVisible = false;
				menu.findItem(R.id.menu_send).setVisible(true);
			}

			editor.setVisibility(View.VISIBLE);
			editScrollView.setVisibility(View.VISIBLE);
			richLayout.setVisibility(View.VISIBLE);
			viewText.setVisibility(View.GONE);
			viewLayout.setVisibility(View.GONE);

			editor.setEnabled(true);

			AppUtils.toggleSoftKeyboard(getAppContext(), 0, 0);
			editor.focusEditor();
		}

	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// All three items start hidden. Type 3 shows send only in edit mode, while the new-post
		// and new-note types show next instead.
		inflater.inflate(R.menu.post_or_note_menu, menu);
		menu.findItem(R.id.action_search).setVisible(false);
		menu.findItem(R.id.menu_next).setVisible(false);

		menu.findItem(R.id.menu_send).setVisible(false);

		// Kept so the floating button's listener can reveal the send item later.
		this.menu = menu;

		if (type == 3) {
			menu.findItem(R.id.menu_send).setVisible(!editVisible);
		} else {
			menu.findItem(R.id.menu_next).setVisible(true);
		}

		// With a direct recipient, next sends at once rather than moving to another screen, so it
		// is retitled as save.
		if (userDetails != null) {
			menu.findItem(R.id.menu_next).setTitle(R.string.save_btn);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The tracking label says "Note" only for type 2; types 1 and 3 are both logged as "Post".
		LogUtils.trackAction("NewPostOrNoteMessageFragment, onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, true) + " "
				+ (type == 2 ? "Note" : "Post"));

		switch (item.getItemId()) {
		case R.id.menu_next:
			submitPostOrNote();
			break;

		case R.id.menu_send:
			// Saves the edited note only if its HTML changed, then closes the screen.
			loadArguments();
			getActivity().finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate, where it overrides the value from the arguments.
		outState.putBoolean("isEditVisible", editVisible);
	}
	
	/**
	 * The toolbar passes false for alphaSupport. A picked colour is applied to the editor text,
	 * and cancelling changes nothing.
	 */
	void showColorPicker(final boolean alphaSupport) {
		ColorPickerDialog.OnColorPickerListener listener = new ColorPickerDialog.OnColorPickerListener() {
			public void onCancel(ColorPickerDialog dlg) {

			}

			public void onColorPicked(ColorPickerDialog dlg, int color) {
				editor.setTextColor(color);
			}
		};

		ColorPickerDialog cpd = new ColorPickerDialog(getActivity(), textColor, alphaSupport, listener);
		cpd.show();
	}
}
