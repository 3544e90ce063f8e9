/*
 * Shows two lists of the user's relations on two tabs. One tab lists the identities the user has
 * collected, in alphabetical order with a letter index. The other lists the identities that
 * collected the user, in an expandable list grouped by the title of the user's own identity.
 * getData does the loading: a GET of the friend index is parsed on a pool thread, its ids are
 * posted to fetch full identity records, those records are saved to the local database, and the
 * results go to both adapters on the UI thread. stateHolder records the active tab, which decides
 * the list or empty message shown after each load. Broadcasts trigger reloads or add to a
 * collected-by badge, and mNeedSendBroadCast decides whether opening the collected-by tab tells
 * other receivers to hide their notice.
 */
package com.renrato.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.friends.moble.Temper;
import com.renrato.android.group.view.ScrollOverListView;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.task.RemoveFriendTask;
import com.renrato.android.task.SendCollectTask;
import com.renrato.android.task.TaskManager;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PinYin;
import com.renrato.android.util.PoolUtils;
import com.renrato.android.util.TextUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.android.view.LetterView;
import com.renrato.android.view.QQListAdapter;
import com.renrato.android.view.QQListView;
import com.renrato.android.widget.ButtonGroup;
import com.renrato.android.widget.RelationViewHolder;
import com.renrato.error.BaseException;
import com.renrato.type.FriendIndexInfo;
import com.renrato.type.IdentityInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.http.AjaxParams;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Pull-down on the collect list calls onRefresh, which reloads with refresh set so the loading
 * callbacks end the pull animation.
 */
