/*
 * RecyclerView adapter that lists sent broadcast records. Each row shows the send time, a receiver
 * count and receiver names decoded from stored JSON, and a content summary chosen by message type.
 * Voice records (type 3) play their recorded file when the content is tapped. At most one plays at
 * a time, tracked by mPlayer and mPlayingMsg, and every start or stop rebinds all rows so the
 * playing label follows the state. refresh and stopPlayVoice both release the player, which lets
 * the host screen stop playback.
 */
package com.zenlevio.im.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.ChatUser;
import com.zenlevio.im.bean.GroupSendMsg;
import com.zenlevio.im.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 群发记录适配器: one row per sent broadcast with its time, receivers and content; voice rows play on tap.
 */
public class GroupSendMsgRecordAdapter extends RecyclerView.Adapter<GroupSendMsgRecordAdapter.RecordHolder> {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<GroupSendMsg> mList;
    /**
     * Non-null only while a voice plays; stopPlay releases and clears it.
     */
    private MediaPlayer mPlayer;
    /**
     * Identifies the playing record by reference; describe uses it to pick the playing label.
     */
    private GroupSendMsg mPlayingMsg;

    /**
     * Keeps the caller's list itself, not a copy; a null list counts as empty.
     */
    public GroupSendMsgRecordAdapter(Context context, List<GroupSendMsg> list) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = list != null ? list : new ArrayList<GroupSendMsg>();
    }

    /**
     * Shows the given list; a voice that is playing is stopped, as its record may be gone.
     */
    public void refresh(List<GroupSendMsg> list) {
        stopPlay();
        mList = list != null ? list : new ArrayList<GroupSendMsg>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Stops a voice record that is playing and redraws its row.
     */
    public void stopPlayVoice() {
        if (stopPlay()) {
            notifyDataSetChanged();
        }
    }

    /**
     * Releases the player and clears the playing record without redrawing; the return value tells
     * the caller whether a redraw is needed.
     */
    private boolean stopPlay() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        boolean wasPlaying = mPlayingMsg != null;
        mPlayingMsg = null;
        return wasPlaying;
    }

    /**
     * Plays the recorded voice file; tapping the row that is playing stops it instead.
     */
    private void playVoice(GroupSendMsg msg) {
        if (msg == mPlayingMsg) {
            stopPlayVoice();
            return;
        }
        // Any other voice is stopped first so only one player exists; each branch below ends with
        // a redraw.
        stopPlay();
        String path = msg.getFilePath();
        // A missing file only redraws, which clears the old playing label, and plays nothing.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            notifyDataSetChanged();
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // On completion the row goes back to its non-playing label through stopPlayVoice.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayVoice();
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {
            // If setDataSource, prepare or start fails, the new player is released here because it
            // was never stored in mPlayer.
            player.release();
            notifyDataSetChanged();
            return;
        }
        // State is recorded only after start succeeds, so mPlayingMsg never points at a record
        // without a running player.
        mPlayer = player;
        mPlayingMsg = msg;
        notifyDataSetChanged();
    }

    @Override
    public RecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecordHolder(mInflater.inflate(R.layout.row_group_send_msg, parent, false));
    }

    @Override
    public void onBindViewHolder(RecordHolder holder, int position) {
        final GroupSendMsg msg = mList.get(position);
        holder.time.setText(TimeUtils.sk_time_f_long_2_str(msg.getSendTime()));

        List<ChatUser> receivers = parseReceivers(msg.getReceiverListStr());
        // The count comes from the parsed list, so unreadable JSON shows 0 receivers.
        holder.receiverNum.setText(mContext.getString(R.string.group_send_receiver_num, receivers.size()));
        StringBuilder names = new StringBuilder();
        for (ChatUser user : receivers) {
            // The name falls back from nickname to name to the numeric user id; for example a
            // receiver with id 42 and both names empty shows 42.
            String name = !TextUtils.isEmpty(user.getNickname()) ? user.getNickname() : user.getName();
            if (TextUtils.isEmpty(name)) {
                name = String.valueOf(user.getUserId());
            }
            // The separator goes only between names, so a single receiver gets none and an empty
            // list leaves the field blank.
            if (names.length() > 0) {
                names.append("、");
            }
            names.append(name);
        }
        holder.receiverNames.setText(names);

        holder.content.setText(describe(msg));
        if (msg.getType() == 3) {
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVoice(msg);
                }
            });
        } else {
            // Rows are recycled, so a non-voice row must drop any listener a former voice row left
            // on this view; setOnClickListener(null) alone would leave the view clickable.
            holder.content.setOnClickListener(null);
            holder.content.setClickable(false);
        }
    }

    /**
     * The receivers were saved as the JSON of the ChatUser list; unreadable JSON gives no receivers.
     */
    private List<ChatUser> parseReceivers(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                // A null result is handled like unreadable JSON.
                List<ChatUser> list = JSON.parseArray(json, ChatUser.class);
                if (list != null) {
                    return list;
                }
            } catch (Exception e) {
                // falls through to an empty list
            }
        }
        return new ArrayList<>();
    }

    private String fileName(GroupSendMsg msg) {
        String path = msg.getFilePath();
        // Only the last path segment is shown; an empty path gives an empty name.
        return TextUtils.isEmpty(path) ? "" : new File(path).getName();
    }

    /**
     * Message types as GroupSendingActivity saves them: 1 text, 2 image, 3 voice, 4 location,
     * 5 gif, 6 video, 9 file.
     */
    private CharSequence describe(GroupSendMsg msg) {
        switch (msg.getType()) {
            case 2:
                return mContext.getString(R.string.chat_content_image, fileName(msg));
            case 3:
                // Voice has two labels: the playing one while this record is playing, and the
                // plain one otherwise; both are formatted with the recorded length.
                return mContext.getString(msg == mPlayingMsg ? R.string.chat_content_voice_playing
                        : R.string.chat_content_voice, msg.getTimeLen());
            case 4:
                return mContext.getString(R.string.chat_content_location, msg.getContent());
            case 5:
                return mContext.getString(R.string.chat_content_gif, msg.getContent());
            case 6:
                return mContext.getString(R.string.chat_content_video, fileName(msg));
            case 9:
                return mContext.getString(R.string.chat_content_file, fileName(msg));
            // Text (1) and any unlisted type show the raw content.
            default:
                return msg.getContent();
        }
    }

    /**
     * Holds the four text views of one row, looked up once when the row is created.
     */
    class RecordHolder extends RecyclerView.ViewHolder {
        TextView time;
        TextView receiverNum;
        TextView receiverNames;
        TextView content;

        RecordHolder(View view) {
            super(view);
            time = view.findViewById(R.id.send_time_tv);
            receiverNum = view.findViewById(R.id.receiver_num_tv);
            receiverNames = view.findViewById(R.id.receiver_names_tv);
            content = view.findViewById(R.id.content_tv);
        }
    }
}
