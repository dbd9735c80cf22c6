/*
 * Connects one-to-one XMPP chat on a Smack connection with the app's local database, listeners and
 * Android broadcasts. Outgoing ChatMessage and NewFriendMessage objects are turned into JSON
 * message bodies and sent on a background task, through a Chat taken from mChatMaps or newly
 * created, and their send state goes to ListenerManager as 0 (sending) or 2 (failed). Incoming
 * messages reach mMessageListener, which the chat-created listener attaches to each Chat it
 * stores. That listener checks the JIDs and the recipient, then saveSingleMessage routes each
 * message by sender id and the JSON "type" field to group, plain chat, anonymous chat or
 * new-friend handling. mLoginUserId is taken from the connection and refreshed by reset, and it is
 * the owner id for most reads and writes here.
 */
package com.zenlevio.im.xmpp;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.bean.ApplyOrg;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.UnitNotify;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.bean.message.NewFriendMessage;
import com.zenlevio.im.broadcast.CardcastUiUpdateUtil;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.broadcast.MucgroupUpdateUtil;
import com.zenlevio.im.db.dao.ChatMessageDao;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.db.dao.NewFriendDao;
import com.zenlevio.im.helper.FriendHelper;
import com.zenlevio.im.ui.message.ChatAnonymityActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.TimeUtils;
import com.zenlevio.im.xmpp.util.XmppStringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.xutils.x;

/**
 * One instance is bound to one XMPPConnection for its whole life. The constructor registers every
 * listener, so a new connection needs a new instance.
 */
public class XChatManager {

    /**
     * Used to send broadcasts and notifications. Each broadcast path first checks it for null.
     */
    private CoreService mService;
    /**
     * Local part of the logged-in JID, such as "42" for "42@host/phone". Incoming messages are
     * accepted only when addressed to this id, and it is the owner id for saved friends and
     * messages.
     */
    private String mLoginUserId;
    /**
     * Service domain of the connection, appended to bare user ids when a new Chat is created.
     */
    private String mServerName;

    private ChatManager mChatManager;
    /**
     * Holds one Chat per peer, keyed by the local part of the participant JID. It is written from
     * the chat-created callback and read from background send tasks, hence the synchronized
     * wrapper.
     */
    private Map<String, Chat> mChatMaps = Collections.synchronizedMap(new HashMap<String, Chat>());
    private XMPPConnection mConnection;

