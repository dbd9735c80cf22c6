/*
 * Lists regions stored in the local database under the parent id passed in the "parentId" extra
 * and reports the tapped one by broadcast. The "type" extra picks the level: 0, 1 and 2 map to the
 * province, city and area selection actions. For types above 0, a "不选" entry with id -1 is put
 * first so the user can choose none. A tap sends the chosen AreaBean under "areaBean" and closes
 * the screen.
 */
package com.zenlevio.im.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.AreaBean;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.ViewHolder;
import com.zenlevio.im.view.PullToRefreshSlideListView;
import com.roamer.slidelistview.SlideBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择地区
 */
public class AreaActivity extends BaseActivity implements View.OnClickListener {
    TextView back_btn, center_tv, line_web_btn;
    PullToRefreshSlideListView mPullToRefreshListView;
    AreaAdapter areaAdapter;
    List<AreaBean> mList = new ArrayList<>();
    /**
     * Read from the "type" extra with a default of 0. It chooses the broadcast action and whether
     * the "不选" entry is added.
     */
    private int type;
    /**
     * Read from the "parentId" extra with a default of 0 and used as the database filter in
     * initData.
     */
    private int parentId;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_one);
        Master.getInstance().addAty(this);
        initView();
        // initData must run after initView because it refreshes the adapter that initView creates.
        initData();
    }

    private void initData() {
        List<AreaBean> areaBeanList = Master.getInstance().dbCoreData.getArea(parentId);
        // For example, with type 1 the database rows are shown after a first entry named "不选" with
        // id -1 and parent id "-1", while type 0 shows only the database rows.
        if(type>0){
            AreaBean areaBean = new AreaBean();
            areaBean.setId(-1);
            areaBean.setParentId("-1");
            areaBean.setName("不选");
            areaBeanList.add(0,areaBean);
        }
        areaAdapter.refresh(areaBeanList);
    }

    private void initView() {
        hideActionBar();
        name = getIntent().getStringExtra("name");
        type = getIntent().getIntExtra("type",0);
        parentId = getIntent().getIntExtra("parentId",0);
        center_tv = (TextView) findViewById(R.id.center_tv);
        back_btn = (TextView) findViewById(R.id.back_btn);
        line_web_btn = (TextView) findViewById(R.id.line_web_btn);
        // Without a "name" extra, the title keeps its layout text.
        if(!TextUtils.isEmpty(name)){
            center_tv.setText(name);
        }
        // This button is hidden, and although its clicks are routed to onClick, no case there
        // handles its id.
        line_web_btn.setVisibility(View.GONE);
        line_web_btn.setTextColor(getResources().getColor(R.color._20c786));
        back_btn.setOnClickListener(this);
        line_web_btn.setOnClickListener(this);
        mPullToRefreshListView = (PullToRefreshSlideListView) findViewById(R.id.activateRecycler);
        mPullToRefreshListView.setShowIndicator(false);
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        areaAdapter = new AreaAdapter(this, mList);
        mPullToRefreshListView.setAdapter(areaAdapter);
        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AreaBean areaBean = (AreaBean) parent.getItemAtPosition(position);
                String action = null;
                // Only types 0, 1 and 2 map to an action, so any other type leaves the action
                // null.
                if (type == 0) {
                    action = "com.zenlevio.im.PROVINCE_SELECT";
                } else if (type == 1) {
                    action = "com.zenlevio.im.CITY_SELECT";
                } else if (type == 2) {
                    action = "com.zenlevio.im.AREA_SELECT";
                }
                // The "不选" entry is sent the same way as a real region, so listeners tell it apart
                // by its id of -1.
                Intent intent = new Intent(action);
                intent.putExtra("areaBean",areaBean);
                sendBroadcast(intent);
                // Finishing right after the broadcast returns the user to the previous screen with
                // a single selection made.
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Holds a reference to the caller's list, and refresh swaps that reference and redraws. Every
     * row uses the same front layout, and item ids are positions.
     */
    public class AreaAdapter extends SlideBaseAdapter {
        private Context mContext;
        private List<AreaBean> mList = new ArrayList<>();

        public AreaAdapter(Context mContext, List<AreaBean> mList) {
            super(mContext);
            this.mContext = mContext;
            this.mList = mList;
        }

        public void refresh(List<AreaBean> muList) {
            this.mList = muList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getFrontViewId(int position) {
            return R.layout.activate_one_item;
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
            if (convertView == null) {
                // A new row is built through the base adapter only when there is no recycled view
                // to reuse.
                convertView = createConvertView(position);
            }
            TextView name = ViewHolder.get(convertView, R.id.name);
            AreaBean areaBean = mList.get(position);
            if (areaBean == null) {
                return convertView;
            }
            // When the name is null, the text view keeps whatever it showed before.
            if (areaBean.getName() != null) {
                name.setText(areaBean.getName());
            }
            return convertView;
        }
    }

}
