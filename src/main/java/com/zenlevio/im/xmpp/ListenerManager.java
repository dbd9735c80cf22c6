package com.zenlevio.im.xmpp;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenlevio.im.Master;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.bean.message.NewFriendMessage;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.db.dao.ChatMessageDao;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.xmpp.listener.ChatListener;
import com.zenlevio.im.xmpp.listener.ChatMessageListener;
import com.zenlevio.im.xmpp.listener.NewFriendListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton hub: screens register listeners here and the XMPP managers notify them on the main thread.
 */
public class ListenerManager {

    private static ListenerManager instance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final List<ChatMessageListener> mChatMessageListeners = new CopyOnWriteArrayList<>();
    private final List<ChatListener> mChatListeners = new CopyOnWriteArrayList<>();
    private final List<NewFriendListener> mNewFriendListeners = new CopyOnWriteArrayList<>();

    /** Last XMPP auth state: 1 not authenticated, 2 authenticating, 3 authenticated. */
    private int mAuthState = 1;

    private ListenerManager() {
    }

    public static synchronized ListenerManager getInstance() {
        if (instance == null) {
            instance = new ListenerManager();
        }
        return instance;
    }

    // ============================ registration ============================

    public void addChatMessageListener(ChatMessageListener listener) {
        if (listener != null && !mChatMessageListeners.contains(listener)) {
            mChatMessageListeners.add(listener);
        }
    }

    public void removeChatMessageListener(ChatMessageListener listener) {
        mChatMessageListeners.remove(listener);
    }

    public void addChatListener(ChatListener listener) {
        if (listener != null && !mChatListeners.contains(listener)) {
            mChatListeners.add(listener);
        }
    }

    public void removeChatListener(ChatListener listener) {
        mChatListeners.remove(listener);
    }

    public void addNewFriendListener(NewFriendListener listener) {
        if (listener != null && !mNewFriendListeners.contains(listener)) {
            mNewFriendListeners.add(listener);
        }
    }

    public void removeNewFriendListener(NewFriendListener listener) {
        mNewFriendListeners.remove(listener);
    }

    // ============================ notifications ============================

    /**
     * On a change of the auth state (1, 2 or 3), sends MsgBroadcast.ACTION_REFRESH_XMPP_STATUS_CHANGE.
     */
    public void notifyAuthStateChange(final int authState) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAuthState == authState) {
                    return;
                }
                mAuthState = authState;
                Master.getInstance().sendBroadcast(new Intent(MsgBroadcast.ACTION_REFRESH_XMPP_STATUS_CHANGE));
            }
        });
    }

    /**
     * Stores the send state (0 sending, 1 delivered, 2 failed) of message msgId in the conversation
     * loginUserId/toUserId, then tells the chat message listeners.
     */
    public void notifyMessageSendStateChange(final String loginUserId, final String toUserId, final int msgId, final int state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ChatMessageDao.getInstance().updateMessageSendState(loginUserId, toUserId, msgId, state);
                for (ChatMessageListener listener : mChatMessageListeners) {
                    listener.onMessageSendStateChange(state, msgId);
                }
            }
        });
    }

    public void notifyNewFriendSendStateChange(final String toUserId, final NewFriendMessage message, final int state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NewFriendListener listener : mNewFriendListeners) {
                    listener.onNewFriendSendStateChange(toUserId, message, state);
                }
            }
        });
    }

    /**
     * A stored message arrived in conversation fromUserId (a room id when isGroup). If a listener
     * shows it, the conversation is marked read; otherwise the unread count goes up by one.
     */
    public void notifyNewMesssage(final String loginUserId, final String fromUserId, final ChatMessage message, final boolean isGroup) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean shown = false;
                for (ChatMessageListener listener : mChatMessageListeners) {
                    if (listener.onNewMessage(fromUserId, message, isGroup)) {
                        shown = true;
                    }
                }
                if (shown) {
                    FriendDao.getInstance().markUserMessageRead(loginUserId, fromUserId);
                } else {
                    MsgBroadcast.broadcastMsgNumUpdate(Master.getInstance(), true, 1);
                }
                MsgBroadcast.broadcastMsgUiUpdate(Master.getInstance());
            }
        });
    }

    /**
     * A new-friend message was stored; read tells whether that friend's entry had been read before.
     * Without a listener showing it, the message list is refreshed.
     */
    public void notifyNewFriend(final String loginUserId, final NewFriendMessage message, final boolean read) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean shown = false;
                for (NewFriendListener listener : mNewFriendListeners) {
                    if (listener.onNewFriend(message)) {
                        shown = true;
                    }
                }
                if (!shown) {
                    if (read) {
                        MsgBroadcast.broadcastMsgNumUpdate(Master.getInstance(), true, 1);
                    }
                    MsgBroadcast.broadcastMsgUiUpdate(Master.getInstance());
                }
            }
        });
    }

    /** The friend userId was deleted: open chats with him close. */
    public void notifyFriendBeDelete(String userId) {
        postFriendBeDelete(userId);
    }

    /** The room was deleted by its owner: its chat closes like a deleted friend's. */
    public void notifyDeleteMucRoom(String roomId) {
        postFriendBeDelete(roomId);
    }

    /** The login user was removed from the room: its chat closes like a deleted friend's. */
    public void notifyMyBeDelete(String roomId) {
        postFriendBeDelete(roomId);
    }

    /**
     * A member's nickname in the room changed (already stored by the caller); the message list is
     * redrawn. No listener type for room screens exists in the tree.
     */
    public void notifyNickNameChanged(String roomId, String userId, String nickName) {
        postMsgUiUpdate();
    }

    /**
     * The login user may not talk in the room until untilSec (epoch seconds; already stored by the
     * caller); the message list is redrawn.
     */
    public void notifyMyVoiceBanned(String roomId, int untilSec) {
        postMsgUiUpdate();
    }

    private void postFriendBeDelete(final String userId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChatListener listener : mChatListeners) {
                    listener.onFriendBeDelete(userId);
                }
            }
        });
    }

    private void postMsgUiUpdate() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MsgBroadcast.broadcastMsgUiUpdate(Master.getInstance());
            }
        });
    }
}
