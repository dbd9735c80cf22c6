/*
 * Shows a contact picker as an expandable list whose group and child titles come from TestData's
 * static arrays. Group clicks keep the adapter's own indicator in step with the list. Expanding a
 * group collapses every other group, using the adapter's expansion listener. Tapping a child
 * toasts its title and opens SelectDepartmentActivity, passing the group's title as "departName".
 */
package com.zenlevio.im.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.ui.home.adapter.ExpandableListAdapter;
import com.zenlevio.im.ui.home.adapter.OnGroupExpandedListener;
import com.zenlevio.im.ui.home.adapter.TestData;

/**
 * 选择联系人
 */
public class ContactExpandActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "ContactExpandActivity";
    ImageView msg_search_btn;
    TextView line_web_btn, center_tv, back_btn;
    ExpandableListView mExpandableListView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_select_contact);
        Master.getInstance().addAty(this);
        initView();
    }

    private void initView() {
        center_tv = (TextView) this.findViewById(R.id.center_tv);
        center_tv.setText("选择联系人");
        msg_search_btn = (ImageView) findViewById(R.id.msg_search_btn);
        msg_search_btn.setVisibility(View.GONE);
        line_web_btn = (TextView) this.findViewById(R.id.line_web_btn);
        line_web_btn.setVisibility(View.GONE);
        back_btn = (TextView) this.findViewById(R.id.back_btn);

        back_btn.setOnClickListener(this);

        mExpandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
        // Declared final so the anonymous listeners below can call setIndicatorState and
        // setOnGroupExpandedListener on it.
        final ExpandableListAdapter adapter = new ExpandableListAdapter(TestData.GROUPTITLE, TestData.CHILDTITLE);
        mExpandableListView.setAdapter(adapter);
        // Turns off the built-in group arrow; the adapter shows the state passed to
        // setIndicatorState instead.
        mExpandableListView.setGroupIndicator(null);

        //点击默认跳转到子列表，true如果通过此调用消耗该事件，false如果展开/折叠动作仍然应该发生
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                Log.d(TAG, "onGroupClick: groupPosition:" + groupPosition + ", id:" + id);
                // This runs before the default toggle that returning false allows, so isExpand
                // holds the group's state before the click.
                boolean isExpand = parent.isGroupExpanded(groupPosition);
                adapter.setIndicatorState(groupPosition, isExpand);
                return false;
            }
        });

        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Both arrays use the same indices: the child's title is
                // CHILDTITLE[groupPosition][childPosition], and its group's title is
                // GROUPTITLE[groupPosition].
                Toast.makeText(ContactExpandActivity.this, TestData.CHILDTITLE[groupPosition][childPosition],
                        Toast.LENGTH_SHORT).show();

                Bundle bundle = new Bundle();
                bundle.putString("departName", TestData.GROUPTITLE[groupPosition]);

                Intent intent = new Intent(ContactExpandActivity.this, SelectDepartmentActivity.class);
                intent.putExtras(bundle);

                startActivity(intent);
                // Returning true tells ExpandableListView the child click is fully handled.
                return true;
            }
        });

        /*** 添加分组展开事件*/
        adapter.setOnGroupExpandedListener(new OnGroupExpandedListener() {
            @Override
            public void onGroupExpanded(int groupPosition) {
                // The boolean result of the collapse pass is ignored here.
                expandOnlyOne(groupPosition);
            }
        });
    }

    //展开一个分组，收起其它分组
    private boolean expandOnlyOne(int index) {
        // Starts true and is ANDed with each collapseGroup result, so it ends false if any
        // collapse reports false. Example: with four groups, index 2, and groups 0 and 3 expanded,
        // only 0 and 3 are collapsed.
        boolean result = true;
        int count = mExpandableListView.getExpandableListAdapter().getGroupCount();
        for (int i = 0; i<count; i++) {
            if (i != index && mExpandableListView.isGroupExpanded(i)){
                result &= mExpandableListView.collapseGroup(i);
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;
        }
    }
}
