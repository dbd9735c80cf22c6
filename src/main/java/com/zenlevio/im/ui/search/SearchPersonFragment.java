/*
 * Builds a person-search form from seven spinners and three text fields, and on the confirm button
 * passes the chosen values to SearchPersonActivity in a Bundle. Spinner lists come from
 * Master.getInstance().dbCoreData, each headed by a placeholder entry with id -1. Every spinner's
 * selection listener posts a Message whose what code names that spinner, with obj holding the
 * entry name and, where a child list depends on it, arg1 holding the entry id. The handler stores
 * each name in a field and, for province, city and first-level industry, rebuilds the child
 * spinner from that id, giving a province to city to area cascade and a two-level industry
 * cascade. The names stay in fields until the button is pressed, so the bundle carries the last
 * selections the handler has processed.
 */
package com.zenlevio.im.ui.search;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.zenlevio.im.SearchUser;
import com.zenlevio.im.bean.AreaBean;
import com.zenlevio.im.bean.InduBean;
import com.zenlevio.im.bean.ProfBean;
import com.zenlevio.im.bean.RankBean;
import com.zenlevio.im.ui.base.EasyFragment;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchPersonFragment extends EasyFragment implements View.OnClickListener {
    Spinner provinceSpinner,citySpinner,areaSpinner,medicalProfessionSpinner,medicalCompanySpinner
            ,professionalTitlesSpinner,occupationSpinner;
    EditText organizationName,userName,position;
    TextView sure_btn;
    ProgressDialog mProgressDialog;

    final int parentId = 0;
    /**
     * Message what codes, one per spinner; the handler's switch dispatches on them, so each value
     * must stay distinct.
     */
    final int PROVINCE_WHAT = 5;
    final int CITY_WHAT = 6;
    final int AREA_WHAT = 7;
    final int PRO_WHAT = 8;
    final int COM_WHAT = 9;
    final int OCC_WHAT = 10;
    final int OCCITEM_WHAT = 11;

    /**
     * Backing lists for the three area spinners; the load methods swap in lists from dbCoreData,
     * and ProvinceAdapter reads whichever list it was given directly.
     */
    List<AreaBean> provinceList = new ArrayList<>();
    List<AreaBean> cityList = new ArrayList<>();
    List<AreaBean> areaList = new ArrayList<>();

    /**
     * Selected names written only by the handler; each stays null until its spinner has reported a
     * selection, and that null is what goes into the bundle.
     */
    String pStr,cStr,aStr,proStr,comStr,occStr,occItemStr;

    private List<SearchUser.Result> mList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean isReady) {
        // Setup runs only when the base reports the view ready, and initView must come first
        // because loadProvince uses provinceSpinner, which initView binds.
        if (isReady) {
            initView();
            loadProvince();
        }
    }

    private void initView() {
        mProgressDialog = ProgressDialogUtil.init(getActivity(), null, getString(R.string.please_wait));
        provinceSpinner = (Spinner) findViewById(R.id.provinceSpinner);
        citySpinner = (Spinner) findViewById(R.id.citySpinner);
        areaSpinner = (Spinner) findViewById(R.id.areaSpinner);
        medicalProfessionSpinner = (Spinner) findViewById(R.id.medicalProfessionSpinner);
        medicalCompanySpinner = (Spinner) findViewById(R.id.medicalCompanySpinner);
        organizationName = (EditText) findViewById(R.id.organizationName);
        sure_btn = (TextView) findViewById(R.id.sure_btn);
        sure_btn.setOnClickListener(this);
        userName = (EditText) findViewById(R.id.userName);
        position = (EditText) findViewById(R.id.position);
        professionalTitlesSpinner = (Spinner) findViewById(R.id.professionalTitlesSpinner);
        occupationSpinner = (Spinner) findViewById(R.id.occupationSpinner);

        // First-level industry, title and occupation lists are filled at once. The occupation list
        // is loaded under the fixed parent id 8 rather than from another spinner, and the
        // second-level industry spinner is filled only when the first-level selection reaches the
        // handler.
        setHYOneSpinner();
        setZCSpinner();
        setZYTwoSpinner(8);
    }

    private void setHYOneSpinner(){
        InduBean all = new InduBean();
        all.setId(-1);
        all.setName("不选");
        List<InduBean> data = Master.getInstance().dbCoreData.getIndu(0);
        // The placeholder is inserted at index 0 of the list returned by getIndu, so position 0
        // means no choice, and it is the position selected below.
        data.add(0, all);
        ArrayAdapter<InduBean> a = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, data);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        medicalProfessionSpinner.setAdapter(a);
        medicalProfessionSpinner.setSelection(0);
        medicalProfessionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                InduBean bean = (InduBean) parent.getItemAtPosition(position);
                TextView tv = (TextView) view;
                // The null check guards the cast view before the shown selection is restyled as
                // grey 12sp text; the dropdown rows keep the default item layout.
                if (tv != null) {
                    tv.setTextColor(getResources().getColor(R.color._999999));
                    tv.setTextSize(12);
                }

                Message msg = new Message();
                msg.what = PRO_WHAT;
                // arg1 carries the first-level id so the handler can pass it to setHYTwoSpinner;
                // picking the placeholder sends -1, which leaves the second-level spinner with
                // only its placeholder.
                msg.arg1 = bean.getId();
                msg.obj = bean.getName();
                handler.sendMessage(msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setHYTwoSpinner(int parentId){
        List<InduBean> data = new ArrayList<>();
        data.clear();

        InduBean all = new InduBean();
        all.setId(-1);
        all.setName("不选");
        // With parent -1 the new empty list is kept, so the spinner holds one item, the
        // placeholder; any other id replaces the list with the one from getIndu.
        if (parentId != -1){
            data = Master.getInstance().dbCoreData.getIndu(parentId);
        }
        data.add(0, all);
        ArrayAdapter<InduBean> b = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, data);
        b.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A new adapter on each call puts the second-level spinner back at position 0 whenever the
        // first-level choice changes.
        medicalCompanySpinner.setAdapter(b);
        medicalCompanySpinner.setSelection(0);
        medicalCompanySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                InduBean bean = (InduBean) parent.getItemAtPosition(position);
                TextView tv = (TextView) view;
                if (tv != null) {
                    tv.setTextColor(getResources().getColor(R.color._999999));
                    tv.setTextSize(12);
                }

                // Only the name is sent, because no other spinner depends on the second-level
                // industry choice.
                Message msg = new Message();
                msg.what = COM_WHAT;
                msg.obj = bean.getName();
                handler.sendMessage(msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setZCSpinner(){
        RankBean all = new RankBean();
        all.setId(-1);
        all.setName("不选");
        List<RankBean> data = Master.getInstance().dbCoreData.getRank(0);
        data.add(0, all);
        ArrayAdapter<RankBean> a = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, data);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        professionalTitlesSpinner.setAdapter(a);
        professionalTitlesSpinner.setSelection(0);
        professionalTitlesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                RankBean bean = (RankBean) parent.getItemAtPosition(position);
                TextView tv = (TextView) view;
                if (tv != null) {
                    tv.setTextColor(getResources().getColor(R.color._999999));
                    tv.setTextSize(12);
                }

                Message msg = new Message();
                // The title choice is reported under OCC_WHAT, so it ends up in occStr and the
                // bundle key "occStr".
                msg.what = OCC_WHAT;
                msg.obj = bean.getName();
                handler.sendMessage(msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    private void setZYTwoSpinner(int parentId){
        List<ProfBean> data = new ArrayList<>();
        data.clear();

        ProfBean all = new ProfBean();
        all.setId(-1);
        all.setName("不选");
        // initView calls this with 8, so the -1 branch is not taken on that path.
        if (parentId != -1){
            data = Master.getInstance().dbCoreData.getProf(parentId);
        }
        data.add(0, all);
        ArrayAdapter<ProfBean> b = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, data);
        b.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        occupationSpinner.setAdapter(b);
        occupationSpinner.setSelection(0);
        occupationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ProfBean bean = (ProfBean) parent.getItemAtPosition(position);
                TextView tv = (TextView) view;
                if (tv != null) {
                    tv.setTextColor(getResources().getColor(R.color._999999));
                    tv.setTextSize(12);
                }

                Message msg = new Message();
                // The occupation choice ends up in occItemStr and the bundle key "occItemStr".
                msg.what = OCCITEM_WHAT;
                msg.obj = bean.getName();
                handler.sendMessage(msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sure_btn) {
            openSearPerson();
        }
    }

    private void openSearPerson(){
        Bundle b = new Bundle();
        b.putString("pStr", pStr);
        b.putString("cStr", cStr);
        b.putString("aStr", aStr);
        b.putString("proStr", proStr);
        b.putString("comStr", comStr);
        // Text fields are read at click time, while spinner names come from fields set earlier by
        // the handler; empty text goes into the bundle as an empty string.
        String s = organizationName.getEditableText().toString();
        b.putString("orgName", TextUtils.isEmpty(s) ? "" : s);
        String s1 = userName.getEditableText().toString();
        b.putString("userName", TextUtils.isEmpty(s1) ? "" : s1);
        String s2 = position.getEditableText().toString();
        b.putString("duty", TextUtils.isEmpty(s2) ? "" : s2);
        b.putString("occStr", occStr);
        b.putString("occItemStr", occItemStr);
        openActivity(SearchPersonActivity.class, b);
    }

    private void loadProvince() {
        provinceList.clear();
        AreaBean all = new AreaBean();
        all.setId(-1);
        all.setName("不选");
        // getArea(0) supplies the top-level areas; its result replaces provinceList, so the clear
        // above only empties the list held before.
        provinceList = Master.getInstance().dbCoreData.getArea(0);
        provinceList.add(0, all);
        // ProvinceAdapter shows area rows as black 13sp text in both the closed and the dropdown
        // view, since BaseAdapter's getDropDownView falls back to getView.
        ProvinceAdapter a = new ProvinceAdapter(provinceList);
        provinceSpinner.setAdapter(a);

        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaBean bean = (AreaBean) parent.getItemAtPosition(position);
                Message msg = new Message();
                msg.what = PROVINCE_WHAT;
                // arg1 carries the province id that the handler passes to loadCity; the
                // placeholder sends -1.
                msg.arg1 = bean.getId();
                msg.obj = bean.getName();
                handler.sendMessage(msg);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    /**
     * Wraps the given list without copying it, so the list the load methods pass in is the one
     * rendered; item ids are simply positions.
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast of a recycled view holds because every view this adapter creates is the
            // TextView inflated in the branch below.
            if (convertView != null) {
                TextView tv = (TextView) convertView;
                AreaBean info = data.get(position);
                tv.setTextColor(getResources().getColor(R.color.black));
                tv.setTextSize(13);
                tv.setText(info.getName());
                return tv;
            } else {
                TextView tv = (TextView) getActivity().getLayoutInflater().inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
                AreaBean info = data.get(position);
                tv.setTextColor(getResources().getColor(R.color.black));
                tv.setTextSize(13);
                tv.setText(info.getName());
                return tv;
            }
        }
    }
    // Stores the selected names and loads the dependent spinners
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // sendMessage queues each message, so the field update and any child reload run on the
            // handler's looper after the listener has returned; the name is stored before the
            // child spinner is rebuilt from arg1.
            super.handleMessage(msg);
            switch (msg.what) {
                case PROVINCE_WHAT:
                    pStr = msg.obj.toString();
                    NSLog.d(6, pStr);
                    // The new city adapter starts at the placeholder, and when the city spinner
                    // reports it, loadArea(-1) leaves the area spinner with only its placeholder,
                    // so a new province clears the lower levels.
                    loadCity(msg.arg1);

                break;

                case CITY_WHAT:
                    cStr = msg.obj.toString();
                    NSLog.d(6, cStr);
                    loadArea(msg.arg1);
                break;

                case AREA_WHAT:
                    // Area is the last level of the cascade, so only its name is kept.
                    aStr = msg.obj.toString();
                    NSLog.d(6,aStr);
                break;

                case PRO_WHAT:
                    proStr = msg.obj.toString();
                    NSLog.d(6,proStr);
                    // Same pattern as province: the first-level industry id rebuilds the
                    // second-level spinner, and -1 leaves it holding only the placeholder.
                    setHYTwoSpinner(msg.arg1);
                break;

                case COM_WHAT:
                    comStr = msg.obj.toString();
                    NSLog.d(6, comStr);
                break;

                case OCC_WHAT:
                    occStr = msg.obj.toString();
                    NSLog.d(6, occStr);
                break;

                case OCCITEM_WHAT:
                    occItemStr = msg.obj.toString();
                    NSLog.d(6, occItemStr);
                break;
            }
        }
    };
    private void loadCity(int provinceID) {
        // Clearing first matters when provinceID is -1: the same list object is kept and ends up
        // as one item, the placeholder. For other ids the list from getArea replaces it and the
        // cleared one is dropped; for example, choosing the placeholder province after a real one
        // leaves cityList with size 1.
        cityList.clear();
        AreaBean all = new AreaBean();
        all.setId(-1);
        all.setName("不选");

        if (provinceID != -1){
         cityList = Master.getInstance().dbCoreData.getArea(provinceID);
        }
        cityList.add(0, all);
        ProvinceAdapter a = new ProvinceAdapter(cityList);
        citySpinner.setAdapter(a);
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaBean c = (AreaBean) parent.getItemAtPosition(position);
                Message msg = new Message();
                msg.what = CITY_WHAT;
                // arg1 carries the city id for loadArea; the placeholder sends -1.
                msg.arg1 = c.getId();
                msg.obj = c.getName();
                handler.sendMessage(msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void loadArea(int cityID) {
        // Same rule as loadCity: with cityID -1 the cleared list is reused and holds only the
        // placeholder; otherwise getArea's list replaces it.
        areaList.clear();
        AreaBean all = new AreaBean();
        all.setId(-1);
        all.setName("不选");

        if (cityID != -1){
            areaList = Master.getInstance().dbCoreData.getArea(cityID);

        }
        areaList.add(0, all);
        ProvinceAdapter b = new ProvinceAdapter(areaList);
        areaSpinner.setAdapter(b);
        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Area is the leaf level, so arg1 is sent but the handler reads only the name.
                AreaBean c = (AreaBean) parent.getItemAtPosition(position);
                Message msg = new Message();
                msg.what = AREA_WHAT;
                msg.arg1 = c.getId();
                msg.obj = c.getName();
                handler.sendMessage(msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected int inflateLayoutId() {
        // Layout resource holding the views that initView looks up by id.
        return R.layout.fragment_message_search_person;
    }
}
