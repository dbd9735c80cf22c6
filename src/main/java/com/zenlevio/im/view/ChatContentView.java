/*
 * Shows a chat's messages in a list from a List owned by the caller, which the adapter reads
 * directly without copying. Each row uses a "mine" or a "friend" layout, shows a time line when
 * there is a gap since the previous message, loads the sender's avatar, and shows a picture or a
 * text chosen by message type. Voice messages play through a single MediaPlayer, and
 * mPlayingMessage marks which row shows the "playing" text. mShownCount keeps the row count from
 * the last refresh, so rows added at the top can keep the view in place. Taps on rows, avatars and
 * the failure mark are passed to a MessageEventListener.
 */
package com.zenlevio.im.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.util.TimeUtils;

import java.io.File;
import java.util.List;

/**
 * The message list of a chat screen; pulling down at the top asks for earlier messages.
 */
public class ChatContentView extends PullDownListView {

    /**
     * Taps on the list and its rows.
     */
    public interface MessageEventListener {
        void onEmptyTouch();

        void onFriendAvatarClick(String userId, String name, int role);

        void onMyAvatarClick();

        void onMessageClick(ChatMessage message);

        void onMessageLongClick(ChatMessage message);

        void onSendAgain(ChatMessage message);
    }

    /** A time line is shown above a message sent this many seconds after the one before it. */
    private static final int TIME_GAP = 5 * 60;

    /**
     * The caller's list itself; it is read directly by the adapter, so the caller must refresh
     * after changing it.
     */
    private List<ChatMessage> mData;
    private String mToUserId;
    private MessageEventListener mListener;
    private final ChatAdapter mAdapter = new ChatAdapter();
    /**
     * Row count at the last setData or notifyDataSetInvalidated; only rows added since then move
     * the scroll position.
     */
    private int mShownCount;
    /**
     * At most one player exists; it is released and nulled by stopPlayVoice.
     */
    private MediaPlayer mPlayer;
    /**
     * Compared by reference (==) with rows, so only that exact object shows as playing.
     */
    private ChatMessage mPlayingMessage;

    public ChatContentView(Context context) {
        super(context);
        init();
    }

