/*
 * Shows five earning rules, each in an included row layout with a title, a hint and an action
 * button. initLayoutView fills each row and gives its button a distinct view id, since all five
 * buttons share the layout id R.id.bt; onClick then switches on those ids to open the matching
 * screen. The first three actions return to MainActivity on a chosen tab, and the last two open
 * the invite and profile screens.
 */
package com.zenlevio.im.ui.money;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.ui.MainActivity;
import com.zenlevio.im.ui.account.UserDetailInfo;
import com.zenlevio.im.ui.addressbook.InviteFriendActivity;
import com.zenlevio.im.ui.base.BaseActivity;

public class MoneyRuleActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_rule);
        Master.getInstance().addAty(this);
        initView();
    }

    private void initView(){
        setActionBarTitle(R.string.money_rule);
        View view1 = findViewById(R.id.layout1);
        View view2 = findViewById(R.id.layout2);
        View view3 = findViewById(R.id.layout3);
        View view4 = findViewById(R.id.layout4);
        View view5 = findViewById(R.id.layout5);

        // Each call pairs a title and hint with its action; the last argument is the id onClick
        // later switches on.
        initLayoutView(view1,R.string.money_title1,R.string.money_hint1, R.string.money_send_microBlog,R.id.view1);
        initLayoutView(view2,R.string.money_title2,R.string.money_hint2, R.string.money_comment,R.id.view2);
        initLayoutView(view3,R.string.money_title3,R.string.money_hint3, R.string.money_send_chat,R.id.view3);
        initLayoutView(view4,R.string.money_title4,R.string.money_hint4, R.string.money_invite,R.id.view4);
        initLayoutView(view5,R.string.money_title5,R.string.money_hint5, R.string.money_complete,R.id.view5);
    }

    /**
     * Texts are set from string resource ids; setId has to come after findViewById(R.id.bt),
     * because once replaced the button can no longer be found by that id.
     */
    private void initLayoutView(View view, int title ,int hint, int bt, int id){

        ((TextView)view.findViewById(R.id.title1)).setText(title);
        ((TextView)view.findViewById(R.id.title2)).setText(hint);
        TextView textView = (TextView) view.findViewById(R.id.bt);
        textView.setOnClickListener(this);
        textView.setText(bt);
        textView.setId(id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.view1:
                // CLEAR_TOP reuses an existing MainActivity in the task and removes the screens
                // above it; the "id" extra names the tab to show.
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("id", R.id.main_tab_two);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                break;
            case R.id.view2:
                Intent intent2 = new Intent(this, MainActivity.class);
                intent2.putExtra("id",R.id.main_tab_two);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
                break;
            case R.id.view3:
                Intent intent3 = new Intent(this, MainActivity.class);
                // The chat action goes to a different tab from the post and comment actions.
                intent3.putExtra("id", R.id.main_tab_three);
                intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent3);
                break;
            case R.id.view4:
                openActivity(InviteFriendActivity.class);

                break;
            case R.id.view5:
                openActivity(UserDetailInfo.class);

                break;
        }
    }
}
