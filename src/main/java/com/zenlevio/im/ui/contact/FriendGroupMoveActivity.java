/*
 * Lets the user choose which group one friend, given by toUserId from the intent, belongs to. The
 * list is built from Master's cached groups, and the row whose id equals the friend's current
 * groupId is highlighted. Tapping a row calls moveGroup, which posts the new group. On success it
 * moves the highlight and broadcasts "reload_friend" with the group name. Adding a group goes
 * through addGroup, which posts the whole list with the new entry and calls moveGroup for the new
 * id only after that succeeds, so creating a group also moves the friend into it.
 */
package com.zenlevio.im.ui.contact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.GroupFriend;
import com.zenlevio.im.bean.GroupModify;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.CustomDialogUtil;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.util.ViewHolder;
import com.zenlevio.im.view.PullToRefreshSlideListView;
import com.zenlevio.im.volley.ObjectResult;
import com.roamer.slidelistview.SlideBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class FriendGroupMoveActivity extends BaseActivity implements View.OnClickListener{

    TextView center_tv;
    TextView save_btn;
    TextView back_btn;
    PullToRefreshSlideListView mPullToRefreshListView;

    ProgressDialog mProgressDialog;
    RelativeLayout addGroupBtn;
    GroupMoveAdapter moveAdapter;

    List<GroupModify> mList = new ArrayList<>();
    List<GroupFriend.Result> groupList = new ArrayList<>();
    /**
     * Id of the friend's current group. It is compared with row ids to pick the highlighted row.
     */
    int groupId;
    String groupName;
    String toUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_friend_move_group);
        Master.getInstance().addAty(this);
        initView();
        loadData();
    }

    private void initView (){
        mProgressDialog = ProgressDialogUtil.init(this, null,getString(R.string.please_wait));
        hideActionBar();

        // Defaults to -1 when the extra is missing, so a row is highlighted only if some group has
        // id -1.
        groupId = getIntent().getIntExtra("groupId",-1);
        groupName = getIntent().getStringExtra("groupName");
        toUserId = getIntent().getStringExtra("toUserId");

        groupList.clear();
        groupList.addAll(Master.getInstance().getGroupList());

        mPullToRefreshListView = (PullToRefreshSlideListView) findViewById(R.id.moveGroupRecycler);

        mPullToRefreshListView.setShowIndicator(false);
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

        center_tv = (TextView) findViewById(R.id.center_tv);
        center_tv.setText("移动分组");

        save_btn = (TextView) findViewById(R.id.save_btn);
        back_btn = (TextView) findViewById(R.id.back_btn);
        save_btn.setOnClickListener(this);
        save_btn.setVisibility(View.GONE);
        back_btn.setOnClickListener(this);

        addGroupBtn = (RelativeLayout) findViewById(R.id.addGroupBtn);
        addGroupBtn.setOnClickListener(this);

        moveAdapter = new GroupMoveAdapter(this,mList);
        mPullToRefreshListView.getRefreshableView().setAdapter(moveAdapter);

        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GroupModify groupModify = (GroupModify) parent.getItemAtPosition(position);
                moveGroup(groupModify.getGroupId(),groupModify.getGroupName());
            }
        });

    }

    protected void loadData() {

        mList.clear();
        for(GroupFriend.Result itemData:groupList){
            GroupModify groupModify = new GroupModify();
            groupModify.setGroupId(itemData.getGroupId());
            groupModify.setGroupName(itemData.getGroupName());
            mList.add(groupModify);
        }
        // The selection is set before setData, so the first draw already highlights the current
        // group.
        moveAdapter.setSelectItem(groupId);
        moveAdapter.setData(mList);

    }

    private void moveGroup(final int toGroupId,final String toGroupName){
        ProgressDialogUtil.show(mProgressDialog);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        jsonObject.put("toUserId", toUserId);
        // Only the target group id is sent, not the group the friend is leaving.
        jsonObject.put("groupId", toGroupId);
        final StringAsyncHttpClient<Void> client = new StringAsyncHttpClient<Void>();
        client.post(mConfig.FRIENDS_GROUP_MEMBER_MOVE, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int code, String msg) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // Uses a fixed message when the server gives none.
                ToastUtil.showToast(FriendGroupMoveActivity.this, TextUtils.isEmpty(msg) ? "移动分组失败" : msg);
            }

            @Override
            public void onSuccess(int code, ObjectResult<Void> result, String resultStr) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // The highlight moves only after the server confirms. notifyDataSetChanged is
                // needed because getView chooses the colours from selectItem.
                moveAdapter.setSelectItem(toGroupId);
                moveAdapter.notifyDataSetChanged();
                Intent intent = new Intent("reload_friend");
                // The broadcast carries the name of the group the friend moved to.
                intent.putExtra("groupName",toGroupName);
                sendBroadcast(intent);

            }
        }, Void.class);
    }

    /**
     * Posts the full group list, in the same form the manage screen uses. toGroupId must equal the
     * id of the entry appended last to aList, and onClick passes lastGroupId+1 for both.
     */
    private void addGroup(final List<GroupModify> aList,final int toGroupId,final String toGroupName){
        ProgressDialogUtil.show(mProgressDialog);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        jsonObject.put("groups", JSONArray.parseArray(JSON.toJSONString(aList)));
        StringAsyncHttpClient<Void> client = new StringAsyncHttpClient<Void>();
        client.post(mConfig.FRIENDS_GROUP_UPDATE, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int code, String msg) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // aList is mList, so this drops the group onClick just appended. No toast is
                // shown. For example, ids [0, 1, 2] plus a new 3 go back to [0, 1, 2].
                aList.remove(aList.size() - 1);
                moveAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSuccess(int code, ObjectResult<Void> result, String resultStr) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // The new group is highlighted as soon as it exists, before moveGroup's own
                // request returns.
                moveAdapter.setSelectItem(toGroupId);
                moveAdapter.setData(aList);
                // after the group is created, move the friend into it
                moveGroup(toGroupId,toGroupName);

            }
        }, Void.class);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back_btn:
                finish();
                break;

            case R.id.addGroupBtn:
                CustomDialogUtil.showInputDialog(this, R.string.group_title, R.string.group_title_hint, new CustomDialogUtil.ListenerTxt() {
                    @Override
                    public void executeOption(String data) {

                        if (TextUtils.isEmpty(data)) {
                            ToastUtil.showToast(FriendGroupMoveActivity.this, "组名不可为空");
                        } else {
                            // the new group takes the id after the highest id in the list
                            int lastGroupId = 0;
                            // The scan starts from 0, so with no rows the new group gets id 1.
                            for (GroupModify group : mList) {
                                lastGroupId = Math.max(lastGroupId, group.getGroupId());
                            }
                            GroupModify groupModify = new GroupModify();
                            // For example, if the highest id is 4, the new group and the move
                            // target both use id 5.
                            groupModify.setGroupId(lastGroupId+1);
                            groupModify.setGroupName(data);
                            // Appended before the request, so the list addGroup posts already
                            // includes it.
                            mList.add(groupModify);
                            addGroup(mList,lastGroupId+1,data);
                        }
                    }
                });

                break;
        }
    }

    /**
     * Both back view ids are 0, and the front view is the move item. selectItem holds a group id,
     * not a list position.
     */
    private class GroupMoveAdapter extends SlideBaseAdapter {

        List<GroupModify> aList = new ArrayList<>();
        public GroupMoveAdapter(Context context, List<GroupModify> list) {
            super(context);
            aList = list;
        }

        public void setData(List<GroupModify> list) {
            aList = list;
            this.notifyDataSetChanged();
        }

        int selectItem;

        public void setSelectItem(int status){
            // Does not redraw by itself. Callers follow it with setData or notifyDataSetChanged.
            selectItem = status;
        }

        @Override
        public int getFrontViewId(int position) {
            return R.layout.fragment_message_friend_move_group_item;
        }

        @Override
        public int getLeftBackViewId(int position) {
            return 0;
        }

        @Override
        public int getRightBackViewId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return aList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return aList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(null == convertView){
                convertView = createConvertView(position);
            }
            final RelativeLayout groupLayout = ViewHolder.get(convertView,R.id.drag_item_layout);
            final TextView mName = ViewHolder.get(convertView,R.id.group_name_tv);

            final GroupModify groupModify = aList.get(position);
            String name = groupModify.getGroupName();
            if(!TextUtils.isEmpty(name)) {
                mName.setText(name);
            }
            // highlight the group the friend currently belongs to
            if (selectItem == groupModify.getGroupId()){
                // Both branches set the background and the text colour, so a recycled row never
                // keeps the other row's style.
                groupLayout.setBackgroundColor(getResources().getColor(R.color._20c786));
                mName.setTextColor(getResources().getColor(R.color.white));
            }else{
                groupLayout.setBackgroundColor(getResources().getColor(R.color.white));
                mName.setTextColor(getResources().getColor(R.color._2b2b2b));
            }
            return convertView;
        }
    }
}
