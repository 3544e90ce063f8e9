/*
 * Activity listing the user's circles. onCreate subscribes to the four circle broadcast actions,
 * DynamicManager post events and MessageModel messages, then calls onRefresh to POST for the
 * circle list. A successful response replaces the local CircleEntity table and the in-memory
 * circleContentDatas, which initView and the adapter then display. Every later callback (post
 * added or deleted, message received, circle joined, left, deleted or resized) edits that same
 * list in place and calls initView to redraw, so the list is the single state all paths share.
 * onDestroy removes each subscription made in onCreate.
 */
package com.renrato.android.group.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseExcutor;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.listener.ShareListener;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.dynamic.listener.MessageReceiver;
import com.renrato.android.dynamic.moble.DynamicManager;
import com.renrato.android.dynamic.req.SpeakChildBean;
import com.renrato.android.group.adapter.CircleMainInfoAdapter;
import com.renrato.android.group.bean.AllCircleResult;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.group.listener.CircleInfoListener;
import com.renrato.android.group.view.ScrollOverListView;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.message.model.MessageModel;
import com.renrato.android.util.ParserUtil;
import com.renrato.error.BaseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 我的活动
 *
 */
public class GroupMainActivity extends BaseActivity implements DynamicManager.AddDynamicListener, MessageReceiver, ScrollOverListView.OnPullDownListener {
	
	/**
	 * Intent actions the receiver registered in onCreate listens for; the delete, exit and change
	 * broadcasts carry the circle id in the "delete_circle_id" extra.
	 */
	public static final String CIRCLE_DELETE_NOTIFY_ACTION="com.renrato.android.circle.action.delete";
	public static final String CIRCLE_JONI_NOTIFY_ACTION="com.renrato.android.circle.action.joni";
	public static final String CIRCLE_EXIT_NOTIFY_ACTION="com.renrato.android.circle.action.exit";
	public static final String CIRCLE_CHANGE_NOTIFY_ACTION="com.renrato.android.circle.action.change";
	private ScrollOverListView circleMainListView;
	private RelativeLayout emptyLayout;
	private CircleMainInfoAdapter circleInfoAdapter;
	/**
	 * Never reassigned, so it is never null here. Sent or loaded circles are kept in display
	 * order, and index 0 holds the newest created or joined circle.
	 */
	private List<CircleEntity> circleContentDatas=new ArrayList<CircleEntity>();
	/**
	 * Opens this screen with a plain explicit intent and no extras.
	 */
	public static void startActivity(Context context){
		Intent intent = new Intent(context, GroupMainActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction(GroupMainActivity.CIRCLE_DELETE_NOTIFY_ACTION);
		intentFilter.addAction(GroupMainActivity.CIRCLE_JONI_NOTIFY_ACTION);
		intentFilter.addAction(GroupMainActivity.CIRCLE_EXIT_NOTIFY_ACTION);
		intentFilter.addAction(GroupMainActivity.CIRCLE_CHANGE_NOTIFY_ACTION);
		// Must be matched by the unregisterReceiver call in onDestroy.
		registerReceiver(circleNotifyReceiver,intentFilter);
		DynamicManager.addDynamic(this);
		MessageModel.addMessageReceiver(this);
		// The first load uses the same path as a pull-down refresh. It relies on ensureUi having
		// already set circleMainListView, because the callbacks below use it.
		onRefresh();
		
	}
	/**
	 * Posts an empty parameter set to the MY_CIRCLE_INFOS URL. On success the response is parsed
	 * into AllCircleResult, and the result is written to both the database and circleContentDatas.
	 */
	private void initData() {
		BaseHttpExcutor baseHttpExcutor = new BaseHttpExcutor(new BaseTask() {
			@Override
			public void onFailure(String strMsg, ProgressDialog progressDialog) {
				super.onFailure(strMsg, progressDialog);
				// The list view is reset on failure as well, so the pull-down header does not stay
				// stuck refreshing, and load-more stays off.
				circleMainListView.onRefreshComplete();
				circleMainListView.setmEnablePullLoad(false);
			}
			
			@Override
			public void onSuccess(String result, ProgressDialog progressDialog) throws BaseException {
				super.onSuccess(result, progressDialog);
				Log.e("result",result);
				ObjectMapper mapper = ParserUtil.getParserMapper();
				try {
					AllCircleResult allCircleResult=mapper.readValue(result, AllCircleResult.class);
					if(allCircleResult!=null&&allCircleResult!=null){
						// The table is dropped before saveAll, so the database ends up with
						// exactly the circles from this response and none from before.
						MingxinpianApp.dbUtils.dropTable(CircleEntity.class);//清空圈子表
						MingxinpianApp.dbUtils.saveAll(allCircleResult.getData());//将所有的圈子信息存入数据库
						List<CircleEntity> circleDatas=allCircleResult.getData();
						if(circleInfoAdapter!=null){
							// The adapter is invalidated before the list it shows is cleared and
							// refilled.
							circleInfoAdapter.notifyDataSetInvalidated();
						}
						circleContentDatas.clear();
						// A null data field leaves the list empty, and initView then shows the
						// empty layout.
						if(circleDatas!=null)circleContentDatas.addAll(circleDatas);
						circleMainListView.onRefreshComplete();
						circleMainListView.setmEnablePullLoad(false);
						initView();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Parse or database errors are wrapped so they reach the caller as a
					// BaseException, not as a silent failure.
					throw new BaseException(e);
				}
			}
			
		});
		baseHttpExcutor.exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.MY_CIRCLE_INFOS), new AjaxParams());
	}
	/**
	 * Picks between the list and the empty placeholder from the current size of
	 * circleContentDatas. The adapter is only built once there is at least one circle.
	 */
	private void initView(){
		if(circleContentDatas!=null&&!circleContentDatas.isEmpty()){
			emptyLayout.setVisibility(View.GONE);
			initAdapter();
		}else{
			emptyLayout.setVisibility(View.VISIBLE);
			// When the last circle is removed, the existing adapter still has to be told, or it
			// would keep drawing the removed rows.
			if(circleInfoAdapter!=null)circleInfoAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Builds the adapter once, on the UI thread, with the circleContentDatas list and the shared
	 * CircleInfoListener. Later calls only notify it of changes.
	 */
	public void initAdapter(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (circleInfoAdapter == null) {
					// The singleton listener is pointed at this activity before the adapter is
					// handed the listener.
					CircleInfoListener.getInstance().setActivity(context);
					circleInfoAdapter = new CircleMainInfoAdapter(context, circleContentDatas,new ShareListener(localization,ShareListener.ShareType.activity,circleMainListView),CircleInfoListener.getInstance());
					circleMainListView.setAdapter(circleInfoAdapter);
				} else {
					circleInfoAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		isAddActivity=false;
		emptyLayout=(RelativeLayout) findViewById(android.R.id.empty);
		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		setLeftActionVisible(true);
		setRightButtonAction("创建", createGroupClickListener);
		circleMainListView=(ScrollOverListView) findViewById(R.id.circle_main_listview);
		// These flags are set on the list view, and the activity registers as its pull listener,
		// so a pull-down reaches onRefresh.
		circleMainListView.showRefresh=true;
		circleMainListView.canRefleash=false;
		circleMainListView.setOnPullDownListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DynamicManager.removeDynamic(this);
		MessageModel.removeMessageReceiver(this);
		// Balances the registrations made in onCreate so that this activity stops getting
		// callbacks after it is destroyed.
		if(circleNotifyReceiver!=null)unregisterReceiver(circleNotifyReceiver);
	}
	private View.OnClickListener onBackClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private View.OnClickListener createGroupClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CreateGroupActivity.startCreateCircleActivity(context,false,null);
		}
	};
	
	@Override
	protected int getLayout() {
		return R.layout.group_main_activity_layout;
	}

	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("my_activity");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When request 15 returns result 16, the circle in the "create_circle_info" extra is put
		// at the top of the list without reloading. Request 13 only redraws from the current list.
		if(requestCode==15&&resultCode==16){//创建圈子成功返回
			CircleEntity circleEntity=(CircleEntity) data.getSerializableExtra("create_circle_info");
			if(circleEntity!=null){
				circleContentDatas.add(0, circleEntity);//添加到第一个
				initView();
			}
		}else if(requestCode==13){
			initView();
		}
		
	}

