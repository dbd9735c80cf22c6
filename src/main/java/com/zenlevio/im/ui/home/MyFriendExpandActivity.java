package com.zenlevio.im.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.GroupFriend;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.httpclient.ArrayAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.contact.FriendGroupManageActivity;
import com.zenlevio.im.ui.home.adapter.FriendListAdapter;
import com.zenlevio.im.ui.home.adapter.OnGroupExpandedListener;
import com.zenlevio.im.view.BottomDialog;
import com.zenlevio.im.volley.ArrayResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的好友
 *
 */
public class MyFriendExpandActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "MyFriendExpandActivity";
    FriendListAdapter adapter;
    ExpandableListView mExpandableListView = null;
    Map<Integer, String> groupMap = new HashMap<>();
    Map<Integer, List<Friend>> childMap = new HashMap<>();
    List<Friend> aList = new ArrayList<Friend>();
    TextView center_tv,back_btn,line_web_btn;
    ImageView msg_search_btn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_friend_msg);
        Master.getInstance().addAty(this);
        initView();
        loadFriends();
    }

    private void initView() {
        hideActionBar();
        center_tv = (TextView)findViewById(R.id.center_tv);
        center_tv.setText("我的好友");
        msg_search_btn = (ImageView)findViewById(R.id.msg_search_btn);
        msg_search_btn.setVisibility(View.GONE);
        line_web_btn = (TextView) findViewById(R.id.line_web_btn);
        line_web_btn.setVisibility(View.GONE);
        back_btn = (TextView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        mExpandableListView = (ExpandableListView) findViewById(R.id.friendExpandableListView);
        adapter = new FriendListAdapter(this);
        mExpandableListView.setAdapter(adapter);
        mExpandableListView.setGroupIndicator(null);
        /**
         * 点击分组
         */
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                Log.d(TAG, "onGroupClick: groupPosition:"+groupPosition+", id:"+id);
                boolean expand = parent.isGroupExpanded(groupPosition);

                adapter.setIndicatorState(groupPosition, expand);
                String group = adapter.getGroup(groupPosition);
                Toast.makeText(MyFriendExpandActivity.this, group,Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        /**
         * 点击分组内的条目
         */
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                Friend child = adapter.getChild(groupPosition, childPosition);
                Toast.makeText(MyFriendExpandActivity.this, child.getNickName(),Toast.LENGTH_SHORT).show();
                return true;
            }

        });
        /**
         * 展开分组时，只保留当前分组展开
         */
        adapter.setOnGroupExpandedListener(new OnGroupExpandedListener() {
            @Override
            public void onGroupExpanded(int groupPosition) {
                expandOnlyOne(groupPosition);
            }

        });
        /**
         * 长按条目可进行管理
         */
        mExpandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showBottomDialog();
                return false;
            }
        });
    }

    private void loadFriends() {


        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        ArrayAsyncHttpClient<GroupFriend.Result> arrayAsyncHttpClient = new ArrayAsyncHttpClient<>();
        arrayAsyncHttpClient.post(mConfig.FRIENDS_LIST, jsonObject.toJSONString(), new ArrayAsyncHttpClient.Listener<GroupFriend.Result>() {

            @Override
            public void onSuccess(int code, ArrayResult<GroupFriend.Result> result) {
                List<GroupFriend.Result> resultList = result.getData();
                groupMap.clear();
                childMap.clear();
                String mLoginUserId = Master.getInstance().mLoginUser.getUserId();
                FriendDao.getInstance().setFriendVersionEqOne(mLoginUserId);
                List<List<Friend>> childList = new ArrayList<>();
                for (GroupFriend.Result r : resultList) {
                    groupMap.put(r.getGroupId(), r.getGroupName());
                    List<Friend> zListMap = new ArrayList<Friend>();
                    for (GroupFriend.Result.Friends f : r.getFriends()) {
                        Friend friend = new Friend();
                        friend.setTimeCreate(f.getCreateTime());
                        friend.setOwnerId(String.valueOf(f.getUserId()));
                        friend.setUserId(String.valueOf(f.getToUserId()));
                        friend.setNickName(f.getToNickname());
                        friend.setRoomFlag(0);
                        friend.setVersion(0);
                        friend.setCompanyId(f.getCompanyId());
                        friend.setStatus(f.getStatus());
                        FriendDao.getInstance().saveFriends(friend);
                        zListMap.add(friend);

                    }
                    childMap.put(r.getGroupId(), zListMap);
                    childList.add(zListMap);
                }
                FriendDao.getInstance().delFriendVersionEqOne(mLoginUserId);
                adapter.setData(resultList, childList);
            }

            @Override
            public void onFailure(int code, String msg) {
                Toast.makeText(MyFriendExpandActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        }, GroupFriend.Result.class);
    }

    protected void showBottomDialog() {

        final BottomDialog dialog = new BottomDialog(this,
                R.style.transparentFrameWindowStyle);
        dialog.setOnSureClickListener(new BottomDialog.OnSureClickListener() {
            @Override
            public void onClickListener() {
                String groupListStr = JSON.toJSONString(groupMap);
                String childMapStr = JSON.toJSONString(childMap);
                Bundle b1 = new Bundle();
                b1.putString("groupListStr", groupListStr);
                b1.putString("childMapStr", childMapStr);
                Intent intent = new Intent(MyFriendExpandActivity.this, FriendGroupManageActivity.class);
                intent.putExtras(b1);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.setOnCancelClickListener(new BottomDialog.OnCancelClickListener() {
            @Override
            public void onClickListener() {
                dialog.dismiss();
            }
        });
        dialog.show();

    }


    private boolean expandOnlyOne(int groupPosition) {
        int count = mExpandableListView.getExpandableListAdapter().getGroupCount();
        boolean expandSucess = true;
        for (int i = 0; i < count; i++) {
            if (i != groupPosition) {
                if (mExpandableListView.isGroupExpanded(i)) {
                    boolean collapseSucess = mExpandableListView.collapseGroup(i);//如果已经打开
                    expandSucess = collapseSucess & expandSucess;
                }
            }

        }
        return expandSucess;
    }

    private final Handler mainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;
        }
    }
}