    public ChatContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A null divider removes the lines between chat rows.
        setDivider(null);
        setAdapter(mAdapter);
    }

    /**
     * The friend this chat is with; rows of messages without a sender show this user's avatar.
     */
    public void setToUserId(String toUserId) {
        mToUserId = toUserId;
    }

    /**
     * The list shown; the caller changes it and then calls notifyDataSetInvalidated.
     */
    public void setData(List<ChatMessage> data) {
        mData = data;
        // The count is reset to the new size, so the next notifyDataSetInvalidated counts only
        // rows added after this call.
        mShownCount = data == null ? 0 : data.size();
        mAdapter.notifyDataSetChanged();
    }

    public void setMessageEventListener(MessageEventListener listener) {
        mListener = listener;
    }

    /**
     * Redraws after the list changed: to the last message if toBottom, else keeping the rows in view
     * (messages added at the top by a "load more" stay above).
     */
    public void notifyDataSetInvalidated(boolean toBottom) {
        mAdapter.notifyDataSetChanged();
        // getCount is 0 when no list is set.
        int count = mAdapter.getCount();
        if (toBottom) {
            if (count > 0) {
                // Header views come before the data rows, so the last message is at headers +
                // count - 1.
                setSelection(getHeaderViewsCount() + count - 1);
            }
        } else if (count > mShownCount) {
            // With 20 rows shown and 15 older ones added at the top, count is 35 and selecting
            // headers + 15 puts the row that was first back at the top.
            setSelection(getHeaderViewsCount() + count - mShownCount);
        }
        // When the list shrank or did not change, the position is left alone; the count is still
        // recorded.
        mShownCount = count;
    }

    /**
     * Stops a voice message that is playing.
     */
    public void stopPlayVoice() {
        if (mPlayer != null) {
            // The player is released without stop(); release also ends playback.
            mPlayer.release();
            mPlayer = null;
        }
        // The list is redrawn only when a row was marked playing, so its "playing" text goes back
        // to normal.
        if (mPlayingMessage != null) {
            mPlayingMessage = null;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts the view back to rest when its screen leaves: no voice keeps playing.
     */
    public void reset() {
        stopPlayVoice();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The listener hears each touch-down that reaches the list's own handling, and the list
        // then handles the touch as usual.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mListener != null) {
            mListener.onEmptyTouch();
        }
        return super.onTouchEvent(ev);
    }

    private void playVoice(ChatMessage message) {
        // Tapping the message that is playing stops it, like a toggle.
        if (message == mPlayingMessage) {
            stopPlayVoice();
            return;
        }
        stopPlayVoice();
        String path = message.getFilePath();
        // A local file is used only if it still exists on disk.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            path = message.getContent(); // the uploaded file's url
        }
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // prepareAsync does not block the UI thread; playback starts in onPrepared.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When playback finishes, the state is cleared and the row's text goes back to
                    // normal.
                    stopPlayVoice();
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Only the current player starts; one that was replaced or stopped before it
                    // was ready does not.
                    if (mp == mPlayer) {
                        mp.start();
                    }
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            // setDataSource or prepareAsync failed; playback was already stopped above, so nothing
            // is marked playing.
            player.release();
            return;
        }
        mPlayer = player;
        // Set only after the player was set up without error, then redrawn so the row shows the
        // playing text.
        mPlayingMessage = message;
        mAdapter.notifyDataSetChanged();
    }

    private boolean isMine(ChatMessage message) {
        // A message counts as mine when it is flagged as sent by me, or when its sender id equals
        // the logged-in user's id.
        if (message.isMySend()) {
            return true;
        }
        String loginUserId = Master.getInstance().mLoginUser.getUserId();
        return loginUserId != null && loginUserId.equals(message.getFromUserId());
    }

    /**
     * "/data/x/a.jpg" gives "a.jpg"; File.getName also takes the part after the last '/' of a url
     * in the content, and it returns "" when both path and content are empty.
     */
    private String fileName(ChatMessage message) {
        String path = message.getFilePath();
        if (TextUtils.isEmpty(path)) {
            path = message.getContent();
        }
        return TextUtils.isEmpty(path) ? "" : new File(path).getName();
    }

    private CharSequence describe(ChatMessage message) {
        Context context = getContext();
        // Type codes follow the string resources used: 1 is text, 2 image, 3 voice, 4 location, 5
        // gif, 6 video, 8 card, 9 file; any other code shows the raw content.
        switch (message.getType()) {
            case 1:
                return message.getContent();
            case 2:
                return context.getString(R.string.chat_content_image, fileName(message));
            case 3:
                return context.getString(message == mPlayingMessage ? R.string.chat_content_voice_playing
                        : R.string.chat_content_voice, message.getTimeLen());
            case 4:
                return context.getString(R.string.chat_content_location, message.getContent());
            case 5:
                return context.getString(R.string.chat_content_gif, message.getContent());
            case 6:
                return context.getString(R.string.chat_content_video, fileName(message));
            case 8:
                return context.getString(R.string.chat_content_card, message.getObjectId());
            case 9:
                return context.getString(R.string.chat_content_file, fileName(message));
            default:
                return message.getContent();
        }
    }

    /**
     * getView reuses convertView without checking its layout, which works because getItemViewType
     * gives only matching views for reuse.
     */
    private class ChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of values getItemViewType can return.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // 1 uses the chat_item_to layout (mine) and 0 uses chat_item_from.
            return isMine(mData.get(position)) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ChatMessage message = mData.get(position);
            final boolean mine = isMine(message);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        mine ? R.layout.chat_item_to : R.layout.chat_item_from, parent, false);
            }
            TextView timeTv = convertView.findViewById(R.id.chat_time_tv);
            ImageView avatarIv = convertView.findViewById(R.id.chat_avatar_iv);
            TextView contentTv = convertView.findViewById(R.id.chat_content_tv);

            // The first row always shows the time; with send times 1000 and 1301 the gap of 301 is
            // over 300 and the line shows, while 1300 would hide it.
            if (position == 0 || message.getTimeSend() - mData.get(position - 1).getTimeSend() > TIME_GAP) {
                timeTv.setText(TimeUtils.sk_time_f_long_2_str(message.getTimeSend()));
                timeTv.setVisibility(View.VISIBLE);
            } else {
                timeTv.setVisibility(View.GONE);
            }

            // My rows show my avatar; other rows show the sender's, or the chat friend's when the
            // message has no sender id.
            String avatarUserId = mine ? Master.getInstance().mLoginUser.getUserId()
                    : (TextUtils.isEmpty(message.getFromUserId()) ? mToUserId : message.getFromUserId());
            // Recycled rows may still hold another user's avatar, so the default image is set
            // first.
            avatarIv.setImageResource(R.drawable.default_user_icon);
            if (!TextUtils.isEmpty(avatarUserId)) {
                ImgHelper.startNetWork(avatarUserId, true, R.drawable.default_user_icon, avatarIv, true, true, true);
            }
            // The avatar click passes this id, the sender's name and a role of 0.
            final String friendId = avatarUserId;
            avatarIv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener == null) {
                        return;
                    }
                    if (mine) {
                        mListener.onMyAvatarClick();
                    } else {
                        mListener.onFriendAvatarClick(friendId, message.getFromUserName(), 0);
                    }
                }
            });

            contentTv.setText(describe(message));
            // a picture shows itself: the local file of my own, else the uploaded file's url
            ImageView imageIv = convertView.findViewById(R.id.chat_image_iv);
            boolean picture = message.getType() == 2;
            // Pictures show the image view and hide the text; every other type does the opposite.
            imageIv.setVisibility(picture ? View.VISIBLE : View.GONE);
            contentTv.setVisibility(picture ? View.GONE : View.VISIBLE);
            if (picture) {
                String path = message.getFilePath();
                ImageLoader.getInstance().displayImage(!TextUtils.isEmpty(path) && new File(path).exists()
                        ? Uri.fromFile(new File(path)).toString() : message.getContent(), imageIv);
            }
            // The listeners are set again on each bind, so a recycled row always acts on its
            // current message.
            contentTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Voice rows toggle playback and still report the click to the listener.
                    if (message.getType() == 3) {
                        playVoice(message);
                    }
                    if (mListener != null) {
                        mListener.onMessageClick(message);
                    }
                }
            });
            contentTv.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mListener != null) {
                        mListener.onMessageLongClick(message);
                    }
                    return true;
                }
            });

            if (mine) {
                // Only the "mine" layout has these two views, so they are looked up only for my
                // rows.
                ProgressBar sendingPb = convertView.findViewById(R.id.chat_sending_pb);
                TextView failedTv = convertView.findViewById(R.id.chat_failed_tv);
                // message state: 0 sending, 1 sent, 2 failed
                sendingPb.setVisibility(message.getMessageState() == 0 ? View.VISIBLE : View.GONE);
                failedTv.setVisibility(message.getMessageState() == 2 ? View.VISIBLE : View.GONE);
                failedTv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The state goes back to sending and the list is redrawn before the
                        // listener resends, so the spinner shows at once.
                        message.setMessageState(0);
                        notifyDataSetChanged();
                        if (mListener != null) {
                            mListener.onSendAgain(message);
                        }
                    }
                });
            }
            return convertView;
        }
    }
}
