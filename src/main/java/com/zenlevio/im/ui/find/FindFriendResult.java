/*
 * Shows the users that match a search in a pull-to-refresh list, loading them from the server ten
 * at a time. onCreate reads the search filters from the launching Intent and sends the first
 * request, which is treated like a pull-down refresh. A pull-down asks for the first page and
 * replaces the list. A pull-up sends endUserId as a cursor and appends the rows it gets back.
 * endUserId is written by the adapter when it draws the last row, so paging depends on that row
 * having been drawn. Tapping a row opens the user's basic info screen.
 */
package com.zenlevio.im.ui.find;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Area;
import com.zenlevio.im.bean.FriendInfo;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.httpclient.ArrayAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.circle.BasicInfoActivity;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.volley.ArrayResult;

import java.util.ArrayList;
import java.util.List;

public class FindFriendResult extends BaseActivity implements
        View.OnClickListener {
    TextView back_btn;
    TextView center_tv;
    ImageView more_btn;
    private PullToRefreshListView mPullToRefreshListView;
    private FriendAdpter friendAdpter;
    private List<FriendInfo> mFriendInfoList = new ArrayList<FriendInfo>();
    /**
     * Paging cursor, set in getView to the user id of the last row drawn and sent only on pull-up.
     * It stays null until the last row has been drawn once.
     */
    private String endUserId;
    /**
     * Intent extra keys that a launching screen must use so that onCreate can read the search
     * filters.
     */
    public static String FLG_NICK_NAME = "nickName";
    public static String FLG_SEX = "sex";
    public static String FLG_MIN_AGE = "minAge";
    public static String FLG_MAX_AGE = "maxAge";
    public static String FLG_AREA_ID = "areaId";
    /**
     * These defaults are replaced in onCreate whenever an Intent is present. getStringExtra
     * returns null when the nickName extra is absent, so nickName can be null at that point.
     */
    private String nickName = "";
    private int sex = 0;
    private int minAge = 0;
    private int maxAge = 0;
    private int areaId = 0;

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is created here because post(), which shows it, runs at the end of onCreate.
        mProgressDialog = ProgressDialogUtil.init(mContext, null, getString(R.string.please_wait));
        setContentView(R.layout.find_friend_result);
        Intent intent = getIntent();
        if (intent != null) {
            nickName = intent.getStringExtra(FLG_NICK_NAME);
            sex = intent.getIntExtra(FLG_SEX, 0);
            minAge = intent.getIntExtra(FLG_MIN_AGE, 0);
            // With an Intent but no maxAge extra, the upper age bound becomes 120. The field
            // default of 0 applies only when there is no Intent.
            maxAge = intent.getIntExtra(FLG_MAX_AGE, 120);
            areaId = intent.getIntExtra(FLG_AREA_ID, 0);
        }
        initView();
        // The first load takes the pull-down path, so it sends no endUserId and starts from the
        // top.
        post(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    private void initView() {
        hideActionBar();
        back_btn = (TextView) findViewById(R.id.back_btn);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        center_tv = (TextView) findViewById(R.id.center_tv);
        center_tv.setText(R.string.find_result);
        more_btn.setVisibility(View.GONE);
        back_btn.setOnClickListener(this);
        friendAdpter = new FriendAdpter();
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        requestData(true);
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        requestData(false);
                    }
                });
        mPullToRefreshListView.setAdapter(friendAdpter);
        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is shifted down by one before it indexes mFriendInfoList,
                // so list position 1 opens the first result.
                FriendInfo mFriendInfo = mFriendInfoList.get(position - 1);
                openActivity(BasicInfoActivity.class, "userId", mFriendInfo.getUserId());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The adapter reads mFriendInfoList directly, so callers must call notifyDataSetChanged after
     * they change that list.
     */
    class FriendAdpter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFriendInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the index itself, not the FriendInfo. Code that needs the user reads
            // mFriendInfoList instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A recycled row keeps its ViewHolder in the tag, so the findViewById lookups run only
            // once per inflated row.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mFlater.inflate(R.layout.find_friend_result_item,
                        null);
                viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                viewHolder.nickName = (TextView) convertView.findViewById(R.id.nickName);
                viewHolder.sex_and_age = (TextView) convertView.findViewById(R.id.sex_and_age);
                viewHolder.addr = (TextView) convertView.findViewById(R.id.addr);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            FriendInfo mFriendInfo = mFriendInfoList.get(position);
            if (null != mFriendInfo) {
                // The avatar is fetched by user id. The default user icon is shown until it loads
                // or if it fails.
                ImgHelper.startNetWork(mFriendInfo.getUserId(), true, R.drawable.default_user_icon,
                        viewHolder.avatar, true, true, true);
                viewHolder.nickName.setText(mFriendInfo.getNickname());
                // The age is followed by a localized unit string, for example 25 followed by that
                // unit.
                viewHolder.sex_and_age.setText(mFriendInfo.getUserAge() + mContext.getString(R.string.sui));
                // Sex 1 shows the man icon and 2 the women icon. Any other value clears the
                // icon.
                if (mFriendInfo.getSex() == 1) {
                    setCompoundDrawables(viewHolder.sex_and_age, R.drawable.man);
                } else if (mFriendInfo.getSex() == 2) {
                    setCompoundDrawables(viewHolder.sex_and_age, R.drawable.women);
                } else {
                    viewHolder.sex_and_age.setCompoundDrawables(null, null, null, null);
                }
                viewHolder.addr.setText("" + Area.getFullName(mFriendInfo.getAreaId()));
                // When the last row is drawn, its user id becomes the cursor for the next pull-up
                // request.
                if (position == getCount() - 1) {
                    endUserId = mFriendInfo.getUserId();
                }
            }
            return convertView;
        }

        class ViewHolder {
            ImageView avatar;
            TextView nickName;
            TextView sex_and_age;
            TextView addr;
        }
    }

    /**
     * Both branches call post with the same flag. true requests the first page and false requests
     * the page after endUserId.
     */
    private void requestData(boolean isPullDwonToRefersh) {
        if (isPullDwonToRefersh) {
            post(isPullDwonToRefersh);
        } else {
            post(isPullDwonToRefersh);
        }
    }

    /**
     * 设置图片小大
     *
     * @param view
     * @param id
     */
    private void setCompoundDrawables(TextView view, int id) {
        // setCompoundDrawables uses the drawable's own bounds, so the bounds must be set here or
        // the icon would not be sized. Each side is scaled to 70 percent and truncated, for
        // example a 20x20 icon becomes 14x14.
        Drawable mDrawable = ContextCompat.getDrawable(this, id);
        mDrawable.setBounds(0, 0, (int) (mDrawable.getMinimumWidth() * 0.7),
                (int) (mDrawable.getMinimumHeight() * 0.7));
        view.setCompoundDrawables(mDrawable, null, null, null);
    }

    /**
     * Created in onCreate and shown and dismissed around each request in post.
     */
    protected ProgressDialog mProgressDialog;

    private void post(final boolean isPullDwonToRefersh) {
        ProgressDialogUtil.show(mProgressDialog);
        JSONObject jb = new JSONObject();
        // The request carries the logged-in user's access token and id, so Master must hold a
        // logged-in user before this screen opens.
        jb.put("accessToken", Master.getInstance().mAccessToken);
        jb.put("userId", Master.getInstance().mLoginUser.getUserId());
        jb.put("nickName", nickName);
        // The server is asked for 10 users per page.
        jb.put("pageSize", 10);
        jb.put("sex", sex);
        jb.put("minAge", minAge);
        jb.put("maxAge", maxAge);
        jb.put("areaId", areaId);
        // A refresh leaves out endUserId so that the server starts from the beginning. A pull-up
        // sends the cursor taken from the last drawn row.
        if (isPullDwonToRefersh) {
        } else {
            jb.put("endUserId", endUserId);
        }
        print(jb.toJSONString());
        ArrayAsyncHttpClient client = new ArrayAsyncHttpClient<FriendInfo>();
        // Timeout of 4000 ms.
        client.setTimeout(1000 * 4);
        client.post(mConfig.USER_QUERY, jb.toJSONString(), new ArrayAsyncHttpClient.Listener<FriendInfo>() {
            @Override
            public void onFailure(int code, String msg) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                mPullToRefreshListView.onRefreshComplete();
            }

            @Override
            public void onSuccess(int code, ArrayResult<FriendInfo> obj) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // A null result ends the refresh without touching the list.
                if (obj == null) {
                    print("result == null");
                    mPullToRefreshListView.onRefreshComplete();
                    return;
                }
                List<FriendInfo> list = obj.getData();
                if (list == null) {
                    print("list == null");
                } else {
                    print("list.size() =" + list.size());
                }
                // A refresh clears the old rows before adding the new ones. A pull-up keeps them
                // and appends.
                if (isPullDwonToRefersh) {
                    mFriendInfoList.clear();
                }
                if (null != list && list.size() > 0) {
                    mFriendInfoList.addAll(list);
                }
                // The adapter is notified even when nothing was added, so a refresh that returns
                // no users shows an empty list.
                friendAdpter.notifyDataSetChanged();
                mPullToRefreshListView.onRefreshComplete();
            }
        }, FriendInfo.class);

    }
}
