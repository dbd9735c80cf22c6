/*
 * Entry screen for managing one organization, with buttons for its web site, its structure and an
 * apply list. initView reads orgId from the Intent, loads that Org from the local core database,
 * and derives orgNameStr, level0Id and level0UniqueId from it. onClick routes each button. The
 * site button opens WebActivity on a URL built from config and the session token. The structure
 * button passes the three derived values to OrgArchitectureActivity. The apply button passes orgId
 * to ApplyPartTimeOrgListActivity.
 */
package com.zenlevio.im.ui.work;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.tool.WebActivity;

public class OrgManageActivity extends BaseActivity implements View.OnClickListener{
	TextView back_btn,center_tv,orgName;
	RelativeLayout official_btn,org_btn,apply_manage_btn;
    ImageView more_btn;
    /**
     * level0Id is taken from the loaded Org's id, not from the Intent, and is the value
     * OrgArchitectureActivity receives.
     */
    int level0Id,orgId;
    String orgNameStr;

    String level0UniqueId;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.fragment_message_org_manage);
	    Master.getInstance().addAty(this);
	    initView();
	}

	private void initView() {
		hideActionBar();
		orgId=getIntent().getIntExtra("orgId", 0);
		center_tv=findViewById(R.id.center_tv);
		more_btn=findViewById(R.id.more_btn);
		back_btn=findViewById(R.id.back_btn);
		more_btn.setVisibility(View.GONE);
		back_btn.setOnClickListener(this);
		center_tv.setText("机构管理");
		orgName=findViewById(R.id.orgName);
		official_btn=findViewById(R.id.official_btn);
        org_btn=findViewById(R.id.org_btn);
        apply_manage_btn=findViewById(R.id.apply_manage_btn);
        official_btn.setOnClickListener(this);
		org_btn.setOnClickListener(this);
		apply_manage_btn.setOnClickListener(this);
		
		// The title, level0Id and level0UniqueId below all come from this stored Org rather than
		// from further Intent extras.
		Org org=	Master.getInstance().dbCoreData.getLoginOrgById(orgId);
		orgNameStr=org.getName();
		orgName.setText(orgNameStr);
		level0Id=org.getId();
	    level0UniqueId=org.getUniqueId();
	}

	@Override
	public void onClick(View view) {
		// The token and user id are read on every click, so a URL built below uses the session as
		// it is at that moment.
		String TOKEN = Master.getInstance().mAccessToken;
	    String currentUserId = Master.getInstance().mLoginUser.getUserId();
		switch (view.getId()) {
		case R.id.back_btn:
			finish();
            break;
			
		case R.id.apply_manage_btn:
			Intent mIntent = new Intent(OrgManageActivity.this, ApplyPartTimeOrgListActivity.class);
			mIntent.putExtra("orgId",orgId);
            startActivity(mIntent);
              break;
            
		case R.id.official_btn:
			// Same layout as the notice screen's URL: site prefix, orgId, RT2, then the token and
			// user id, each after its config marker.
			String officialUrl=mConfig.MICRO_WEBSITE+orgId+mConfig.RT2+ Master.getInstance().getConfig().TOKENSTR + TOKEN + Master.getInstance().getConfig().USERIDSTR + currentUserId;
			Intent mIntentOfficial = new Intent(this, WebActivity.class);
            mIntentOfficial.putExtra("url", officialUrl);
            mIntentOfficial.putExtra("title", "");
            startActivity(mIntentOfficial);			
			break;
			
		case R.id.org_btn:
			// These keys match the ones OrgArchitectureActivity reads in its initView.
			Intent mIntentOrg = new Intent(this, OrgArchitectureActivity.class);
			mIntentOrg.putExtra("level0Id", level0Id);
			mIntentOrg.putExtra("level0UniqueId", level0UniqueId);
			mIntentOrg.putExtra("orgNameStr", orgNameStr);
			startActivity(mIntentOrg);
			break;
		}
	}

}