	@Override
	public void priaseDynamic(SpeakChildBean speakChildBean) {
		
	}

	@Override
	public void commentDynamic(SpeakChildBean speakChildBean) {
	}

	/**
	 * Only deletions by the current user change the count. With no circles loaded there is nothing
	 * to update.
	 */
	@Override
	public void deleteDynamic(final boolean isMyIdentity,final SpeakChildBean speakChildBean) {
		if(!isMyIdentity||circleContentDatas==null||circleContentDatas.isEmpty())return;
		if(circleContentDatas!=null&&!circleContentDatas.isEmpty()){
			// The task only posts to the UI thread, so the list is changed on the same thread that
			// the adapter reads it from.
			BaseExcutor baseExcutor=new BaseExcutor(new BaseTask() {
				@Override
				public void doTask() {
					super.doTask();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Iterator<CircleEntity> iterator=circleContentDatas.iterator();
							// Only the first circle whose id matches is changed. If none matches,
							// the counts stay the same, but initView still runs.
							int circleId=speakChildBean.getSpeak().getCircleId();
							while(iterator.hasNext()){
								CircleEntity circleEntity=iterator.next();
								if(circleEntity.getId()==circleId){//找到对应的圈子，将它的动态条数减一，并跳出循环
									circleEntity.setNow_speaks(circleEntity.getNow_speaks()-1);
									break;
								}
							}
							initView();
						}
					});
				}
			});
			baseExcutor.exutor();
		}
	}

	/**
	 * Same flow as deleteDynamic, except that the matched circle's now_speaks is raised by one. It
	 * applies to any author.
	 */
	@Override
	public void addDynamic(final SpeakChildBean speakChildBean) {
		if(circleContentDatas==null||circleContentDatas.isEmpty())return;//如果为空就不用更新
		if(circleContentDatas!=null&&!circleContentDatas.isEmpty()){
			BaseExcutor baseExcutor=new BaseExcutor(new BaseTask() {
				@Override
				public void doTask() {
					super.doTask();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Iterator<CircleEntity> iterator=circleContentDatas.iterator();
							int circleId=speakChildBean.getSpeak().getCircleId();
							while(iterator.hasNext()){
								CircleEntity circleEntity=iterator.next();
								if(circleEntity.getId()==circleId){//找到对应的圈子，将它的动态条数加一，并跳出循环
									circleEntity.setNow_speaks(circleEntity.getNow_speaks()+1);
									break;
								}
							}
							initView();
						}
					});
				}
			});
			baseExcutor.exutor();
		}
		
	}

	@Override
	public void refreshDynamic() {
		
	}
	

	/**
	 * Messages from the MessageModel carry the circle id as a string. The count goes up by one
	 * just as in addDynamic.
	 */
	@Override
	public void receiverDynamic(final String circleId) {
		if(circleId==null||circleContentDatas==null||circleContentDatas.isEmpty())return;
		if(circleContentDatas!=null&&!circleContentDatas.isEmpty()){
			BaseExcutor baseExcutor=new BaseExcutor(new BaseTask() {
				@Override
				public void doTask() {
					super.doTask();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Iterator<CircleEntity> iterator=circleContentDatas.iterator();
							// A circle id that is not a number makes parseInt throw
							// NumberFormatException inside the posted runnable.
							int id=Integer.parseInt(circleId);
							while(iterator.hasNext()){
								CircleEntity circleEntity=iterator.next();
								if(circleEntity.getId()==id){//找到对应的圈子，将它的动态条数加一，并跳出循环
									circleEntity.setNow_speaks(circleEntity.getNow_speaks()+1);
									break;
								}
							}
							initView();
						}
					});
				}
			});
			baseExcutor.exutor();
		}
		
	}
	
	@Override
	public void onRefresh() {
		initData();
	}

	@Override
	public void onMore() {
		
	}
	/**
	 * Runs on the main thread, so it changes circleContentDatas directly and does not post a task.
	 */
	private BroadcastReceiver circleNotifyReceiver=new BroadcastReceiver(){//接收对圈子操作的广播
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("接收","消息");
			String action=intent.getAction();
			if(CIRCLE_DELETE_NOTIFY_ACTION.equals(action)){
				// If the extra is missing, the id defaults to -1 and matches only a circle whose
				// id is -1. Otherwise the first matching entry is removed through the iterator,
				// which avoids a concurrent modification error.
				int deleteCircleId=intent.getIntExtra("delete_circle_id", -1);//删除的圈子id
				if(circleContentDatas!=null){
					Iterator<CircleEntity> iterator=circleContentDatas.iterator();
					while(iterator.hasNext()){
						CircleEntity circleEntity=iterator.next();
						if(circleEntity!=null&&deleteCircleId==circleEntity.getId()){
							iterator.remove();
							break;
						}
					}
					initView();//更新
					return;
				}
			}
			else if(CIRCLE_JONI_NOTIFY_ACTION.equals(action)){//如果加入的
				CircleEntity joniCircleEntity=(CircleEntity) intent.getSerializableExtra("joni_circle_info");
				// The joined circle is put at the front without checking its id, so a second join
				// broadcast for the same circle adds a second entry.
				if(joniCircleEntity!=null&&circleContentDatas!=null){
					circleContentDatas.add(0, joniCircleEntity);
					initView();
				}
			}else if(CIRCLE_EXIT_NOTIFY_ACTION.equals(action)){
				// Leaving a circle is handled the same way as deleting one: the first entry with
				// that id is removed.
				int deleteCircleId=intent.getIntExtra("delete_circle_id", -1);//被退出的圈子id
				if(circleContentDatas!=null){
					Iterator<CircleEntity> iterator=circleContentDatas.iterator();
					while(iterator.hasNext()){
						CircleEntity circleEntity=iterator.next();
						if(circleEntity!=null&&deleteCircleId==circleEntity.getId()){
							iterator.remove();
							break;
						}
					}
					initView();//更新
					return;
				}
			}else if(CIRCLE_CHANGE_NOTIFY_ACTION.equals(action)){
				int deleteCircleId=intent.getIntExtra("delete_circle_id", -1);//人数变化的圈子id
				// If the extra is missing, now_users is set to -1 on the matched circle.
				int circleNumber=intent.getIntExtra("circle_member_number", -1);//圈子人数
				Log.e("活动的人数", "人数变化："+circleNumber);
				if(circleContentDatas!=null){
					Iterator<CircleEntity> iterator=circleContentDatas.iterator();
					while(iterator.hasNext()){
						CircleEntity circleEntity=iterator.next();
						if(circleEntity!=null&&deleteCircleId==circleEntity.getId()){
							circleEntity.setNow_users(circleNumber);
							break;
						}
					}
					initView();//更新
					return;
				}
			}
		}
	};
}
