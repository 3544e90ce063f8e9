/*
 * Shows a paged, pull-to-refresh list of the circles the user takes part in. The list is fetched
 * from the server ten at a time, and each row can be swiped to reveal a delete button or tapped to
 * open the circle. getData posts the page request. Its callback either replaces the list (first
 * load or refresh) or appends to it (load more), depending on the mIsRefreshing and mIsLoadMore
 * flags that onRefresh and onLoadMore set before calling it. The inner adapter reads the
 * circleinfos field directly, so code that swaps or changes that list must then call
 * notifyDataSetChanged.
 */
package com.renrato.android;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.renrato.android.config.UrlConfig;
import com.renrato.android.group.activity.CircleInfoActivity;
import com.renrato.android.group.adapter.CircleInfoHolder;
import com.renrato.android.group.view.CircleSettingPopupWindow;
import com.renrato.android.group.view.SelectDisCardPopupWindow;
import com.renrato.android.group.view.SwipeMenu;
import com.renrato.android.group.view.SwipeMenuCreator;
import com.renrato.android.group.view.SwipeMenuItem;
import com.renrato.android.group.view.SwipeMenuListView;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.message.model.MessageModel;
import com.renrato.android.util.DateUtil;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.ResourceUtil;
import com.renrato.android.util.TextUtil;
import com.renrato.type.CircleParticipatedInfo;
import com.renrato.type.CircleParticipatedPageInfo;
import com.lidroid.xutils.BitmapUtils;

