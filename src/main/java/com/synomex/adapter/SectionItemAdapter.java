/*
 * Shows the items of one favourite section and routes taps on them. FavouritesFragment.viewTypeOf
 * sorts each item into one of three kinds: contact or group wrappers, toolbar menu profiles, and
 * TemplateGroup command groups; each holder sets up its click handling by kind. allItems keeps the
 * whole section and items keeps what is shown, so setItems and setExpanded can cut the list to
 * four and later restore it. Contact taps open contact details, menu taps open the recent mentions
 * screen or a web page, and command taps go through dispatchCommand to commandListener.
 */
package com.synomex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.MainActivity;
import com.synomex.RecentMentionsCompatActivity;
import com.synomex.ViewContactActivity;
import com.synomex.WebAppActivity;
import com.synomex.fragments.FavouriteListFragment;
import com.synomex.fragments.FavouritesFragment;
import com.synomex.fragments.FullScreenCommandParamsDialog;
import com.synomex.image.AsyncImageLoader;
import com.synomex.scroll.ResponseListener;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.TemplateGroup;
import com.synomex.model.Group;
import com.synomex.model.ListItemWrapper;
import com.synomex.model.MessageTemplate;
import com.synomex.model.UserProfile;
import com.synomex.request.ClientEvent;
import com.synomex.request.ResetIntegrationCommandBadgeClientEvent;
import com.synomex.service.IntegrationLoader;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;
import com.synomex.widgets.IntegrationCommandsView;
import com.synomex.widgets.FlowLayout;

import java.io.File;
import java.util.ArrayList;

public class SectionItemAdapter extends RecyclerView.Adapter {
    public static final String TAG = "g";
    private AsyncImageLoader imageLoader;
    private Context context;
    /**
     * Items on screen: either the first four of allItems or all of them.
     */
    private ArrayList<Object> items;
    /**
     * Whole item list of the section, kept so setExpanded can bring back items that were cut.
     */
    private ArrayList<Object> allItems;

    /**
     * A "chat" command only switches MainActivity to the recent tab. A muted group opens the
     * command as a web app. Any other command sends its help text to MainActivity. The chat and
     * dialog paths cast context to MainActivity.
     */
    private IntegrationCommandsView.OnCommandClickListener commandListener = new IntegrationCommandsView.OnCommandClickListener() {
        @Override
        public void onCommandClick(MessageTemplate messageTemplate) {

            if (messageTemplate != null && messageTemplate.getName().equalsIgnoreCase("chat")) {
                ((MainActivity) context).viewPager.setCurrentItem(((MainActivity) context).getRecentTabIndex());
                return;
            }

            // Muted groups need both a label and help text, and the help text loses its first
            // character before it is passed on. With a positive priority a
            // ResetIntegrationCommandBadgeClientEvent is fired first. Hidden groups open with a
            // hint made from a file under the app directory, then "?" and the hint; the hint is
            // empty if the file or the hint is missing.
            if (messageTemplate.getGroup().isMuted()) {
                if (TextUtils.isEmpty(messageTemplate.getLabel()) || TextUtils.isEmpty(messageTemplate.getHelpText())) return;

                if(messageTemplate.getPriority() > 0) runCommand(messageTemplate);
                if(messageTemplate.getGroup().isHidden()) {
                    File f = new File(AppUtils.getAppDirectory() + File.separator + messageTemplate.getIconUrl());
                    String hintString = "";
                    if(f != null && f.exists() && !TextUtils.isEmpty(messageTemplate.getHint()))
                        hintString = Uri.fromFile(f).toString() + "?" + messageTemplate.getHint();
                    WebAppActivity.openAppCommandWithLfc(context, hintString,
                            messageTemplate.getIntegrationId(), messageTemplate.getName(),
                            messageTemplate.getHelpText().substring(1), true, messageTemplate.getGroup().isHidden(),
                            messageTemplate.getGroup().isLocked());
                } else
                    WebAppActivity.openAppCommand(context, messageTemplate.getLabel(),
                            messageTemplate.getIntegrationId(), messageTemplate.getName(),
                            messageTemplate.getHelpText().substring(1), true, messageTemplate.getGroup().isLocked());
            } else {
                if (TextUtils.isEmpty(messageTemplate.getHelpText())) return;
                // commands with fields ask for their parameters first
                if (!messageTemplate.getHelpText().contains("help") && messageTemplate.getFields() != null && messageTemplate.getFields().size() != 0) {
                    final FullScreenCommandParamsDialog dialog = new FullScreenCommandParamsDialog();
                    dialog.setCommand(messageTemplate);
                    dialog.setListener(new FullScreenCommandParamsDialog.OnCommandSubmitListener() {
                        @Override
                        public void onSubmit(MessageTemplate messageTemplate) {
                            String message = messageTemplate.buildMessage();

                            // An empty built message leaves the dialog open and sends nothing.
                            if (TextUtils.isEmpty(message)) return;

                            dialog.dismiss();

                            if (context instanceof MainActivity) {
                                ((MainActivity) context).forwardCommand(message);
                            }

                        }
                    });

                    dialog.show(((MainActivity) context).getSupportFragmentManager(), FullScreenCommandParamsDialog.TAG);
                } else {
                    //zero param
                    if (context instanceof MainActivity)
                        ((MainActivity) context).forwardCommand(messageTemplate.getHelpText());
                }
            }
        }
    };

