/*
 * Shows the signed-in user's recent conversations in a RecyclerView fed by a CursorLoader, and
 * reacts to taps, long presses and photo taps on each row. The fragment is used both as the normal
 * chat list and as a picker inside ForwardActionActivity, where a tap forwards, shares or filters
 * instead of opening the chat; which of these happens depends on the state that readArguments
 * copies from the fragment arguments in onCreate. Broadcast receivers registered in onResume and
 * removed in onPause post messages to a Handler, which reloads the list through refreshChats. Long
 * presses open an options dialog whose label text is turned back into an action code by
 * menuOptionToAction.
 */
package com.synomex.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alphabiov3.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.synomex.ForwardActionActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.ViewContactActivity;
import com.synomex.adapter.RecentChatAdapter;
import com.synomex.broadcastreceiver.PresenceStatusReceiver;
import com.synomex.database.DatabaseContract;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.model.config.AppDefaults;
import com.synomex.model.Group;
import com.synomex.model.RecentChat;
import com.synomex.model.UserContact;
import com.synomex.scroll.RecyclerClickHelper;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupService;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ShareUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecentChatFragment extends BaseSearchFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		GroupService.GroupCallback {
	
	public static final String LOG_TAG = "";
	
	private RecyclerView recyclerView;
	private View emptyLayout;
	private TextView emptyText;
	private RecentChatAdapter chatAdapter;
	private ChatUpdateReceiver chatReceiver;
	private PresenceStatusReceiver typingReceiver;
	private SearchView searchView;
	private AlertDialog chatOptionsDialog;
	
	/**
	 * Forward, share and filter state below is filled once by readArguments and read only when a
	 * row is tapped inside ForwardActionActivity.
	 */
	private String groupName;
	private int forwardContentType;
	private String groupUniKey;
	private boolean isShareWith, shareWithMultiple;
	private String forwardMessage, forwardCommandMessage;
	/**
	 * Stays -1 unless the arguments carry "extra_action", because readArguments falls back to the
	 * current value.
	 */
	private int pendingAction = -1;
	private boolean isUserIds;
	private Uri shareFileUri;
	private String shareText;
	private ArrayList<Uri> shareFileUris;
	private int shareFileType;
	private ArrayList<Integer> forwardMessageIds;

	private boolean isFilterWith;
	private boolean isGroupWith;
	private boolean isGroupOnly;
	boolean showValidUsers;
	private boolean hideUserIds;
	private String userIdsFilter;

	/**
	 * Turns an options-dialog label back into an action code for handleContextMenuClick: 1 shows
	 * info, 2 leaves or deletes a group or broadcast list, 3 clears a one-to-one chat, 4 emails
	 * the conversation. The strings must match the resources that buildOptionsAdapter adds, or the
	 * pick maps to -1 and nothing happens. For example, a tap on the leave_broadcast label returns
	 * 2, which leads to confirmDeleteGroup.
	 */
	private int menuOptionToAction(String menuText) {
		if(menuText== null) {
			return -1;
		}
		else if (menuText.equalsIgnoreCase(getString(R.string.delete_and_exit_group)) 
				|| menuText.equalsIgnoreCase(getString(R.string.leave_group))
				|| menuText.equalsIgnoreCase(getString(R.string.delete_broadcast_list))
				|| menuText.equalsIgnoreCase(getString(R.string.leave_broadcast))) {
			return 2;
		}
		else if (menuText.equalsIgnoreCase(getString(R.string.menu_group_info)) || menuText.equalsIgnoreCase(getString(R.string.menu_contact_info))) {
			return 1;
		}
		else if (menuText.equalsIgnoreCase(getString(R.string.menu_delete_chat))) {
			return 3;
		}
		else if (menuText.equalsIgnoreCase(getString(R.string.email_conversation))) {
			return 4;
		}
		return -1;
	}

	public final static BaseSearchFragment newInstance(Context context) {
		return new RecentChatFragment();
	}

	public final static BaseSearchFragment newInstanceWithArgs(Context context, Bundle args) {
		RecentChatFragment chatFragment = new RecentChatFragment();
		chatFragment.setArguments(args);
		return chatFragment;
	}
	
	/**
	 * Does nothing for a null contact or for -1, the code menuOptionToAction returns for an
	 * unknown label.
	 */
	private void handleContextMenuClick(Contact2 contact, int actionType) {
		
		if (contact == null || actionType == -1) {
			return;
		}
		
		LogUtils.debug(LOG_TAG + ",handleContextMenuClickEvent(), " + actionType);
		
		switch (actionType) {
		case 1:
			/*
			 * Check if its a group object.If its group,we need not perform
			 * the privacy check.
			 */
			if ((contact.hasServerName())
					|| (!TextUtils.isEmpty(contact.getUserId()) && UserContact
							.isPrivacyAllowed(
									contact.getPrivacyAbout(),
									contact.isWhiteListed()))) {
				openContactDetails(contact);
			}
			break;
			
		case 2:
			confirmDeleteGroup(contact.getServerName());
			break;
			
		case 3:
			confirmClearChat(contact.getUserId(),contact.hasServerName());
			break;
			
		case 4:
			
			// Emailing may attach media, so storage read and write access is requested first; the
			// attachment dialog opens only when both are granted, and a denial does nothing.
			new TedPermission(getActivity()).setPermissionListener(
					new PermissionListener() {
						@Override
						public void onPermissionGranted() {
							showAttachmentDialog(getActivity(),
									R.string.alert_attach_media, contact);
						}

						@Override
						public void onPermissionDenied(ArrayList<String> deniedPermissions) {
						}
					})
					.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE)
					.check();
			break;
		}
	}

	/**
	 * The contact is put in a Bundle under "extra_user_details", and openContactView then stores
	 * that whole Bundle as an extra under the same key, so the receiving activity gets the contact
	 * one level down.
	 */
	private void openContactDetails(Contact2 contactInfo) {
		Bundle args = new Bundle();
		args.putParcelable("extra_user_details", contactInfo);
		openContactView(args);
	}

	public void openContactView(Bundle args) {
		Intent contactintent = new Intent(getActivity(), ViewContactActivity.class);
		contactintent.putExtra("extra_user_details", args);
		startActivity(contactintent);
	}

	/**
	 * Contact2.fromCursor fills the shared fields; for rows whose chatType is "group" this
	 * overwrites them with the group columns. Some group values are kept in fields with other
	 * names: isPublic goes into isChecked, startMuteTime into timestamp and muteForTimeType into
	 * syncState. For user rows only photoUri is read.
	 */
	private void populateUserFromCursor(Contact2 contact ,Cursor cursor) {
		String type=cursor.getString(
				cursor.getColumnIndex("chatType"));
		if(TextUtils.equals(type, "group")) {
			contact.serverName = cursor.getString(
					cursor.getColumnIndex("groupId"));
			contact.name = cursor.getString(
					cursor.getColumnIndex("groupName"));
			contact.allowedTransmissionMediums=cursor.getString(cursor
					.getColumnIndex("allowedTransmissionMediumTypes"));
			contact.profileThumbUrl=cursor.getString(
					cursor.getColumnIndex("groupProfileThumbURL"));
			contact.profileKey = cursor.getString(
					cursor.getColumnIndex("groupProfileKey"));
			contact.photoUri = cursor.getString(
					cursor.getColumnIndex("groupProfilePic"));
			contact.isChecked=Boolean.parseBoolean(cursor.getString(cursor
					.getColumnIndex("isPublic")));
			contact.timestamp=cursor.getLong(cursor
					.getColumnIndex("startMuteTime"));
			contact.syncState=cursor.getInt(cursor
					.getColumnIndex("muteForTimeType"));
		} else {
			contact.photoUri = cursor.getString(cursor
					.getColumnIndex("photoUri"));
		}
	}

	/**
	 * Called from onResume and paired with the unregister in onPause. A new instance is made on
	 * each resume, so the field always holds the one onPause must unregister.
	 */
	private void registerChatReceiver() {
		chatReceiver = new ChatUpdateReceiver(handler);
		IntentFilter chatfilter = new IntentFilter();
		chatfilter.addAction("${applicationId}.ACTION_NEW_CHAT_MESSAGE");
		chatfilter.addAction("${applicationId}.ACTION_UPDATE_PROFILE");
		chatfilter.addAction("${applicationId}.ACTION_UPDATE_MESSAGE_STATUS");
		getActivity().registerReceiver(chatReceiver, chatfilter);
	}

	private void registerTypingReceiver() {
		typingReceiver = new PresenceStatusReceiver(handler);
		IntentFilter typingfilter = new IntentFilter(
				"${applicationId}.ACTION_SHOW_TYPING_STATUS");
		getActivity().registerReceiver(typingReceiver, typingfilter);
	}

	/**
	 * Each key falls back to a default when absent: null, 0, -1, false or an empty string, except
	 * pendingAction, which keeps its current value. onCreate calls this only when arguments exist.
	 */
	private void readArguments() {
		
		Bundle arguments = getArguments();
		
		forwardMessage = arguments.containsKey("extra_fwd_msg") ? 
				arguments.getString("extra_fwd_msg") : null;
		
		forwardContentType = arguments.containsKey("extra_content_type") ? 
				arguments.getInt("extra_content_type") : 0;
		
		showValidUsers = arguments.containsKey("extra_show_valid_user") ? 
				arguments.getBoolean("extra_show_valid_user") : false;
		
		forwardMessageIds = arguments.containsKey("extra_forward_msg_id") ? 
				arguments.getIntegerArrayList("extra_forward_msg_id") : null;
		
		groupUniKey = arguments.containsKey("extra_group_unikey") ? 
				arguments.getString("extra_group_unikey") : "";
		
		groupName = arguments.containsKey("extra_group_name") ? 
				arguments.getString("extra_group_name") : "";
		
		isShareWith = arguments.containsKey("extra_is_share_with") ? 
				arguments.getBoolean("extra_is_share_with") : false;
				
		shareWithMultiple = arguments.containsKey("extra_share_with_multiple") ? 
				arguments.getBoolean("extra_share_with_multiple") : false;
				
		// The same key is read both as a list and as a single Uri; the tap handlers use the list
		// when shareWithMultiple is set and the single Uri otherwise.
		shareFileUris = arguments.containsKey("extra_share_file_path") ? 
				arguments.getParcelableArrayList("extra_share_file_path") : null;
				
		shareFileUri = arguments.containsKey("extra_share_file_path") ? 
				(Uri) arguments.getParcelable("extra_share_file_path") : null;
				
		shareFileType = arguments.containsKey("extra_share_file_type") ? 
				arguments.getInt("extra_share_file_type") : -1;
				
		shareText = arguments.containsKey("extra_share_text_message") ? 
				arguments.getString("extra_share_text_message") : "";
				
		pendingAction = arguments.containsKey("extra_action") ? 
				arguments.getInt("extra_action") : pendingAction;
						
		isFilterWith = arguments.containsKey("extra_is_filter_with") ? 
				arguments.getBoolean("extra_is_filter_with") : false;
						
		isGroupWith = arguments.containsKey("extra_is_group_with") ? 
				arguments.getBoolean("extra_is_group_with") : false;
						
		isGroupOnly = arguments.containsKey("extra_is_group_only") ? 
				arguments.getBoolean("extra_is_group_only") : false;
				
		isUserIds = arguments.containsKey("extra_is_user_ids") ? 
				arguments.getBoolean("extra_is_user_ids") : false;
						
		hideUserIds = arguments.containsKey("extra_is_hide_user_ids") ? 
				arguments.getBoolean("extra_is_hide_user_ids") : false;
						
		userIdsFilter = arguments.containsKey("extra_user_ids") ? 
				arguments.getString("extra_user_ids") : "";
						
		forwardCommandMessage = arguments.containsKey("extra_fwd_command_msg") ? 
				arguments.getString("extra_fwd_command_msg") : null;
	}

	/**
	 * The admin flag is read before the dialog opens. On confirm an admin removes the group
	 * through removeGroup, while any other member uses deleteGroup; both report back to this
	 * fragment's GroupCallback methods.
	 */
	private void confirmDeleteGroup(String groupId) {
		final Group group = Group.findByGroupId(groupId);
		final boolean isAdminUser = group.isAdmin();
		String message = String.format(getResources().getString(
				GroupInfoFragment.getExitMessageRes(group)), group.groupName);
		AppUtils.showConfirmDialog(getActivity(),message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				LogUtils.debug(LOG_TAG + ",deleteAndExitGroup() : onClick(), " + (group == null ? 
						"Group object is null" : ""));
			
				if(isAdminUser) {					
					/*
					 * remove api
					 */
					GroupService.getInstance().removeGroup(groupId,RecentChatFragment.this);			
				}
				else {
					/*
					 * delete api
					 */
					GroupService.getInstance().deleteGroup(groupId,RecentChatFragment.this);
				}
				dialog.dismiss();
			}
		});

	}

	/**
	 * On confirm the stored history for the user or group is deleted and its unread count set to 0
	 * before the loader is rerun, so the reloaded row shows neither old messages nor an old badge.
	 */
	private void confirmClearChat(final String userId,final boolean clearGroup) {
		AppUtils.showConfirmDialog(getActivity(), R.string.alert_clear_chat,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						LogUtils.debug(LOG_TAG + ",onClick(), OK");
						ChatMessage.deleteSelectedUsersChatHistory(getAppContext(), userId, clearGroup);
						RecentChat.setUnreadCountForUser(getAppContext(), 0, userId);
						// Refresh the chats again after conversation has been deleted
						initOrRestartLoader(true, 6, RecentChatFragment.this);
						dialog.dismiss();
					}
				});
	}

	/**
	 * Must run after onCreateView has bound recyclerView. The adapter starts with no cursor and
	 * gets one when onLoadFinished passes the first load to showCursorData.
	 */
	private void setupList() {

		recyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		// Add the adapter
		chatAdapter = new RecentChatAdapter(getActivity(), null);
		chatAdapter.setCallback(itemListener);
		recyclerView.setAdapter(chatAdapter);
		// Load the data
		initOrRestartLoader(false, 6, this);

	}

	/**
	 * Row, long-press and photo taps from the RecyclerView arrive here; the AdapterView callbacks
	 * further down repeat the same logic, so a change to one should be made in both.
	 */
	private RecyclerClickHelper.ItemClickListener itemListener = new RecyclerClickHelper.ItemClickListener() {

		@Override
		public void onItemClick(View view, int position) {
			if (chatAdapter == null) {
				return;
			}
			// Builds the contact from the row at the tapped position; any exception thrown while
			// reading it or starting the next screen is printed and swallowed.
			Cursor cur = chatAdapter.getCursorAt(position);
			if (cur != null) {
				try {
					final Contact2 contact = Contact2.fromCursor(cur);
					populateUserFromCursor(contact, cur);
					final Bundle args = new Bundle();
					args.putParcelable("extra_user_details", contact);
					// As a picker, one branch is taken in this order: forward the selected message
					// ids after confirmation, share content, forward a search result, return the
					// contact as a file filter, or open a chat with a command message. If none
					// applies the tap does nothing.
					if (getActivity() instanceof ForwardActionActivity) {
						if (forwardMessageIds != null && !forwardMessageIds.isEmpty()) {
							String message = String.format(getResources().getString(
									R.string.forward_dialog_message), contact.name);
							AppUtils.showConfirmDialog(getActivity(), message,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// A group is addressed by its serverName and a user by
											// its userId, and the boolean tells the chat manager
											// which one it is.
											ChatManager.getInstance(
													getAppContext()).forwardMessagesById(
													forwardMessageIds,
													contact.hasServerName() ? contact.serverName
															: contact.userId,
													contact.hasServerName());
											((ForwardActionActivity) getActivity()).returnUserResult(
													getActivity(), contact);
										}
									});

						} else {
							if (isShareWith) {
								if (shareWithMultiple) {
									ForwardActionActivity.shareMultipleItems(
											getActivity(), contact,
											shareText, shareFileUris,
											shareFileType);
								} else {
									ForwardActionActivity.shareSingleItem(
											getActivity(), contact,
											shareText,
											shareFileUri, shareFileType);
								}

							} else if(forwardMessage!=null) {
								((ForwardActionActivity) getActivity()).forwardSearchMessage2(
										forwardMessage, forwardContentType, contact);
							} 
							else if(isFilterWith && getActivity() instanceof ForwardActionActivity) {
								Intent intent = new Intent();
								intent.putExtra("extra_file_filter_by", contact);
								getActivity().setResult(Activity.RESULT_OK, intent);
								getActivity().finish();
							} else if(forwardCommandMessage != null) {
								((ForwardActionActivity) getActivity()).openChat(
										forwardCommandMessage, contact);
							}
						}

					} else{
						// Outside the picker the tap opens the conversation and passes the row's
						// unread count along.
						args.putInt("extra_unread_msg_count", cur
								.getInt(cur.getColumnIndex("unreadCount")));
						UserCommunicationActivity.open(getActivity(), args);
						LogUtils.debug(LOG_TAG
								+ ",onItemClick(), "
								+ (contact == null ? "userInfo object is null"
										: ""));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		public void onItemLongClick(View view, int position) {
			LogUtils.debug(LOG_TAG + ",onItemLongClick(), " + position);
			if (getActivity() instanceof ForwardActionActivity) {
				return;
			}
			try {
				Cursor cursor = chatAdapter.getCursorAt(position);
				showChatOptions(cursor);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPhotoClick(View view, int position) {
			if (chatAdapter == null) {
				return;
			}
			Cursor cursor = chatAdapter.getCursorAt(position);
			try {
				// With photo preview disabled a photo tap acts like a normal row tap; otherwise
				// the photo dialog opens with the contact and its unread count.
				if(AppUtils.isPhotoPreviewDisabled() || AppUtils.isPhotoPreviewDisabled()) {
					onItemClick(view, position);
				} else {
					if (cursor != null) {
						Contact2 contactSession = Contact2.fromCursor(cursor);
						populateUserFromCursor(contactSession, cursor);
						if (contactSession == null) {
							return;
						}
						PhotoViewDialog.show(
								getActivity(), contactSession,
								cursor.getInt(cursor.getColumnIndex("unreadCount")));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Created when the fragment is constructed, so it posts to that thread's looper. Codes 10, 20
	 * and 30 come from ChatUpdateReceiver; typingReceiver gets this same handler.
	 */
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Any of the refresh triggers reloads the recent chats
			switch (msg.what) {
			case 1:
			case 10:
			case 20: 
			case 30:
				refreshChats();
				break;
			}
		}
	};

	/**
	 * Does nothing before setupList has made the adapter or while the fragment is not visible.
	 * Otherwise it reruns loader 6, the id every load here uses.
	 */
	public void refreshChats() {
		if(chatAdapter == null) {
			return;
		}
		if (isVisible()) {
			initOrRestartLoader(true, 6, this);
		}
	}

	/**
	 * Turns three broadcast actions into handler messages 10, 20 and 30. Any other action is
	 * ignored.
	 */
	public static class ChatUpdateReceiver extends BroadcastReceiver {

		public ChatUpdateReceiver(Handler targetHandler) {
			this.targetHandler = targetHandler;
		}

		public Handler targetHandler;

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent == null) {
				return;
			}

			String action = intent.getAction();

			if (action.equals("${applicationId}.ACTION_NEW_CHAT_MESSAGE")) {
				// Removing any pending message with the same code before sending merges a burst of
				// broadcasts into one pending refresh. For example, five new-message broadcasts
				// handled before the handler runs leave one message 10 and cause one reload.
				targetHandler.removeMessages(10);
				targetHandler.sendEmptyMessage(10);

			} else if (action.equals("${applicationId}.ACTION_UPDATE_PROFILE")) {
				targetHandler.removeMessages(20);
				targetHandler.sendEmptyMessage(20);

			} else if (action.equals("${applicationId}.ACTION_UPDATE_MESSAGE_STATUS")) {
				targetHandler
				.removeMessages(30);
				targetHandler
				.sendEmptyMessage(30);
			}
		}

	}

	public void bindViews(View parentView) {
		recyclerView = (RecyclerView) parentView.findViewById(R.id.recentChatList);
		emptyLayout = parentView.findViewById(R.id.txtEmptyLyt);
		emptyText = (TextView) parentView.findViewById(R.id.emptyElement);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupList();
	}

	/**
	 * Keeps the new orientation in screenOrientation, a field of the base class.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		screenOrientation = newConfig.orientation;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps the forward and share state across configuration changes, so
		// the arguments are not read again.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		// A verification date of 0 counts as unset and is replaced with the current time.
		if (AuthenticatedUser.getInstance().getProfileVerificationDate() == 0) {
			AuthenticatedUser.getInstance().setProfileVerificationDate(ChatUtils.now());
		}
		
		if(getArguments() == null) {
			return;
		}
		
		readArguments();	
	}

	/**
	 * Queries recent chats for the user's organization, newest first by sortDate. When AppDefaults
	 * has stored user ids, those ids are placed directly in the SQL text and only the organization
	 * id is bound; otherwise the current user's own row is excluded and the type of chat is
	 * narrowed by flags.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle loadArgs) {

		String selection = null;
		AuthenticatedUser authUser = AuthenticatedUser.getInstance();
		String[] filterArgs = null;
		

		if (AppDefaults.hasStoredUserIds()) {
			
			selection = "organizationId =? AND ChatMessageViewRecent.userId IN ("
					+ AppDefaults.getStoredUserIds()
					+ ") AND (User.deletedDate =0 OR User.deletedDate is null  AND (Groups.groupName IS NOT NULL OR Groups.groupName!= '')) ";

			filterArgs = new String[] { authUser.getOrgId() };

			return new CursorLoader(getActivity(),
					DatabaseContract.RecentChatMessageTables.recentChatMessageDetailsUri, null,
					selection, filterArgs, "sortDate desc");

		} else {
			
			// Also leaves out the group whose name is written in this clause.
			selection = "organizationId =? AND ChatMessageViewRecent.userId !=? AND (User.deletedDate =0 OR User.deletedDate is null  AND (Groups.groupName IS NOT NULL OR Groups.groupName!= '')AND (Groups.groupName!= 'Global Company Channel')) ";
		

			// isGroupOnly keeps only groups; otherwise only users are kept unless isGroupWith
			// allows both. For example, with both flags false the clause adds chatType='user'.
			if(isGroupOnly) {
				selection+=" AND chatType='group'";
			}
			else if(!isGroupWith) {
				selection+=" AND chatType='user'";
			}
			filterArgs = new String[] { authUser.getOrgId() , 
					authUser.getUserId()  };
			return new CursorLoader(getActivity(),
					DatabaseContract.RecentChatMessageTables.recentChatMessageDetailsUri, null,
					selection, filterArgs, "sortDate desc");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.recent_chat_list_layout,
				container, false);
		bindViews(rootView);

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Mirrors itemListener.onItemClick for AdapterView-based lists, taking the row cursor from the
	 * adapter item instead of from chatAdapter.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View targetView, int position,
			long id) {
		Cursor cursor = (Cursor) adapterView.getAdapter().getItem(position);
		if (cursor != null) {
			try {
				final Contact2 contact = Contact2.fromCursor(cursor);
				populateUserFromCursor(contact,cursor);
				final Bundle args = new Bundle();
				args.putParcelable("extra_user_details", contact);
				if (getActivity() instanceof ForwardActionActivity) {
					if (forwardMessageIds != null && !forwardMessageIds.isEmpty()) {
						String message = String.format(getResources().getString(
								R.string.forward_dialog_message), contact.name);
						AppUtils.showConfirmDialog(getActivity(), message,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										ChatManager.getInstance(
												getAppContext()).forwardMessagesById(
												forwardMessageIds,
												contact.hasServerName() ? contact.serverName
														: contact.userId,
														contact.hasServerName());
										((ForwardActionActivity) getActivity()).returnUserResult(
												getActivity(), contact);
									}
								});

					} else {
						if (isShareWith) {
							if (shareWithMultiple) {
								ForwardActionActivity.shareMultipleItems(
										getActivity(), contact,
										shareText, shareFileUris,
										shareFileType);
							} else {
								ForwardActionActivity.shareSingleItem(
										getActivity(), contact,
										shareText, 
										shareFileUri, shareFileType);
							}

						} else if(forwardMessage!=null) {
							((ForwardActionActivity) getActivity()).forwardSearchMessage2(
									forwardMessage, forwardContentType, contact);
						} 
						else if(isFilterWith && getActivity() instanceof ForwardActionActivity) {
							Intent intent = new Intent();
							intent.putExtra("extra_file_filter_by", contact);
							getActivity().setResult(Activity.RESULT_OK, intent);
							getActivity().finish();
						} else if(forwardCommandMessage != null) {
							((ForwardActionActivity) getActivity()).openChat(
									forwardCommandMessage, contact);
						}
					}

				} 
				else{
					args.putInt("extra_unread_msg_count", cursor
							.getInt(cursor.getColumnIndex("unreadCount")));
					UserCommunicationActivity.open(getActivity(), args);
					LogUtils.debug(LOG_TAG
							+ ",onItemClick(), "
							+ (contact == null ? "userInfo object is null"
									: ""));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View targetView,
			int position, long id) {
		LogUtils.debug(LOG_TAG + ",onItemLongClick(), " + position);
		// Returning false inside the picker leaves the event unconsumed; elsewhere true marks it
		// handled after the options dialog opens.
		if (getActivity() instanceof ForwardActionActivity) {
			return false;
		}
		Cursor cursor = chatAdapter.getCursorAt(position);
		showChatOptions(cursor);
		return true;
	}

	@Override
	public void onLoadFinished(Loader <Cursor> loader, Cursor cursor) {
		showCursorData(loader, cursor);
	}

	/**
	 * Swaps in the new cursor, then shows the empty layout only when the adapter holds no rows and
	 * the list view is bound. Because this last check always sets the visibility, it decides what
	 * is shown, picker or not.
	 */
	public void showCursorData(Loader<Cursor> loader, Cursor cursor) {
		if (chatAdapter != null) {
			
			chatAdapter.changeCursor(cursor);
			if (getActivity() instanceof ForwardActionActivity) {
				if (emptyText != null && recyclerView != null) {
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyLayout.setVisibility(View.GONE);
				}
			}
			if (chatAdapter.isEmpty() && recyclerView != null) {
					emptyLayout.setVisibility(View.VISIBLE);
			}
			else {
				emptyLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The loader is about to close its cursor, so the adapter lets go of it before it can read a
	 * closed cursor.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		LogUtils.info(LOG_TAG + ":: onLoaderReset");
		try {
			if (chatAdapter != null) {
				chatAdapter.changeCursor(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logThrowable(LOG_TAG, e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Pending refresh messages are cleared before the receivers are removed, so no reload runs
	 * after the pause. removeCallbacksAndMessages(null) also clears any other posted work on this
	 * handler.
	 */
	@Override
	public void onPause() {
		removeHandlerMessages();

		super.onPause();

		// These unregisters need the registrations made in onResume.
		getActivity().unregisterReceiver(typingReceiver);
		getActivity().unregisterReceiver(chatReceiver);
	}

	private void removeHandlerMessages(){
		handler.removeMessages(1);
		handler.removeMessages(10);
		handler.removeMessages(20);
		handler.removeMessages(30);
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Filters the adapter as the user types; a null query is not handled.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {

		if (newText == null) {
			return false;
		}
		chatAdapter.getFilter().filter(newText);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		registerTypingReceiver();
		registerChatReceiver();
	}

	/**
	 * Collapses an expanded search view when the fragment stops.
	 */
	@Override
	public void onStop() {
		super.onStop();
		try {
			if (searchView != null && !searchView.isIconified()) {
				searchView.setIconified(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing for a null cursor. Group rows get their group fields filled in so that info and
	 * leave actions see the group id and name; a picked label is then run through
	 * menuOptionToAction and handleContextMenuClick.
	 */
	public void showChatOptions(final Cursor cursor) {
		if(cursor == null) {
			return;
		}
		try {
			final ArrayAdapter<String> optionsAdapter = buildOptionsAdapter(cursor);		
			final String userId = cursor.getString(
					cursor.getColumnIndex("userId"));		
			final boolean isGroup = !TextUtils.isEmpty(
					cursor.getString(cursor.getColumnIndex("groupId")));		
			final Contact2 contact = Contact2.fromCursor(cursor);
			if(isGroup) {
				populateUserFromCursor(contact, cursor);
			}

			chatOptionsDialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
			.setAdapter(optionsAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					String itemValue = optionsAdapter.getItem(item);
					handleContextMenuClick(contact, menuOptionToAction(itemValue));
				}
			})
			.create();

			chatOptionsDialog.setCanceledOnTouchOutside(true);
			chatOptionsDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Group rows offer group info and, for users who are not customers, one leave or delete label
	 * chosen by admin status and isPublic. User rows offer contact info unless the settings flag
	 * is set, plus delete chat, and every row ends with email conversation. For example, a public
	 * group seen by a non-admin who is not a customer lists group info, leave broadcast and email
	 * conversation.
	 */
	private ArrayAdapter<String> buildOptionsAdapter(Cursor cursor) {
		String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
		List<String> items = new ArrayList<String>();
		if(!TextUtils.isEmpty(groupId)) {
			items.add(getString(R.string.menu_group_info));
			Group group = Group.findByGroupId(groupId);
			int labelId = group.isAdmin() ? R.string.delete_and_exit_group : R.string.leave_group;
			if(group.isPublic) {
				labelId = group.isAdmin() ? R.string.delete_broadcast_list : R.string.leave_broadcast;
			}
			if(isGroupActionAllowed()) {
				items.add(getString(labelId));
			}
		} else {
			if(!SettingsManager.getSettings().isFlagAf()) {
				items.add(getString(R.string.menu_contact_info));
			}
			
			items.add(getString(R.string.menu_delete_chat));
		}
		
		items.add(getString(R.string.email_conversation));
		return new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, items);
	}
	
	private boolean isGroupActionAllowed() {
		return !AuthenticatedUser.getInstance().isCustomer();
	}
	
	@Override
	public void onSuccess(GroupService.GroupAction action) {
	}
	
	@Override
	public void onFailure(GroupService.GroupAction action) {
	}

	/**
	 * The neutral button emails the chat as text only and the positive button includes media; in
	 * both cases an IOException is printed and the dialog gives no other feedback.
	 */
	public void showAttachmentDialog(Context context, int msg,
			final Contact2 contact) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle);
		builder.setCancelable(true);
		builder.setMessage(msg);

		builder.setNeutralButton(R.string.without_media,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							LogUtils.debug(LOG_TAG
									+ ",showAttachmentAlertDialog() : onClick(), "
									+ getActivity().getResources().getString(
											R.string.without_media));

							ShareUtils.emailChat(getActivity(), contact,
									false);

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});

		builder.setPositiveButton(R.string.attach_media,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							LogUtils.debug(LOG_TAG
									+ ",showAttachmentAlertDialog() : onClick(), "
									+ getActivity().getResources().getString(
											R.string.attach_media));

							ShareUtils.emailChat(getActivity(), contact, true);

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
		builder.show();
	}
	
}
