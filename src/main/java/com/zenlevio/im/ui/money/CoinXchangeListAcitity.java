/*
 * Hosts two coin-history tabs, blue and yellow, in a ViewPager, with two text labels acting as tab
 * buttons. Tapping a label switches the page, and swiping fires onPageSelected; both routes call
 * setFocus so the highlighted label matches the page. Both fragment instances are created in
 * onCreate and handed out by the adapter for positions 0 and 1.
 */
package com.zenlevio.im.ui.money;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.ui.base.BaseActivity;

public class CoinXchangeListAcitity extends BaseActivity implements View.OnClickListener {

    TextView blue;
    TextView yellow;

    FragmentStatePagerAdapter adapter;

    ViewPager pager;
    BlueCoinlistFragment blueCoinFragment = null;
    YellowCoinlistFragment yellowCoinlistFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_xchange_list_acitity);
        setActionBarTitle(R.string.trading_record);
        Master.getInstance().addAty(this);

        // The fields start null in each new activity instance, so both fragments are created here
        // once per instance.
        if (blueCoinFragment == null) {
            blueCoinFragment = new BlueCoinlistFragment();
        }
        if (null == yellowCoinlistFragment) {
            yellowCoinlistFragment = new YellowCoinlistFragment();
        }
        // Any position other than 1 returns the blue fragment, and getCount fixes the pager at two
        // pages.
        adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return blueCoinFragment;
                    case 1:
                        return yellowCoinlistFragment;
                    default:
                        return blueCoinFragment;
                }
            }

            @Override
            public int getCount() {
                return 2;
            }

            // Returning null means this adapter hands back no saved fragment state of its own.
            @Override
            public Parcelable saveState() {
                return null;
            }
        };

        initView();
    }


    /**
     * Resets both labels to the normal background first, then highlights the one for pos; a pos
     * other than 0 or 1 leaves both plain.
     */
    private void setFocus(int pos) {
        blue.setBackgroundResource(R.drawable.tab_contact_bg);
        yellow.setBackgroundResource(R.drawable.tab_contact_bg);

        switch (pos) {
            case 0:
                blue.setBackgroundResource(R.drawable.tab_contact_bg_focus);
                break;
            case 1:
                yellow.setBackgroundResource(R.drawable.tab_contact_bg_focus);
                break;
        }
    }

    private void initView() {

        blue = findTextView(R.id.blue);
        yellow = findTextView(R.id.yellow);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // Page 0 is chosen before the listener is added, so the first highlight comes from the
        // setFocus call in onResume.
        pager.setCurrentItem(0);
        // pager item切换监听，用于让两个标签按钮做出相应变化
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int index) {
                setFocus(index);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the pager and re-syncs the highlighted label with the current page each time
        // the screen comes back.
        adapter.notifyDataSetChanged();
        setFocus(pager.getCurrentItem());
    }

    /**
     * Looks up a label and makes this activity its click handler, so onClick receives taps on both
     * tabs.
     */
    private TextView findTextView(int id) {
        TextView tv = (TextView) findViewById(id);
        tv.setOnClickListener(this);

        return tv;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.blue:
                // setFocus is called directly so the highlight updates even if the pager reports
                // no page change.
                pager.setCurrentItem(0);
                setFocus(0);
                break;
            case R.id.yellow:
                pager.setCurrentItem(1);
                setFocus(1);

                break;
        }
    }
}
