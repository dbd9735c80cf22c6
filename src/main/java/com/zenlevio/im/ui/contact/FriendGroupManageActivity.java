/*
 * Lets the user add, rename and delete friend groups from one list. initView copies the groups
 * cached in Master, and loadData turns each one into a GroupModify row in mList. The adapter holds
 * that same list object, so edits made through the adapter's aList and edits made through mList
 * change one list. Each edit changes the list in place first and then passes the whole list to
 * modifyGroup, which posts it as the new group set. On success a "reload_friend" broadcast is
 * sent; on failure the rows are rebuilt from Master's cache.
 */
package com.zenlevio.im.ui.contact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Friend;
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
import com.roamer.slidelistview.SlideListView;

import java.util.ArrayList;
import java.util.List;

public class FriendGroupManageActivity extends BaseActivity implements View.OnClickListener{

    TextView center_tv;
    TextView save_btn;
    TextView back_btn;
    PullToRefreshSlideListView mPullToRefreshListView;
    RelativeLayout addGroupBtn;

    ProgressDialog mProgressDialog;

    /**
     * The rows shown and edited. The same object goes to the adapter and to modifyGroup, so adding
     * or removing here changes what the next request sends.
     */
    List<GroupModify> mList = new ArrayList<>();
    GroupManageAdapter groupManageAdapter;
    /**
     * Snapshot of Master's groups. loadData reads only this list, so it must be refilled from
     * Master before loadData to pick up newer data, as onFailure does.
     */
    private List<GroupFriend.Result> groupList = new ArrayList<>();
    private List<List<Friend>> childList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_friend_manage_group);
        Master.getInstance().addAty(this);
        // initView must run before loadData, because loadData calls groupManageAdapter.setData and
        // the adapter is created in initView.
        initView();
        loadData();
    }

    private void initView (){
        mProgressDialog = ProgressDialogUtil.init(this, null,getString(R.string.please_wait));
        hideActionBar();

        groupList.clear();
        childList.clear();
        groupList.addAll(Master.getInstance().getGroupList());
        childList.addAll(Master.getInstance().getChildList());

        mPullToRefreshListView = (PullToRefreshSlideListView) findViewById(R.id.manageGroupRecycler);

        mPullToRefreshListView.setShowIndicator(false);
        // Pull-to-refresh is switched off, so rows change only through loadData and the edit
        // handlers.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

        center_tv = (TextView) findViewById(R.id.center_tv);
        center_tv.setText("分组管理");

        save_btn = (TextView) findViewById(R.id.save_btn);
        back_btn = (TextView) findViewById(R.id.back_btn);
        save_btn.setOnClickListener(this);
        // The save button is hidden because every edit is sent to the server as soon as it is
        // made.
        save_btn.setVisibility(View.GONE);
        back_btn.setOnClickListener(this);

        addGroupBtn = (RelativeLayout) findViewById(R.id.addGroupBtn);
        addGroupBtn.setOnClickListener(this);

        groupManageAdapter = new GroupManageAdapter(this,mList);
        mPullToRefreshListView.getRefreshableView().setAdapter(groupManageAdapter);

    }

    protected void loadData() {

        // Clearing first lets loadData run again, as the failure path does, and replace the rows
        // instead of appending duplicates. Each row carries only an id and a name.
        mList.clear();
        for(GroupFriend.Result itemData:groupList){
            GroupModify groupModify = new GroupModify();
            groupModify.setGroupId(itemData.getGroupId());
            groupModify.setGroupName(itemData.getGroupName());
            mList.add(groupModify);
        }
        groupManageAdapter.setData(mList);

    }

    /**
     * Sends the complete list passed in, not a difference. The progress dialog stays up until
     * either callback runs. On failure the server's message is shown, and the list goes back to
     * the groups last loaded from the server.
     */
    private void modifyGroup(final List<GroupModify> aList){
        // Redraws first, so the added, removed or renamed row shows while the request is pending.
        groupManageAdapter.notifyDataSetChanged();
        ProgressDialogUtil.show(mProgressDialog);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        // Round-trips the beans through a JSON string to get a fastjson array of GroupModify
        // objects under "groups".
        jsonObject.put("groups", JSONArray.parseArray(JSON.toJSONString(aList)));
        StringAsyncHttpClient<Void> client = new StringAsyncHttpClient<Void>();
        client.post(mConfig.FRIENDS_GROUP_UPDATE, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int code, String msg) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showToast(FriendGroupManageActivity.this, msg);
                groupList.clear();
                groupList.addAll(Master.getInstance().getGroupList());
                loadData();
            }

            @Override
            public void onSuccess(int code, ObjectResult<Void> result, String resultStr) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // Every shown caller passes the list object the adapter already holds, so this
                // only re-renders it.
                groupManageAdapter.setData(aList);
                Intent intent = new Intent("reload_friend");
                sendBroadcast(intent);
            }
        }, Void.class);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back_btn:
                finish();
                break;
            case R.id.save_btn:
                finish();
                break;

            case R.id.addGroupBtn:

                CustomDialogUtil.showInputDialog(this, R.string.group_title, R.string.group_title_hint, new CustomDialogUtil.ListenerTxt() {
                    @Override
                    public void executeOption(String data) {

                        // Empty input only shows a toast, and no row or request is made.
                        if (TextUtils.isEmpty(data)) {
                            ToastUtil.showToast(FriendGroupManageActivity.this, "组名不可为空");
                        } else {

                            // the new group takes the id after the highest id in the list
                            int lastGroupId = 0;
                            // The scan starts from 0, so an empty list gives the new group id 1,
                            // and negative ids never win.
                            for (GroupModify group : mList) {
                                lastGroupId = Math.max(lastGroupId, group.getGroupId());
                            }
                            GroupModify groupModify = new GroupModify();
                            // For example, if the highest id is 4, the new group gets id 5.
                            groupModify.setGroupId(lastGroupId+1);
                            groupModify.setGroupName(data);
                            // The row is added before the request. If the request fails, loadData
                            // rebuilds from Master and this row disappears again.
                            mList.add(groupModify);

                            modifyGroup(mList);

                        }
                    }
                });
                break;
        }
    }

    /**
     * Swipeable adapter over GroupModify rows: the group item is the front view and
     * row_item_delete is the right back view. aList starts as the activity's mList object, not a
     * copy.
     */
    private class GroupManageAdapter extends SlideBaseAdapter {

        List<GroupModify> aList = new ArrayList<>();

        public GroupManageAdapter(Context context, List<GroupModify> list) {
            super(context);
            aList = list;
        }

        /**
         * Swaps the list reference and redraws every row.
         */
        public void setData(List<GroupModify> list) {
            aList = list;
            this.notifyDataSetChanged();
        }

        @Override
        public int getFrontViewId(int position) {
            return R.layout.fragment_message_friend_manage_group_item;
        }

        @Override
        public int getLeftBackViewId(int position) {
            return 0;
        }

        @Override
        public int getRightBackViewId(int position) {
            return R.layout.row_item_delete;
        }

        @Override
        public SlideListView.SlideMode getSlideModeInPosition(int position) {

            return super.getSlideModeInPosition(position);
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // createConvertView builds the row from the front and back layout ids above, and
            // ViewHolder.get finds the child views inside it.
            if(null == convertView){
                convertView = createConvertView(position);
            }
            TextView mName = ViewHolder.get(convertView,R.id.group_name_tv);
            ImageView itemDelBtn = ViewHolder.get(convertView, R.id.del_btn);
            TextView itemDeleteTv = ViewHolder.get(convertView, R.id.delete_tv);
            TextView itemTv = ViewHolder.get(convertView, R.id.top);
            // The "top" view is reused on every row as the rename action, with a fixed label.
            itemTv.setVisibility(View.VISIBLE);
            itemTv.setText("修改组名");

            // Final so the listeners below act on this row's object rather than its position,
            // which can shift after an edit.
            final GroupModify groupModify = aList.get(position);
            String name = groupModify.getGroupName();
            if(!TextUtils.isEmpty(name)) {
                mName.setText(name);
            }
            // the default group (id 0) cannot be deleted
            if (groupModify.getGroupId() == 0) {
                itemDeleteTv.setVisibility(View.GONE);
            } else {
                itemDeleteTv.setVisibility(View.VISIBLE);
            }

            itemDelBtn.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                }
            });

            itemTv.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    CustomDialogUtil.showInputDialog(FriendGroupManageActivity.this, R.string.modify_title, R.string.modify_title_hint, new CustomDialogUtil.ListenerTxt() {
                        @Override
                        public void executeOption(String data) {
                            // An empty name or an unchanged name only shows a toast. Neither one
                            // sends a request.
                            if (TextUtils.isEmpty(data)) {
                                ToastUtil.showToast(FriendGroupManageActivity.this, "修改组名不可为空");
                            } else if (groupModify.getGroupName().equals(data)) {
                                ToastUtil.showToast(FriendGroupManageActivity.this, "组名相同");
                            } else {
                                // Removing and re-adding moves the renamed group to the end, so it
                                // is sent and shown last. For example, renaming A in rows [A, B,
                                // C] gives [B, C, A].
                                aList.remove(groupModify);
                                groupModify.setGroupId(groupModify.getGroupId());
                                groupModify.setGroupName(data);
                                aList.add(groupModify);

                                modifyGroup(aList);
                            }
                        }
                    });
                }
            });

            itemDeleteTv.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    // Deletion happens at once, with no confirmation. The row is removed locally
                    // and the remaining list is sent as the full group set.
                    aList.remove(groupModify);
                    modifyGroup(aList);
                }
            });

            return convertView;
        }

    }

}
