/*
 * Shows the org users that the database reports as checked, as a read-only list. It reuses the
 * select-friend layout with the action button hidden and its own title. initView must run before
 * initData because initView creates the adapter that initData fills. The only handled click is
 * back, which finishes the page.
 */
package com.zenlevio.im.ui.groupchat;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.adapter.SelectOrgUserAdapter;
import com.zenlevio.im.bean.OrgUser;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.view.RecycleViewDivider;

import java.util.ArrayList;
import java.util.List;

public class SelectUserActivity extends BaseActivity implements View.OnClickListener {

    TextView back_btn,line_web_btn,center_tv;

    RecyclerView recyclerView;

    SelectOrgUserAdapter selectOrgUserAdapter;

    /**
     * Starts empty; the adapter shows real rows only after initData refreshes it with the database
     * result.
     */
    List<OrgUser> orgUserList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_friend);
        Master.getInstance().addAty(this);
        initView();
        initData();

    }

    private void initData(){
        //加载数据
        List<OrgUser> users = Master.getInstance().dbCoreData.getCheckOrgUserList();
        selectOrgUserAdapter.refresh(users);
    }

    private void initView(){
        hideActionBar();
        back_btn = findViewById(R.id.back_btn);
        line_web_btn = findViewById(R.id.line_web_btn);
        center_tv = findViewById(R.id.center_tv);
        line_web_btn.setVisibility(View.GONE);
        line_web_btn.setTextColor(getResources().getColor(R.color._20c786));
        line_web_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        center_tv.setText("已选成员");
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        // The divider is added once here, before the adapter is attached.
        recyclerView.addItemDecoration(new RecycleViewDivider(mContext, LinearLayoutManager.VERTICAL, 1, getResources().getColor(R.color.line_color)));
        recyclerView.setLayoutManager(linearLayoutManager);
        selectOrgUserAdapter = new SelectOrgUserAdapter(this, orgUserList);
        recyclerView.setAdapter(selectOrgUserAdapter);

    }

    @Override
    public void onClick(View view) {
        // Back only finishes this page, leaving the shared selection and any other pages
        // untouched.
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;

        }
    }
}
