/*
 * Shows the members of an organization's chat room and links to adding more. The intent supplies
 * the room id, the organization name and the ids and unique ids of three organization levels; the
 * room id loads members and the rest is forwarded to AddMemberActivity. Members reload on every
 * onStart, so returning from the add screen shows the current list. Loading refills mList, which
 * the adapter shares, then posts a message to the handler, which tells the adapter to redraw.
 */
package com.zenlevio.im.ui.work;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.message.MucRoom;
import com.zenlevio.im.bean.message.MucRoomMember;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.util.ViewHolder;
import com.zenlevio.im.view.PullToRefreshSlideListView;
import com.zenlevio.im.volley.ObjectResult;
import com.zenlevio.im.volley.Result;
import com.roamer.slidelistview.SlideBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class MemberActivity extends BaseActivity implements View.OnClickListener {

    TextView back_btn;
    TextView center_tv;
    TextView add_member;
    ImageView more_btn;

    MemberAdapter memberAdapter;
    PullToRefreshSlideListView mPullToRefreshListView;

    ProgressDialog mProgressDialog;

    List<MucRoomMember> mList = new ArrayList<MucRoomMember>();

    String roomId;

    String orgName;
    int level0Id;
    int level1Id;
    int level2Id;
    String level0UniqueId;
    String level1UniqueId;
    String level2UniqueId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_org_member);
        Master.getInstance().addAty(this);
        initView();
    }

    private void initView() {
        mProgressDialog = ProgressDialogUtil.init(MemberActivity.this,null, getString(R.string.please_wait));
        hideActionBar();
        // level2Id comes from the "orgId" extra while the other two use level-named keys; all
        // three default to 0 when absent.
        level0Id = getIntent().getIntExtra("level0Id",0);
        level1Id = getIntent().getIntExtra("level1Id",0);
        level2Id = getIntent().getIntExtra("orgId",0);
        level0UniqueId = getIntent().getStringExtra("level0UniqueId");
        level1UniqueId = getIntent().getStringExtra("level1UniqueId");
        level2UniqueId = getIntent().getStringExtra("level2UniqueId");
        orgName = getIntent().getStringExtra("orgName");
        roomId = getIntent().getStringExtra("roomId");
        center_tv = (TextView) findViewById(R.id.center_tv);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        back_btn = (TextView) findViewById(R.id.back_btn);
        more_btn.setVisibility(View.GONE);
        back_btn.setOnClickListener(this);
        // An empty or missing name keeps the layout's default title.
        if (!TextUtils.isEmpty(orgName)){
            center_tv.setText(orgName);
        }
        add_member = (TextView) findViewById(R.id.add_member);
        add_member.setOnClickListener(this);

        memberAdapter = new MemberAdapter(this,mList);

        mPullToRefreshListView = (PullToRefreshSlideListView) findViewById(R.id.pull_refresh_list);
        mPullToRefreshListView.setShowIndicator(false);

        // Pull-to-refresh is switched off, so reloads come only from onStart.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        // The adapter holds mList itself, not a copy, so changes made in loadMembers show after
        // notifyDataSetChanged.
        mPullToRefreshListView.getRefreshableView().setAdapter(memberAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Running here rather than in onCreate reloads the list each time the screen becomes
        // visible again.
        loadMembers();
    }

    /**
     * Posts accessToken, userId and roomId as JSON to ROOM_GET and expects a MucRoom whose member
     * list fills the screen.
     */
    private void loadMembers() {
        ProgressDialogUtil.show(mProgressDialog);
        String userId = Master.getInstance().mLoginUser.getUserId();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken",Master.getInstance().mAccessToken);
        jsonObject.put("userId",userId);
        jsonObject.put("roomId",roomId);
        StringAsyncHttpClient stringAsyncHttpClient = new StringAsyncHttpClient<MucRoom>();
        stringAsyncHttpClient.post(mConfig.ROOM_GET, jsonObject.toJSONString(),new StringAsyncHttpClient.Listener<MucRoom>() {
            @Override
            public void onFailure(int errCode, String message) {
                // Network failures show a generic error toast and leave the current list
                // unchanged.
                ToastUtil.showErrorNet(mContext);
                ProgressDialogUtil.dismiss(mProgressDialog);
            }

            @Override
            public void onSuccess(int errCode, ObjectResult<MucRoom> result, String message) {
                boolean b = Result.defaultParser(mContext, result, true);
                ProgressDialogUtil.dismiss(mProgressDialog);
                // The parser's verdict and non-null room data are both required before the list is
                // touched; otherwise a data error toast is shown.
                if (b && result.getData() != null){
                    mList.clear();
                    // Filtering into a separate list lets mList be cleared and refilled with one
                    // addAll; members "1", "7" and "9", with "9" having delFlag 1, leave only "7".
                    List<MucRoomMember> list = new ArrayList<MucRoomMember>();
                    list.clear();
                    // 排除系统用户和已删除的成员
                    for (MucRoomMember m : result.getData().getMembers()){
                        if (!m.getUserId().equals("1") && m.getDelFlag() <= 0){
                            list.add(m);
                        }
                    }
                    mList.addAll(list);
                    handler.sendEmptyMessage(0);
                }else {
                    ToastUtil.showErrorData(mContext);
                }
            }
        },MucRoom.class);
    }


    /**
     * Created as a field with no looper argument, so it binds to the main thread that constructs
     * the activity; any message, whatever its what value, triggers a redraw.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            memberAdapter.notifyDataSetChanged();
        };
    };
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn :
                finish();
                break;
            case R.id.add_member :
                // Forwards the organization name and the three level ids and unique ids; the room
                // id is not passed on.
                Bundle b = new Bundle();
                b.putString("orgName", orgName);
                b.putInt("level0Id",level0Id);
                b.putInt("level1Id",level1Id);
                b.putInt("level2Id",level2Id);
                b.putString("level0UniqueId",level0UniqueId);
                b.putString("level1UniqueId",level1UniqueId);
                b.putString("level2UniqueId",level2UniqueId);
                openActivity(AddMemberActivity.class, b);
                break;
        }
    }

    public  class MemberAdapter extends SlideBaseAdapter {
        /**
         * Starts empty but is replaced in the constructor by the caller's list, so the activity
         * and adapter share one list.
         */
        private List<MucRoomMember> mList = new ArrayList<MucRoomMember>();

        public MemberAdapter(Context context, List<MucRoomMember> list) {
            super(context);
            mList = list;

        }

        /**
         * Replaces the list reference, after which changes to the activity's mList no longer reach
         * this adapter.
         */
        public void setData(List<MucRoomMember> list) {
            this.mList = list;
            this.notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public int getCount() {
            return mList.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows come from the base class's createConvertView; recycled rows are rebound in
            // place.
            if (convertView == null) {
                convertView = createConvertView(position);
            }
            MucRoomMember member = mList.get(position);
            ImageView avatar_iv = ViewHolder.get(convertView,R.id.avatar_img);
            TextView name_tv = ViewHolder.get(convertView,R.id.user_name_tv);
            TextView job_tv = ViewHolder.get(convertView,R.id.job);

            // Loads the avatar by user id with the default icon as placeholder; only avatar and
            // nickname are set on each row.
            ImgHelper.startNetWork(member.getUserId(),true,R.drawable.default_user_icon,avatar_iv,true,true,true);

            name_tv.setText(member.getNickName());
            return convertView;
        }

        @Override
        public int getFrontViewId(int position) {
            // Every position uses the same front layout.
            return R.layout.fragment_message_org_member_item;
        }

    }


}