    public SectionItemAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
        allItems = new ArrayList<>();
        imageLoader = new AsyncImageLoader(context);
    }

    /**
     * Fills a path template with the signed-in user's ids. It returns empty when the link or user
     * is missing or either id is empty. Example: "/a/:userID/b?o=:organizationID" with user "u1"
     * and org "o9" gives the getServerUrl(11) base followed by "/a/u1/b?o=o9".
     */
    private String resolveUrl(String firstLink) {
        AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
        if (TextUtils.isEmpty(firstLink) || authenticatedUser == null)
            return "";

        String firstParam = authenticatedUser.getUserId();
        String secondParam = authenticatedUser.getOrgId();

        if (TextUtils.isEmpty(firstParam) || TextUtils.isEmpty(secondParam))
            return "";

        return AppUtils.getServerUrl(11) + firstLink.replace(":userID", firstParam)
                .replace(":organizationID", secondParam);

    }

    /**
     * viewType is the one captured when the holder was made, and the tag holds the item set last
     * in bindItem. Type 0 expects a ListItemWrapper and type 1 a UserProfile; type 3 rows never
     * get this listener.
     */
    private void handleItemClick(View v, int viewType) {
        switch (viewType) {
            case 0:
                ListItemWrapper wrapper = (ListItemWrapper) v.getTag();
                openContactDetails(wrapper.getItem());
                break;

            case 1:
                UserProfile menu = (UserProfile) v.getTag();
                handleToolbarItem(menu);
        }
    }

    /**
     * Holders are reused, so old command views are cleared first. Commands hidden by
     * isCommandVisible are skipped without counting, so the limit applies to visible ones only.
     * The limit check runs after the view is built, so a fourth view is built and then discarded.
     */
    private void populateCommands(final ItemHolder holder, TemplateGroup conversation) {
        //populate Commands
        holder.commandsLayout.removeAllViews();
        if (conversation.getItems() == null) return;

        FlowLayout layout = new FlowLayout(context);
        layout.setPadding(8, 8, 8, 8);

        int index = 0;
        for (MessageTemplate command : conversation.getItems()) {
            if(!isCommandVisible(command.getIntegrationId(), command.getName())) continue;

            int side = context.getResources().getDimensionPixelSize(R.dimen.sixteen_padding);
            int top = context.getResources().getDimensionPixelSize(R.dimen.eight_padding);

            TextView view = new TextView(context);
            FlowLayout.FlowLayoutParams params = new FlowLayout.FlowLayoutParams(15, 15);
            view.setLayoutParams(params);
            view.setTextColor(Color.parseColor("#5896cc"));
            view.setPadding(side, top, side, top);
            view.setTextSize(14);
            view.setTag(command);
            view.setFocusable(true);
            view.setClickable(true);
            view.setBackgroundResource(R.drawable.selector_integration_command_item);

            // collapsed sections show at most three commands
            if (index > 2 && !conversation.isPinned()) {
                break;
            }

            String commandName = command.getName();

            // A positive priority is added and coloured: "deploy" with priority 2 becomes "deploy
            // (2)", and the span covers the last three characters, "(2)".
            if(command.getPriority() > 0) {
                String prioString = "(" + command.getPriority() + ")";
                commandName = commandName + " " + prioString;
                Spannable spannable = new SpannableString(commandName);
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#FF2D55")), commandName.length() - prioString.length(), commandName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                view.setText(spannable);
            } else
                view.setText(commandName);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The command is read from the view's tag when it is clicked, not from the
                    // loop variable.
                    final MessageTemplate command = (MessageTemplate) v.getTag();
                    dispatchCommand(command);
                }
            });

            layout.addView(view);
            index++;
        }

        holder.commandsLayout.addView(layout);
    }

    /**
     * An entry whose email equals FavouriteListFragment.forYouId opens the recent mentions screen.
     * Any other entry needs a network, then opens an integrated page at the resolved bio path,
     * titled from the city. Any exception is printed and swallowed, including one from a null menu
     * reaching getEmail.
     */
    private void handleToolbarItem(UserProfile menu) {
        LogUtils.trackAction(TAG + ", onItemClick(), " + (menu == null ? "toolbarmenu object is null" : menu.getCountry()));
        try {
            if (menu.getEmail().equals(FavouriteListFragment.forYouId)) {
                context.startActivity(new Intent(context, RecentMentionsCompatActivity.class));
            } else {
                if (!AppUtils.isNetworkAvailable(context)) {
                    AppUtils.showToast(context, R.string.network_connection_unavailable);
                    return;
                }

                WebAppActivity.openIntegratedPage(context, resolveUrl(menu.getBio()), menu.getPhone(),
                        AppUtils.getDisplayTitle(context, menu.getCity()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * commandListener is assigned when it is declared, so the null check matters only if that
     * field changes.
     */
    private void dispatchCommand(MessageTemplate command) {
        if (commandListener != null) {
            commandListener.onCommandClick(command);
        }
    }

    /**
     * A Contact2 is passed as it is. A Group becomes a Contact2 with its id as serverName and its
     * name, plus a flag that allows the message button. Any other object opens the screen with an
     * empty bundle. context must be an Activity.
     */
    private void openContactDetails(Object item) {
        Bundle bundle = new Bundle();

        if (item instanceof Contact2) {
            Contact2 contact2 = (Contact2) item;
            bundle.putParcelable("extra_user_details", contact2);
            LogUtils.trackAction(TAG + ", onItemClick()");
        }

        if (item instanceof Group) {
            Group group = (Group) item;
            Contact2 c = new Contact2();
            c.serverName = group.groupId;
            c.name = group.groupName;
            bundle.putParcelable("extra_user_details", c);
            bundle.putBoolean("extra_can_show_msg_button", true);
            LogUtils.trackAction(TAG + ", onItemClick() ");
        }

        ViewContactActivity.start((Activity) context, bundle);
    }

    /**
     * The pinned state lives on the TemplateGroup, so it survives rebinding. notifyDataSetChanged
     * reruns populateCommands under the new three-command limit, and the icon is then set here
     * directly.
     */
    private void toggleExpanded(Object obj, View v) {
        if (obj instanceof TemplateGroup) {
            TemplateGroup conversation = (TemplateGroup) obj;
            boolean newState = !conversation.isPinned();
            conversation.setPinned(newState);

            notifyDataSetChanged();

            ((ImageButton) v).setImageResource(getExpandIcon(conversation.isPinned()));
        }
    }

    /**
     * For integrations listed in IntegrationLoader.geoIds, commands whose name matches an import
     * action, ignoring case, are hidden; all other commands are shown.
     */
    private boolean isCommandVisible(String integrationId, String command) {
        if(IntegrationLoader.geoIds.contains(integrationId)) {
            for(String importCommand : IntegrationLoader.importActions) {
                if(importCommand.equalsIgnoreCase(command)) return false;
            }
        }
        return true;
    }

    /**
     * Up arrow when pinned, down arrow otherwise.
     */
    private int getExpandIcon(boolean isExpand) {
        return isExpand ? R.drawable.ic_action_arrow_up : R.drawable.ic_arrow_down;
    }

    private void bindCommandSection(ItemHolder holder, TemplateGroup conversation) {
        // Counts all commands before isCommandVisible filters them, so the button can appear even
        // when three or fewer are shown. INVISIBLE keeps its space.
        boolean showMoreButton = conversation.getItems() == null ? false : conversation.getItems().size() > 3;

        holder.moreButton.setVisibility(!showMoreButton ? View.INVISIBLE : View.VISIBLE);
        holder.moreButton.setImageResource(getExpandIcon(conversation.isPinned()));
        populateCommands(holder, conversation);
    }

    /**
     * The listener ignores the response, so the event's result changes nothing here.
     */
    private void runCommand(final MessageTemplate command) {
        final ResetIntegrationCommandBadgeClientEvent event = new ResetIntegrationCommandBadgeClientEvent(context, command);

        event.setListener(new ResponseListener() {
            @Override
            public void onRequestComplete(ApiError error, Object response, ClientEvent source) {}
        });
        event.fire();
    }

    @Override
    public int getItemCount() {
        if (items != null) return items.size();
        else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Must match the kinds that bindItem and createHolder handle.
        return FavouritesFragment.viewTypeOf(items.get(position));
    }

    /**
     * Only types 0 and 3 fill in content here; a type 1 row only gets its tag. The tag set at the
     * end is what the click handlers read.
     */
    public void bindItem(ItemHolder holder, int position) {
        Object item = items.get(position);
        String name = "";

        int viewType = FavouritesFragment.viewTypeOf(item);

        switch (viewType) {
            case 0:
                ListItemWrapper wrapper = (ListItemWrapper) item;
                name = wrapper.getTitle();
                // The title is shown as HTML, and the description is passed to the image loader
                // with the title.
                holder.nameText.setText(AppUtils.fromHtml(name));
                imageLoader.loadImage(wrapper.getDescription(), wrapper.getTitle(), holder.picView);
                break;

            case 3:
                TemplateGroup conversation = (TemplateGroup) item;
                bindCommandSection(holder, conversation);
                break;
        }

        holder.itemView.setTag(item);
    }

    // when isExpand is true only the first four items are shown
    public void setItems(ArrayList<Object> items, boolean isExpand) {
        this.items.clear();
        allItems.clear();

        allItems.addAll(items);
        // Example: six items with isExpand true show the first four while allItems keeps all six;
        // three items show all three either way.
        this.items.addAll(isExpand ? (items.size() >= 4 ? items.subList(0, 4) : items) : items);
        notifyDataSetChanged();
    }

    public void setExpanded(boolean isExpand) {
        items.clear();
        // Rebuilds from allItems each time, so cutting and restoring can be repeated any number of
        // times.
        items.addAll(isExpand && allItems.size() >= 4 ? allItems.subList(0, 4) : allItems);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    // view types: 0 favourite item, 1 toolbar menu item, 3 integration commands
    public ItemHolder createHolder(ViewGroup parent, int viewType) {
        View v;

        switch (viewType) {
            case 0:
            case 1:
                v = LayoutInflater.from(context)
                        .inflate(R.layout.favourite_section_data_item, parent, false);
                break;
            // Any unknown view type falls back to the command layout.
            case 3:
            default:
                v = LayoutInflater.from(context)
                        .inflate(R.layout.third_party_section_item_layout, parent, false);
        }
        return new ItemHolder(v, viewType);
    }

    /**
     * Only the fields for the holder's view type are looked up, and the others stay null, so
     * binding code must match the type.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        protected ImageView picView;
        protected TextView nameText;
        protected LinearLayout commandsLayout;
        protected ImageButton moreButton;

        public ItemHolder(final View itemView, final int viewType) {
            super(itemView);

            switch (viewType) {
                case 0:
                case 1:
                    nameText = (TextView) itemView.findViewById(R.id.profile_name_text_view);
                    picView = (ImageView) itemView.findViewById(R.id.profile_pic_img_view);

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleItemClick(v, viewType);
                        }
                    });
                    break;
                case 3:
                    commandsLayout = (LinearLayout) itemView.findViewById(R.id.commandsTextParentView);
                    moreButton = (ImageButton) itemView.findViewById(R.id.moreCommandButton);

                    // The tag is read on click, which gives the TemplateGroup bound last;
                    // toggleExpanded ignores any other object.
                    moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleExpanded(itemView.getTag(), v);
                        }
                    });
            }
        }

    }
}
