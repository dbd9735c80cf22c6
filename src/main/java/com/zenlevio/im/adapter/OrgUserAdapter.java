/*
 * Lists organization users with an avatar, a nickname and a checkbox, and makes each row a toggle
 * for a selection shared through Master.getInstance().mSelectUserId. Binding copies each OrgUser's
 * check flag onto its checkbox. Tapping the row flips the checkbox and then updates three things
 * in order: the shared id list, the OrgUser's flag, and the stored check state through dbCoreData.
 * Ids in the shared list are the string form of each user id, and hasSelected stops an id from
 * being added twice.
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
import com.zenlevio.im.bean.OrgUser;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.util.NSLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织架构用户适配器
 */
public class OrgUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<OrgUser> mList = new ArrayList<OrgUser>();

    public OrgUserAdapter(Context context, List<OrgUser> data) {
        this.mContext = context;
        this.mList = data;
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
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof OrgHolder) {
            if (mList.size() == 0) return;
            final OrgUser orgUser = mList.get(position);
            final String userId = String.valueOf(orgUser.getUserId());
            OrgHolder orgHolder = (OrgHolder) viewHolder;
            //加载用户头像
            ImgHelper.startNetWork(userId, true, R.drawable.default_user_icon, orgHolder.avatarImg,
                    true, true, true);
            // The checkbox is set in both branches because recycled holders keep the previous
            // row's state. The OrgUser's flag decides what is shown on each bind.
            if (orgUser.isCheck()) {
                orgHolder.checkBox.setChecked(true);
            } else {
                orgHolder.checkBox.setChecked(false);
            }
            orgHolder.user_name_tv.setText(orgUser.getNickname());

            orgHolder.item_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //联系人点击了就要切换选择状态
                    //根据选择框的状态，如果选择后面对应的好友没被选择，则更新其被选择
                    //如果选择后面对应的是被选择状态，则更新其为未选择
                    ((OrgHolder) viewHolder).checkBox.setChecked(!(((OrgHolder) viewHolder).checkBox.isChecked()));
                    // The checkbox was flipped just above, so its new state picks the branch. An
                    // unchecked row that is tapped becomes checked and takes this first branch.
                    if (((OrgHolder) viewHolder).checkBox.isChecked()) {
                        //CheckBox被选择了
                        String uid = String.valueOf(orgUser.getUserId());
                        // This membership check means repeated taps from this adapter never add
                        // the same id to the shared list twice.
                        if (!hasSelected(uid)) {
                            Master.getInstance().mSelectUserId.add(uid);
                        }
                        //更新orgUser的checked状态为被选状态
                        orgUser.setCheck(true);
                        // The flag is set on orgUser before the database call, so the object
                        // handed to updateOrgUserCheckStateByUserId already carries the new state.
                        Master.getInstance().dbCoreData.updateOrgUserCheckStateByUserId(orgUser);
                    } else {
                        //如果CheckBox没有被选择，则从选择好友集合中移除
                        String uid = String.valueOf(orgUser.getUserId());
                        if (hasSelected(uid)) {
                            // List.remove(Object) drops the first matching id. Adds here are
                            // guarded by hasSelected, so that is the only copy this adapter put
                            // in.
                            Master.getInstance().mSelectUserId.remove(uid);
                        }
                        //更新orgUser的checked状态为未选状态
                        orgUser.setCheck(false);
                        Master.getInstance().dbCoreData.updateOrgUserCheckStateByUserId(orgUser);
                    }
                    NSLog.d(6, JSON.toJSONString(Master.getInstance().mSelectUserId));
                }

            });
        }
    }

    /**
     * Scans the shared selection list linearly, comparing with equals. For ids ["3", "7"],
     * hasSelected("7") stops at index 1 and returns true. An empty list returns false without
     * looping.
     */
    private boolean hasSelected(String selfId) {
        boolean hasSelected = false;
        for (int i = 0, size = Master.getInstance().mSelectUserId.size(); i < size; i++) {
            if (selfId.equals(Master.getInstance().mSelectUserId.get(i))) {
                hasSelected = true;
                break;
            }
        }
        return hasSelected;
    }

    /**
     * Ids are positions, so they shift when users are inserted or removed ahead of a row.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    class OrgHolder extends RecyclerView.ViewHolder {

        ImageView avatarImg;
        TextView user_name_tv;
        RelativeLayout item_rl;
        CheckBox checkBox;

        OrgHolder(View view) {
            super(view);
            avatarImg = view.findViewById(R.id.avatar_img);
            user_name_tv = view.findViewById(R.id.user_name_tv);
            checkBox = view.findViewById(R.id.check_box);
            item_rl = view.findViewById(R.id.item_rl);
        }
    }
}
