/*
 * Shows a searchable, paged list of circles filtered by keyword, city and type, and opens a
 * circle's details when a row is tapped. The search button resets paging and fetches page 0 behind
 * a progress dialog, replacing the whole list. Scrolling to the last row then fetches further
 * pages of 10 and appends them until the item count reaches the server's total. The city picker
 * and circle screens report back through onActivityResult, which updates the filter or patches the
 * loaded list. A search sequence number shared by these paths lets load-more ignore responses from
 * an earlier search.
 */
package com.renrato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrato.android.config.UrlConfig;
import com.renrato.android.group.activity.CircleInfoActivity;
import com.renrato.android.group.adapter.CircleInfoHolder;
import com.renrato.android.util.DateUtil;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.TextUtil;
import com.renrato.android.util.Utils;
import com.renrato.type.CircleParticipatedInfo;
import com.renrato.type.CircleParticipatedPageInfo;
import com.lidroid.xutils.BitmapUtils;

import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class FoundActivity extends Activity implements AbsListView.OnScrollListener {

	private ListView mListView;
	private CircleAdapter mCircleAdapter;
	
	private Button mSearchBtn;//搜索按钮
	private TextView mCitySpin;//城市按钮
	private TextView mTypeSpin;//类型按钮
	/**
	 * Index into arrayType; 0 is the first entry, "全部", and then no type parameter is sent. Any
	 * other index is sent as the type value.
	 */
	private int mSelectedType = 0;
	/**
	 * City filter; 0 means no city, so no city parameter is sent and the picker label shows the
	 * "all" string.
	 */
	private int mcityCode = 0;
	
	private EditText mActiveName;//活动名筛选
	/**
	 * Image loader writing its cache to a fixed path on external storage; the default images are
	 * set in onCreate.
	 */
	private BitmapUtils mBitmapUtils = new BitmapUtils(this,"/storage/sdcard0/.Renrato/Cache");
	/**
	 * Rows backing the list, null until the first search succeeds; a new search replaces the list
	 * object, while load-more appends to it.
	 */
	private List<CircleParticipatedInfo> circleinfos;
	
	private TextView mNoResult;//没有搜索结果
	private TextView mResultTitle;
	
	/**
	 * The position of an entry doubles as the type value sent to the server.
	 */
	private final String[] arrayType = {"全部","行业会议","展览展会","大型赛事","公益活动","文化沙龙"};
	/**
	 * Page last requested; reset to 0 by a new search and raised by each load-more.
	 */
	private int mPageIndex;
	/**
	 * Raised by each search; a load-more request records it and drops its reply if the value has
	 * changed since.
	 */
	private int mSearchSeq;
	/**
	 * Compared with the adapter's item count: paging stops once the two are equal.
	 */
	private int mAllpageCount;
	/**
	 * Cleared once everything is loaded, so the "all loaded" toast appears only once per search.
	 */
	private boolean mCanloadmore = true;
	private static final int REQUEST_CODE = 1;
	
	/**
	 * Computed as firstVisibleItem + visibleItemCount, so it equals the item count exactly when
	 * the last row is on screen.
	 */
	private int lastItemPosition;//列表最后可见项之后的位置
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_found);
		
		mListView = (ListView)findViewById(R.id.found_result);
		mCircleAdapter = new CircleAdapter();
		mListView.setAdapter(mCircleAdapter);
		// This activity is its own scroll listener, so reaching the bottom of the list triggers
		// load-more.
		mListView.setOnScrollListener(this);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the tapped row's position and maps straight into circleinfos because the
				// list has no header rows.
				CircleParticipatedInfo circleParticipatedInfo = circleinfos.get(arg2);
				CircleInfoActivity.startCircleInfoActivity(FoundActivity.this,String.valueOf(circleParticipatedInfo.getId()),null);
				
			}
		});
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(R.string.found_active);

		ImageView leftaction = (ImageView)findViewById(R.id.title_left_action);
		mNoResult = (TextView)findViewById(R.id.no_result);
		
		int resourse;
		resourse = R.drawable.title_back_action;
		leftaction.setImageResource(resourse);
		leftaction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The right-hand title button is hidden on this screen.
		findViewById(R.id.title_right_button).setVisibility(View.GONE);
		
		mCitySpin = (TextView)findViewById(R.id.city_spinner);
		mCitySpin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FoundActivity.this,SelectCityActivity.class);
				// The picker receives the current city code and the need_all flag; its choice
				// comes back in onActivityResult under REQUEST_CODE.
				intent.putExtra("city_code", mcityCode);
				intent.putExtra("need_all", true);
				startActivityForResult(intent, REQUEST_CODE);
			}
		});
		
		mTypeSpin = (TextView)findViewById(R.id.type_spinner);
		mTypeSpin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The keyboard is closed before the type dialog opens over it.
				hideSoftInput();
	            Dialog alertDialog = new AlertDialog.Builder(FoundActivity.this)  
	            .setItems(arrayType, new DialogInterface.OnClickListener() {  
	                @Override  
	                public void onClick(DialogInterface dialog, int which) {  
	                	// Picking a type only records it and updates the label; no search runs
	                	// until the search button is pressed.
	                	mSelectedType = which;
	                	mTypeSpin.setText(arrayType[which]);
	                }  
	            }).create();  
	  
	        alertDialog.show();
			}
		});
		
		mActiveName = (EditText)findViewById(R.id.active_name);
		mSearchBtn = (Button)findViewById(R.id.search_btn);
		mSearchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hideSoftInput();
				// A new search re-enables paging and restarts at page 0.
				mCanloadmore = true;
				mPageIndex = 0;
				// Raising the sequence makes any load-more still in flight from the previous
				// search discard its reply.
				mSearchSeq++;
				 AjaxParams ajaxParams = new AjaxParams();
					String keyword = mActiveName.getText().toString();
					if(!TextUtils.isEmpty(keyword)){
						ajaxParams.put("keyword", keyword);
					}
					if(mcityCode != 0){
						ajaxParams.put("city", String.valueOf(mcityCode));
					}
					if(mSelectedType != 0){
						ajaxParams.put("type", String.valueOf(mSelectedType));
					}
					// The first page is always index 0 with 10 rows; load-more uses the same page
					// size.
					ajaxParams.put("page_index", String.valueOf(0));
					ajaxParams.put("page_count", String.valueOf(10));
					FinalHttp fh = new FinalHttp();
					// The cookie is built from the stored auth token; load-more sends the same
					// header.
					fh.addHeader("Cookie", ParserUtil.getCookieValue(PreferencesUtil.getAuthToken()));
					fh.post(UrlConfig.getUrlPath(UrlConfig.CIRCLE_SEARCH), ajaxParams,new AjaxCallBack<String>() {
						// Set in onStart, which runs before the request is sent; onSuccess and
						// onFailure both dismiss it.
						ProgressDialog dialog; 
						@Override
						public void onLoading(long count, long current) {
							super.onLoading(count, current);
						}

						@Override
						public void onSuccess(String t) {
							try {
								JSONObject json = new JSONObject(t);
								// A pageCount of "0" means no results. The dialog must be
								// dismissed here because the return skips the finally block below.
								// The loaded rows are cleared so old results don't stay on screen.
								// If the key is missing, the exception is caught and parsing
								// continues below.
								if(json.getString("pageCount").equals("0")){
									dialog.dismiss();
									mAllpageCount = 0;
									mNoResult.setVisibility(View.VISIBLE);
									mResultTitle.setVisibility(View.INVISIBLE);
									if(circleinfos != null){
										circleinfos.clear();
										mCircleAdapter.notifyDataSetChanged();
									}
									
									return;
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
		
							try {
								// The whole response is mapped onto the page type with the shared
								// parser's mapper.
								CircleParticipatedPageInfo circleParticipatedPageInfo = ParserUtil.getParserMapper().readValue(t,
										CircleParticipatedPageInfo.class);
								
								
								// The list is replaced rather than appended, so the first page
								// always starts fresh.
								circleinfos = circleParticipatedPageInfo.getCircleParticipatedInfos();
								if(!Utils.isEmpty(circleinfos)){
									// The total is only updated when rows came back. For example,
									// 10 rows with a total of 25 leaves room for more pages.
									mAllpageCount = circleParticipatedPageInfo.getAllPageCount();
									mResultTitle.setVisibility(View.VISIBLE);
									mNoResult.setVisibility(View.GONE);
								}else{
									mResultTitle.setVisibility(View.INVISIBLE);
									mNoResult.setVisibility(View.VISIBLE);
								}
								
								mCircleAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}finally{
								// The dialog is dismissed here whether or not parsing threw.
								dialog.dismiss();
							}
						}

						@Override
						public void onStart() {
							// The dialog can be cancelled with the back button but not by touching
							// outside it.
							dialog = ProgressDialog.show(
									FoundActivity.this, null,
									getString(R.string.waiting), true);
							dialog.setCancelable(true);
							dialog.setCanceledOnTouchOutside(false);
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							dialog.dismiss();
						}
					});
			}
		});
		
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_circle_icon);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_circle_icon);
		// mResultTitle is assigned last, but it is only read inside request callbacks, which run
		// after onCreate has returned.
		mResultTitle = (TextView) findViewById(R.id.result_title);
		
	}
	
	/**
	 * Handles two kinds of result: a city choice under REQUEST_CODE, and circle changes under code
	 * 13. Anything not RESULT_OK is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if(resultCode == RESULT_OK){
			if(requestCode == REQUEST_CODE){
				// getInt returns 0 when the key is absent, which is treated like the "all" choice.
				int cityCode = data.getExtras().getInt("city_code");
				mcityCode = cityCode;
				if(cityCode == 0){
					mCitySpin.setText(getString(R.string.all));
				}else{
					mCitySpin.setText(TextUtil.getLocation(cityCode));
				}
				
			}else if(requestCode == 13){//进入从别的页面退出更新数据
				// Only the first true flag among check_in, check_out and circle_destroy is
				// handled. circle_id defaults to 0 if missing.
				if(data.getBooleanExtra("check_in", false)){
					int cirid = data.getIntExtra("circle_id", 0);
					// Marks the matching loaded circle as joined (1); later, in getView, it shows
					// as entered unless the user created it.
					for(CircleParticipatedInfo cir : circleinfos){
						if(cir.getId() == cirid){
							cir.setInvolved(1);
							break;
						}
					}
					mCircleAdapter.notifyDataSetChanged();
				}else if(data.getBooleanExtra("check_out", false)){
					int cirid = data.getIntExtra("circle_id", 0);
					for(CircleParticipatedInfo cir : circleinfos){
						if(cir.getId() == cirid){
							cir.setInvolved(0);
							break;
						}
					}
					mCircleAdapter.notifyDataSetChanged();
				}else if(data.getBooleanExtra("circle_destroy", false)){
					int cirid = data.getIntExtra("circle_id", 0);
					for(CircleParticipatedInfo cir : circleinfos){
						if(cir.getId() == cirid){
							// The loop breaks right after the removal, because continuing a
							// for-each over a list that has just been modified would throw
							// ConcurrentModificationException.
							circleinfos.remove(cir);
							break;
						}
					}
					mCircleAdapter.notifyDataSetChanged();
				} 
			}
		}
	}
	
	/**
	 * Adapter reading circleinfos directly, so any change to that field needs a
	 * notifyDataSetChanged to reach the screen.
	 */
	private class CircleAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return circleinfos == null?0:circleinfos.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns no item; callers index circleinfos by position instead, as onItemClick does.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Requires circleinfos to be non-null already, since it calls addAll on it; load-more only
		 * runs after a search has set it.
		 */
		public void addItems(List<CircleParticipatedInfo> circleParticipatedInfos){
			circleinfos.addAll(circleParticipatedInfos);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CircleInfoHolder holder;
			
			// A new row builds its holder and view. A recycled row reuses the holder kept as its
			// tag.
			if (convertView == null) {
				holder = new CircleInfoHolder(FoundActivity.this);
				convertView = holder.view;
			} else {
				holder = (CircleInfoHolder) convertView.getTag();
			}
				
			CircleParticipatedInfo cirInfo = circleinfos.get(position);
			
			mBitmapUtils.display(holder.logo, cirInfo.getLogo());
			
			holder.activeName.setText(cirInfo.getNaturalName());
			int citycod = cirInfo.getCityCode();
			// A city code of 0 leaves the address blank. Otherwise the location text is followed
			// by the address, with a null address shown as nothing.
			if(citycod == 0){
				holder.activeAdd.setText("");
			}else{
				String addr = cirInfo.getAddress();
				if(addr == null){
					addr = "";
				}
				holder.activeAdd.setText(TextUtil.getLocationwithoutline(citycod)+addr);
			}
			
			String starttime = cirInfo.getStartTime();
			// Status rule: a start time in the future means not started; otherwise an end time
			// already past means ended, and anything else is ongoing. For example, a start
			// yesterday and an end tomorrow shows ongoing. With no start time, the row shows ended
			// and no dates.
			if(!TextUtils.isEmpty(starttime)){
				String startTime = DateUtil.getTime(starttime,false);
				String endTime = DateUtil.getTime(cirInfo.getEndTime(),true);
				holder.activeDate.setText(startTime+"-"+endTime);
				
				Date date = DateUtil.getDateFromString(starttime);
				if(date.getTime() > System.currentTimeMillis()){//未开始
					holder.datestate.setBackgroundResource(R.drawable.cirlce_no_start_icon);
					holder.datestate.setText(getString(R.string.not_start));
				}else{//结束or进行中
					date = DateUtil.getDateFromString(cirInfo.getEndTime());
					if(date.getTime() < System.currentTimeMillis()){//结束
						holder.datestate.setBackgroundResource(R.drawable.cirlce_no_stop_icon);
						holder.datestate.setText(getString(R.string.end));
					}else{//进行中
						holder.datestate.setBackgroundResource(R.drawable.cirlce_no_starting_icon);
						holder.datestate.setText(getString(R.string.ongoing));
					}
				}
				
			}else{
				//结束
				holder.datestate.setBackgroundResource(R.drawable.cirlce_no_stop_icon);
				holder.datestate.setText(getString(R.string.end));
				holder.activeDate.setText("");
			}
			
			// Being the creator takes priority over the involved flag.
			if(cirInfo.getCreatorUserId() == PreferencesUtil.getMyId()){//创建者
				holder.involvedstateIcon.setImageResource(R.drawable.involved_state_me_icon);
				holder.involvedstate.setText(getString(R.string.creator));
				holder.involvedstate.setTextColor(getResources().getColor(R.color.involved_state_content_blue));
			}else{
				// Only an involved value of 1 counts as joined; any other value shows not joined.
				if(cirInfo.getInvolved() == 1){//已加入
					holder.involvedstateIcon.setImageResource(R.drawable.involved_state_about_me_icon);
					holder.involvedstate.setText(getString(R.string.enter));
					holder.involvedstate.setTextColor(getResources().getColor(R.color.involved_state_content_red));
				}else{//未加入
					holder.involvedstateIcon.setImageResource(R.drawable.involved_state_not_icon);
					holder.involvedstate.setText(getString(R.string.not_enter));
					holder.involvedstate.setTextColor(getResources().getColor(R.color.involved_state_content_gray));
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * Closes the soft keyboard opened for the activity-name field.
	 */
	private void hideSoftInput(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mActiveName.getWindowToken(), 0);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, rows 5 to 9 visible gives 5 + 5 = 10, which matches a list of 10 items, so
		// the bottom has been reached.
		lastItemPosition = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Load-more only reacts when scrolling stops or flings, not while the finger is dragging.
		if((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
				|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)){
			// More pages are fetched while the count is below the total and the last row is
			// visible. For example, with a total of 25, the pages come in at 10, 20 and 25 rows;
			// at 25 the else branch shows the toast once.
			if(mCanloadmore && mCircleAdapter.getCount() != mAllpageCount 
					&& lastItemPosition == mCircleAdapter.getCount()){
				mPageIndex++;
				// Records the current search so that a reply from an older search can be
				// recognised.
				final int searchSeq = mSearchSeq;
				
				AjaxParams ajaxParams = new AjaxParams();
				String keyword = mActiveName.getText().toString();
				if(!TextUtils.isEmpty(keyword)){
					ajaxParams.put("keyword", keyword);
				}
				if(mcityCode != 0){
					ajaxParams.put("city", String.valueOf(mcityCode));
				}
				if(mSelectedType != 0){
					ajaxParams.put("type", String.valueOf(mSelectedType));
				}
				// The raised page index is sent; on failure it is lowered again so that the next
				// scroll retries that page.
				ajaxParams.put("page_index", String.valueOf(mPageIndex));
				ajaxParams.put("page_count", String.valueOf(10));
				FinalHttp fh = new FinalHttp();
				fh.addHeader("Cookie", ParserUtil.getCookieValue(PreferencesUtil.getAuthToken()));
				fh.post(UrlConfig.getUrlPath(UrlConfig.CIRCLE_SEARCH), ajaxParams,new AjaxCallBack<String>() {

					@Override
					public void onLoading(long count, long current) {
						super.onLoading(count, current);
					}

					@Override
					public void onSuccess(String t) {
						// Drops the reply if a new search has started since this request was sent,
						// so rows from another search are not appended.
						if(searchSeq != mSearchSeq){
							return;
						}
						try {
							CircleParticipatedPageInfo circleParticipatedPageInfo = ParserUtil.getParserMapper().readValue(t,
									CircleParticipatedPageInfo.class);
							mCircleAdapter.addItems(circleParticipatedPageInfo.getCircleParticipatedInfos());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {
						
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						if(searchSeq == mSearchSeq){
							// The index is only rolled back if the search is still current, since
							// a new search has already reset it to 0.
							mPageIndex--;
						}
					}
				});
			}else if(mCanloadmore && mCircleAdapter.getCount() == mAllpageCount){
				Toast.makeText(this, "已加载完全部", Toast.LENGTH_SHORT).show();
				// Stays false until the next search button press turns paging back on.
				mCanloadmore = false;
			}
		}
	}

}
