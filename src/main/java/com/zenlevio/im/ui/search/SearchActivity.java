/*
 * Hosts two search tabs, organisations at page 0 and people at page 1, as fragments in a
 * ViewPager, with two header labels acting as tab buttons. Tab taps move the pager and swipes
 * report back through onPageSelected, and both paths end in setFocus, which restyles the labels so
 * the selected one is highlighted. The fragments are built once in initView and held in
 * fragmentList, whose order fixes which page each tab opens.
 */
package com.zenlevio.im.ui.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends FragmentActivity implements View.OnClickListener,ViewPager.OnPageChangeListener{
    TextView center_tv;
    ImageView msg_search_btn;
    ImageView more_btn;
    TextView back_btn;

    SearchOrganizationFragment organizationFragment;// 机构
    SearchPersonFragment personFragment;// 人员

    TextView searchOrganization;// 机构
    TextView searchPerson;// 人员

    /**
     * Index in this list is the pager position that setFocus and onClick compare against, so
     * reordering it swaps which tab opens which fragment.
     */
    List<Fragment> fragmentList;// 装载fragment的集合容器

    FragmentStatePagerAdapter adapter;// pager适配器
    ViewPager searchPager;// viewpager控件

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_search);
        Master.getInstance().addAty(this);
        initView();
    }

    private void initView() {
        center_tv = (TextView)findViewById(R.id.center_tv);
        msg_search_btn = (ImageView)findViewById(R.id.msg_search_btn);
        more_btn = (ImageView)findViewById(R.id.more_btn);
        back_btn = (TextView)findViewById(R.id.back_btn);
        more_btn.setVisibility(View.GONE);;
        msg_search_btn.setVisibility(View.GONE);;
        back_btn.setOnClickListener(this);;
        center_tv.setText("找人");

        searchOrganization = (TextView) findViewById(R.id.searchOrganization);
        searchPerson = (TextView)findViewById(R.id.searchPerson);
        searchOrganization.setOnClickListener(this);
        searchPerson.setOnClickListener(this);

        fragmentList = new ArrayList<Fragment>();
        organizationFragment = new SearchOrganizationFragment();
        personFragment = new SearchPersonFragment();

        fragmentList.add(organizationFragment);
        fragmentList.add(personFragment);

        // getItem hands back the pre-built instances rather than creating new ones, so the pager
        // shows the two fragments stored in fragmentList.
        adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragmentList.get(position);
            }

            @Override
            public int getCount() {
                return fragmentList.size();
            }
        };

        searchPager = (ViewPager)findViewById(R.id.searchPager);
        searchPager.setAdapter(adapter);
        searchPager.setCurrentItem(0);
        searchPager.addOnPageChangeListener(this);
        // Needed for the first paint: the listener is added after setCurrentItem(0), and no
        // page-change callback reports the initial page, so the labels are styled here directly.
        setFocus(searchPager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        setFocus(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Both backgrounds are reset to white first so only the selected label keeps the focus
     * drawable; text colours are swapped per branch. Any position other than 0 or 1 leaves both
     * backgrounds white and the text colours unchanged.
     */
    private void setFocus(int position) {
        searchOrganization.setBackgroundResource(R.color.white);
        searchPerson.setBackgroundResource(R.color.white);
        if(position == 0){
            searchOrganization.setBackgroundResource(R.drawable.tab_contact_bg_focus);
            searchOrganization.setTextColor(getResources().getColor(R.color._20c786));
            searchPerson.setTextColor(getResources().getColor(R.color._333333));
        }else if(position == 1){
            searchPerson.setBackgroundResource(R.drawable.tab_contact_bg_focus);
            searchPerson.setTextColor(getResources().getColor(R.color._20c786));
            searchOrganization.setTextColor(getResources().getColor(R.color._333333));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.searchOrganization://机构
                // setFocus is called as well because the pager reports no page change when this
                // page is already shown.
                searchPager.setCurrentItem(0);
                setFocus(0);
                break;
            case R.id.searchPerson://人员
                searchPager.setCurrentItem(1);
                setFocus(1);
                break;
        }
    }
}
