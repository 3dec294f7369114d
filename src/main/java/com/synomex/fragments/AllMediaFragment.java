package com.synomex.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.adapter.FileAdapter;
import com.synomex.adapter.MessageAdapter;
import com.synomex.database.DatabaseContract;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.Group;
import com.synomex.model.UserContact;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

/**
 * "All media" of one chat, opened from the contact info screen: every message with a file
 * exchanged with a contact (or sent to a group), newest first, in a FileAdapter list. A tap opens
 * the file.
 */
public class AllMediaFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = AllMediaFragment.class.getSimpleName();

    private FileAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    private ProgressWheel loadingWheel;
    private String target;
    private boolean isGroup;

    /**
     * Replaces the host's container (with a back stack entry), so back returns to the info screen.
     */
    public static void open(Context context, String target, boolean isGroup) {
        AllMediaFragment fragment = new AllMediaFragment();
        Bundle args = new Bundle();
        args.putString("extra_target", target);
        args.putBoolean("extra_is_group", isGroup);
        fragment.setArguments(args);
        ChatUtils.replaceFragment(TAG, R.id.container, fragment, context, true);
    }

    /**
     * One-to-one media is what either side sent to the other; group media is all sent to the group.
     */
    private ArrayList<Pair<String, List<ChatMessage>>> queryMedia(Context context) {
        AuthenticatedUser me = AuthenticatedUser.getInstance();
        String selection;
        String[] selectionArgs;
        if (isGroup) {
            selection = "ChatMessage.orgID =? AND mediaId IS NOT NULL AND target =?";
            selectionArgs = new String[]{me.getOrgId(), target};
        } else {
            selection = "ChatMessage.orgID =? AND mediaId IS NOT NULL AND ((sender =? AND target =?) OR (sender =? AND target =?))"
                    + " AND chatMessageType = 1";
            selectionArgs = new String[]{me.getOrgId(), me.getUserId(), target, target, me.getUserId()};
        }
        ArrayList<Pair<String, List<ChatMessage>>> groups = new ArrayList<>();
        List<ChatMessage> messages = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DatabaseContract.ChatMessageTables.chatMessageUri, null, selection,
                    selectionArgs, "creationDate Desc");
            if (cursor != null) {
                for (ContentValues values : ChatUtils.cursorToValues(cursor, false)) {
                    ChatMessage message = ChatMessage.fromContentValues(context, values);
                    if (message != null) {
                        messages.add(message);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logThrowable(TAG, e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        groups.add(new Pair<String, List<ChatMessage>>("", messages));
        return groups;
    }

    private void loadMedia() {
        loadingWheel.setVisibility(View.VISIBLE);
        final Context context = getAppContext();
        new AsyncTask<Void, Void, ArrayList<Pair<String, List<ChatMessage>>>>() {
            @Override
            protected ArrayList<Pair<String, List<ChatMessage>>> doInBackground(Void... params) {
                return queryMedia(context);
            }

            @Override
            protected void onPostExecute(ArrayList<Pair<String, List<ChatMessage>>> groups) {
                if (!isAdded()) {
                    return;
                }
                loadingWheel.setVisibility(View.GONE);
                adapter.setData(groups);
                if (adapter.isEmpty()) {
                    emptyView.setText(String.format(getString(R.string.label_no_file_with_xx),
                            isGroup ? Group.getGroupName(context, target) : UserContact.getName(context, target)));
                    listView.setEmptyView(emptyView);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        target = getArguments().getString("extra_target");
        isGroup = getArguments().getBoolean("extra_is_group");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_layout, container, false);
        listView = (ListView) view.findViewById(R.id.fileListView);
        emptyView = (TextView) view.findViewById(R.id.txtEmpty);
        loadingWheel = (ProgressWheel) view.findViewById(R.id.loading_wheel);
        adapter = new FileAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        loadMedia();
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ChatMessage message = (ChatMessage) parent.getAdapter().getItem(position);
        if (message != null) {
            LogUtils.trackAction(TAG + ", onItemClick(), " + message.getMessageId());
            MessageAdapter.openMessage(getActivity(), message);
        }
    }
}
