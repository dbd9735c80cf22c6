package com.zenlevio.im.db.dao;

import android.text.TextUtils;

import com.zenlevio.im.Master;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.Selector;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * Chat messages of each (ownerId, friendId) conversation, stored as ChatMessage rows paged by _id.
 */
public class ChatMessageDao {

    private static ChatMessageDao sInstance;

    private ChatMessageDao() {
    }

    public static synchronized ChatMessageDao getInstance() {
        if (sInstance == null) {
            sInstance = new ChatMessageDao();
        }
        return sInstance;
    }

    /**
     * Taken from Master on every call, so the DAO always works on the current application's database.
     */
    private DbManager db() {
        return Master.getInstance().getDbManager();
    }

    private WhereBuilder conversation(String ownerId, String friendId) {
        return WhereBuilder.b("ownerId", "=", ownerId).and("friendId", "=", friendId);
    }

    /**
     * One page of the conversation, newest first: up to pageSize rows with _id below minId, or the
     * newest rows when minId is 0. Never null.
     */
    public List<ChatMessage> getSingleChatMessages(String ownerId, String friendId, int minId, int pageSize) {
        List<ChatMessage> list = null;
        try {
            Selector<ChatMessage> selector = db().selector(ChatMessage.class).where(conversation(ownerId, friendId));
            if (minId > 0) {
                selector.and("_id", "<", minId);
            }
            list = selector.orderBy("_id", true).limit(pageSize).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (list == null) {
            return new ArrayList<>();
        }
        return list;
    }

    /**
     * Saves the message into the conversation and sets its _id. It is sent by me when its
     * fromUserId is the owner; a received one gets the receive time. The friend row's last message
     * is updated too, except for approval notices (6105, 6106), which keep their own friend rows.
     * Returns false, saving nothing, when the conversation already holds the message's packetId
     * or the write fails.
     */
    public boolean saveNewSingleChatMessage(String ownerId, String friendId, ChatMessage message) {
        try {
            if (!TextUtils.isEmpty(message.getPacketId())) {
                long count = db().selector(ChatMessage.class).where(conversation(ownerId, friendId))
                        .and("packetId", "=", message.getPacketId()).count();
                if (count > 0) {
                    return false;
                }
            }
            message.setOwnerId(ownerId);
            message.setFriendId(friendId);
            message.setMySend(TextUtils.equals(ownerId, message.getFromUserId()));
            if (!message.isMySend()) {
                message.setTimeReceive(TimeUtils.sk_time_current_time());
            }
            if (!db().saveBindingId(message)) {
                return false;
            }
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        }
        if (message.getType() != 6105 && message.getType() != 6106) {
            FriendDao.getInstance().updateLastChatMessage(ownerId, friendId, message);
        }
        return true;
    }

    /**
     * Deletes the message's row (by its _id) from the conversation. True when a row was deleted.
     */
    public boolean deleteSingleChatMessage(String ownerId, String friendId, ChatMessage message) {
        try {
            int count = db().delete(ChatMessage.class, conversation(ownerId, friendId).and("_id", "=", message.get_id()));
            return count > 0;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets the send state (0 sending, 1 sent, 2 failed) of the message with the given _id.
     */
    public void updateMessageSendState(String ownerId, String friendId, int msgId, int state) {
        try {
            db().update(ChatMessage.class, conversation(ownerId, friendId).and("_id", "=", msgId),
                    new KeyValue("messageState", state));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the upload of the message's file: its upload flag and its content, the file URL.
     */
    public void updateMessageUploadState(String ownerId, String friendId, int msgId, boolean upload, String url) {
        try {
            db().update(ChatMessage.class, conversation(ownerId, friendId).and("_id", "=", msgId),
                    new KeyValue("upload", upload), new KeyValue("content", url));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every message of the conversation.
     */
    public void deleteMessageTable(String ownerId, String friendId) {
        try {
            db().delete(ChatMessage.class, conversation(ownerId, friendId));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames the sender userId in every message of the conversation (a room member's nickname).
     */
    public void updateNickName(String ownerId, String friendId, String userId, String nickName) {
        try {
            db().update(ChatMessage.class, conversation(ownerId, friendId).and("fromUserId", "=", userId),
                    new KeyValue("fromUserName", nickName));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the conversation already holds a message with exactly this content.
     */
    public boolean checkChatMsg(String ownerId, String friendId, String content) {
        try {
            long count = db().selector(ChatMessage.class).where(conversation(ownerId, friendId))
                    .and("content", "=", content).count();
            return count > 0;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return false;
    }
}
