package com.zenlevio.im.ui.tool;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevio.im.R;
import com.zenlevio.im.bean.Area;
import com.zenlevio.im.db.dao.AreasDao;
import com.zenlevio.im.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a place from the bundled area table one level per screen (province, city, county) and returns the ids
 * and names of the chosen place and of the levels above it.
 */
public class SelectAreaActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String EXTRA_AREA_PARENT_ID = "area_parent_id";
    private static final String EXTRA_AREA_TYPE = "area_type";
    private static final String EXTRA_AREA_DEEP = "area_deep";
    private static final int REQUEST_SUB_AREA = 1;

    private int mAreaType;
    private int mAreaDeep;
    private List<Area> mAreas;
    /** The area of this level whose sub-level screen is open. */
    private Area mPicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_area);
        hideActionBar();

        int parentId = getIntent().getIntExtra(EXTRA_AREA_PARENT_ID, 0);
        mAreaType = getIntent().getIntExtra(EXTRA_AREA_TYPE, 0);
        mAreaDeep = getIntent().getIntExtra(EXTRA_AREA_DEEP, 0);
        // 区域类型：1 国家，2 省，3 市，4 县; the depth is the deepest type the user drills down to.
        if (mAreaType < 1 || mAreaType > 4) {
            mAreaType = 1;
        }
        if (mAreaDeep < mAreaType || mAreaDeep > 4) {
            mAreaDeep = mAreaType;
        }
        mAreas = AreasDao.getInstance().getAreasByTypeAndParentId(mAreaType, parentId);
        if (mAreas == null) {
            mAreas = new ArrayList<>();
        }

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.more_btn).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.center_tv)).setText(getString(R.string.select) + getTypeName());
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(new AreaAdapter());
        listView.setOnItemClickListener(this);
    }

    private String getTypeName() {
        switch (mAreaType) {
            case 2:
                return getString(R.string.province);
            case 3:
                return getString(R.string.city);
            case 4:
                return getString(R.string.county);
            default:
                return getString(R.string.country);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Area area = mAreas.get(position);
        // Drills down while the depth allows and the area has sub-areas; otherwise the area is the answer.
        if (mAreaDeep > area.getType() && AreasDao.getInstance().hasSubAreas(area.getId())) {
            mPicked = area;
            Intent intent = new Intent(this, SelectAreaActivity.class);
            intent.putExtra(EXTRA_AREA_PARENT_ID, area.getId());
            intent.putExtra(EXTRA_AREA_TYPE, area.getType() + 1);
            intent.putExtra(EXTRA_AREA_DEEP, mAreaDeep);
            startActivityForResult(intent, REQUEST_SUB_AREA);
        } else {
            Intent data = new Intent();
            putArea(data, area);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sub-level's answer goes up with this level's area added; a cancelled sub-level keeps this one open.
        if (requestCode == REQUEST_SUB_AREA && resultCode == RESULT_OK && data != null) {
            if (mPicked != null) {
                putArea(data, mPicked);
            }
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Puts the area as the id/name pair of its type: country_*, province_*, city_* or county_*.
     */
    private static void putArea(Intent data, Area area) {
        String prefix;
        switch (area.getType()) {
            case 1:
                prefix = "country";
                break;
            case 2:
                prefix = "province";
                break;
            case 3:
                prefix = "city";
                break;
            case 4:
                prefix = "county";
                break;
            default:
                return;
        }
        data.putExtra(prefix + "_id", area.getId());
        data.putExtra(prefix + "_name", area.getName());
    }

    private class AreaAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mAreas.size();
        }

        @Override
        public Object getItem(int position) {
            return mAreas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectAreaActivity.this)
                        .inflate(R.layout.row_constant_select, parent, false);
            }
            ((TextView) convertView).setText(mAreas.get(position).getName());
            return convertView;
        }
    }
}