public class CollectActivity extends BaseActivity implements
        ScrollOverListView.OnPullDownListener {
    /**
     * Backing list for the collect tab. After the first load RelationAdapter holds this same
     * instance, so it is refilled in place rather than replaced.
     */
    private List<Temper> collectIdentityInfos = new ArrayList<Temper>();
    private ScrollOverListView collectUsersListView;
    private ButtonGroup mButtonGroup;
    private RelationAdapter adapter;
    private QQListAdapter adapter1;
    private LetterView letterListView;
    private RelativeLayout mEmptyLayout;
    private TextView emptyContent;
    private PinyinComparator pinyinComparator;
    /**
     * Collects remove tasks started from long-click menus so onDestroy can cancel any still
     * running.
     */
    private TaskManager taskManager = new TaskManager();
    private RemoveFriendTask removeFriendTask;
    private SendCollectTask sendCollectTask;
    /**
     * Holds the active tab as 0 or 1, the same value as the button index passed to the ButtonGroup
     * listener.
     */
    private EventStateHolder stateHolder;
    private BaseHttpExcutor baseHttpExcutor;
    private QQListView mExList;
    /**
     * Own identity ids taken from index entries of sub 2 or 3, appended to on every load.
     */
    private List<Integer> mIdentityIds = new ArrayList<Integer>();
    private LinearLayout mNotiView;
    private TextView mCollectedByCountTextView;
    //收藏时为0，被收藏时为1
    private static final int COLLECT_STATE = 0;
    private static final int COLLECT_BY_STATE = 1;
    /**
     * Number of collected-by notices received while the collect tab was shown; reset to 0 when the
     * collected-by tab opens.
     */
    private int mCollectedByCount;
    /**
     * Set in onResume and on each new collected-by notice. When the collected-by tab opens with it
     * set, a broadcast tells receivers to hide the notice, and the flag is then cleared.
     */
    private boolean mNeedSendBroadCast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The button group, both lists and the empty layout are assigned only in ensureUi, so it
        // must have run by the time super.onCreate returns, or the calls below throw
        // NullPointerException.
        super.onCreate(savedInstanceState);       
        // A new holder starts at 0, so the collect button starts pressed.
        stateHolder = new EventStateHolder();
        if (stateHolder.getEventState() == COLLECT_STATE) {
    		mButtonGroup.setPusedButtonIndex(0);
    	} else {
    		mButtonGroup.setPusedButtonIndex(1);
    	}
        adapter = new RelationAdapter();
        collectUsersListView.setAdapter(adapter);
        // Only pull-down refresh is used on this list; loading more is switched off.
        collectUsersListView.setmEnablePullLoad(false);
        mExList.setHeaderView(getLayoutInflater().inflate(R.layout.group_header, mExList, false));

        mButtonGroup.setOnClickListener(new ButtonGroup.OnClickListenerButtonGroup() {
            @Override
            public void onClick(int index) {
            	// Each branch runs only when the tab actually changes, so pressing the active
            	// button again leaves the views as they are. The index is still stored at the end.
            	if (index == 0 && stateHolder.getEventState() != COLLECT_STATE) {
            		collectUsersListView.setVisibility(View.VISIBLE);
            		mExList.setVisibility(View.GONE);
            		collectUsersListView.setSelection(0);
            		// The letter index is hidden when the collect list is empty, since there is
            		// nothing to jump to.
            		if(adapter.getCount() == 0) {
                        setEmptyContent(0);    
                        letterListView.setVisibility(View.GONE);
                    } else {
                    	mEmptyLayout.setVisibility(View.GONE);
                    	letterListView.setVisibility(View.VISIBLE);	
                    }
            	} else if (index == 1 && stateHolder.getEventState() != COLLECT_BY_STATE) {
            		// A null adapter means the second request has not finished yet, and this is
            		// treated like an empty collected-by list.
            		if (mExList.getAdapter() == null || mExList.getAdapter().getCount() <= 0) {
            			setEmptyContent(1);
            		} else {
            			mExList.setVisibility(View.VISIBLE);
            			mEmptyLayout.setVisibility(View.GONE);	
            		}                    	
                    letterListView.setVisibility(View.GONE);
                    collectUsersListView.setVisibility(View.GONE);  
                    mNotiView.setVisibility(View.GONE);
                    mCollectedByCount = 0;
                    // Opening this tab counts as seeing the notices, so the badge count is reset.
                    // Only once per resume or new notice are other receivers told to hide the
                    // collected-by notice.
                    if (mNeedSendBroadCast == true) {
                    	Intent intent = new Intent("intent_receive_collected_notify");
                        intent.putExtra("show_collected_by_noti", false);
                        sendBroadcast(intent);
                    }
                    mNeedSendBroadCast = false;
            	}
            	stateHolder.setEventState(index);
            }
        });
        // First load, without pull-to-refresh handling.
        getData(false,true);     
        // intent_relation_change reloads the lists and intent_receive_collected_notiqq counts a
        // new collected-by notice. onDestroy unregisters this receiver.
        IntentFilter filter = new IntentFilter();
		filter.addAction("intent_relation_change");
		filter.addAction("intent_receive_collected_notiqq");
		registerReceiver(broadcastReceiver, filter);
    }
        
    /**
     * Shows the empty layout with the message for state 0 (collect) or 1 (collected by). Any other
     * value shows the layout and leaves its text unchanged.
     */
    public void setEmptyContent(int state) {
    	mEmptyLayout.setVisibility(View.VISIBLE);
        switch (state) {
		case 0:
			emptyContent.setText(localization.getLanguage("collect_is_empty"));
			break;
		case 1:
			emptyContent.setText(localization.getLanguage("by_collect_is_empty"));
			break;
		}  
    }

    /**
     * Two chained requests: the friend index gives relation ids and kinds, and those ids then
     * fetch full identity records. Parsing and database work run on the PoolUtils pool. Every exit
     * path, success or failure, dismisses the dialog and ends the pull-down animation when refresh
     * is true.
     */
    private synchronized void getData(final boolean refresh,boolean showHint) {
    	baseHttpExcutor = new BaseHttpExcutor(new BaseTask() {

            @Override
            public synchronized void onFailure(String strMsg, ProgressDialog dialog) {
                super.onFailure(strMsg, dialog);
                // Only a pull-down starts a load with refresh set, so only then is the refresh
                // ended.
                if(refresh) {
                    collectUsersListView.onRefreshComplete();
                    collectUsersListView.setmEnablePullLoad(false);
                }
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public synchronized void onSuccess(final String result, final ProgressDialog dialog)
                    throws BaseException {
                super.onSuccess(result, dialog);
                // JSON parsing is moved off the callback thread onto the shared pool.
                PoolUtils.getPoolThreadUtils().execute(new Runnable() {

                    @Override
                    public synchronized void run() {
                    	final ObjectMapper objectMapper = ParserUtil.getParserMapper();
                        FriendIndexInfo[] friendIndexInfos = null;
                        try {
                        	friendIndexInfos = objectMapper
                        		.readValue(result, FriendIndexInfo[].class);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            // A bad index response still ends the refresh and dismisses the dialog
                            // through the UI thread before the load gives up.
                            finishLoading(refresh, dialog);
                            return;
                        }
                        // Builds the identityIds parameter from every friend identity id, each
                        // followed by a comma, whatever the entry's sub. Example: the entries (own
                        // 7, friend 5, sub 1), (7, 9, sub 3) and (8, 9, sub 2) give "5,9,9,".
                        StringBuilder stringBuilder = new StringBuilder();
                        final List<Integer> collectIds = new ArrayList<Integer>();
                        final List<Integer> collectedByIds = new ArrayList<Integer>();
                        // Maps each own identity id to the friends that collected it. For the
                        // example above the map is {7: [9], 8: [9]}, collectIds is [5, 9] and
                        // collectedByIds is [9, 9].
                        final Map<Integer, List<Integer>> identityIdToFriendIds = new HashMap<Integer, List<Integer>>();
                        for (FriendIndexInfo friendIndexInfo : friendIndexInfos) {
                            stringBuilder.append(friendIndexInfo.getFriendIdentity_id())
                                    .append(",");
                            if (friendIndexInfo.getSub() == 1) {
                            	//收藏
                                collectIds.add(friendIndexInfo.getFriendIdentity_id());
                            } else if (friendIndexInfo.getSub() == 2) {
                            	//被收藏
                                collectedByIds.add(friendIndexInfo.getFriendIdentity_id());
                                mIdentityIds.add(friendIndexInfo.getIdentity_id());
                                // The first friend found for an own identity creates its list, and
                                // later friends are appended to it.
                                if (identityIdToFriendIds.get(friendIndexInfo.getIdentity_id()) == null) {
                                	List<Integer> friendIdList = new ArrayList<Integer>();
                                	friendIdList.add(friendIndexInfo.getFriendIdentity_id());
                                	identityIdToFriendIds.put(friendIndexInfo.getIdentity_id(), friendIdList);
                                } else {
                                	identityIdToFriendIds.get(friendIndexInfo.getIdentity_id()).add(friendIndexInfo.getFriendIdentity_id());
                                }
                            } else if (friendIndexInfo.getSub() == 3) {
                            	//互相收藏
                                collectIds.add(friendIndexInfo.getFriendIdentity_id());
                                collectedByIds.add(friendIndexInfo.getFriendIdentity_id());
                                mIdentityIds.add(friendIndexInfo.getIdentity_id());
                                if (identityIdToFriendIds.get(friendIndexInfo.getIdentity_id()) == null) {
                                	List<Integer> friendIdList = new ArrayList<Integer>();
                                	friendIdList.add(friendIndexInfo.getFriendIdentity_id());
                                	identityIdToFriendIds.put(friendIndexInfo.getIdentity_id(), friendIdList);
                                } else {
                                	identityIdToFriendIds.get(friendIndexInfo.getIdentity_id()).add(friendIndexInfo.getFriendIdentity_id());
                                }
                            }
                        }
                        final AjaxParams params = new AjaxParams();
                        params.put("identityIds", stringBuilder.toString());
                        // The second request reuses the first request's dialog and posts the ids
                        // to the identity info endpoint.
                        new BaseHttpExcutor(new BaseTask() {

                        	@Override
                        	public synchronized void onFailure(String strMsg, final ProgressDialog dialog) {
                        		super.onFailure(strMsg, dialog);
                        		finishLoading(refresh, dialog);
                        	}
                        	
                        	@Override
                        	public synchronized void onSuccess(final String result,
                        			final ProgressDialog dialog) throws BaseException {
                        		super.onSuccess(result, dialog);
                        		Log.e("success","result");
                        		PoolUtils.getPoolThreadUtils().execute(new Runnable() {

                        			@Override
                        			public synchronized void run() {
                        				try {  
                        					// This list is built on the pool thread and handed to
                        					// the UI thread, which reads it for the empty
                        					// check.
                        					final List<IdentityInfo> collectedByIdentityInfos = new ArrayList<IdentityInfo>();
                        					IdentityInfo[] identityInfos = objectMapper
                        							.readValue(result, IdentityInfo[].class);
                        					List<IdentityInfo> list = new ArrayList<IdentityInfo>();
                        					final List<Temper> tempers = new ArrayList<Temper>();
                        					// Each returned identity gets a sub from the two id
                        					// lists: 1 if the user collected it, 2 if it collected
                        					// the user, 3 if both, 0 if neither. Only collected
                        					// identities get a Temper for the alphabetical list.
                        					for (IdentityInfo identityInfo:identityInfos) {
                        						Temper temper = null;
                        						int sub = 0;            				    
                        						if (collectIds.contains(identityInfo
                        								.getIdentityId())) {
                        							 temper = new Temper();
                        							 temper.setContent(identityInfo.getAboutMe());
                        		                     temper.setLogo(identityInfo.getMyLogo());
                        		                     temper.setName(identityInfo.getDisplayName());
                        		                     temper.setIdentityId(identityInfo.getIdentityId());
                        		                     temper.setUserId(identityInfo.getUserId());
                        		                     // The sort letter must be set before the sort below,
                        		                     // because PinyinComparator reads it.
                        		                     getSortFristName(temper);
                        		                     sub = 1;
                        						} 
                        						if (collectedByIds.contains(identityInfo
                        								.getIdentityId())) {
                        							collectedByIdentityInfos
                        								.add(identityInfo);
                        		                    // Example: an id in both lists leaves the first
                        		                    // check with sub 1, and this check turns it into 3.
                        		                    if (sub == 1){
                        		                       sub = 3;
                        		                    } else {
                        		                       sub = 2;
                        		                    }                        		                
                        						}
                        						// Every returned identity is saved below, including
                        						// those with sub 0.
                        						identityInfo.setSub(sub);
                        						if (temper != null) {
                        							 temper.setSub(sub);
                        							 tempers.add(temper);
                        							}
                        						list.add(identityInfo);
                        					}        				         
                        					// Sorted on the pool thread, before the UI thread
                        					// copies the list into the adapter's list.
                        					Collections.sort(tempers, pinyinComparator);                			
                        					// The records must be saved before the group lookups
                        					// below, which read friend identities back from the
                        					// database by id. A friend that is missing from the
                        					// table is left out of its group.
                        					MingxinpianApp.dbUtils.saveAll(list);
                        					runOnUiThread(new Runnable() {

                        						@Override
                        						public synchronized void run() {
                        							// The adapter keeps a reference to
                        							// collectIdentityInfos, so tempers is copied into it
                        							// here on the UI thread instead of being handed
                        							// over. The worker builds a new tempers list on each
                        							// load.
                        							adapter.notifyDataSetInvalidated();
                        							collectIdentityInfos.clear();
                        							collectIdentityInfos.addAll(tempers);
                        							adapter.setIdentityInfos(collectIdentityInfos);
                        						}
                        					});
                        					// Builds the collected-by groups, taking the own
                        					// identity from the user identity provider and its
                        					// friends from the database.
                        					Map<String, List<IdentityInfo>> map = new HashMap<String, List<IdentityInfo>>();
                        					Set<Integer> identityIds = identityIdToFriendIds.keySet();
                        					for (int identityId : identityIds) {
                        						IdentityInfo identityInfo = MingxinpianApp.getUserIdentityProvider().getIdentityById(identityId);
                        						
                        						List<Integer> friendIds = identityIdToFriendIds.get(identityId);
                        						List<IdentityInfo> friendIdentityInfos = new ArrayList<IdentityInfo>();
                        						for (int friendId:friendIds) {
                        							IdentityInfo identityInfo1 = 
                        									MingxinpianApp.dbUtils.findFirst(IdentityInfo.class,
                    		                                WhereBuilder.b("identityId", "=", 
                    		                                		friendId));                        							
                        							if (identityInfo1 != null) {
                        								friendIdentityInfos.add(identityInfo1);
                        							}
                        						}
                        						// Groups are keyed by title, so two identities with
                        						// the same title share one entry holding the
                        						// friends of both.
                        						if (map.containsKey(identityInfo.getIdentityTitle())) {
                        							map.get(identityInfo.getIdentityTitle()).addAll(friendIdentityInfos);
                        						} else {
                        							map.put(identityInfo.getIdentityTitle(), friendIdentityInfos);
                        						}
                        					}
                        					// group and child are parallel lists. Group i holds
                        					// its label under key "g", such as "Work(2)" for a
                        					// title with two friends. Child i holds that group's
                        					// friends, each in a one-entry map under key "c",
                        					// matching the keys passed to QQListAdapter. Group
                        					// order follows HashMap key iteration.
                        					final List<Map<String, String>> group = new ArrayList<Map<String, String>>();
                        					final List<List<Map<String, IdentityInfo>>> child = new ArrayList<List<Map<String, IdentityInfo>>>();
                        					Set<String> strings = map.keySet();
                        					for (String string:strings) {
                        						Map<String, String> map1 = new HashMap<String, String>();
                        						List<IdentityInfo> friendIdentityInfos = map.get(string);
                        						map1.put("g", string + "(" + friendIdentityInfos.size() + ")");
                        						group.add(map1);
                        						List<Map<String, IdentityInfo>> child1 = new ArrayList<Map<String, IdentityInfo>>();
                        						for (IdentityInfo identityInfo1 : friendIdentityInfos) {
                        							Map<String, IdentityInfo> map2 = new HashMap<String, IdentityInfo>();
                        							map2.put("c", identityInfo1);
                        							child1.add(map2);                        							
                        						}
                        						child.add(child1);
                        					}
                        					runOnUiThread(new Runnable() {
												
												@Override
												public synchronized void run() {
													// The visible tab decides which empty check applies.
													// collectedByIdentityInfos counts every returned
													// identity that collected the user, even one that
													// ended up in no group.
													if (stateHolder.getEventState() == COLLECT_STATE ) {
														if (adapter.getCount() == 0) {
                        									setEmptyContent(0);
                        									collectUsersListView.setVisibility(View.GONE);
                        									letterListView.setVisibility(View.GONE);
                        								} else {
                        									mEmptyLayout.setVisibility(View.GONE);
                        									collectUsersListView.setVisibility(View.VISIBLE);
                        									letterListView.setVisibility(View.VISIBLE);	
                        								}    																		
													} else if (stateHolder.getEventState() == COLLECT_BY_STATE) {
														if(collectedByIdentityInfos.size() == 0) {
		                                                    setEmptyContent(1);
		                                                    mExList.setVisibility(View.GONE);
		                                                } else {		                                                 	
		                                                    mEmptyLayout.setVisibility(View.GONE);
		                                                    mExList.setVisibility(View.VISIBLE);	
		                                                }
													}
                        							if(refresh) {
                                                        collectUsersListView.onRefreshComplete();
                                                        collectUsersListView.setmEnablePullLoad(false);
                                                    }
                                                    if(dialog != null && dialog.isShowing()) {
                                                        dialog.dismiss();
                                                    }
                                                    // A new adapter is built on each load rather than an
                                                    // existing one being updated.
                                                    adapter1 = new QQListAdapter(CollectActivity.this, mExList,
                        									group, R.layout.group, new String[] { "g" },
                        									new int[] { R.id.groupto }, 
                        									child, 
                        									R.layout.child, 
                        									new String[] { "c" },
                        									new int[] { R.id.childto });      					
                        								mExList.setAdapter(adapter1);
                        								// All groups start expanded, and each is given click
                        								// status 1 in the adapter.
                        								for (int i = 0, count = group.size(); i < count; i++) {
                        									mExList.expandGroup(i); //群的展开。
                        									adapter1.setGroupClickStatus(i,1);
                        								}
												}
											});
                        				} catch (Exception e) {
                        					// Any failure in parsing, saving or grouping still
                        					// ends the refresh and dismisses the dialog.
                        					e.printStackTrace();
                        					finishLoading(refresh, dialog);
                        				}
                        			}
                        		});
                        	}
                        }, CollectActivity.this.localization.getLanguage("waiting"), dialog, false)
                            .exutorForPost(CollectActivity.this.context, UrlConfig
                            .getUrlPath(UrlConfig.IDENTITY_INFO), params);
                    }
            });
        }
        }, localization.getLanguage("waiting"), null, false);
    	// The first request is a GET with no parameters and no dialog passed in.
    	baseHttpExcutor.exutorForGet(context, UrlConfig.getUrlPath(
    			UrlConfig.FRIENDS_INDEX), new AjaxParams());

    }

    @Override
    protected void ensureUi() throws BaseException {
        super.ensureUi();
        isAddActivity = false;
        mButtonGroup = (ButtonGroup) findViewById(R.id.filter_button);
        mButtonGroup.addButtons(localization.getLanguage("collect"), localization.getLanguage("collect_by"));              
        collectUsersListView = (ScrollOverListView) findViewById(R.id.list_relation);
        collectUsersListView.showRefresh = true;
        collectUsersListView.canRefleash = false;
        collectUsersListView.hideLoadView = true;
        collectUsersListView.mIsFetchMoreing = true;
        collectUsersListView.setOnPullDownListener(this);
        collectUsersListView.setmEnablePullLoad(false);        
        letterListView = (LetterView) findViewById(R.id.letterView);
        letterListView.setOnTouchingLetterChangedListener(new LetterView.OnTouchingLetterChangedListener() {
        	@Override
            public void onTouchingLetterChanged(String s) {
                // Letters missing from the index are ignored. The search entry scrolls to the top,
                // and any other letter scrolls to its row plus the header count, because
                // setSelection counts header views. Example: letter position 4 with one header
                // selects row 5.
                if (letterListView.hasAlpha(s)) {
                    if (letterListView.isSearchString(s)) {
                        collectUsersListView.setSelection(0);
                    } else {
                    int position = letterListView.getAlphaPosition(s);
                        collectUsersListView.setSelection(position +
                                collectUsersListView.getHeaderViewsCount());
                    }
                }
            }
        	});
        mEmptyLayout = (RelativeLayout) findViewById(android.R.id.empty);
        emptyContent = (TextView) findViewById(R.id.empty_content);
        mExList = (QQListView) findViewById(R.id.home_expandableListView);
        mNotiView = (LinearLayout) findViewById(R.id.collected_by_noti_view);
        mCollectedByCountTextView = (TextView) findViewById(R.id.collected_by_count_view);
        // Created here so it exists before any load sorts with it.
        pinyinComparator = new PinyinComparator();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen re-arms the hide-notice broadcast for the next switch to the
        // collected-by tab.
        mNeedSendBroadCast = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels remove tasks still running before the receiver is unregistered.
        taskManager.cancelAll();
        if(broadcastReceiver != null)
        unregisterReceiver(broadcastReceiver);
    }

	@Override
	protected int getLayout() {
		return R.layout.activity_collect;
	}

	@Override
	protected String getActivityTitle() {
		return null;
	}
	
	/**
	 * A receiver registered with registerReceiver and no handler runs on the main thread, so it
	 * can touch views directly.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("你好","收藏的消息");
		    if ("intent_relation_change".equals(intent.getAction())){
				    // A relation change reloads both lists without refresh handling.
				    getData(false,false);
			} else if ("intent_receive_collected_notiqq"
					.equals(intent.getAction())) {//被收藏
				// A missing extra gives id 0.
				int identityid = intent.getIntExtra("identity_id", 0);
				// The badge only grows while the collect tab is shown.
				if (stateHolder.getEventState() != COLLECT_BY_STATE) {
					mCollectedByCount++;
					mNotiView.setVisibility(View.VISIBLE);
					mCollectedByCountTextView.setText(String.valueOf(mCollectedByCount));
				}       
                // The flag is set even on the collected-by tab, so the next switch into that tab
                // sends the hide broadcast.
                mNeedSendBroadCast = true;
                // Flags the identity with isNew 1, the value onActivityResult later loads into the
                // collected-by adapter. Any error, including no matching row, is printed and
                // ignored.
                try {
                    IdentityInfo identityInfo = MingxinpianApp.dbUtils.findFirst(IdentityInfo.class,
                            WhereBuilder.b("identityId", "=", identityid));
                    identityInfo.setIsNew(1);
                    MingxinpianApp.dbUtils.update(identityInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
		}
	};
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 // For this request and result code pair, the collected-by adapter gets every identity
		 // still flagged isNew 1 and redraws, and receivers are told to hide the collected-by
		 // notice.
		 if(requestCode == 2013 && resultCode == 2012 ) {			 
		     com.renrato.android.log.Log.getLogger().error("执行好了");
		     try {
		    	 adapter1.setNewIdentityInfos(MingxinpianApp.dbUtils.findAll(IdentityInfo.class,
                         WhereBuilder.b("isNew", "=", 1)));
                 adapter1.notifyDataSetChanged();
                 Intent intent = new Intent("intent_receive_collected_notify");
                 intent.putExtra("show_collected_by_noti", false);
                 sendBroadcast(intent);
			 } catch (DbException e) {
				 e.printStackTrace();
			 }			 
		 }
	 }	
	 
	 /**
	  * The PinYin title for the name is used only if it is exactly one upper-case letter from A to
	  * Z. Anything else, such as a lower-case letter, a digit or a longer string, becomes "#".
	  */
	 private void getSortFristName(Temper temper) {
	 		String sortString = PinYin.getTitleFromName(temper.getName());
	 		if (sortString.matches("[A-Z]")) {
	 			temper.setSortLetters(sortString);
	 		} else {
	 			temper.setSortLetters("#");
	 		}
	 	}
	 
	 /**
	  * Called from pool threads, so the view work is posted to the UI thread.
	  */
	 private void finishLoading(final boolean refresh, final ProgressDialog dialog) {
	 	runOnUiThread(new Runnable() {
	 		@Override
	 		public void run() {
	 			if(refresh) {
	 				collectUsersListView.onRefreshComplete();
	 				collectUsersListView.setmEnablePullLoad(false);
	 			}
	 			if(dialog != null && dialog.isShowing()) {
	 				dialog.dismiss();
	 			}
	 		}
	 	});
	 }

	 @Override
	    public void onRefresh() {
	        // A pull-down reloads with refresh set.
	        getData(true,false);
	 }

	    @Override
	    public void onMore() {
	    }

	 
	 /**
	  * Orders sort letters with "@" first, "#" last and the rest by String order. Example: "#"
	  * against "B" gives 1, so "B" comes first. Equal letters give 0, and because Collections.sort
	  * is stable, entries with the same letter keep the server's order.
	  */
	 class PinyinComparator implements
				Comparator<Temper> {

			@Override
			public int compare(Temper o1, Temper o2) {
				if (o1.getSortLetters().equals(o2.getSortLetters()))
					return 0;
				if (o1.getSortLetters().equals("@") || o2.getSortLetters().equals("#"))
					return -1;
				else if (o1.getSortLetters().equals("#") || o2.getSortLetters().equals("@"))
					return 1;
				else 
					return o1.getSortLetters().compareTo(o2.getSortLetters());
			}		
	 }
	 
	 /**
	  * Adapter for the collect list; it refreshes the letter index each time its data changes.
	  */
	 private class RelationAdapter extends BaseAdapter {
	    	private HashMap<String, Integer> alphaIndexer;
	        private List<Temper> identityInfos;
	        /**
	         * Stores the given list itself, so later changes to that list appear after the next
	         * notify.
	         */
	        private void setIdentityInfos(List<Temper> identityInfos) {
               this.identityInfos = identityInfos;
               notifyDataSetChanged();
	        }
	        
	        @Override
	        public void notifyDataSetChanged() {
	        	if(letterListView != null) {
	        		letterListView.setOffset(0);
	        		letterListView.setItems(identityInfos);
	        		alphaIndexer = letterListView.getAlphaIndexer();
	        	}
	        	super.notifyDataSetChanged();
	        }

			@Override
			public int getCount() {
				// A null list counts as empty, so the list can be shown before the first load.
				return identityInfos == null ? 0 :identityInfos.size();
			}

			@Override
			public Object getItem(int position) {		
				return identityInfos.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
			
			/**
			 * The letter header appears only on the row whose position the letter view gives for
			 * that letter. It is hidden on every other row and for any letter the view lacks (-1).
			 * Example: if "B" maps to 3, row 3 shows "B" and rows 4 and 5 with "B" do not.
			 */
			private void showAlpha(String lettery, TextView alpha, final int position) {
				Integer alphaIndex = letterListView.getAlphaPosition(lettery);
				if (alphaIndex != -1) {
					if (alphaIndex != position) {
						alpha.setVisibility(View.GONE);
					} else {
						alpha.setText(lettery);
						alpha.setVisibility(View.VISIBLE);
					}
				} else {
					alpha.setVisibility(View.GONE);
				}
			}

			@Override
			public View getView(final int position, View contentView, ViewGroup parent) {
				RelationViewHolder holder;
				// New rows create a holder. Recycled rows must carry their RelationViewHolder as
				// tag for the cast to work.
				if (contentView == null) {
					holder = new RelationViewHolder(CollectActivity.this);
					contentView = holder.view;
				} else {
					holder = (RelationViewHolder) contentView.getTag();
				}
				final Temper identityInfo = identityInfos.get(position);
				MingxinpianApp.getFinalBitmap().display(holder.logo,
						identityInfo.getLogo(), MingxinpianApp.identityDefluat,
						MingxinpianApp.identityDefluat);
				showAlpha(identityInfo.getSortLetters(), holder.zimuId, position);
				holder.userNameTextView.setText(identityInfo.getName());
				String aboutContent = identityInfo.getContent();
				// An empty or null about text hides its line, so a recycled row does not show a
				// stale value.
				if (TextUtils.isEmpty(aboutContent)) {
					holder.aboutMe.setVisibility(View.GONE);
				} else {
					holder.aboutMe.setVisibility(View.VISIBLE);
					holder.aboutMe.setText(aboutContent);
				}
				// A long press offers removal and a tap opens the card for this identity.
				holder.collectItemLayout.setOnLongClickListener(new CollectFriendsItemClick(
						identityInfo));
				holder.collectItemLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CardViewActivity.startCardViewActivity(CollectActivity.this.context,
		                        String.valueOf(identityInfo.getIdentityId()), false, null, null, null);
							
					}
				});
				return contentView;
			}

	 }	 
	 
	 /**
	  * Each row gets its own listener holding that row's Temper.
	  */
	 class CollectFriendsItemClick implements View.OnLongClickListener {	
			private Temper temper;			
			public CollectFriendsItemClick(Temper temper) {
				this.temper = temper;				
			}

			@Override
			public boolean onLongClick(View v) {
				String[] items = TextUtil.getDeleteFriendOptions(temper.getName());
				new AlertDialog.Builder(CollectActivity.this).setItems(
						items, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the first option, index 0, does anything; it removes the
								// friend.
								switch (which) {
								case 0:
									// A new remove is ignored while the previous one is still
									// running.
									if (removeFriendTask != null
											&& removeFriendTask.getStatus() == AsyncTask.Status.RUNNING) {
										return;
									}
									removeFriendTask = new RemoveFriendTask(CollectActivity.this, temper,
											localization.getLanguage("removing")) {
										@Override
										protected void onExecuteOk() {
											super.onExecuteOk();
											// On failure a connection error toast is shown.
											if (!isSuccess()) 
												WidgetUtil.ToastMessage(CollectActivity.this, R.string.connection_error);	
										};
									};
									// Any exception from execute is swallowed, and the task is
									// registered in finally so onDestroy can still cancel it.
									try {
										removeFriendTask.execute(new Void[] {});
									} catch (Exception e) {									
									} finally {	
									   taskManager.addTask(removeFriendTask);								
									}
									break;							
								}
							}
						})				
						.create().show();
				return true;
			}

		}
	 
	 /**
	  * Static holder with no reference to the activity. It is read and written from click
	  * handlers, the receiver and runOnUiThread blocks, all on the UI thread.
	  */
	 private static class EventStateHolder {
			private int eventState;

			public void setEventState(int eventState) {
				this.eventState = eventState;
			}

			public int getEventState() {
				return eventState;
			}

		}
}
