/*
 * Collects search filters (nickname, sex, age band and area) and hands them to FindFriendResult in
 * a Bundle. Sex is picked in an in-place dialog. Age and area come back from other screens through
 * startActivityForResult, and onActivityResult tells them apart by request codes 5 and 4. The
 * chosen values live on the InfoTextView positions and in minAge and maxAge. post reads all of
 * them at the moment the search button is tapped, so whatever is selected then is what gets
 * searched.
 */
package com.zenlevio.im.ui.find;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Area;
import com.zenlevio.im.ui.InfoSelectActivity;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.tool.SelectAreaForSearchActivity;
import com.zenlevio.im.ui.wiget.InfoTextView;
import com.zenlevio.im.util.CustomDialogUtil;

public class FindFriendByCondition extends BaseActivity implements View.OnClickListener {
    
    TextView back_btn;
    ImageView more_btn;
    TextView center_tv;
    private Button mFind;
    private EditText mName;
    private InfoTextView mSexTV;
    private InfoTextView ageTV;
    private InfoTextView cityTV;
    /**
     * The default range of 0 to 120 equals the all-ages band in setAge. A search with no age
     * picked therefore sends 0 and 120.
     */
    private int minAge = 0;
    private int maxAge = 120;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_friend_layout);
        Master.getInstance().addAty(this);
        initView();
    }
    
    private void initView() {
        hideActionBar();
        // 更新Actionbar
        back_btn = (TextView)findViewById(R.id.back_btn);
        more_btn = (ImageView)findViewById(R.id.more_btn);
        center_tv = (TextView)findViewById(R.id.center_tv);
        center_tv.setText(R.string.add_friend_by_condition);
        more_btn.setVisibility(View.GONE);
        back_btn.setOnClickListener(this);
        // 更新内容
        mFind = findButtonById(R.id.find);
        // The search button uses its own listener rather than the activity's onClick, so R.id.find
        // has no case in the switch.
        mFind.setOnClickListener(new View.OnClickListener() { // 搜索
                
                @Override
                public void onClick(View view) {
                    post();
                }
            });
        mName = findEditTextById(R.id.name_edit);
        mSexTV = findInfoTextViewById(R.id.sex_tv);
        ageTV = findInfoTextViewById(R.id.age_tv);
        cityTV = findInfoTextViewById(R.id.city_tv);
        // The whole rows take taps and are routed to onClick. The InfoTextViews inside them are
        // only written to.
        findRelativeLayoutById(R.id.sex);
        findRelativeLayoutById(R.id.age);
        findRelativeLayoutById(R.id.city);
    }
    
    private void post() {
        Bundle bundle = new Bundle();
        bundle.putString(FindFriendResult.FLG_NICK_NAME, mName.getText().toString());
        // The sex filter is the selected index: 0 is unlimited, 1 is male and 2 is female,
        // matching the order of the dialog items.
        bundle.putInt(FindFriendResult.FLG_SEX, mSexTV.getPostion());
        bundle.putInt(FindFriendResult.FLG_MIN_AGE, minAge);
        bundle.putInt(FindFriendResult.FLG_MAX_AGE, maxAge);
        // The area filter is the area id stored by onActivityResult, not a list index.
        bundle.putInt(FindFriendResult.FLG_AREA_ID, cityTV.getPostion());
        openActivity(FindFriendResult.class, bundle);
    }
    
    private RelativeLayout findRelativeLayoutById(int id) {
        RelativeLayout v = (RelativeLayout)findViewById(id);
        v.setOnClickListener(this);
        return v;
    }
    
    /**
     * Builds a single-choice dialog with the current position preselected. Choice 0 displays the
     * secrecy label and 1 and 2 the sex labels, and the dialog closes after one pick.
     */
    private void showSelectSexDialog() {
        String[] items = new String[] {
            getString(R.string.unlimited), getString(R.string.sex_man), getString(R.string.sex_woman)
        };
        new AlertDialog.Builder(this).setTitle(getString(R.string.select_sex))
            .setSingleChoiceItems(items, mSexTV.getPostion(), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mSexTV.setPostion(which);
                    if (which == 0) {
                        mSexTV.setText(R.string.sex_secrecy);
                    } else if (which == 1) {
                        mSexTV.setText(R.string.sex_man);
                    } else if (which == 2) {
                        mSexTV.setText(R.string.sex_woman);
                    }
                    dialog.dismiss();
                }
            }).setCancelable(true).create().show();
    }
    
    private InfoTextView findInfoTextViewById(int id) {
        InfoTextView v = (InfoTextView)findViewById(id);
        return v;
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.sex:
                // The labels are listed in the same order as the stored position, so the callback
                // can show items[postion] directly. The anonymous listener captures this array.
                int[] items = new int[] {
                    R.string.unlimited, R.string.sex_man, R.string.sex_woman
                };
                CustomDialogUtil.show(this, R.string.select_sex, items, mSexTV.getPostion(),
                    new CustomDialogUtil.ListenerSex() {
                        
                        @Override
                        public void executeOption(int postion) {
                            mSexTV.setPostion(postion);
                            mSexTV.setText(items[postion]);
                        }
                    });
                break;
            
            case R.id.age:
                Intent intent5 = new Intent(this, InfoSelectActivity.class);
                // Both the info extra and the request code are 5. onActivityResult matches on the
                // request code.
                intent5.putExtra(InfoSelectActivity.EXTRA_INFO, 5);
                startActivityForResult(intent5, 5);
                break;
            
            case R.id.city:
                Intent intent2 = new Intent(this, SelectAreaForSearchActivity.class);
                // Opens the area picker with type 2, parent id 1 and depth 4. Its result comes
                // back under request code 4.
                intent2.putExtra("area_type", 2);
                intent2.putExtra("area_parent_id", 1);
                intent2.putExtra("area_deep", 4);
                startActivityForResult(intent2, 4);
                break;
            
            default:
                break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without result data nothing changes and earlier choices stay as they were. The result
        // code is not checked.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 4: {
                int id = data.getIntExtra("province_id", 0);
                int id1 = data.getIntExtra("city_id", 0);
                int id2 = data.getIntExtra("county_id", 0);
                // 取最细一级的地区
                if (id2 != 0) {
                    cityTV.setPostion(id2);
                } else if (id1 != 0) {
                    cityTV.setPostion(id1);
                } else if (id != 0) {
                    cityTV.setPostion(id);
                }
                // Refreshes the label from whichever id is now stored, even when none of the three
                // ids changed it.
                cityTV.setText(Area.getFullName(cityTV.getPostion()));
                break;
            }
            
            case 5: {
                // A missing position yields -1. setAge ignores -1 and keeps the previous range,
                // while ageTV still stores -1.
                int position = data.getIntExtra(InfoSelectActivity.RESULT_POSITION, -1);
                String status = data.getStringExtra(InfoSelectActivity.RESULT_TXT);
                ageTV.setPostion(position);
                setAge(position);
                ageTV.setText(status);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Maps the age list position to the bounds that post sends; for example, position 3 sets 23
     * and 26. Any position outside 0 to 6 leaves both bounds unchanged.
     */
    private void setAge(int pos) {
        switch (pos) {
            case 0: // 全部
                minAge = 0;
                maxAge = 120;
                break;
            case 1: // 0-18
                minAge = 0;
                maxAge = 18;
                break;
            case 2: // 18-22
                minAge = 18;
                maxAge = 22;
                break;
            case 3: // 23-26
                minAge = 23;
                maxAge = 26;
                break;
            case 4: // 27-30
                minAge = 27;
                maxAge = 30;
                break;
            case 5: // 31-35
                minAge = 31;
                maxAge = 35;
                break;
            case 6: // 35-120
                minAge = 35;
                maxAge = 120;
                break;
            default:
                break;
        }
    }
    
}
