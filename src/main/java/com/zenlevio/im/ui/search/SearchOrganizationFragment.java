/*
 * Builds a search form of cascading dropdowns: province, city and district lists come from
 * dbCoreData.getArea, and a two-level profession list comes from dbCoreData.getIndu. Each
 * spinner's selection listener posts a Message to handler. The handler stores the chosen name in
 * one of pStr, cStr, aStr, proStr or comStr and rebuilds the child spinner from the chosen id.
 * Every list starts with a placeholder entry whose id is -1, which empties the child list below
 * it. The confirm button packs the stored names and the typed organization name into a Bundle for
 * SearchOrgActivity.
 */
package com.zenlevio.im.ui.search;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.AreaBean;
import com.zenlevio.im.bean.HospitalOrganization;
import com.zenlevio.im.bean.InduBean;
import com.zenlevio.im.ui.base.EasyFragment;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchOrganizationFragment extends EasyFragment implements View.OnClickListener{

    /**
     * Root parent id passed to getArea, so loadProvince lists the top level of the area tree.
     */
    final int parentId = 0;
    /**
     * Message codes 5 to 9 each pick one branch in handler, so they must stay distinct.
     */
    final int PROVINCE_WHAT = 5;
    ProgressDialog mProgressDialog;
    Spinner provinceSpinner,citySpinner,areaSpinner,medicalProfessionSpinner,medicalCompanySpinner;
    List<AreaBean> provinceList = new ArrayList<>();
    List<AreaBean> cityList = new ArrayList<>();
    List<AreaBean> areaList = new ArrayList<>();
    EditText organizationName;
    TextView sure_btn;
    final int CITY_WHAT = 6;
    final int AREA_WHAT = 7;
    final int PRO_WHAT = 8;
    final int COM_WHAT = 9;
    /**
     * Names of the current selections, read by openOrgPerson; each stays null until its spinner
     * first reports a selection.
     */
    String pStr,cStr,aStr,proStr,comStr;

    private List<HospitalOrganization.Result> mList = new ArrayList<>();

    @Override
    public void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean createView) {
        // initView must run before loadProvince, because loadProvince sets an adapter on
        // provinceSpinner, which initView looks up. When createView is false nothing is rebuilt,
        // so the spinners and stored names keep their state.
        if (createView){
            initView();
            loadProvince();
        }
    }

    private void initView(){
        mProgressDialog = ProgressDialogUtil.init(getActivity(),null, getString(R.string.please_wait));

        provinceSpinner = (Spinner) findViewById(R.id.provinceSpinner);
        citySpinner = (Spinner) findViewById(R.id.citySpinner);
        areaSpinner = (Spinner) findViewById(R.id.areaSpinner);
        medicalProfessionSpinner = (Spinner) findViewById(R.id.medicalProfessionSpinner);
        medicalCompanySpinner = (Spinner) findViewById(R.id.medicalCompanySpinner);
        organizationName = (EditText)findViewById(R.id.organizationName);
        sure_btn = (TextView) findViewById(R.id.sure_btn);
        sure_btn.setOnClickListener(this);

        setHYOneSpinner();
    }

    // 设置第一个专业下拉框
    private void setHYOneSpinner(){
        InduBean bean = new InduBean();
        bean.setId(-1);
        bean.setName("不选");
        // getIndu(0) gives the first profession level, and add(0, bean) puts the placeholder in
        // front; the returned list must accept add.
        List<InduBean> inList = Master.getInstance().dbCoreData.getIndu(0);
        inList.add(0,bean);
        // ArrayAdapter shows each InduBean through its toString(), unlike the area spinners, which
        // use ProvinceAdapter.
        ArrayAdapter<InduBean> adapter = new ArrayAdapter<InduBean>(getActivity(), android.R.layout.simple_spinner_item, inList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        medicalProfessionSpinner.setAdapter(adapter);
        medicalProfessionSpinner.setSelection(0);
        medicalProfessionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                InduBean induBean = (InduBean) parent.getItemAtPosition(position);
                TextView tv = (TextView) view;
                // The view can be null, so the selected item's text is only restyled, to grey
                // 12sp, when it exists.
                if (tv != null) {
                    tv.setTextColor(getResources().getColor(R.color._999999));
                    tv.setTextSize(12);
                }
                Message msg = new Message();
                msg.what = PRO_WHAT;
                // arg1 carries the profession id so handler can load its child list; selecting the
                // placeholder sends -1.
                msg.arg1 = induBean.getId();
                msg.obj = induBean.getName();
                handler.sendMessage(msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    // 设置第二个专业下拉框
    private void setHYTwoSpinner(int id){
        List<InduBean> inList = new ArrayList<>();
        inList.clear();
        InduBean bean = new InduBean();
        bean.setId(-1);
        bean.setName("不选");
        // With id -1 no lookup is made, so the second spinner holds only the placeholder entry.
        if (id == -1){

        } else {
            inList = Master.getInstance().dbCoreData.getIndu(id);
        }
        inList.add(0,bean);
        ArrayAdapter<InduBean> adapter = new ArrayAdapter<InduBean>(getActivity(), android.R.layout.simple_spinner_item, inList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        medicalCompanySpinner.setAdapter(adapter);
        medicalCompanySpinner.setSelection(0);
        medicalCompanySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                InduBean induBean = (InduBean) parent.getItemAtPosition(position);
                TextView tv = (TextView) view;
                if (tv != null) {
                    tv.setTextColor(getResources().getColor(R.color._999999));
                    tv.setTextSize(12);
                }
                Message msg = new Message();
                // No arg1 is set because this level has no child list; only the name is recorded.
                msg.what = COM_WHAT;
                msg.obj = induBean.getName();
                handler.sendMessage(msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void loadProvince() {
        provinceList.clear();
        AreaBean bean = new AreaBean();
        bean.setId(-1);
        bean.setName("不选");
        // provinceList is replaced by the list getArea returns, so the clear() above acts on the
        // previous list object.
        provinceList = Master.getInstance().dbCoreData.getArea(parentId);
        provinceList.add(0, bean);
        ProvinceAdapter adapter = new ProvinceAdapter(provinceList);
        provinceSpinner.setAdapter(adapter);
        //设置监听事件
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaBean areaBean = (AreaBean) parent.getItemAtPosition(position);
                Message msg = new Message();
                msg.what = PROVINCE_WHAT;
                // Example: choosing an area whose id is 3 sends arg1 = 3, and handler then calls
                // loadCity(3), which shows getArea(3) under a new placeholder.
                msg.arg1 = areaBean.getId();
                msg.obj = areaBean.getName();
                handler.sendMessage(msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void loadCity(int id) {
        // cityList is cleared first because, when id is -1, the same list object is reused and
        // must end up holding only the placeholder.
        cityList.clear();
        AreaBean bean = new AreaBean();
        bean.setId(-1);
        bean.setName("不选");
        if (id == -1){

        } else {
            cityList = Master.getInstance().dbCoreData.getArea(id);
        }
        cityList.add(0, bean);
        ProvinceAdapter adapter = new ProvinceAdapter(cityList);
        citySpinner.setAdapter(adapter);
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaBean areaBean = (AreaBean) parent.getItemAtPosition(position);
                Message msg = new Message();
                msg.what = CITY_WHAT;
                msg.arg1 = areaBean.getId();
                msg.obj = areaBean.getName();
                handler.sendMessage(msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Third level of the area cascade, filled from the id chosen in citySpinner; the district
     * choice ends the chain and only sets aStr.
     */
    private void loadArea(int id) {
        areaList.clear();
        AreaBean bean = new AreaBean();
        bean.setId(-1);
        bean.setName("不选");
        if (id == -1){

        }else {
            areaList=Master.getInstance().dbCoreData.getArea(id);
        }
        areaList.add(0, bean);
        ProvinceAdapter adapter = new ProvinceAdapter(areaList);
        areaSpinner.setAdapter(adapter);
        //设置监听事件
        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaBean areaBean = (AreaBean) parent.getItemAtPosition(position);
                Message msg = new Message();
                msg.what = AREA_WHAT;
                msg.arg1 = areaBean.getId();
                msg.obj = areaBean.getName();
                handler.sendMessage(msg);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment. Child
     * spinners are therefore rebuilt after the selection listener has returned, not inside it.
     */
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case PROVINCE_WHAT:
                    // Picking the placeholder stores its name, so pStr then holds the placeholder
                    // text rather than null.
                    pStr = msg.obj.toString();
                    NSLog.d(Log.ERROR,pStr);
                    loadCity(msg.arg1);
                    break;
                case CITY_WHAT:
                    cStr = msg.obj.toString();
                    NSLog.d(Log.ERROR,cStr);
                    loadArea(msg.arg1);
                    break;
                case AREA_WHAT:
                    aStr = msg.obj.toString();
                    NSLog.d(Log.ERROR,aStr);
                    break;
                case PRO_WHAT:
                    proStr = msg.obj.toString();
                    NSLog.d(Log.ERROR,proStr);
                    // Rebuilds the second profession spinner for the chosen first-level id; -1
                    // leaves it with just the placeholder.
                    setHYTwoSpinner(msg.arg1);
                    break;
                // Last case, so falling off the switch without a break has no effect.
                case COM_WHAT:
                    comStr = msg.obj.toString();
                    NSLog.d(Log.ERROR,comStr);
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.sure_btn){
            openOrgPerson();
        }
    }

    private void openOrgPerson() {
        Bundle bundle=new Bundle();
        bundle.putString("pStr",pStr);
        bundle.putString("cStr",cStr);
        bundle.putString("aStr",aStr);
        bundle.putString("proStr",proStr);
        bundle.putString("comStr",comStr);
        String name=organizationName.getEditableText().toString();
        // TextUtils.isEmpty treats null and "" alike, so "name" is always a non-null string. The
        // other five keys may still carry null if their spinner never reported a selection.
        bundle.putString("name", TextUtils.isEmpty(name)?"":name);
        openActivity(SearchOrgActivity.class,bundle);
    }

    /**
     * Renders AreaBean lists for all three area spinners. BaseAdapter's getDropDownView delegates
     * to getView, so the dropdown rows share the same black 13sp styling.
     */
    class ProvinceAdapter extends BaseAdapter implements SpinnerAdapter {

        private final List<AreaBean> data;

        public ProvinceAdapter(List<AreaBean> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the position, not the area id; the listeners read the id from the AreaBean
            // returned by getItemAtPosition instead.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            // Recycled rows are reused as TextViews, which holds because every new row is inflated
            // from simple_dropdown_item_1line.
            if (convertView != null) {
                textView = (TextView) convertView;
            } else {
                textView = (TextView) getActivity().getLayoutInflater().inflate(
                        android.R.layout.simple_dropdown_item_1line, parent, false);
            }
            AreaBean areaBean = data.get(position);
            textView.setTextColor(getResources().getColor(R.color.black));
            textView.setTextSize(13);
            textView.setText(areaBean.getName());
            return textView;
        }

    }

    @Override
    protected int inflateLayoutId() {
        // Layout whose views initView finds by id; each spinner, the EditText and sure_btn must
        // exist in it.
        return R.layout.fragment_message_search_organization;
    }
}
