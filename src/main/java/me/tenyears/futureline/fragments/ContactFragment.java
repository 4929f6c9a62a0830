/*
 * Shows the contact tab: a header with four notification counters and buttons, above a list of
 * chat conversations sorted newest first. Conversations come from EMChatManager;
 * refreshConversations wraps them as ChatConversation objects and, unless every id is already
 * cached, asks the server for the matching users and dream groups before updateChatMembers fills
 * in each friend and refreshes the adapter. Counters are fetched through RuntimeInfo and drawn by
 * refreshNotificationNum. Broadcasts, chat events and lifecycle callbacks trigger these two
 * reloads, and flags defer work while the fragment is not resumed or no current user is loaded.
 */
package me.tenyears.futureline.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.EMNotifierEvent.Event;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.tenyears.chat.activity.ChatActivity;
import me.tenyears.chat.adapter.ChatAllHistoryAdapter;
import me.tenyears.chat.db.InviteMessgeDao;
import me.tenyears.chat.domain.ChatConversation;
import me.tenyears.chat.domain.ChatUser;
import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiAction.OnFailListener;
import me.tenyears.common.request.ApiAction.OnSuccessListener;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.ContactDetailActivity;
import me.tenyears.futureline.FriendsActivity;
import me.tenyears.futureline.MainActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.ChatMembers;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.beans.NotificationNum;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst.BroadcastAction;
import me.tenyears.futureline.dialogs.MenuDialog;
import me.tenyears.futureline.dialogs.MenuDialog.DialogCallback;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.RuntimeInfo.NotificationNumGotCallback;
import me.tenyears.futureline.utils.TenYearsUtil;

public class ContactFragment extends Fragment implements OnClickListener, EMEventListener {
    
    private static final String TAG = ContactFragment.class.getSimpleName();
    
    /**
     * Time of the last accepted list tap, used to ignore taps that come less than a second after
     * it.
     */
    private long lastTouchTime;
    
    private BroadcastReceiver broadcastReceiver;
    
    private ListView listView;
    
    private Activity activity;
    
    private ChatAllHistoryAdapter adapter;
    
    private SparseArray<TextView> numTextArray;
    
    private List<ChatConversation> chatConversations;
    
    /**
     * Chat ids matched to a user or dream group by the last updateChatMembers run; if every
     * current conversation id is in here and chatMembers is set, refreshConversations skips the
     * server request.
     */
    private Set<String> hxIdSet; // key = hxId
    
    /**
     * Set until the first onResume, so that resume does not repeat the refresh onActivityCreated
     * has just done.
     */
    private boolean firstResume;
    
    /**
     * Set when a notification broadcast arrives while the fragment is not resumed; onResume then
     * reloads the counters once and clears it.
     */
    private boolean needReloadNotificationCount;
    
    /**
     * Set when refreshConversations finds no current user; the CurrentUserLoaded broadcast retries
     * the refresh only while this is true.
     */
    private boolean needReloadConversations;
    
    /**
     * Last server answer mapping chat ids to users and dream groups; reused while no new
     * conversation id appears, and set to null on a failed or empty answer.
     */
    private ChatMembers chatMembers;
    
    /**
     * Held on the fragment so onPause can dismiss a context menu that is still open.
     */
    private MenuDialog menuDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Kept so that callbacks arriving later from the receiver, the chat listener and requests
        // can use the activity without asking the fragment again.
        activity = getActivity();
        
        chatConversations = new ArrayList<>();
        hxIdSet = new HashSet<String>();
        firstResume = true;
        