    /**
     * Only logs the sender and recipient of packets that pass packetFilter. The cast relies on the
     * filter letting through only Message instances.
     */
    PacketListener packetListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) throws SmackException.NotConnectedException {
            Message message = (Message)packet;
            NSLog.d(6,"单聊-->"+message.getFrom()+"---->"+message.getTo());
        }
    };

    /**
     * Lets through only Message packets of type chat, and logs the whole packet as JSON. Every
     * other packet type and message type is rejected.
     */
    PacketFilter packetFilter = new PacketFilter() {
        @Override
        public boolean accept(Packet packet) {
            if(packet instanceof Message){
                Message msg = (Message)packet;
                if(msg.getType() == Message.Type.chat){
                    NSLog.d(6,"单聊Type.chat--->"+ JSON.toJSONString(msg));
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * The packet listener is registered first, and then the login id and domain are read from the
     * already authenticated connection. The user JID must therefore be set before this constructor
     * runs, or parseName has nothing to parse.
     */
    public XChatManager(CoreService coreService,XMPPConnection xmppConnection){
        mService = coreService;
        mConnection = xmppConnection;
        mConnection.addPacketListener(packetListener,packetFilter);
        mLoginUserId = StringUtils.parseName(mConnection.getUser());
        mServerName = mConnection.getServiceName();
        mChatManager = ChatManager.getInstanceFor(mConnection);
        // Lets messages of type normal also open chats, so they too reach mMessageListener through
        // chatCreated.
        mChatManager.setNormalIncluded(true);
        CardcastUiUpdateUtil.broadcastUpdateUi(mService);

        // Smack calls this for chats opened by incoming messages and for chats made locally by
        // createChat. That is how getChat's new chats end up in mChatMaps without an explicit put.
        mChatManager.addChatListener(new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                // Keys by local part only, so "42@host/phone" and "42@host/pad" share the key "42"
                // and the newer Chat replaces the older one.
                String jid = StringUtils.parseName(chat.getParticipant());
                //获取已存在的
                Chat existChat = mChatMaps.get(jid);

                // The same instance is seen again, so it is already stored and listening. Adding
                // the listener a second time is skipped.
                if (existChat == chat) {
                    NSLog.d(10, "existChat == arg0");
                    return;
                } else {
                    // A different Chat for the same peer is detached and closed before it is
                    // replaced. Without this, both chats would keep feeding mMessageListener and
                    // the same peer could be handled twice.
                    if (null != existChat) {
                        existChat.removeMessageListener(mMessageListener);
                        existChat.close();
                    }

                    // 保存这个聊天对象
                    mChatMaps.put(jid, chat);
                    chat.addMessageListener(mMessageListener);
                }
            }
        });
    }

    /**
     * Clears cached chats only when the connection now reports a different user. A reconnect as
     * the same user keeps its chats. Otherwise chats belonging to the previous account could be
     * reused for sends.
     */
    public void reset() {
        String name = StringUtils.parseName(mConnection.getUser());
        if (!mLoginUserId.equals(name)) {
            mChatMaps.clear();
            mLoginUserId = name;
        }
    }

    /**
     * Runs the whole send on xUtils' background task executor, so the caller returns at once and
     * the state callbacks arrive later from that thread.
     */
    public void sendMessage(final String toUserId, final ChatMessage chatMessage) {
        x.task().run(new Runnable() {
            @Override
            public void run() {
                // The chat lookup uses the id without the anonymity prefix, but the state
                // callbacks below use toUserId as given, prefix included, so listeners see the
                // same id the caller passed.
                Chat chat = getChat(ChatAnonymityActivity.getUserIdNoPrefix(toUserId));
                try {
                    Message msg = new Message();
                    msg.setType(Message.Type.chat);
                    // Types 1 to 10 are serialized with toJsonString(false) and all others with
                    // toJsonString(true). For example, type 1 takes the first branch and type 11
                    // the second.
                    if (chatMessage.getType() >= 1 && chatMessage.getType() <= 10) {
                        msg.setBody(chatMessage.toJsonString(false));//类型1-10的消息不编码
                    } else {
                        msg.setBody(chatMessage.toJsonString(true));
                    }
                    // Reuses the message's own packet id so that delivery receipts, which refer to
                    // this id, can be matched to the stored message.
                    msg.setPacketID(chatMessage.getPacketId());
                    // Asks the recipient's client to return a delivery receipt for this packet.
                    DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
                    //消息发送
                    NSLog.d(10, "sendMessage = " + chatMessage.toJsonString(false));
                    chat.sendMessage(msg);
                    NSLog.d(10, "消息发送中");
                    // State 0 means the packet was handed to the connection, not that it was
                    // delivered.
                    ListenerManager.getInstance().notifyMessageSendStateChange(mLoginUserId, toUserId, chatMessage.get_id(), 0);//发送中
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                    // Only NotConnectedException is turned into state 2. Any other exception
                    // leaves the message in whatever state it had before.
                    ListenerManager.getInstance().notifyMessageSendStateChange(mLoginUserId, toUserId, chatMessage.get_id(), 2);//发送失败
                }
            }
        });
    }

    /**
     * Same flow as the ChatMessage overload, with two differences: the recipient id is used
     * unchanged, and the body is never chosen by type. State changes are reported with the whole
     * NewFriendMessage rather than a row id.
     */
    public void sendMessage(final String toUserId,final NewFriendMessage newFriendMessage){
        x.task().run(new Runnable() {
            @Override
            public void run() {
                Chat chat = getChat(toUserId);
                try {
                    Message msg = new Message();
                    msg.setType(Message.Type.chat);
                    msg.setBody(newFriendMessage.toJsonString());
                    msg.setPacketID(newFriendMessage.getPacketId());
                    DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
                    chat.sendMessage(msg); //消息发送
                    ListenerManager.getInstance().notifyNewFriendSendStateChange(toUserId, newFriendMessage, 0);//发送中
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                    ListenerManager.getInstance().notifyNewFriendSendStateChange(toUserId, newFriendMessage, 2);//发送失败
                }
            }
        });
    }

    /** 获取Chat对象 */
    private Chat getChat(String userId) {
        // Reuses the cached Chat when one exists. Otherwise it opens one to userId@mServerName, so
        // "42" becomes "42@host". The chatCreated callback then stores it under "42" for the next
        // call.
        NSLog.d(10, "getChat....");
        Chat chat = mChatMaps.get(userId);
        if (chat != null)
            return (Chat)chat;
        Chat newChat = mChatManager.createChat(userId + "@" + mServerName, mMessageListener);
        return newChat;
    }

    /**
     * Shared by every stored Chat. The checks run in order, and each failed check drops the
     * message without saving it.
     */
    private MessageListener mMessageListener = new MessageListener() {
        public void processMessage(Chat chat, Message message) {
            String from = message.getFrom();
            String to = message.getTo();
            NSLog.d(10, "--------------------------私聊----------------------------");
            NSLog.d(10, "from =" + from);
            NSLog.d(10, "to=" + to);

            // A message missing either JID cannot be tied to a conversation, so it is dropped
            // before anything is parsed.
            if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to))
                return; //发送者或接收者jid为空,直接返回不存库
            if (!XmppStringUtil.isJID(from) || !XmppStringUtil.isJID(to))
                return;

            String fromUserId = StringUtils.parseName(from);//消息的发送者
            String toUserId = StringUtils.parseName(to); //消息的接收者
            // Messages addressed to any other user than the logged-in one are ignored.
            if (!toUserId.equals(mLoginUserId))
                return; //消息接收者
            // Saving comes before the sender check, so copies of the user's own messages that come
            // back are still stored. Duplicates are handled inside the save path.
            saveSingleMessage(message, false);
            if (fromUserId.equals(mLoginUserId)) {
                NSLog.d(10, "Is his own messages sent.");
                return;
            }
            if (mService != null) {
                // A message without a body has already gone through saveSingleMessage, but it
                // cannot be turned into a ChatMessage for a notification.
                if (message.getBody() == null) {
                    NSLog.d(10, "message.getBody() == null");
                    return;
                }
                NSLog.d(10, "message.getBody() =" + message.getBody());
                ChatMessage chatMessage = new ChatMessage(message.getBody());
                // A second own-message check based on the JSON body's fromUserId, which can differ
                // from the JID sender checked above.
                if (TextUtils.equals(chatMessage.getFromUserId(), mLoginUserId))
                    return; //自己发送的消息.直接返回
                mService.notificationMesage(chatMessage);
            }
        }
    };

    /**
     * Routes by the sender's local part first. Sender "10000" goes to saveChatMessage whatever the
     * XMPP message type, "10004" and "10002" are dropped, "10005" goes to group handling, and
     * every other sender is treated as a single chat.
     */
    private void saveSingleMessage(Message message, boolean flag) {
        String fromUserId = StringUtils.parseName(message.getFrom());//消息发送者jid
        String messageBody = message.getBody();//消息内容
        String packetId = message.getPacketID();// 消息UUID
        if (fromUserId.equals("10000")) {//通知类
            saveChatMessage(messageBody, fromUserId, packetId);
            return;
        } else if (fromUserId.equals("10004") || fromUserId.equals("10002")) {//不处理

        } else if (fromUserId.equals("10005")) {//群组
            saveMucMessage(messageBody, packetId);
        } else {//单聊
            // Only the single-chat branch requires XMPP type chat. The three fixed senders above
            // are handled without this check.
            if (message.getType() != Message.Type.chat)
                return;
            if (TextUtils.isEmpty(messageBody)) {
                NSLog.d(10, "TextUtils.isEmpty(messageBody)");
                return;
            }
            JSONObject jsonObject = JSON.parseObject(messageBody);
            int type = 0;
            try {
                // getIntValue gives 0 when the key is missing, so a body without "type" falls into
                // the type <= 10 branch and is stored as an ordinary chat message.
                type = jsonObject.getIntValue("type");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Covers 0 and negative values as well as 1 to 10, all stored as chat messages. Type
            // 400 is deliberately matched and does nothing.
            if (type <= 10) {//消息体
                saveChatMessage(messageBody, fromUserId, packetId);
            } else if (type == 400) {

            } else if (type == 509) {//匿名聊天
                ChatMessage chatMessage = new ChatMessage(messageBody);
                chatMessage.setFromUserId(fromUserId);
                if (TextUtils.isEmpty(packetId)) {
                    // With no packet id, a random UUID with its dashes removed is used, which
                    // gives 32 hex characters.
                    chatMessage.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
                } else chatMessage.setPacketId(packetId);
                Friend friend = FriendDao.getInstance().getFriend(Master.getInstance().mLoginUser.getUserId(),
                        ChatAnonymityActivity.getUserIdWithPrefix(fromUserId));
                if (friend != null && friend.getUnReadNum() > 0) {
                    MsgBroadcast.broadcastMsgNumUpdate(Master.getInstance(), false, friend.getUnReadNum());
                }
                // Listeners receive the message first. Then the prefixed conversation's message
                // table and friend row are removed, and the message list is told to refresh. This
                // branch takes the owner id from Master's logged-in user, not from mLoginUserId.
                ListenerManager.getInstance().notifyNewMesssage(Master.getInstance().mLoginUser.getUserId(), ChatAnonymityActivity.getUserIdWithPrefix(fromUserId), chatMessage, false);
                ChatMessageDao.getInstance().deleteMessageTable(Master.getInstance().mLoginUser.getUserId(),
                        ChatAnonymityActivity.getUserIdWithPrefix(fromUserId));
                FriendDao.getInstance().deleteFriend(Master.getInstance().mLoginUser.getUserId(),
                        ChatAnonymityActivity.getUserIdWithPrefix(fromUserId));
                MsgBroadcast.broadcastMsgUiUpdate(Master.getInstance());
            } else {//新朋友消息.type=500-508
                if ((type >= 500)
                        && (type <= 508)) {//新朋友消息
                    saveNewFriendMessage(fromUserId, messageBody, packetId);
                }
            }
        }
    }

    // 群组相关消息
    // 群创建/群删除/群名称修改/群公告/昵称修改/我被删除/别人被删除/禁言通知
    private void saveMucMessage(String messageBody, String packetId) {
        // Every field is read inside one try. If one read throws, the fields after it keep their
        // defaults (0 or null), and a type still at 0 matches no case below.
        JSONObject jsonObject = JSON.parseObject(messageBody);
        NSLog.d(10, "XchatManager messageBody.toString() =" + messageBody.toString());
        int type = 0;
        int roomTalkTime = 0;
        String objectId = null;
        String content = null;
        String fromUserId = null;
        String fromUserName = null;
        String toUserId = null;
        String toUserName = null;
        int timeSend = 0;

        try {
            objectId = jsonObject.getString("objectId");
            if (TextUtils.isEmpty(objectId))
                return;
            if (objectId.contains("@")) {//去掉@及之后的服务名
                objectId = objectId.substring(0, objectId.indexOf("@"));
            }

            type = jsonObject.getIntValue("type");
            content = jsonObject.getString("content");
            timeSend = jsonObject.getIntValue("timeSend");
            fromUserId = jsonObject.getString("fromUserId");
            fromUserName = jsonObject.getString("fromUserName");
            toUserId = jsonObject.getString("toUserId");
            toUserName = jsonObject.getString("toUserName");
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (type) {
            // Creates the group conversation locally. userId and roomId are both the room id,
            // roomFlag 1 marks it as a group, and status 2 is the same value given to ordinary new
            // friends.
            case 900:// 群组创建
                String name = jsonObject.getString("objectName");//群名称
                Friend friend = new Friend();
                friend.setOwnerId(mLoginUserId);
                friend.setUserId(objectId);
                friend.setNickName(name);
                friend.setRoomId(objectId);
                friend.setRoomFlag(1);
                friend.setTimeSend(TimeUtils.sk_time_current_time());
                friend.setStatus(2);
                FriendDao.getInstance().createOrUpdateFriend(friend);
                MsgBroadcast.broadcastMsgUiUpdate(mService); // 更新消息的界面
                break;
            // Announcements and renames share one path. Both need an existing group row and
            // non-empty content, and both add a display-only notice of type 10 to the group's
            // history.
            case 905:// 群公告
            case 902:// 群名称修改
                Friend friend1 = FriendDao.getInstance().getMucFriendByRoomId(objectId);
                if (friend1 == null) {
                    NSLog.d(10, "XchatManager friend == null");
                    return;
                }
                if (TextUtils.isEmpty(content))
                    return; //name为空
                ChatMessage noticeMessage = new ChatMessage();
                noticeMessage.setTimeSend(timeSend);
                if (type == 902) {//群名称修改
                    // Only a rename changes stored data. It updates the group name in the database
                    // and in the app-wide Master.roomName.
                    FriendDao.getInstance().updateMucFriendRoomName(objectId, content);//修改群名
                    noticeMessage.setContent("群名称修改为：" + content);
                    Master.getInstance().roomName = content;
                } else {
                    noticeMessage.setContent("新公告为：" + content);
                }
                noticeMessage.setPacketId(packetId);
                noticeMessage.setType(10);//显示类型
                // Listeners are told only when the DAO reports that the notice was saved. A notice
                // that was not saved triggers no UI update.
                if (ChatMessageDao.getInstance().saveNewSingleChatMessage(mLoginUserId, friend1.getUserId(), noticeMessage)) {
                    ListenerManager.getInstance().notifyNewMesssage(mLoginUserId, friend1.getUserId(), noticeMessage, true);
                }
                break;
            // A nickname change for the logged-in user updates the stored group nickname, and only
            // when it really changed. A change for another member adds a visible notice and
            // updates the stored names in the messages.
            case 901: // 昵称修改
                Friend friend2 = FriendDao.getInstance().getMucFriendByRoomId(objectId);
                if (friend2 == null) {
                    NSLog.d(10, "XchatManager friend == null");
                    return;
                }
                String roomMyNickName = friend2.getRoomMyNickName();
                // Requires toUserId to equal the login id. A missing toUserId goes to the
                // other-member branch.
                if (toUserId != null && toUserId.equals(mLoginUserId)) {//更新成功，只处理昵称更新后的情况
                    if (content != null && !content.equals(roomMyNickName)) {
                        friend2.setRoomMyNickName(content); //更新我在群中的昵称
                        FriendDao.getInstance().createOrUpdateFriend(friend2);
                        ListenerManager.getInstance().notifyNickNameChanged(friend2.getUserId(), toUserId, content);
                        // Rewrites the sender nickname on messages already stored for this member
                        // in this group, so old messages show the new name.
                        ChatMessageDao.getInstance().updateNickName(mLoginUserId, friend2.getUserId(), toUserId, content);
                    }
                } else {
                    ChatMessage nickMessage = new ChatMessage();
                    nickMessage.setTimeSend(timeSend);
                    nickMessage.setContent("用户：" + toUserName + " 昵称修改为 ‘" + content + "’");
                    nickMessage.setPacketId(packetId);
                    nickMessage.setType(10);//显示类型
                    if (ChatMessageDao.getInstance().saveNewSingleChatMessage(mLoginUserId, friend2.getUserId(), nickMessage)) {
                        ListenerManager.getInstance().notifyNewMesssage(mLoginUserId, friend2.getUserId(), nickMessage, true);
                    }
                    ChatMessageDao.getInstance().updateNickName(mLoginUserId, friend2.getUserId(), toUserId, content);
                    ListenerManager.getInstance().notifyNickNameChanged(friend2.getUserId(), toUserId, content);
                }
                break;
            // Removes the group entirely: friend row, message table, unread count, then the
            // message, contacts and group-list screens are refreshed before listeners are told.
            case 903: //群删除
                Friend f2 = FriendDao.getInstance().getMucFriendByRoomId(objectId);
                if (f2 == null) {
                    NSLog.d(10, "XchatManager friend == null");
                    return;
                }
                FriendDao.getInstance().deleteFriend(mLoginUserId,f2.getUserId());//删除朋友
                ChatMessageDao.getInstance().deleteMessageTable(mLoginUserId,f2.getUserId());//删除聊天消息
                MsgBroadcast.broadcastMsgNumReset(mService); //未读消息数量
                MsgBroadcast.broadcastMsgUiUpdate(mService); // 更新消息的界面
                CardcastUiUpdateUtil.broadcastUpdateUi(mService); // 更新通讯录界面
                MucgroupUpdateUtil.broadcastUpdateUi(mService); // 更新我的群组界面
                ListenerManager.getInstance().notifyDeleteMucRoom(f2.getUserId());//群删除监听
                break;
            // Needs a toUserId to know who was removed. If it is the logged-in user, the same
            // teardown as case 903 runs. Otherwise only a "member left" notice is stored and the
            // group list is refreshed.
            case 904: // 我被删除/别人被删除
                Friend friend4 = FriendDao.getInstance().getMucFriendByRoomId(objectId);
                if (friend4 == null) {
                    NSLog.d(10, "XchatManager friend == null");
                    return;
                }
                if (TextUtils.isEmpty(toUserId))
                    return;
                if (toUserId.equals(mLoginUserId)) {//我被删除
                    FriendDao.getInstance().deleteFriend(mLoginUserId,friend4.getUserId());//删除朋友
                    ChatMessageDao.getInstance().deleteMessageTable(mLoginUserId,friend4.getUserId());//删除聊天消息
                    MsgBroadcast.broadcastMsgNumReset(mService); //未读消息数量
                    MsgBroadcast.broadcastMsgUiUpdate(mService); // 更新消息的界面
                    CardcastUiUpdateUtil.broadcastUpdateUi(mService); // 更新通讯录界面
                    MucgroupUpdateUtil.broadcastUpdateUi(mService); // 更新我的群组界面
                    ListenerManager.getInstance().notifyMyBeDelete(friend4.getUserId());//群被删除
                } else {//其他人被删除
                    NSLog.d(10, "del other ");
                    ChatMessage quitMessage = new ChatMessage();
                    quitMessage.setTimeSend(timeSend);
                    quitMessage.setContent("成员：" + toUserName + "已退出了群组");
                    quitMessage.setPacketId(packetId);
                    quitMessage.setType(10);//显示类型
                    if (ChatMessageDao.getInstance().saveNewSingleChatMessage(mLoginUserId, friend4.getUserId(), quitMessage)) {
                        ListenerManager.getInstance().notifyNewMesssage(mLoginUserId, friend4.getUserId(), quitMessage, true);
                    }
                    MucgroupUpdateUtil.broadcastUpdateUi(mService); // 更新我的群组界面
                }
                break;
            // content carries the ban end time as a number. If it fails to parse, roomTalkTime
            // stays 0.
            case 906: // 用户已被禁言 可从content中获取禁言截止时间
                Friend friend3 = FriendDao.getInstance().getMucFriendByRoomId(objectId);
                if (friend3 == null) {
                    NSLog.d(10, "XchatManager friend == null");
                    return;
                }
                try {
                    roomTalkTime = Integer.parseInt(content);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The ban end time is stored only when the logged-in user is the target. For other
                // members, only the notice below is recorded.
                if (toUserId != null && toUserId.equals(mLoginUserId)) {
                    friend3.setRoomTalkTime(roomTalkTime);
                    // 修改群禁言时间
                    FriendDao.getInstance().createOrUpdateFriend(friend3);
                    ListenerManager.getInstance().notifyMyVoiceBanned(friend3.getUserId(), roomTalkTime);
                }
                ChatMessage bannedMessage = new ChatMessage();
                bannedMessage.setTimeSend(timeSend);
                // Compares against the current time in seconds, so the value is read as Unix
                // seconds. Content "0", or a time already past, produces the "ban lifted" text
                // instead of the "banned" text.
                if (roomTalkTime > System.currentTimeMillis() / 1000) {
                    bannedMessage.setContent("用户：" + toUserName + " 已被禁言");
                } else {
                    bannedMessage.setContent("用户：" + toUserName + " 已被取消禁言");
                }
                bannedMessage.setPacketId(packetId);
                bannedMessage.setType(10);//显示类型
                if (ChatMessageDao.getInstance().saveNewSingleChatMessage(mLoginUserId, friend3.getUserId(), bannedMessage)) {
                    ListenerManager.getInstance().notifyNewMesssage(mLoginUserId, friend3.getUserId(), bannedMessage, true);
                }
                break;
        }
    }

    /**
     * Splits into two paths. The listed control types only cause broadcasts, or unit notices for
     * 6107 and 6108, and are never stored as chat messages. Every other type is stored in the
     * sender's conversation.
     */
    private void saveChatMessage(String messageBody, String fromUserId, String packetId) {
        NSLog.d(10, "开始保存消息啦");
        ChatMessage chatMessage = new ChatMessage(messageBody);

        if ((chatMessage.getType() == 5002) ||
                (chatMessage.getType() == 5003) ||
                (chatMessage.getType() == 6000) ||
                (chatMessage.getType() == 6001) ||
                (chatMessage.getType() == 6002) ||
                (chatMessage.getType() == 6100) ||
                (chatMessage.getType() == 6101) ||
                (chatMessage.getType() == 6102) ||
                (chatMessage.getType() == 5004) ||
                (chatMessage.getType() == 6003) ||
                (chatMessage.getType() == 6103) ||
                (chatMessage.getType() == 6104) ||
                (chatMessage.getType() == 6107) ||
                (chatMessage.getType() == 5100) ||
                (chatMessage.getType() == 6109) ||
                (chatMessage.getType() == 6108)) {
            // Each control type below is matched by its own if, so exactly one block runs for a
            // given type. Every block needs a non-null service to send its broadcast.
            if ((mService != null) && (chatMessage.getType() == 5002)) {
                NSLog.d(6, "收到--->5002");
                Intent intent = new Intent("com.zenlevio.im.action_del_user");
                // The userId extra is added only when applyMsg is present. Receivers must handle
                // an intent without it.
                if (!TextUtils.isEmpty(chatMessage.getApplyMsg())) {
                    ApplyOrg applyOrg = JSON.parseObject(chatMessage.getApplyMsg(), ApplyOrg.class);
                    intent.putExtra("userId", applyOrg.getUserId());
                }
                mService.sendBroadcast(intent);
            }
            if ((mService != null) && (chatMessage.getType() == 5003)) {
                NSLog.d(6, "收到--->5003");
                Intent intent = new Intent("com.zenlevio.im.action_del_org");
                mService.sendBroadcast(intent);
            }
            if ((mService != null) && (chatMessage.getType() == 5004)) {
                NSLog.d(6, "收到--->5004");
                Intent intent = new Intent("com.zenlevio.im.action_user_status_change");
                mService.sendBroadcast(intent);
            }

            if ((mService != null) && (chatMessage.getType() == 6000)) {
                NSLog.d(6, "收到机构添加--->6000");
                Intent intent = new Intent("com.zenlevio.im.TYPE_ADD_ORG");
                intent.putExtra("content", chatMessage.getContent());
                mService.sendBroadcast(intent);
            }

            if ((mService != null) && (chatMessage.getType() == 6001)) {
                NSLog.d(6, "收到修改机构--->6001");
                Intent intent = new Intent("com.zenlevio.im.TYPE_MODIFY_ORG");
                intent.putExtra("content", chatMessage.getContent());
                mService.sendBroadcast(intent);
            }

            if ((mService != null) && (chatMessage.getType() == 6002)) {
                NSLog.d(6, "收到删除机构--->6002,orgId=" + chatMessage.getContent());
                Intent intent = new Intent("com.zenlevio.im.TYPE_DELETE_ORG");
                intent.putExtra("content", chatMessage.getContent());
                mService.sendBroadcast(intent);
            }

            if ((mService != null) && (chatMessage.getType() == 6100)) {
                NSLog.d(6, "收到通讯录用户添加--->6100");
                Intent intent = new Intent("com.zenlevio.im.TYPE_USER_ADD");
                intent.putExtra("content", chatMessage.getContent());
                mService.sendBroadcast(intent);
            }

            if ((mService != null) && (chatMessage.getType() == 6101)) {
                NSLog.d(6, "收到通讯录用户修改--->6101");
                Intent intent = new Intent("com.zenlevio.im.TYPE_USER_MODIFY");
                intent.putExtra("content", chatMessage.getContent());
                mService.sendBroadcast(intent);
            }

            if ((mService != null) && (chatMessage.getType() == 6102)) {
                NSLog.d(6, "收到通讯录用户删除--->6102,userId=" + chatMessage.getContent());
                Intent intent = new Intent("com.zenlevio.im.TYPE_USER_DELETE");
                intent.putExtra("content", chatMessage.getContent());
                mService.sendBroadcast(intent);
            }


            if ((mService != null) && (chatMessage.getType() == 6003)) {
                NSLog.d(6, "收到机构排序--->6003");

                NSLog.d(6, "收到机构排序数据--->" + chatMessage.getContent());
                Intent intent = new Intent("com.zenlevio.im.TYPE_ORG_SORT");
                intent.putExtra("content", chatMessage.getContent());
                mService.sendBroadcast(intent);
            }

            if ((mService != null) && (chatMessage.getType() == 6103)) {
                NSLog.d(6, "收到用户排序--->6103");

                NSLog.d(6, "收到用户排序数据--->" + chatMessage.getContent());
                Intent intent = new Intent("com.zenlevio.im.TYPE_USER_SORT");
                intent.putExtra("content", chatMessage.getContent());
                mService.sendBroadcast(intent);
            }

            if ((mService != null) && (chatMessage.getType() == 6104)) {
                NSLog.d(6, "收到用户激活通知--->6104");
                Intent intent = new Intent("com.zenlevio.im.TYPE_APPLY_NOTIFY_OTHER_USER");
                intent.putExtra("content", chatMessage.getContent());
                mService.sendBroadcast(intent);
            }



            if ((mService != null) && (chatMessage.getType() == 6107)) {
                NSLog.d(6, "收到单位动态消息--->6107");

                // The content is parsed as a UnitNotify and its type forced to 6107 before saving,
                // so the stored row keeps its source whatever the JSON held. The broadcast carries
                // no extras, so receivers reload from storage.
                UnitNotify mData = JSON.parseObject(chatMessage.getContent(), UnitNotify.class);
                mData.setType(6107);
                Master.getInstance().dbCoreData.saveUnitNotify(mData);

                Intent intent = new Intent("com.zenlevio.im.TYPE_UNIT_MSG");
                mService.sendBroadcast(intent);
            }

            if ((mService != null) && (chatMessage.getType() == 6108)) {
                NSLog.d(6, "收到通知消息--->6108");

                // Like 6107, and the notice is also written into the friend table, with the
                // home-refresh flag set so the home screen reloads.
                UnitNotify mData = JSON.parseObject(chatMessage.getContent(), UnitNotify.class);
                mData.setType(6108);
                Master.getInstance().dbCoreData.saveUnitNotify(mData);

                FriendDao.getInstance().saveUnitNotify2FriendDb(mData);

                Master.getInstance().homeRefresh = true;

                Intent intent = new Intent("com.zenlevio.im.TYPE_NOTIFY_MSG");
                mService.sendBroadcast(intent);
            }

            if ((mService != null) && (chatMessage.getType() == 5100)) {
                NSLog.d(6, "收到付款消息--->5100");
                Intent intent = new Intent("com.zenlevio.im.TYPE_NOTIFY_PAY");
                intent.putExtra("content", chatMessage.getContent());
                mService.sendBroadcast(intent);
            }

            if ((mService != null) && (chatMessage.getType() == 6109)) {
                NSLog.d(6, "收到删除机构用户消息--->6109");

                Intent intent = new Intent("com.zenlevio.im.ACTION_TYPE_DEL_ORG_USER");
                intent.putExtra("content", chatMessage.getContent());
                mService.sendBroadcast(intent);
            }

            // Ends control-message handling here, so none of these types reaches conversation
            // creation or message storage below.
            return;
        } else {//除了上面类型外的
            // The sender is taken from the XMPP JID, not from the JSON body.
            chatMessage.setFromUserId(fromUserId);
            // Without a packet id, a random one is assigned and duplicates are found by content
            // instead. A message whose content is already stored from this sender is dropped.
            if (TextUtils.isEmpty(packetId)) {
                chatMessage.setPacketId(UUID.randomUUID().toString().replaceAll("-",""));
                NSLog.d(10, "单聊-------不存在的packetId，直接返回不保存");
                if (ChatMessageDao.getInstance().checkChatMsg(mLoginUserId, fromUserId, chatMessage.getContent())) {
                    NSLog.d(10, "存在消息 " + chatMessage.getContent() + "直接返回");
                    return;
                }
                // A message sent by the logged-in user and missing its packet id is kept, with
                // message state 1.
                if (chatMessage.getFromUserId().equals(mLoginUserId)) {
                    NSLog.d(10, "我发送的消息" + chatMessage.getContent() + "直接返回");
                    chatMessage.setMessageState(1);
                }
            } else chatMessage.setPacketId(packetId);//使用消息的packetId
            //没有该好友或是审批结果消息时创建会话
            Friend friend = FriendDao.getInstance().getFriend(mLoginUserId, fromUserId);
            if ((friend == null) || (chatMessage.getType() == 6105)||
                    (chatMessage.getType() == 6106 )) {
                Friend newFriend = null;
                newFriend = new Friend();
                newFriend.setTimeCreate(TimeUtils.sk_time_current_time());
                newFriend.setOwnerId(mLoginUserId);
                newFriend.setUserId(fromUserId);
                newFriend.setNickName(chatMessage.getFromUserName()); //显示昵称
                newFriend.setContent(chatMessage.getContent());
                newFriend.setRoomFlag(0); //默认非群组

                // These types mark the row as an approval notice: status 8, one unread message, a
                // fixed display name, and the apply message as description. Every other type gets
                // status 2.
                if ((chatMessage.getType() == 6106) ||
                        (chatMessage.getType() ==  6105)||
                        (chatMessage.getType() ==  5002)||
                        (chatMessage.getType() ==  5003)||
                        (chatMessage.getType() ==  5004) ) {
                    newFriend.setStatus(8);
                    newFriend.setUnReadNum(1);
                    newFriend.setNickName("审批通知");
                    newFriend.setDescription(chatMessage.getApplyMsg());
                } else {
                    newFriend.setStatus(2);
                }
                newFriend.setType(chatMessage.getType());
                newFriend.setOrgId(chatMessage.getOrgId());//机构id
                newFriend.setRoomId(chatMessage.getRoomId());//房间id

                newFriend.setTimeSend(TimeUtils.sk_time_current_time());
                // Approval notices are matched by application time. Rows whose stored time equals
                // this notice's time are deleted, and the new row keeps that time in
                // roomMyNickName, so a later notice with the same time replaces it.
                if (chatMessage.getType() == 6105) {//审批通知
                    ApplyOrg applyOrg = JSON.parseObject(chatMessage.getContent(), ApplyOrg.class);
                    //审批消息表，删除老消息，保留新消息list
                    List<Friend> applyList = FriendDao.getInstance().getApplyMsgByTime(applyOrg.getApplytime());

                    //删除老消息
                    if (applyList != null && applyList.size() > 0) {
                        for (Friend apply : applyList) {
                            FriendDao.getInstance().deleteApplySysMsgByTime(apply.getRoomMyNickName());
                        }
                    }
                    newFriend.setRoomMyNickName(applyOrg.getApplytime());
                }

                FriendDao.getInstance().createOrUpdateFriend(newFriend);
            }

            // Anonymous messages are stored under the prefixed id, in a conversation separate from
            // the sender's normal one. addFriend makes sure that conversation row exists first.
            if (chatMessage.getIsAnonymity() == 1) {//匿名聊天状态
                String anonymousId = ChatAnonymityActivity.getUserIdWithPrefix(fromUserId);
                addFriend(anonymousId, chatMessage);
                if (ChatMessageDao.getInstance().saveNewSingleChatMessage(mLoginUserId, anonymousId, chatMessage))
                    ListenerManager.getInstance().notifyNewMesssage(mLoginUserId, anonymousId, chatMessage, false);
            } else {//非匿名
                if (ChatMessageDao.getInstance().saveNewSingleChatMessage(mLoginUserId, fromUserId, chatMessage)) {
                    ListenerManager.getInstance().notifyNewMesssage(mLoginUserId, fromUserId, chatMessage, false);
                }
            }

            // Sent whether or not the message was newly saved, so a duplicate that the DAO rejects
            // still triggers this broadcast.
            if (mService != null) {//通知栏新消息广播
                Intent iten = new Intent("com.zenlevio.im.action_new_msg");
                iten.putExtra("msg", chatMessage.getContent());
                iten.putExtra("time", TimeUtils.getHHMM());
                mService.sendBroadcast(iten);
            }

            // The status extra is added only when content is present. An approval result with
            // empty content is broadcast without it.
            if ((mService != null) && (chatMessage.getType() == 6106)) {
                Intent intent = new Intent("com.zenlevio.im.action_add_org");
                if (!TextUtils.isEmpty(chatMessage.getContent())) {
                    ApplyOrg applyOrg = JSON.parseObject(chatMessage.getContent(), ApplyOrg.class);
                    intent.putExtra("status", applyOrg.getStatus());
                }
                mService.sendBroadcast(intent);
            }
        }
    }

    /**
     * Creates the anonymous friend row only when none exists. An existing row is left as it is, so
     * a later message does not refresh the nickname or sex stored from the first one.
     */
    private void addFriend(String userid, ChatMessage chatMessage) {
        userid = ChatAnonymityActivity.getUserIdWithPrefix(userid);
        String token = mLoginUserId;
        Friend friend = FriendDao.getInstance().getFriend(token, userid);
        if (friend == null) {
            friend = new Friend();
            friend.setOwnerId(token);
            friend.setIsAnonymous(chatMessage.getIsAnonymity());//匿名状态
            friend.setAnonymousSex(chatMessage.getAnonymousSex()); //匿名朋友的性别
            friend.setNickName(chatMessage.getFromUserName());//显示昵称
            friend.setUserId(userid);
            friend.setRoomFlag(0); //默认非群组
            friend.setAnonymousSex(chatMessage.getAnonymousSex());
            friend.setTimeSend(TimeUtils.sk_time_current_time());
            friend.setStatus(2);
            FriendDao.getInstance().createOrUpdateFriend(friend);
        }
    }

    /**
     * Turns the body into a NewFriendMessage owned by the logged-in user and marked as received
     * and unread. The type then decides whether it only changes friend state or is also recorded.
     */
    private void saveNewFriendMessage(String fromUserId, String messageBody, String packetId) {
        NewFriendMessage newFriendMessage = new NewFriendMessage(messageBody);
        newFriendMessage.setOwnerId(mLoginUserId);
        newFriendMessage.setPacketId(packetId);
        newFriendMessage.setMySend(false);
        newFriendMessage.setRead(false);
        newFriendMessage.setUserId(fromUserId);
        // Types 505, 504 and 507 apply their effect through FriendHelper and return at once, so
        // they are never recorded and listeners are not notified.
        switch (newFriendMessage.getType()) {
            case 505:
                FriendHelper.beDeleteAllNewFriend(newFriendMessage.getOwnerId(), newFriendMessage.getUserId());
                return;
            case 504:
                FriendHelper.beDeleteSeeNewFriend(newFriendMessage.getOwnerId(), newFriendMessage.getUserId());
                return;
            case 507:
                FriendHelper.beAddBlacklist(newFriendMessage.getOwnerId(), newFriendMessage.getUserId());
                return;
            default:
                // Messages are ignored when the friend status is -1 or 2. For every other status,
                // the record and notification below go ahead.
                int friendStatus = FriendDao.getInstance().getFriendStatus(newFriendMessage.getOwnerId(), newFriendMessage.getUserId());
                if (friendStatus == -1)
                    return;
                if (friendStatus == 2)
                    return;
                // The read flag is taken before any update below, so listeners learn whether the
                // entry was read before this message arrived.
                boolean newFriendRead = NewFriendDao.getInstance().isNewFriendRead(newFriendMessage);
                switch (newFriendMessage.getType()) {
                    default:
                        break;
                    // Types 508 and 501 raise the new-friend entry to status 2 and run the extra
                    // add-friend steps. 500, 502 and 503 only create or update the entry. Other
                    // types in 500 to 508 change no entry.
                    case 508:
                        NewFriendDao.getInstance().ascensionNewFriend(newFriendMessage, 2);
                        FriendHelper.beAddFriendExtraOperation(newFriendMessage.getOwnerId(), newFriendMessage.getUserId());
                        break;
                    case 500:
                    case 503:
                        NewFriendDao.getInstance().createOrUpdateNewFriend(newFriendMessage);
                        break;
                    case 501:
                        NewFriendDao.getInstance().ascensionNewFriend(newFriendMessage, 2);
                        FriendHelper.beAddFriendExtraOperation(newFriendMessage.getOwnerId(), newFriendMessage.getUserId());
                        break;
                    case 502:
                        NewFriendDao.getInstance().createOrUpdateNewFriend(newFriendMessage);
                        break;
                }
                // Every type that gets this far, including those that changed no entry, updates
                // the last message under the fixed conversation id 10001 and notifies listeners.
                FriendDao.getInstance().updateLastChatMessage(mLoginUserId, "10001", new ChatMessage(messageBody));
                ListenerManager.getInstance().notifyNewFriend(mLoginUserId, newFriendMessage, newFriendRead);
        }
    }

}