import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class ActiveActivity extends BaseActivity implements SwipeMenuListView.IXListViewListener {

    private SwipeMenuListView mActiveListView;
    /**
     * Built at construction time with a cache folder under external storage; onCreate may replace
     * it before configuring default images, so the configuration applies to the instance that rows
     * actually use.
     */
    private BitmapUtils mBitmapUtils = new BitmapUtils(this, Environment.getExternalStorageDirectory().getAbsolutePath()+"/.Renrato/Cache") ;
    /**
     * Zero-based page number sent as page_index; onLoadMore raises it and a failed load-more
     * lowers it again, so the next attempt asks for the same page.
     */
    private int mPageIndex;
    /**
     * Set only by onLoadMore and cleared in both callbacks of getData; while true, a response is
     * appended instead of replacing the list.
     */
    private boolean mIsLoadMore;
    private boolean mIsRefreshing;
    private CircleAdapter mCircleAdapter;
    /**
     * Shared between the activity and CircleAdapter; it stays null until the first page arrives,
     * and getCount treats null as an empty list.
     */
    private List<CircleParticipatedInfo> circleinfos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mActiveListView = (SwipeMenuListView) findViewById(R.id.circle_listview);
        // Starts enabled; getData turns it off once a page returns fewer than ten items, and
        // onRefresh turns it on again.
        mActiveListView.setPullLoadEnable(true);
        mActiveListView.setXListViewListener(this);
        mCircleAdapter = new CircleAdapter();
        mActiveListView.setAdapter(mCircleAdapter);
        
        setRightActionVisible(true);
        setLeftActionVisible(true);
        MessageModel.changeButtom(true);
        setRightAction(R.drawable.qrcode_icon,setRightOnclickListener);
        setLeftAction(R.drawable.find_new_thing_icon, setLeftOnclickListener);
        
        
        // Every row gets the same single swipe item, a trash button 90 dp wide, so index in
        // onMenuItemClick is always 0 here.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem
                        .setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25))); 
                deleteItem.setWidth(dp2px(90)); 
                deleteItem.setIcon(R.drawable.trash);
                menu.addMenuItem(deleteItem);
            }
        };
        mActiveListView.setMenuCreator(creator);
        
        mActiveListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Final so the request callback can remove this exact object later; the row
                // disappears only when the server reports success, and a failure leaves the list
                // unchanged.
                final CircleParticipatedInfo cirInfo = circleinfos.get(position);
                AjaxParams ajaxParams = new AjaxParams();
                ajaxParams.put("circleId", String.valueOf(cirInfo.getId()));
                FinalHttp fh = new FinalHttp();
                // The auth token is sent as a cookie header, the same way getData sends it.
                fh.addHeader("Cookie", ParserUtil.getCookieValue(PreferencesUtil.getAuthToken()));
                fh.post(UrlConfig.getUrlPath(UrlConfig.CIRCLE_REMOVELOOK), ajaxParams, new AjaxCallBack<String>() {
                    @Override
                    public void onStart() {
                    }
                    
                    @Override
                    public void onLoading(long count, long current) {
                        super.onLoading(count, current);
                    }

                    @Override
                    public void onSuccess(String t) {
                        mCircleAdapter.deleteItem(cirInfo);
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                    }
                }) ;
            }
        }) ;
        mActiveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // the list header takes position 0
                CircleParticipatedInfo ciInfo = circleinfos.get(arg2-1);
                // Writes the chosen circle's id, name, logo, involvement and creator into system
                // settings under these keys before opening the circle screen.
                Settings.System.putInt(getContentResolver(), "current_state", 0) ;
                Settings.System.putInt(getContentResolver(), "circle_id", ciInfo.getId()) ;
                Settings.System.putString(getContentResolver(), "title_name", ciInfo.getNaturalName()) ;
                Settings.System.putString(getContentResolver(), "circle_logo", ciInfo.getLogo()) ;
                Settings.System.putInt(getContentResolver(), "circle_involved", ciInfo.getInvolved()) ;
                Settings.System.putString(getContentResolver(), "circle_creator_identityid", ciInfo.getCreatorIdentityId()) ;
                CircleInfoActivity.startCircleInfoActivity(context,String.valueOf(ciInfo.getId()), null);
            }
        }) ;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        // When external storage is not mounted, the cache is pointed at a fixed storage path
        // instead.
        if(!sdCardExist){
            mBitmapUtils = new BitmapUtils(this, "/storage/sdcard0/.Renrato/Cache") ;
        }
        mBitmapUtils.configDefaultLoadingImage(R.drawable.default_circle_icon);
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_circle_icon);
        // First load: neither flag is set, so the response replaces the list.
        getData(0) ;
    }

    private void getData(int pageIndex) {
    	AjaxParams ajaxParams = new AjaxParams();
        // Each request asks for ten items of the given page; the load-more branch compares the
        // result size against the same ten.
        ajaxParams.put("page_index", String.valueOf(pageIndex));
        ajaxParams.put("page_count", String.valueOf(10));
        
        FinalHttp fh = new FinalHttp();
        fh.addHeader("Cookie", ParserUtil.getCookieValue(PreferencesUtil.getAuthToken()));
        fh.post(UrlConfig.getUrlPath(UrlConfig.CIRCLE_MY_LOOK), ajaxParams, new AjaxCallBack<String>() {
            @Override
            public void onStart() {
            }
            
            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
            }

            @Override
            public void onSuccess(String t) {
                try {
                    // Parsing failures are caught below and only printed, so the list keeps its
                    // previous content.
                    CircleParticipatedPageInfo circleParticipatedPageInfo = ParserUtil.getParserMapper().readValue(t, CircleParticipatedPageInfo.class);
                    if(mIsLoadMore){
                        List<CircleParticipatedInfo> cis = circleParticipatedPageInfo.getCircleParticipatedInfos();
                        mCircleAdapter.addItems(cis);
                        // A short page means the server has nothing further; for example, 7 items
                        // on page 2 disables pull-to-load-more until the next refresh.
                        if(cis.size()<10){
                            mActiveListView.setPullLoadEnable(false);
                        }
                    }else{
                    	// The adapter reads this field directly, so replacing the reference and
                    	// notifying is enough to redraw the list.
                    	circleinfos = circleParticipatedPageInfo.getCircleParticipatedInfos();
                    	mCircleAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }finally{
                    if(mIsRefreshing){
                        mActiveListView.stopRefresh();
                        // The refresh time is updated only after a refresh, not after a failed
                        // refresh or a load-more.
                        mActiveListView.setRefreshTime(DateUtil.getLastUpdateTime(System.currentTimeMillis()));
                    }
                    mIsRefreshing = false;
                    if(mIsLoadMore){
                        mActiveListView.stopLoadMore();
                    }
                    mIsLoadMore = false;
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if(mIsRefreshing){
                    mActiveListView.stopRefresh();
                }
                mIsRefreshing = false;
                if(mIsLoadMore){
                    mActiveListView.stopLoadMore();
                    // Undoes the increment from onLoadMore so the failed page is requested again
                    // next time.
                    mPageIndex--;
                }
                mIsLoadMore = false;
            }
        }) ;
	}

    /**
     * applyDimension multiplies by the screen density and the cast truncates; for example,
     * dp2px(90) at density 2.0 gives 180 pixels.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }


    @Override
    public void onRefresh() {
        mActiveListView.setPullLoadEnable(true);
        // A refresh always restarts from page 0 and replaces the list, and it re-enables load-more
        // that a short page may have turned off.
        mPageIndex = 0;
        mIsRefreshing = true;
        getData(mPageIndex);
    }

    @Override
    public void onLoadMore() {
    	// The page index is increased before the request; getData's failure callback decreases it
    	// again.
    	mPageIndex ++;
    	mIsLoadMore = true;
    	getData(mPageIndex);
    }
    
    private View.OnClickListener setLeftOnclickListener = new View.OnClickListener() {
        public void onClick(View v) {
            startActivity(new Intent(ActiveActivity.this, FoundActivity.class));
        }
    };
    
    private View.OnClickListener setRightOnclickListener = new View.OnClickListener() {
        private CircleSettingPopupWindow selectPicPop;

        @Override
        public void onClick(View v) {
            // The popup is created anew on each tap and shown anchored at the bottom centre of the
            // window.
            SelectDisCardPopupWindow selectPicPop = new SelectDisCardPopupWindow(ActiveActivity.this);
            selectPicPop.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    };
    
    @Override
    protected int getLayout() {
        // hide the soft keyboard initially and resize the layout when it is shown
      getWindow().setSoftInputMode(
          WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
              | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      return R.layout.activity_active_layout;
    }
    
    @Override
    protected String getActivityTitle() {
        return ResourceUtil.getString(R.string.active);
    }
    
    /**
     * Renders circleinfos rows; positions here index the list directly, without the header offset
     * used by the item click listener.
     */
    private class CircleAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return circleinfos == null ? 0 : circleinfos.size();
		}

		@Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Checks the incoming page against the current list and removes at most the first item
         * that is already present; the loop stops right after the removal. The remaining items are
         * then appended.
         */
        public void addItems(List<CircleParticipatedInfo> news){
            for (CircleParticipatedInfo cpi : news) {
                if(circleinfos.contains(cpi)){
                    news.remove(cpi);
                    break ;
                }
            }
            circleinfos.addAll(news) ;
            notifyDataSetChanged();
        }
        
        /**
         * Removes by equals, so it works with the object captured when the swipe delete was
         * requested.
         */
        public void deleteItem(CircleParticipatedInfo circle){
            circleinfos.remove(circle) ;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CircleInfoHolder holder ;
            // A new row builds its holder and view; a recycled row supplies its holder through its
            // tag.
            if(convertView == null){
                holder = new CircleInfoHolder(ActiveActivity.this);
                convertView = holder.view ;
            }else{
                holder = (CircleInfoHolder) convertView.getTag();
            }
            
            CircleParticipatedInfo cirInfo = circleinfos.get(position);
            mBitmapUtils.display(holder.logo, cirInfo.getLogo()) ;
            holder.activeName.setText(cirInfo.getNaturalName());
            
            int citycod=cirInfo.getCityCode();
            // A city code of 0 leaves the address blank; otherwise the location text for the code
            // is followed by the address, with a null address treated as empty.
            if(citycod == 0){
                holder.activeAdd.setText("") ;
            }else{
                String addr = cirInfo.getAddress() ;
                if(addr==null)
                    addr="" ;
                holder.activeAdd.setText(TextUtil.getLocationwithoutline(citycod)+addr);
            }
            
            String starttime = cirInfo.getStartTime() ;
            // With a start time, the state is not started when the start lies in the future, ended
            // when the end lies in the past, and ongoing otherwise. Without a start time, the row
            // shows ended with a blank date.
            if (!TextUtils.isEmpty(starttime)) {
            	String startTime = DateUtil.getTime(starttime, false);
                String endTime = DateUtil.getTime(cirInfo.getEndTime(), true);
                holder.activeDate.setText(startTime+"-"+endTime);
                
                Date date = DateUtil.getDateFromString(starttime);
                if(date.getTime() > System.currentTimeMillis()){
                    holder.datestate.setBackgroundResource(R.drawable.cirlce_no_start_icon);
                    holder.datestate.setText(getString(R.string.not_start));
                }else{
                	Date enddate = DateUtil.getDateFromString(cirInfo.getEndTime());
                	if(enddate.getTime() < System.currentTimeMillis()){
                		holder.datestate.setBackgroundResource(R.drawable.cirlce_no_stop_icon);
	                    holder.datestate.setText(getString(R.string.end));
                	}else{
                		holder.datestate.setBackgroundResource(R.drawable.cirlce_no_starting_icon);
	                    holder.datestate.setText(getString(R.string.ongoing));
                	}
                }
                
            } else {
                holder.datestate.setBackgroundResource(R.drawable.cirlce_no_stop_icon);
                holder.datestate.setText(getString(R.string.end));
                holder.activeDate.setText("") ;
            }
            
            // The creator check comes first, so a circle the user created shows as creator even
            // when its involved value is 1.
            if(cirInfo.getCreatorUserId() == PreferencesUtil.getMyId()){
                holder.involvedstateIcon.setImageResource(R.drawable.involved_state_me_icon) ;
                holder.involvedstate.setText(getString(R.string.creator));
                holder.involvedstate.setTextColor(getResources().getColor(R.color.involved_state_content_blue));
            }else if(cirInfo.getInvolved() == 1){
            	holder.involvedstateIcon.setImageResource(R.drawable.involved_state_about_me_icon) ;
            	holder.involvedstate.setText(getString(R.string.enter));
            	holder.involvedstate.setTextColor(getResources().getColor(R.color.involved_state_content_red));
            }else{
                holder.involvedstateIcon.setImageResource(R.drawable.involved_state_not_icon) ;
                holder.involvedstate.setText(getString(R.string.not_enter));
                holder.involvedstate.setTextColor(getResources().getColor(R.color.involved_state_content_gray));
            }
            return convertView;
        }
    }
    
    protected ValueCallback<Uri> mUploadMessage;
}