        // Registered here and unregistered in onDestroy, so broadcasts are handled for the
        // fragment's whole life, including while hidden or paused.
        broadcastReceiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                parseBroadcast(context, intent);
            }
            
        };
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastAction.NotificationReceived.name());
        intentFilter.addAction(BroadcastAction.DreamGroupUpdated.name());
        intentFilter.addAction(BroadcastAction.CurrentUserLoaded.name());
        activity.registerReceiver(broadcastReceiver, intentFilter);
        
        Event[] events = {Event.EventNewMessage, Event.EventConversationListChanged};
        // Only new messages and conversation list changes are delivered to onEvent; both lead to a
        // conversation refresh.
        EMChatManager.getInstance().registerEventListener(this, events);
    }
    
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int[] actionButtonIds = {R.id.btnContactLike, R.id.btnContactReply, R.id.btnContactFollow,
                R.id.btnContactSysMessage};
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        // Inflated without a parent because ListView sizes header views itself when they are
        // added.
        View header = inflater.inflate(R.layout.contact_header, null);
        Button btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setVisibility(View.VISIBLE);
        btnNext.setText(R.string.find_one_chat);
        btnNext.setOnClickListener(this);
        listView = (ListView) view.findViewById(R.id.listView);
        // The adapter shares the chatConversations list, so updateChatMembers refills that same
        // list and then only needs notifyDataSetChanged.
        adapter = new ChatAllHistoryAdapter(activity, 1, chatConversations);
        // The header is added before setAdapter, as older ListView versions refuse addHeaderView
        // after an adapter is set.
        listView.addHeaderView(header);
        listView.setAdapter(adapter);
        
        // keys are the notification types: 1 like, 2 message, 3 follow, 4 system
        numTextArray = new SparseArray<>();
        numTextArray.put(1, (TextView) header.findViewById(R.id.contactLikeNum));
        numTextArray.put(2, (TextView) header.findViewById(R.id.contactMessageNum));
        numTextArray.put(3, (TextView) header.findViewById(R.id.contactFollowNum));
        numTextArray.put(4, (TextView) header.findViewById(R.id.contactSysMessageNum));
        
        // Each of these ids must belong to a Button, because onClick casts the clicked view to
        // Button to read its title.
        for (int buttonId : actionButtonIds) {
            header.findViewById(buttonId).setOnClickListener(this);
        }
        
        ((TextView) view.findViewById(R.id.title)).setText(R.string.contact);
        View titleBar = view.findViewById(R.id.titleBar);
        CommonUtil.resetTopViewHeight(activity, titleBar);
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Counters and conversations are loaded here rather than in onCreateView, since
        // onActivityCreated runs once the views exist.
        load();
        refreshConversations();
        
        listView.setOnItemClickListener(new OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long nextTouchTime = System.currentTimeMillis();
                
                // A tap less than 1000 ms after the last accepted one is ignored, so a quick
                // double tap opens only one chat screen.
                if ((nextTouchTime - lastTouchTime) < 1000) {
                } else {
                    // List positions count the header; after subtracting it a negative value means
                    // the header itself was tapped, which opens nothing. For example, with one
                    // header, position 3 becomes adapter item 2.
                    position -= listView.getHeaderViewsCount();
                    if (position >= 0) {
                        // The time is stored only for a tap on a conversation, so header taps do
                        // not block the next real tap.
                        lastTouchTime = nextTouchTime;
                        
                        ChatConversation chatConversation = (ChatConversation) adapter.getItem(position);
                        // Single chats open straight away; group chats first need their member
                        // list from the server.
                        if (!chatConversation.isGroup()) {
                            ChatActivity.startActivity(activity, chatConversation.getMe(), chatConversation.getFriend());
                            activity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
                        } else {
                            onGroupItemClick(chatConversation);
                        }
                    }
                }
            }
        });
        
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {
            
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean result = false;
                
                position -= listView.getHeaderViewsCount();
                if (position >= 0) {
                    // A long press on a conversation opens the delete menu; returning true
                    // consumes the press, while a header press returns false.
                    new OpenContextMenuAction((ChatConversation) adapter.getItem(position)).open();
                    result = true;
                }
                
                return result;
            }
        });
    }
    
    /**
     * Loads the members of a dream group chat and only then opens ChatActivity with them; a failed
     * or empty answer shows a warning and opens nothing.
     */
    private void onGroupItemClick(final ChatConversation chatConversation) {
        ActionProperty actionProperty = new ActionProperty(activity, R.xml.action_dream_group_members);
        // The friend's uid is sent as the dream group id, so the friend of a group conversation
        // must hold the group's id.
        String dreamGroupId = String.valueOf(chatConversation.getFriend().getUid());
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity), dreamGroupId);
        ApiAction<List<User>> action = new ApiAction<>(activity, actionProperty,
                new OnSuccessListener<List<User>>() {
                    
                    @Override
                    public void onSuccess(ApiAction<List<User>> action, ApiResponse<List<User>> response) {
                        ArrayList<ChatUser> members = TenYearsUtil.createChatUserList(response.getData());
                        ChatActivity.startActivity(activity, chatConversation.getMe(), chatConversation.getFriend(),
                                members, 2);
                        activity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
                    }
                }, new OnFailListener<List<User>>() {
                    
                    @Override
                    public void onFail(ApiAction<List<User>> action) {
                        ToastUtil.showWarningToast(activity, R.string.get_group_member_fail);
                    }
                    
                    @Override
                    public void onEmpty(ApiAction<List<User>> action) {
                        // An empty member list is handled the same as a failed request.
                        onFail(action);
                    }
                });
        action.execute(new TypeReference<ApiResponse<List<User>>>() {
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 3 returning RESULT_OK triggers a recount of the notification numbers.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            load();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The first resume follows onActivityCreated, which already refreshed the list, so only
        // later resumes refresh it.
        if (firstResume) {
            firstResume = false;
        } else {
            refreshConversations();
        }
        
        // Catches up on counter reloads skipped by parseBroadcast while the fragment was not
        // resumed.
        if (needReloadNotificationCount) {
            load();
            needReloadNotificationCount = false;
        }
        
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).refreshNotificationMark();
        }
    }
    
    @Override
    public void onPause() {
        // Closing the context menu here keeps it from staying open after the fragment leaves the
        // screen.
        if (menuDialog != null) {
            menuDialog.dismiss();
        }
        
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        // Both unregister calls share one try block, so if the first throws, the second is
        // skipped; any throwable is logged rather than thrown from onDestroy.
        try {
            EMChatManager.getInstance().unregisterEventListener(this);
            activity.unregisterReceiver(broadcastReceiver);
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
        
        broadcastReceiver = null;
        super.onDestroy();
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        
        // Becoming visible again, for example when switching tabs, reloads both counters and
        // conversations.
        if (!hidden) {
            load();
            refreshConversations();
        }
    }
    
    @Override
    public void onEvent(EMNotifierEvent event) {
        switch (event.getEvent()) {
        case EventNewMessage:
        case EventConversationListChanged:
            // Events while not resumed are dropped; the next onResume refresh catches up. The
            // refresh is posted to the UI thread because it updates the adapter.
            if (isResumed()) {
                activity.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        refreshConversations();
                    }
                });
            }
            
            break;
        
        default:
            break;
        }
    }
    
    @Override
	public void onClick(View view) {
        // The button's own text becomes the title of the detail screen.
        String title = ((Button) view).getText().toString();
    	int type = 0;
        boolean showContactDetail = true;
        
    	// The four header buttons map to notification types 1 to 4, the same keys used for the
    	// counters; btnNext instead opens the following list and skips the detail screen.
    	switch (view.getId()) {
		case R.id.btnContactLike:
		    type = 1;
			break;
		case R.id.btnContactReply:
		    type = 2;
            break;
		case R.id.btnContactFollow:
		    type = 3;
            break;
		case R.id.btnContactSysMessage:
		    type = 4;
            break;
		case R.id.btnNext: {
		    showContactDetail = false;
		    
		    User user = RuntimeInfo.getCurrentUser(activity);
		    // With no current user loaded, tapping btnNext does nothing.
		    if (user != null) {
		        FriendsActivity.startActivity(activity, "following",
		                ResourceUtil.getString(activity, R.string.friend_people), user, false, true);
		    }
		    
		    break;
        }
		default:
			break;
		}
    	
        if (showContactDetail) {
            ContactDetailActivity.startActivity(activity, this, title, type);
        }
	}
    
    /**
     * Asks RuntimeInfo for the notification counts and draws them in the header when the callback
     * delivers them.
     */
    private void load() {
        RuntimeInfo.loadNotificationCount(activity, new NotificationNumGotCallback() {
            
            @Override
            public void callback(NotificationNum notificationNum) {
                refreshNotificationNum(notificationNum);
            }
        });
    }
    
    /**
     * Shows each count on its header badge, keyed 1 like, 2 reply, 3 follow, 4 system. A count of
     * 5 likes shows "5" on the like badge; zero or a negative count hides the badge with GONE so
     * it takes no space.
     */
    private void refreshNotificationNum(NotificationNum numObj) {
        SparseIntArray numValueArray = new SparseIntArray();
        numValueArray.put(1, numObj.getLike());
        numValueArray.put(2, numObj.getReply());
        numValueArray.put(3, numObj.getFollow());
        numValueArray.put(4, numObj.getSystem());
        
        int count = numValueArray.size();
        for (int i = 0; i < count; i++) {
            int key = numValueArray.keyAt(i);
            int value = numValueArray.valueAt(i);
            TextView textView = numTextArray.get(key);
            if (value > 0) {
                textView.setText(String.valueOf(value));
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }
    
    private void parseBroadcast(Context context, Intent intent) {
        // Each filtered action is turned back into the enum by name, matching the name() strings
        // added to the filter in onCreate.
        BroadcastAction action = BroadcastAction.parse(intent.getAction());
        switch (action) {
        case NotificationReceived:
            if (isResumed()) {
                load();
            } else {
                // The counters are not reloaded while the fragment is not resumed; onResume
                // reloads them once.
                needReloadNotificationCount = true;
            }
            
            break;
        case DreamGroupUpdated:
            // Clearing the cached ids makes any conversation count as new, so the refresh asks the
            // server again and picks up the changed group details.
            hxIdSet.clear();
            refreshConversations();
            break;
        case CurrentUserLoaded:
            if (needReloadConversations) {
                refreshConversations();
            }
            
            break;
        default:
            break;
        }
    }
    
    /**
     * Rebuilds the conversation list. Without a current user it only sets needReloadConversations
     * and returns. Otherwise it wraps each recent conversation, collects their chat ids, and
     * either reuses chatMembers or requests fresh members before updateChatMembers publishes the
     * list.
     */
    private synchronized void refreshConversations() {
        final User currentUser = RuntimeInfo.getCurrentUser(activity);
        
        if (currentUser == null) {
            needReloadConversations = true;
        } else {
            needReloadConversations = false;
            final ChatUser me = TenYearsUtil.createChatUser(currentUser);
            final List<EMConversation> emConversations = loadConversationsWithRecentChat();
            final Map<String, ChatConversation> conversationMap = new HashMap<>();
            List<String> hxMemberIds = new ArrayList<>();
            boolean needReloadUserList = false;
            for (EMConversation emConversation : emConversations) {
                String hxUsername = emConversation.getUserName();
                ChatConversation chatConversation = new ChatConversation(emConversation, me);
                conversationMap.put(hxUsername, chatConversation);
                
                // A single id not matched by the last update is enough to fetch all members again.
                if (!hxIdSet.contains(hxUsername)) {
                    needReloadUserList = true;
                }
                
                // Group ids are inserted at the front and single chat ids appended, so groups lead
                // the request; with groups g1 then g2 and user u1 the list is g2, g1, u1.
                if (emConversation.isGroup()) {
                    hxMemberIds.add(0, hxUsername);
                } else {
                    hxMemberIds.add(hxUsername);
                }
            }
            
            // All ids were known and a cached answer exists, so the list is rebuilt without a
            // request.
            if (!needReloadUserList && chatMembers != null) {
                updateChatMembers(emConversations, conversationMap);
                return;
            }
            
            ActionProperty actionProperty = new ActionProperty(activity, R.xml.action_member_by_hx);
            // The list text "[g2, g1, u1]" has its brackets and spaces removed, giving the
            // argument "g2,g1,u1".
            actionProperty.fillArgumentValues(hxMemberIds.toString().replaceAll("\\[|\\]| ", ""));
            ApiAction<ChatMembers> action = new ApiAction<>(activity, actionProperty,
                    new OnSuccessListener<ChatMembers>() {
                
                @Override
                public void onSuccess(ApiAction<ChatMembers> action, ApiResponse<ChatMembers> response) {
                    chatMembers = response.getData();
                    updateChatMembers(emConversations, conversationMap);
                }
            }, new OnFailListener<ChatMembers>() {
                
                @Override
                public void onFail(ApiAction<ChatMembers> action) {
                    // On failure the cache is dropped, but the conversations are still shown, just
                    // without friend details from the server.
                    chatMembers = null;
                    updateChatMembers(emConversations, conversationMap);
                }
                
                @Override
                public void onEmpty(ApiAction<ChatMembers> action) {
                    onFail(action);
                }
            });
            // Errors are not shown to the user because this refresh runs in the background on many
            // triggers.
            action.setShowErrorInfo(false);
            action.execute(new TypeReference<ApiResponse<ChatMembers>>() {
            });
        }
    }
    
    /**
     * Attaches a friend to each conversation whose chat id appears among the cached users or dream
     * groups, records those ids in hxIdSet, then refills the shared list in the sorted order of
     * emConversations and tells the adapter.
     */
    private synchronized void updateChatMembers(List<EMConversation> emConversations,
            Map<String, ChatConversation> conversationMap) {
        // Cleared first so hxIdSet holds only ids matched in this run; with chatMembers null it
        // stays empty and the next refresh requests members again.
        hxIdSet.clear();
        if (chatMembers != null) {
            List<User> userList = chatMembers.getUserList();
            List<DreamGroup> dreamGroupList = chatMembers.getDreamGroupList();
            ChatConversation conversation;
            
            if (userList != null && !userList.isEmpty()) {
                ChatUser chatUser;
                for (User user : userList) {
                    conversation = conversationMap.get(user.getHxId());
                    
                    if (conversation != null) {
                        hxIdSet.add(user.getHxId());
                        chatUser = TenYearsUtil.createChatUser(user);
                        // The group flag comes from the conversation, not from whether the match
                        // was a user or a dream group.
                        chatUser.setGroup(conversation.isGroup());
                        conversation.setFriend(chatUser);
                    }
                }
            }
            
            if (dreamGroupList != null && !dreamGroupList.isEmpty()) {
                ChatUser chatUser;
                for (DreamGroup dreamGroup : dreamGroupList) {
                    conversation = conversationMap.get(dreamGroup.getHxGroupId());
                    
                    if (conversation != null) {
                        hxIdSet.add(dreamGroup.getHxGroupId());
                        chatUser = TenYearsUtil.createChatUser(dreamGroup);
                        chatUser.setGroup(conversation.isGroup());
                        conversation.setFriend(chatUser);
                    }
                }
            }
        }
        
        chatConversations.clear();
        // Refilled from emConversations rather than the map, so the newest-first order from
        // loadConversationsWithRecentChat is kept.
        for (EMConversation emConversation : emConversations) {
            chatConversations.add(conversationMap.get(emConversation.getUserName()));
        }
        
        // The adapter is null until onCreateView runs, so a list refilled before then is shown
        // once the adapter is created on the same list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Returns the conversations that hold at least one message, newest last message first.
     */
    private List<EMConversation> loadConversationsWithRecentChat() {
        Hashtable<String, EMConversation> conversationTable = EMChatManager.getInstance()
                .getAllConversations();
        List<EMConversation> conversationList = new ArrayList<>();
        // Hashtable iterators are not synchronized, so the table's lock is held while its values
        // are walked.
        synchronized (conversationTable) {
            for (EMConversation conversation : conversationTable.values()) {
                // Conversations without messages are left out; the comparator reads getLastMessage
                // only on the ones kept.
                if (conversation.getAllMessages().size() > 0) {
                    conversationList.add(conversation);
                }
            }
            
            Collections.sort(conversationList, new Comparator<EMConversation>() {
                @Override
                public int compare(EMConversation conversation1, EMConversation conversation2) {
                    long lastMsgTime1 = conversation1.getLastMessage().getMsgTime();
                    long lastMsgTime2 = conversation2.getLastMessage().getMsgTime();
                    
                    // A later second message gives a positive delta and 1, putting it first: times
                    // 100 and 200 give 100, so the 200 conversation sorts before the 100 one.
                    // Equal times return 0.
                    long deltaTime = lastMsgTime2 - lastMsgTime1;
                    
                    if (deltaTime != 0) {
                        return deltaTime > 0 ? 1 : -1;
                    }
                    
                    return 0;
                }
            });
        }
        
        return conversationList;
    }
    
    /**
     * Context menu for one conversation, offering to delete its messages or the whole
     * conversation.
     */
    private class OpenContextMenuAction implements DialogCallback, OnClickListener {
        
        private ChatConversation chatConversation;
        
        private OpenContextMenuAction(ChatConversation chatConversation) {
            this.chatConversation = chatConversation;
        }
        
        public void open() {
            // Stored in the fragment field so onPause can close it.
            menuDialog = new MenuDialog(activity, R.layout.chat_history_item_menu, true, this);
            menuDialog.show();
        }
        
        @Override
        public void initChildren(DialogFragment fragment, Dialog dialog) {
            dialog.findViewById(R.id.btnDeleteMessage).setOnClickListener(this);
            dialog.findViewById(R.id.btnDeleteConversation).setOnClickListener(this);
            dialog.findViewById(R.id.btnCancel).setOnClickListener(this);
        }
        
        @Override
        public void afterCreated(DialogFragment fragment, Dialog dialog) {
        }
        
        @Override
        public void onClick(View view) {
            // The menu closes for every button, Cancel included; only the two delete buttons go on
            // to delete.
            menuDialog.dismiss();
            
            boolean handled = false;
            boolean deleteMessage = false;
            
            switch (view.getId()) {
            case R.id.btnDeleteMessage:
                deleteMessage = true;
                handled = true;
                break;
            case R.id.btnDeleteConversation:
                deleteMessage = false;
                handled = true;
                break;
            default:
                break;
            }
            
            if (handled) {
                EMConversation conversation = chatConversation.getEmConversation();
                String username = conversation.getUserName();
                // Both delete buttons delete the conversation through EMChatManager, passing
                // whether the message button was chosen as the last argument.
                EMChatManager.getInstance().deleteConversation(username, conversation.isGroup(), deleteMessage);
                InviteMessgeDao inviteMessgeDao = new InviteMessgeDao(activity);
                // Stored invite messages for the same chat id are removed along with the
                // conversation.
                inviteMessgeDao.deleteMessage(username);
                // The item is dropped from the adapter directly, without running
                // refreshConversations.
                adapter.remove(chatConversation);
                adapter.notifyDataSetChanged();
                // The main screen's unread mark is refreshed because the deleted conversation may
                // have held unread messages.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).refreshNotificationMark();
                }
            }
        }
        
    }
    
}
