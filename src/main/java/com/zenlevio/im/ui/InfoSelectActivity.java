/*
 * A picker screen. The caller passes an option code in EXTRA_INFO, and the activity loads the
 * matching string array and title and lists the entries. A tap returns the chosen position and
 * text with RESULT_OK and finishes. The back button finishes without a result, so the caller sees
 * RESULT_CANCELED.
 */
package com.zenlevio.im.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.ui.base.BaseActivity;

public class InfoSelectActivity extends BaseActivity implements View.OnClickListener {

	TextView back_btn;
	ImageView more_btn;
	TextView center_tv;

	public static String EXTRA_INFO = "EXTRA_INFO";
	private ListView listview;
	private String[] data = null;
	private LayoutInflater layoutInflater;
	/**
	 * Stays -1 when no extra was passed, which falls through to the default branch.
	 */
	private int option = -1;
	public static final int INFO_INCOME = 1;
	public static final int INFO_EDUCATION = 2;
	public static final int INFO_BUSINESS = 3;
	/**
	 * No case in onCreate handles INFO_CITY, so it behaves like any unknown code: data stays null
	 * and the title is left unchanged.
	 */
	public static final int INFO_CITY = 4;
	public static final int INFO_AGE = 5;
	public static String RESULT_TXT = "RESULT_TXT";
	public static String RESULT_POSITION = "RESULT_POSITION";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Master.getInstance().addAty(this);
		setContentView(R.layout.activity_info_select);
		hideActionBar();
		back_btn = (TextView) findViewById(R.id.back_btn);
		more_btn = (ImageView) findViewById(R.id.more_btn);
		center_tv = (TextView) findViewById(R.id.center_tv);
		more_btn.setVisibility(View.GONE);
		back_btn.setOnClickListener(this);
		layoutInflater = LayoutInflater.from(this);
		if (getIntent() != null) {
			option = getIntent().getIntExtra(EXTRA_INFO,-1);
			switch (option){
				case INFO_INCOME:
					data = getResources().getStringArray(R.array.income);
					center_tv.setText(R.string.info_income);
					break;
				case INFO_EDUCATION:
					data = getResources().getStringArray(R.array.education);
					center_tv.setText(R.string.info_education);
					break;
				case INFO_BUSINESS:
					data = getResources().getStringArray(R.array.industry);
					center_tv.setText(R.string.info_business);
					break;
				case INFO_AGE:
					data = getResources().getStringArray(R.array.age);
					center_tv.setText(R.string.age);
					break;
				default:
					break;
			}
		}
		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.back_btn:
				this.finish();
				break;

			default:
				break;
		}

	}


	private void initView() {
		listview = (ListView) findViewById(R.id.infoListView);
		// With no data, neither the adapter nor the click listener is set, so the list stays empty
		// and taps do nothing.
		if(data != null){
			listview.setAdapter(new InfoAdpter());
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent();
					intent.putExtra(RESULT_POSITION, position);
					// The list position indexes data directly, because the adapter maps rows
					// one-to-one onto the array.
					intent.putExtra(RESULT_TXT, data[position]);
					setResult(RESULT_OK, intent);
					InfoSelectActivity.this.finish();
				}
			});
		}

	}

	/**
	 * 内容适配器
	 */
	class InfoAdpter extends BaseAdapter {
		/**
		 * Captured once at construction; data is not reassigned after initView, so the count stays
		 * in step with it.
		 */
		int length = 0;

		public InfoAdpter() {
			length = data.length;
		}

		@Override
		public int getCount() {
			return length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position, not the row's string.
			return position;

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			View view = convertView;

			// Recycled rows reuse the ViewHolder kept in the tag, which skips inflating and
			// findViewById on each scroll.
			if (convertView == null) {
				holder = new ViewHolder();
				// Inflated with a null parent, so the root layout_ attributes in item_info_select
				// are not applied.
				view = layoutInflater.inflate(R.layout.item_info_select, null);
				holder.info = (TextView) view.findViewById(R.id.info);
				view.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Guards against a position beyond the captured length by showing an empty row instead
			// of indexing past the array.
			if (position < length) {
				holder.info.setText(data[position]);
			} else {
				holder.info.setText("");
			}
			return view;

		}

	}

	class ViewHolder {
		TextView info;
	}

}
