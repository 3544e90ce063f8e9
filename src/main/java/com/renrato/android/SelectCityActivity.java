/*
 * Lets the user pick a province and then a city on two linked wheels, and returns the pair as an
 * integer code under the "city_code" extra. onCreate loads a list of province labels and an array
 * of city lists from resources; the cities at index i belong to the province at index i. It then
 * seeds both wheels from the incoming "city_code". The province wheel's listeners call
 * updateCities to swap the city wheel's adapter, and the city wheel's listener keeps mCurrentCity
 * in step. The OK button encodes mCurrentProvince and mCurrentCity.
 */
package com.renrato.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renrato.android.util.TextUtil;

import java.util.Arrays;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SelectCityActivity extends Activity {

	private Button mBtnOK;
	private Button mBtnCancel;

	/**
	 * The province wheel's position is also used as the index into cities, so both arrays must
	 * keep the same order.
	 */
	private String[] provinces;
	private String[][] cities;
	/**
	 * Names of the current selection, joined as province-city and passed to TextUtil.getLocationId
	 * when OK is pressed.
	 */
	private String mCurrentProvince;
	private String mCurrentCity;
	/**
	 * Comes from the "need_all" extra. When true, cities gains city_item_all at index 0 to line up
	 * with province_item_with_all, and every other city list sits one position later than in the
	 * plain branch.
	 */
	private boolean mNeedShowAll;

	// While the province wheel scrolls, city updates wait until scrolling ends
	private boolean scrolling = false;

	private View.OnClickListener mOnOKClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();

			// The code is derived from the selected names, not from the wheel positions.
			int cityCode = TextUtil.getLocationId(mCurrentProvince + "-" + mCurrentCity);
			intent.putExtra("city_code", cityCode);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private View.OnClickListener mOnCancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources res = getResources();

		mNeedShowAll = getIntent().getBooleanExtra("need_all", false);

		if (mNeedShowAll) {
			provinces = res.getStringArray(R.array.province_item_with_all);

			// Each list must sit at the same index as its province in province_item_with_all.
			// city_item_all takes index 0, and the rest follow the plain branch's order.
			cities = new String[][] { res.getStringArray(R.array.city_item_all),
					res.getStringArray(R.array.beijin_city_item), res.getStringArray(R.array.tianjin_city_item),
					res.getStringArray(R.array.heibei_province_item), res.getStringArray(R.array.shanxi1_province_item),
					res.getStringArray(R.array.neimenggu_province_item),
					res.getStringArray(R.array.liaoning_province_item), res.getStringArray(R.array.jilin_province_item),
					res.getStringArray(R.array.heilongjiang_province_item),
					res.getStringArray(R.array.shanghai_city_item), res.getStringArray(R.array.jiangsu_province_item),
					res.getStringArray(R.array.zhejiang_province_item), res.getStringArray(R.array.anhui_province_item),
					res.getStringArray(R.array.fujian_province_item), res.getStringArray(R.array.jiangxi_province_item),
					res.getStringArray(R.array.shandong_province_item), res.getStringArray(R.array.henan_province_item),
					res.getStringArray(R.array.hubei_province_item), res.getStringArray(R.array.hunan_province_item),
					res.getStringArray(R.array.guangdong_province_item),
					res.getStringArray(R.array.guangxi_province_item), res.getStringArray(R.array.hainan_province_item),
					res.getStringArray(R.array.chongqing_city_item), res.getStringArray(R.array.sichuan_province_item),
					res.getStringArray(R.array.guizhou_province_item), res.getStringArray(R.array.yunnan_province_item),
					res.getStringArray(R.array.xizang_province_item), res.getStringArray(R.array.shanxi2_province_item),
					res.getStringArray(R.array.gansu_province_item), res.getStringArray(R.array.qinghai_province_item),
					res.getStringArray(R.array.linxia_province_item),
					res.getStringArray(R.array.xinjiang_province_item),
					res.getStringArray(R.array.taiwan_province_item),
					res.getStringArray(R.array.hongkong_province_item), res.getStringArray(R.array.aomen_province_item),
					res.getStringArray(R.array.haiwai_item) };

		} else {
			provinces = res.getStringArray(R.array.province_item);

			cities = new String[][] { res.getStringArray(R.array.beijin_city_item),
					res.getStringArray(R.array.tianjin_city_item), res.getStringArray(R.array.heibei_province_item),
					res.getStringArray(R.array.shanxi1_province_item),
					res.getStringArray(R.array.neimenggu_province_item),
					res.getStringArray(R.array.liaoning_province_item), res.getStringArray(R.array.jilin_province_item),
					res.getStringArray(R.array.heilongjiang_province_item),
					res.getStringArray(R.array.shanghai_city_item), res.getStringArray(R.array.jiangsu_province_item),
					res.getStringArray(R.array.zhejiang_province_item), res.getStringArray(R.array.anhui_province_item),
					res.getStringArray(R.array.fujian_province_item), res.getStringArray(R.array.jiangxi_province_item),
					res.getStringArray(R.array.shandong_province_item), res.getStringArray(R.array.henan_province_item),
					res.getStringArray(R.array.hubei_province_item), res.getStringArray(R.array.hunan_province_item),
					res.getStringArray(R.array.guangdong_province_item),
					res.getStringArray(R.array.guangxi_province_item), res.getStringArray(R.array.hainan_province_item),
					res.getStringArray(R.array.chongqing_city_item), res.getStringArray(R.array.sichuan_province_item),
					res.getStringArray(R.array.guizhou_province_item), res.getStringArray(R.array.yunnan_province_item),
					res.getStringArray(R.array.xizang_province_item), res.getStringArray(R.array.shanxi2_province_item),
					res.getStringArray(R.array.gansu_province_item), res.getStringArray(R.array.qinghai_province_item),
					res.getStringArray(R.array.linxia_province_item),
					res.getStringArray(R.array.xinjiang_province_item),
					res.getStringArray(R.array.taiwan_province_item),
					res.getStringArray(R.array.hongkong_province_item), res.getStringArray(R.array.aomen_province_item),
					res.getStringArray(R.array.haiwai_item) };

		}

		setContentView(R.layout.double_wheel_select_activity);
		mBtnOK = (Button) findViewById(R.id.double_wheel_select_ok);
		mBtnOK.setOnClickListener(mOnOKClickListener);
		mBtnCancel = (Button) findViewById(R.id.double_wheel_select_cancel);
		mBtnCancel.setOnClickListener(mOnCancelClickListener);

		final WheelView wheelProvince = (WheelView) findViewById(R.id.primary_wheel_select);
		wheelProvince.setVisibleItems(5);
		ArrayWheelAdapter<String> unitsAdapter = new ArrayWheelAdapter<String>(this, provinces);
		unitsAdapter.setTextSize(18);
		wheelProvince.setViewAdapter(unitsAdapter);

		final WheelView wheelCity = (WheelView) findViewById(R.id.secondary_wheel_select);
		wheelCity.setVisibleItems(5);
		// Fills the city wheel for province 0 before any listener is attached, matching the
		// province wheel's starting position.
		updateCities(wheelCity, cities, 0);

		// Ignored while a drag is in progress, so the city adapter is rebuilt once when scrolling
		// ends rather than for every item the province wheel passes. setCurrentItem calls made
		// outside a drag are handled here.
		wheelProvince.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {
					mCurrentProvince = provinces[newValue];
					updateCities(wheelCity, cities, newValue);
				}
			}
		});

		wheelProvince.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				// Reads the settled position from the wheel rather than from an onChanged value,
				// since changes during the scroll were skipped.
				mCurrentProvince = provinces[wheelProvince.getCurrentItem()];
				updateCities(wheelCity, cities, wheelProvince.getCurrentItem());
			}
		});

		wheelCity.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int curProvince = wheelProvince.getCurrentItem();
				// The province index is read from the other wheel. If newValue is past the end of
				// that province's list, the first city is used instead; for example, position 7
				// against a 5-city list gives cities[p][0].
				mCurrentCity = (cities[curProvince].length > newValue ? cities[curProvince][newValue]
						: cities[curProvince][0]);
			}
		});

		int location = getIntent().getIntExtra("city_code", 0);
		String provinceCity = TextUtil.getLocation(location);

		// A decoded string containing "-" is treated as province-city; anything else falls back to
		// the defaults below.
		if (provinceCity.contains("-")) {
			String[] address = provinceCity.split("-");
			int indexOfProvince = findValueInProvinceList(address[0]);
			// The province is set before the city because a province change runs updateCities,
			// which resets the city wheel to its middle item. Setting the city afterwards keeps
			// the found position.
			wheelProvince.setCurrentItem(indexOfProvince);
			wheelCity.setCurrentItem(findValueInCityList(address[1], indexOfProvince));
			// The names come from the decoded string and overwrite whatever the wheel listeners
			// wrote during positioning.
			mCurrentProvince = address[0];
			mCurrentCity = address[1];

		} else {

			wheelProvince.setCurrentItem(0);
			mCurrentProvince = provinces[0];
			// Matches what updateCities chose for province 0 at startup: the middle city, for
			// example index 2 for a 5-item list.
			mCurrentCity = cities[0][cities[0].length / 2];
		}

	}

	/**
	 * Replaces the city wheel's adapter with the list for the given province index and selects its
	 * middle item, for example item 5 of 11. mCurrentCity is set here; callers set
	 * mCurrentProvince themselves.
	 */
	private void updateCities(WheelView city, String[][] cities, int index) {
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, cities[index]);
		adapter.setTextSize(18);
		city.setViewAdapter(adapter);
		city.setCurrentItem(cities[index].length / 2);
		mCurrentCity = cities[index][cities[index].length / 2];

	}

	/**
	 * Exact-match position of the name in provinces via List.indexOf, or -1 if absent. The same
	 * position indexes cities.
	 */
	private int findValueInProvinceList(String value) {
		int rtnValue = Arrays.asList(provinces).indexOf(value);
		return rtnValue;
	}

	/**
	 * Exact-match position of the name within the given province's city list, or -1 if absent.
	 */
	private int findValueInCityList(String value, int indexOfProvince) {

		int rtnValue = Arrays.asList(cities[indexOfProvince]).indexOf(value);

		return rtnValue;

	}
}
