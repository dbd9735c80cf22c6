/*
 * Lets the user pick an area from a country, province, city and county hierarchy read through
 * AreasDao, one level per screen, and returns the chosen area's id and name as result extras keyed
 * by its level. Each screen lists the children of the parent id from its intent. Tapping an area
 * above the requested depth that has sub-areas starts another instance of this activity one level
 * down, and a successful result from that child is passed straight back up, so the whole chain
 * closes at once. Province screens also show a current-location row and hot cities; the location
 * row is filled when a location-update broadcast arrives, or marked failed after a five-second
 * timeout.
 */
package com.zenlevio.im.ui.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Area;
import com.zenlevio.im.db.dao.AreasDao;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.view.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

public class SelectAreaForSearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The first three keys configure a screen; the rest carry the result as one id/name pair per
     * area level, and only the pair matching the chosen area's type is set.
     */
    public static final String EXTRA_AREA_PARENT_ID = "area_parent_id";
    public static final String EXTRA_AREA_TYPE = "area_type";
    public static final String EXTRA_AREA_DEEP = "area_deep";
    public static final String EXTRA_COUNTRY_ID = "country_id";
    public static final String EXTRA_COUNTRY_NAME = "country_name";
    public static final String EXTRA_PROVINCE_ID = "province_id";
    public static final String EXTRA_PROVINCE_NAME = "province_name";
    public static final String EXTRA_CITY_ID = "city_id";
    public static final String EXTRA_CITY_NAME = "city_name";
    public static final String EXTRA_COUNTY_ID = "county_id";
    public static final String EXTRA_COUNTY_NAME = "county_name";
    /**
     * States of the current-location row; it starts as LOCATION_ING and shows "locating" until a
     * broadcast, a cached city or the timeout changes it.
     */
    private final static int LOCATION_ING = 0;
    private final static int LOCATION_FIALED = 1;
    private final static int LOCATION_SUCCESS = 2;

    private int mLocationStatus = LOCATION_ING;

    TextView back_btn;
    ImageView more_btn;
    TextView center_tv;
    /**
     * mAreaType is the level listed here (1 country to 4 county), mAreaDeep the deepest level the
     * user may drill to, and mParentId the parent whose children are listed.
     */
    private int mAreaType;
    private int mAreaDeep;
    private int mParentId;
    /**
     * Sections and areas in display order; the adapter and the click handler both index into it,
     * and on province screens index 1 is the current-location row.
     */
    private List<Item> mItems = null;
    private ConstantAdapter mAdapter;
    private PinnedSectionListView mListView;

    private Handler mHandler;
    private BroadcastReceiver mLocationUpdateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Master.getInstance().addAty(this);

        if (getIntent() != null) {
            // Missing extras read as 0, which the checks below turn into type 1 and a depth equal
            // to that type.
            mParentId = getIntent().getIntExtra(EXTRA_AREA_PARENT_ID, 0);
            mAreaType = getIntent().getIntExtra(EXTRA_AREA_TYPE, 0);
            mAreaDeep = getIntent().getIntExtra(EXTRA_AREA_DEEP, 0);
        }
        // 区域类型：1 国家，2 省，3 市，4 县
        if (mAreaType != 1 && mAreaType != 2
                && mAreaType != 3 && mAreaType != 4)
            mAreaType = 1;
        // Since && binds tighter than ||, depth falls back to the type when it is outside 1..4 or
        // shallower than the type; e.g. type 3 with depth 2 becomes depth 3, so tapping a city
        // returns it.
        if (mAreaDeep != 1 && mAreaDeep != 2
                && mAreaDeep != 3 && mAreaDeep != 4
                || mAreaDeep < mAreaType)
            mAreaDeep = mAreaType;

        // Must run before initView, which builds the adapter over mItems; both depend on mAreaType
        // being settled above.
        prepareData();

        setContentView(R.layout.activity_simple_pinned_list);

        // 初始化控件
        initView();

        // The handler holds the pending five-second timeout so an arriving broadcast can cancel it
        // before refreshing the row.
        if (hasAddtionCity()) {
            mHandler = new Handler();

            mLocationUpdateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals("com.zenlevio.im.action.location_update")) {
                        // Drops the pending timeout so it cannot later overwrite a successful
                        // lookup with the failed state.
                        mHandler.removeCallbacksAndMessages(null);
                        updateLocationCity();
                    }
                }
            };
            // Registered before the first request so the receiver is in place when the request is
            // made; onDestroy unregisters it under the same hasAddtionCity condition.
            registerReceiver(mLocationUpdateReceiver, new IntentFilter("com.zenlevio.im.action.location_update"));
            // 请求位置刷新
            requestLocation();
        }

    }

    /**
     * On province screens the list starts with a "current location" section, a placeholder Area at
     * index 1, a hot-city section with each entry of Area.HOT_CITYS, and a "by province" section,
     * followed by the children from the database.
     */
    private void prepareData() {
        mItems = new ArrayList<>();
        if (hasAddtionCity()) {
            mItems.add(new Item(getString(R.string.current_location)));
            mItems.add(new Item(new Area()));

            mItems.add(new Item(getString(R.string.hot_city)));
            for (Area hotCity : Area.HOT_CITYS) {
                mItems.add(new Item(hotCity));
            }

            mItems.add(new Item(getString(R.string.select_city_by_province)));
        }

        // A null result adds no area rows; an empty list leaves temp null, so the method returns
        // before any "unlimited" row is added.
        List<Area> itemsArea = AreasDao.getInstance().getAreasByTypeAndParentId(mAreaType, mParentId);
        if (itemsArea != null) {
            Area temp = null;
            boolean first = true;
            for (Area area : itemsArea) {

                mItems.add(new Item(area));
                if (first) {
                    first = false;
                    temp = area;
                }
            }
            // The first child's fields are copied into a new Area so the "unlimited" row can be
            // rewritten without changing that child's row.
            Area area1 = new Area();
            if (temp == null) return;
            area1.setId(temp.getId());
            area1.setName(temp.getName());
            area1.setParent_id(temp.getParent_id());
            area1.setType(temp.getType());
            area1.setZip(temp.getZip());
            Log.i("lyl", "getId =" + temp.getId());
            Log.i("lyl", "getName =" + temp.getName());
            Log.i("lyl", "setParent_id =" + temp.getParent_id());
            Log.i("lyl", "getType =" + temp.getType());
            // 市、县列表追加一个指向上级区域的“不限”项
            switch (mAreaType) {
                // Each city's parent_id is its province, so the row becomes that province with
                // type 2; e.g. cities under parent 12 give an "unlimited" row with id 12 and type
                // 2, and tapping it returns province 12.
                case 3:
                    area1.setId(temp.getParent_id());
                    area1.setName(getString(R.string.unlimited));
                    area1.setType(2);
                    mItems.add(new Item(area1, Item.UNLIMITED));
                    Log.i("lyl", "temp getId =" + area1.getId());
                    Log.i("lyl", "temp getName =" + area1.getName());
                    Log.i("lyl", "temp setParent_id =" + area1.getParent_id());
                    Log.i("lyl", "temp getType =" + area1.getType());
                    break;
                case 4:
                    area1.setId(temp.getParent_id());
                    area1.setName(getString(R.string.unlimited));
                    area1.setType(3);
                    mItems.add(new Item(area1, Item.UNLIMITED));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The extra location and hot-city rows appear only while listing provinces (type 2).
     */
    private boolean hasAddtionCity() {
        return mAreaType == 2;
    }

    /**
     * Looks up the helper's city name by name; a match replaces the placeholder at row 1 and sets
     * success, anything else sets failed, and the list is redrawn either way so the row text
     * follows the status.
     */
    private void updateLocationCity() {
        Area area = null;
        String city = Master.getInstance().getBdLocationHelper().getCityName();
        if (!TextUtils.isEmpty(city)) {
            area = AreasDao.getInstance().searchByName(city);
        }
        if (area != null) {
            mLocationStatus = LOCATION_SUCCESS;
            try {
                mItems.get(1).setArea(area);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            mLocationStatus = LOCATION_FIALED;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * With no location update yet or no city name, asks for a new fix and arms a timeout that
     * marks failure after 5000 ms; otherwise uses the known city at once. Clearing first keeps at
     * most one timeout pending when the user retries repeatedly.
     */
    private void requestLocation() {
        if (!Master.getInstance().getBdLocationHelper().isLocationUpdate() ||
                TextUtils.isEmpty(Master.getInstance().getBdLocationHelper().getCityName())) {
            Master.getInstance().getBdLocationHelper().requestLocation();
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLocationStatus = LOCATION_FIALED;
                    mAdapter.notifyDataSetChanged();
                }
            }, 5000);
        } else {
            updateLocationCity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same condition as in onCreate, the only case in which the handler and receiver are
        // created.
        if (hasAddtionCity()) {
            mHandler.removeCallbacksAndMessages(null);
            unregisterReceiver(mLocationUpdateReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        }
    }

    private void initView() {
        hideActionBar();
        back_btn = (TextView) findViewById(R.id.back_btn);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        center_tv = (TextView) findViewById(R.id.center_tv);
        center_tv.setText(getFullTitle());
        more_btn.setVisibility(View.GONE);
        back_btn.setOnClickListener(this);

        mListView = (PinnedSectionListView) this.findViewById(R.id.list_view);
        if (mItems == null) {
            return;
        }
        mAdapter = new ConstantAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Section headers take no clicks.
                Item item = (Item) parent.getItemAtPosition(position);
                if (item.getType() == Item.SECTION) {
                    return;
                }

                // 当前位置
                if (hasAddtionCity() && position == 1) {
                    if (mLocationStatus == LOCATION_ING) {
                        return;
                    } else if (mLocationStatus == LOCATION_FIALED) {
                        requestLocation();
                        return;
                    } else {
                        Area area = item.getArea();
                        if (area.getId() == 0 || TextUtils.isEmpty(area.getName())) {
                            // 定位未成功，重新定位
                            requestLocation();
                            return;
                        }
                    }
                }

                Area area = item.getArea();
                // Drills down only while the area's level is above mAreaDeep and the database
                // reports children; e.g. with depth 3, tapping province type 2 that has cities
                // opens a screen listing type 3 under that province id, carrying depth 3 along.
                // Otherwise the area itself is returned.
                if (mAreaDeep > area.getType() && AreasDao.getInstance().hasSubAreas(area.getId())) {

                    Log.i("lyl", "area getId =" + area.getId());
                    Log.i("lyl", "area getName =" + area.getName());
                    Log.i("lyl", "area setParent_id =" + area.getParent_id());
                    Log.i("lyl", "area getType =" + area.getType());
                    // The "unlimited" row returns its parent area instead of reopening that level.
                    if (item.getType() == Item.UNLIMITED) {
                        result(area);
                    } else {
                        Intent intent = new Intent(SelectAreaForSearchActivity.this, SelectAreaForSearchActivity.class);
                        intent.putExtra(EXTRA_AREA_PARENT_ID, area.getId());
                        intent.putExtra(EXTRA_AREA_TYPE, area.getType() + 1);
                        intent.putExtra(EXTRA_AREA_DEEP, mAreaDeep);
                        // Request code 1 is the one onActivityResult forwards.
                        startActivityForResult(intent, 1);
                    }
                } else {
                    result(area);
                }
            }
        });
    }

    /**
     * Fills the id/name extras that match the area's level, then finishes with RESULT_OK; a type
     * outside 1..4 yields RESULT_OK with no area extras.
     */
    private void result(Area result) {
        Area area = result;
        if (result == null) {
            Log.i("lyl", "area == null");
            setResult(RESULT_CANCELED);
            finish();
        }
        Log.i("lyl", "result area =" + area.getId());
        Intent data = new Intent();
        switch (area.getType()) {
            case 1:
                if (area != null) {
                    data.putExtra(EXTRA_COUNTRY_ID, area.getId());
                    data.putExtra(EXTRA_COUNTRY_NAME, area.getName());
                }
                break;
            case 2:
                if (area != null) {
                    data.putExtra(EXTRA_PROVINCE_ID, area.getId());
                    data.putExtra(EXTRA_PROVINCE_NAME, area.getName());
                }
                break;
            case 3:
                if (area != null) {
                    data.putExtra(EXTRA_CITY_ID, area.getId());
                    data.putExtra(EXTRA_CITY_NAME, area.getName());
                }
                break;
            case 4:
                if (area != null) {
                    data.putExtra(EXTRA_COUNTY_ID, area.getId());
                    data.putExtra(EXTRA_COUNTY_NAME, area.getName());
                }
                break;
            default:
                break;
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the child's data up unchanged and finishes, so nested screens unwind to the first
        // caller in one step; if the child ends without RESULT_OK, this screen stays open for
        // another choice.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Builds the title from the "select" string followed by the level name; onCreate has already
     * forced mAreaType into 1..4.
     */
    private String getFullTitle() {
        String title = getString(R.string.select);
        String AreaType = "";
        if (mAreaType == 1) {
            AreaType = getString(R.string.country);
        } else if (mAreaType == 2) {
            AreaType = getString(R.string.province);
        } else if (mAreaType == 3) {
            AreaType = getString(R.string.city);
        } else if (mAreaType == 4) {
            AreaType = getString(R.string.county);
        }

        title += AreaType;
        return title;
    }

    /**
     * Row model: SECTION rows carry only text, ITEM and UNLIMITED rows carry an Area. The type
     * value also serves as the adapter's view type.
     */
    private class Item {

        public static final int ITEM = 0;
        public static final int SECTION = 1;
        public static final int UNLIMITED = 2;

        public int type;


        public Area area;
        public String text;

        public Item(Area area) {
            this.type = ITEM;
            this.area = area;
        }

        public Item(String text) {
            this.type = SECTION;
            this.text = text;
        }

        /**
         * The second argument is stored as the row type as given; the only caller passes
         * UNLIMITED.
         */
        public Item(Area area, int unlimited) {
            this.type = unlimited;
            this.area = area;
        }

        public int getType() {
            return type;
        }


        public Area getArea() {
            return area;
        }

        public void setArea(Area area) {
            this.area = area;
        }

        public String getText() {
            return text;
        }

    }

    /**
     * Reads mItems directly, so changes to that list or its rows appear only after
     * notifyDataSetChanged.
     */
    private class ConstantAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only section headers stay pinned at the top while scrolling.
            return viewType == Item.SECTION;
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).getType();
        }

        /**
         * Three view types for the ITEM, SECTION and UNLIMITED values 0, 1 and 2; getItemViewType
         * must stay below this count.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                // The row layout's root is used as a TextView for every row type.
                convertView = LayoutInflater.from(SelectAreaForSearchActivity.this).inflate(R.layout.row_constant_select, viewGroup, false);
            }
            TextView textView = (TextView) convertView;
            Item item = mItems.get(position);
            if (item.getType() == Item.SECTION) {
                textView.setTextColor(viewGroup.getResources().getColor(R.color.dark_dark_grey));
                textView.setBackgroundColor(viewGroup.getResources().getColor(R.color.light_grey));
                textView.setText(item.getText());
            } else {
                if (item.getType() == Item.UNLIMITED) {
                    // Shows the fixed label rather than the area name, though the area still holds
                    // the parent it returns.
                    textView.setText(R.string.unlimited);
                } else if (hasAddtionCity() && position == 1) {
                    // 当前位置
                    switch (mLocationStatus) {
                        case LOCATION_ING:
                            textView.setText(R.string.locationing);
                            break;
                        case LOCATION_FIALED:
                            textView.setText(R.string.location_failed);
                            break;
                        case LOCATION_SUCCESS:
                            if (item.getArea() != null) {
                                textView.setText(item.getArea().getName());
                            }
                            break;
                    }
                } else {
                    textView.setText(item.getArea().getName());
                }
            }

            return convertView;
        }
    }
}
