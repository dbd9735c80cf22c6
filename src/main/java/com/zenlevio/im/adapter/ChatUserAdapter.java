/*
 * Lists ChatUser entries with an avatar, a nickname and a checkbox, and keeps the current
 * selection in the shared Master.getInstance().mChatUserIds list. Each bind sets the checkbox from
 * the bean's flag. A click on the row flips the checkbox, then adds or removes the user id string
 * in the shared list according to the new state. It also saves the bean's check flag through
 * dbCoreData. hasSelected keeps the shared list free of duplicate ids.
 */
package com.zenlevio.im.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.ChatUser;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.util.NSLog;

import java.util.ArrayList;
import java.util.List;

public class ChatUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ChatUser> mList;
    private Context mContext;
    private LayoutInflater mInflater;

    public ChatUserAdapter(Context context, List<ChatUser> list) {
        mList = new ArrayList<>();
        mContext = context;
        // The caller's list is kept by reference, so later changes to it appear on the next
        // notify.
        this.mList = list;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return mList.size() != 0 ? mList.size() : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.row_select_contacts, viewGroup, false);
        return new OrgHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        int position = i;
        if (viewHolder instanceof OrgHolder) {
            // An empty list returns before mList.get, so no row is filled.
            if (mList.size() == 0) {
                return;
            }
            ChatUser bean = mList.get(position);
            NSLog.d(6,"---》"+bean.isCheck());
            String userId = String.valueOf(bean.getUserId());
            // The user id as a string is the image key, and default_user_icon is the placeholder.
            ImgHelper.startNetWork(userId, true, R.drawable.default_user_icon,
                    ((OrgHolder)viewHolder).avatarImg, true, true, true);
            // 是否已勾选
            if(bean.isCheck()){
                ((OrgHolder)viewHolder).checkBox.setChecked(true);
            }else{
                ((OrgHolder)viewHolder).checkBox.setChecked(false);
            }
            ((OrgHolder)viewHolder).user_name_tv.setText(bean.getNickname());
            ((OrgHolder)viewHolder).item_rl.setOnClickListener(new View.OnClickListener() {
                // A new listener is created on every bind, so it always acts on the bean currently
                // bound to this holder.
                @Override
                public void onClick(View view) {
                    ((OrgHolder)viewHolder).checkBox.setChecked(!((OrgHolder)viewHolder).checkBox.isChecked());
                    // The checkbox is flipped first, so this reads the new state. Clicking an
                    // unchecked row for user 42 makes it checked, adds "42" if it is absent, sets
                    // the bean's flag to true and saves it.
                    if (((OrgHolder)viewHolder).checkBox.isChecked()) {
                        String useId = String.valueOf(bean.getUserId());
                        // The add is skipped when the id is already listed, so the list holds each
                        // id once.
                        if (!hasSelected(useId)) {
                            Master.getInstance().mChatUserIds.add(useId);
                        }
                        bean.setCheck(true);
                        Master.getInstance().dbCoreData.updateChatUserCheckStateByUserId(bean);
                    } else {
                        String useId = String.valueOf(bean.getUserId());
                        // Removal only happens for an id found by the same String.equals
                        // comparison.
                        if (hasSelected(useId)) {
                            Master.getInstance().mChatUserIds.remove(useId);
                        }
                        bean.setCheck(false);
                        Master.getInstance().dbCoreData.updateChatUserCheckStateByUserId(bean);
                    }
                    // Logs the whole selection as JSON after each click.
                    NSLog.d(6, JSON.toJSONString(Master.getInstance().mChatUserIds));
                }
            });

        }
    }

    class OrgHolder extends RecyclerView.ViewHolder {
        ImageView avatarImg;
        TextView user_name_tv;
        CheckBox checkBox;
        RelativeLayout item_rl;

        OrgHolder(View v) {
            super(v);
            this.avatarImg = v.findViewById(R.id.avatar_img);
            this.user_name_tv = v.findViewById(R.id.user_name_tv);
            this.checkBox = v.findViewById(R.id.check_box);
            this.item_rl = v.findViewById(R.id.item_rl);
        }
    }

    /**
     * Linear search with String.equals over the shared list, reading it through Master on each
     * step; an empty list gives false.
     */
    private boolean hasSelected(String useId) {
        int size = Master.getInstance().mChatUserIds.size();
        for (int i = 0; i < size; i++) {
            if (useId.equals(Master.getInstance().mChatUserIds.get(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long getItemId(int position) {
        // Row positions serve as item ids.
        return position;
    }
}
