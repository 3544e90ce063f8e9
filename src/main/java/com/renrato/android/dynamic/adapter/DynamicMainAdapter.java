/*
 * Binds each SpeakChildBean in the list to a recycled row, reading the header, text, counts and
 * type label from the item's SpeakResult and, for forwarded items, from the speak it forwards.
 * Click handling goes to listener objects, most of them obtained through getInstance, and each
 * clickable view carries the data its listener reads in tags. For example, views opening a speak
 * carry the speak id plus the marker 2 under R.id.circle_name_dynamic_id, and the circle label
 * carries a circle id plus 3. Because rows are reused, each branch sets text, visibility and icons
 * in both directions, so nothing from a previous item stays visible.
 */
package com.renrato.android.dynamic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.card.listener.ShareListener;
import com.renrato.android.dynamic.listener.DynamicCmmentListener;
import com.renrato.android.dynamic.listener.DynamicFaceItemListener;
import com.renrato.android.dynamic.listener.DynamicItemListener;
import com.renrato.android.dynamic.listener.InformListener;
import com.renrato.android.dynamic.listener.PreviewListener;
import com.renrato.android.dynamic.listener.PriaseListener;
import com.renrato.android.dynamic.listener.RumorDeleteListener;
import com.renrato.android.dynamic.listener.VideoListener;
import com.renrato.android.dynamic.req.SpeakChildBean;
import com.renrato.android.dynamic.req.SpeakResult;
import com.renrato.android.dynamic.view.CommentView;
import com.renrato.android.group.listener.CircleDynamicListener;
import com.renrato.android.util.DateUtil;
import com.renrato.android.util.ResourceUtil;

import java.util.List;

/**
 * 类描述：动态主页adapter
 */
public class DynamicMainAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	/**
	 * When true, every row's circle label text is blanked, whatever circle the speak belongs to.
	 */
	private boolean isCircle; // 是否是圈子动态

	private List<SpeakChildBean> speakDatas;

	private ShareListener shareListener;

	private DynamicCmmentListener dynamicCmmentListener;

	private InformListener informListener;
	private PriaseListener priaseListener;
	private RumorDeleteListener rumorDeleteListener;
	private DynamicFaceItemListener faceItemListener;
	private DynamicItemListener dynamicItemListener;
	private PreviewListener previewListener;
	private VideoListener videoListener;

	private CircleDynamicListener circleDynamicListener;

	private DynamicCmmentListener.DynamicCommentCallBack commentCallBack;

	/**
	 * The list is kept by reference, so later changes the caller makes to it appear after
	 * notifyDataSetChanged. The comment callback is shared by the new DynamicCmmentListener and
	 * every expanded CommentView.
	 */
	public DynamicMainAdapter(Context cxt, List<SpeakChildBean> speakDatas,
			ShareListener shareListener, DynamicCmmentListener.DynamicCommentCallBack commentCallBack,
			boolean isCircle) {
		inflater = LayoutInflater.from(cxt);
		this.isCircle = isCircle;
		informListener = InformListener.getInstance();
		priaseListener = PriaseListener.getInstance();
		rumorDeleteListener = RumorDeleteListener.getInstance();
		circleDynamicListener = CircleDynamicListener.getInstance();
		this.speakDatas = speakDatas;
		this.shareListener = shareListener;
		this.commentCallBack = commentCallBack;
		dynamicCmmentListener = new DynamicCmmentListener(commentCallBack);
		dynamicItemListener = DynamicItemListener.getInstance();
		previewListener = PreviewListener.getInstance();
		videoListener = VideoListener.getInstance();
		faceItemListener = DynamicFaceItemListener.getInstance();
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so getItem, which does not check for null, is only reached
		// for existing positions.
		return speakDatas != null ? speakDatas.size() : 0;
	}

	@Override
	public SpeakChildBean getItem(int position) {
		return speakDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View converview, ViewGroup parent) {
		View result;
		if (converview == null) {
			result = inflater.inflate(R.layout.dynamic_main_item, null);
		} else {
			result = converview;
		}
		//整体部分
		final LinearLayout layout = (LinearLayout) result.findViewById(R.id.in_item_rumor_layout);
		RelativeLayout headLayout = (RelativeLayout) result.findViewById(R.id.message_item_dynamic_head_layout);
		LinearLayout typeLayout  =  (LinearLayout) result.findViewById(R.id.message_item_dynamic_type_layout);
		//头部信息
		ImageView headView = (ImageView) result.findViewById(R.id.message_item_dynamic_headview);
		TextView dateTv =(TextView) result.findViewById(R.id.message_item_dynamic_date);
		TextView nameTv = (TextView) result.findViewById(R.id.message_item_dynamic_name);
		TextView shareNameTv  =(TextView) result.findViewById(R.id.message_item_dynamic_share_name);
		TextView shareContentTv = (TextView) result.findViewById(R.id.message_item_dynamic_share_content);
		
		TextView circleName = (TextView) result.findViewById(R.id.message_item_dynamic_circle_name);
		//中间部分
		TextView dynamicContentType=(TextView) result.findViewById(R.id.message_item_dynamic_left);
		TextView dynamicContent = (TextView) result
				.findViewById(R.id.message_item_dynamic_content);
		TextView dynamicTypeCount = (TextView) result
				.findViewById(R.id.message_item_dynamic_type_count);
		ImageView typeIcon = (ImageView) result.findViewById(R.id.message_item_dynamic_type_icon);
		RelativeLayout dynamicType = (RelativeLayout) result.findViewById(R.id.message_item_dynamic_type);
		
		//底部信息
		ImageView shareBt =(ImageView) result.findViewById(R.id.message_item_dynamic_share);
		
		RelativeLayout collectBt = (RelativeLayout) result.findViewById(R.id.message_item_dynamic_collect);
		TextView collectCount = (TextView) result.findViewById(R.id.message_item_dynamic_collect_count);
		ImageView collectIcon = (ImageView) result.findViewById(R.id.message_item_dynamic_collect_icon);
		
		RelativeLayout commentBt = (RelativeLayout) result.findViewById(R.id.message_item_dynamic_comment);
		TextView commenCount = (TextView) result.findViewById(R.id.message_item_dynamic_comment_count);
		ImageView commentIcon = (ImageView) result.findViewById(R.id.message_item_dynamic_comment_icon);
		
		ImageView deleteBt = (ImageView) result.findViewById(R.id.message_item_dynamic_delete);
		
		CommentView commentView = (CommentView) result.findViewById(R.id.message_item_dynamic_comment_layout);

		// getSpeak is used without a null check. shareContentBean is the forwarded speak and may
		// be null. shareContent is this item's own text, which becomes the forwarder's remark in
		// the forwarded branches and the main text for a plain speak.
		SpeakChildBean bean = getItem(position);
		SpeakResult contentBean = bean.getSpeak();
		SpeakResult shareContentBean=contentBean.getForwardSpeak();
		String shareContent=contentBean.getContent();

		// Only selected items show the inline comment area; the position and callback let the
		// CommentView report back for this row.
		if (bean.isSelect()) {
			commentView.setVisibility(View.VISIBLE);
			commentView.setContent(bean, position, commentCallBack);
		} else {
			commentView.setVisibility(View.GONE);
		}

		// The plain tag holds the SpeakResult and the keyed tag holds the row position, and
		// ShareListener reads both.
		shareBt.setTag(contentBean);
		shareBt.setTag(R.id.my_card_adapter_share_position, position);
		shareBt.setOnClickListener(shareListener);

		collectBt.setTag(bean);
		collectBt.setOnClickListener(priaseListener);
		
		// The label is filled with the formatted circle name only outside circle mode and only
		// when circleId is non-zero; otherwise it is cleared so a reused row shows nothing.
		if(isCircle){
			circleName.setText("");
		}else{

			if(contentBean.getCircleId()==0){
				circleName.setText("");
			}else{
				circleName.setText(String.format(ResourceUtil.getString(R.string.dynamic_main_item_circle_name), contentBean.getCircleName()));
			}
		}
		deleteBt.setTag(bean);
		deleteBt.setOnClickListener(rumorDeleteListener);
		
		dateTv.setText(DateUtil.getCommentTime(contentBean.getCreateTime()));
		MingxinpianApp.getFinalBitmap().display(headView, contentBean.getIdentityLogo());
		nameTv.setText(contentBean.getIdentityName());
		// The item kind is chosen from the ids in order: a non-zero forwardId is a forwarded
		// speak, then forwardPersonId, then forwardCircleId, and otherwise a plain speak. In this
		// branch the counts and like state shown come from the forwarded speak, not from the
		// forwarding item.
		if(contentBean.getForwardId()!=0){
			//分享的动态
			if(contentBean.getIdentityId()==contentBean.getFromIdentityId()){

				shareNameTv.setText(ResourceUtil.getString(R.string.dynamic_main_item_share_own_dynamic));

			}else{
				shareNameTv.setText(String.format(ResourceUtil.getString(R.string.dynamic_main_item_share_other_dynamic), contentBean.getFromIdentityName()));
			}
			if(!TextUtils.isEmpty(shareContent)){
				shareContentTv.setVisibility(View.VISIBLE);
				shareContentTv.setText(shareContent);
			}else{
				shareContentTv.setVisibility(View.GONE);
				shareContentTv.setText("");
			}
			if(shareContentBean!=null){
				
				// 多层转发时显示最初动态的内容
				SpeakResult originBean=shareContentBean.getForwardSpeak()==null?shareContentBean:shareContentBean.getForwardSpeak();
				
				if(!TextUtils.isEmpty(originBean.getContent())){
					
					dynamicContent.setVisibility(View.VISIBLE);
					dynamicContent.setText(originBean.getContent());
				}
				else{
					
					dynamicContent.setVisibility(View.GONE);
					dynamicContent.setText("");
				}
				
				// A count of zero or below shows empty text rather than "0", and likewise for
				// likes.
				if(shareContentBean.getCommentCount()>0){
					
					commenCount.setText(String.valueOf(shareContentBean.getCommentCount()));
				}
				else{
					
					commenCount.setText("");
				}
				
				if(shareContentBean.getLikeCount()>0){
					
					collectCount.setText(String.valueOf(shareContentBean.getLikeCount()));
				}
				else{
					collectCount.setText("");
				}
				
				// A positive value selects the focused icon. The else branch resets the icon so a
				// reused row does not keep a previous item's state.
				if(shareContentBean.getiHaveLike()>0){
					
					collectIcon.setImageResource(R.drawable.collect_fecus);
				}else{
					collectIcon.setImageResource(R.drawable.collect_default);
				}
			}else{
				// With no forwarded speak data, the content, both counts and the like icon are all
				// reset.
				dynamicContent.setVisibility(View.GONE);
				dynamicContent.setText("");
				commenCount.setText("");
				collectCount.setText("");
				collectIcon.setImageResource(R.drawable.collect_default);
			}
		}else{
			
			// For a forwarded identity, the other person's name is read from the forwarded speak
			// and falls back to an empty string when it is absent.
			if(contentBean.getForwardPersonId() != 0){
				
				if(contentBean.getIdentityId()==contentBean.getFromIdentityId()){
				
					shareNameTv.setText(ResourceUtil.getString(R.string.dynamic_main_item_share_own_identity));
					
				}else{	
					
					shareNameTv.setText(String.format(ResourceUtil.getString(R.string.dynamic_main_item_share_other_identity), shareContentBean !=null ? shareContentBean.getFromIdentityName() : ""));
				}
				if(!TextUtils.isEmpty(shareContent)){
					
					shareContentTv.setVisibility(View.VISIBLE);
					shareContentTv.setText(shareContent);
				}else{
					
					shareContentTv.setVisibility(View.GONE);
					shareContentTv.setText("");
				}
				
				if(shareContentBean !=null){
					if(!TextUtils.isEmpty(shareContentBean.getContent())){
						
						dynamicContent.setVisibility(View.VISIBLE);
						dynamicContent.setText(shareContentBean.getContent());
					}else{
						
						dynamicContent.setVisibility(View.GONE);
						dynamicContent.setText("");
					}
				}else{
					dynamicContent.setVisibility(View.GONE);
					dynamicContent.setText("");
				}
				
			}else if(contentBean.getForwardCircleId() !=0){
				
				// A forwarded circle uses a fixed label with no name, and the remark and content
				// follow the same rules as the identity case.
				shareNameTv.setText(ResourceUtil.getString(R.string.dynamic_main_item_share_circle_identity));
				
				if(!TextUtils.isEmpty(shareContent)){
					shareContentTv.setVisibility(View.VISIBLE);
					shareContentTv.setText(shareContent);
				}else{
					
					shareContentTv.setVisibility(View.GONE);
					shareContentTv.setText("");
				}
				
				if(shareContentBean !=null){
					
					if(!TextUtils.isEmpty(shareContentBean.getContent())){
						
						dynamicContent.setVisibility(View.VISIBLE);
						dynamicContent.setText(shareContentBean.getContent());
					}else{
						
						dynamicContent.setVisibility(View.GONE);
						dynamicContent.setText("");
					}
				}else{
					dynamicContent.setVisibility(View.GONE);
					dynamicContent.setText("");
				}
			
			}else{
				
				// For a plain speak, shareContentBean is pointed at the item itself, so the shared
				// count, like and media code below reads the item's own values.
				shareContentBean=contentBean;
				
				shareContentTv.setVisibility(View.GONE);
				shareNameTv.setText("");
				if(!TextUtils.isEmpty(shareContent)){
					
					dynamicContent.setVisibility(View.VISIBLE);
					dynamicContent.setText(shareContent);
				}else{
					
					dynamicContent.setVisibility(View.GONE);
					dynamicContent.setText("");
				}
			}
			
			// These null checks matter because in the identity and circle branches
			// shareContentBean can still be null here.
			if(shareContentBean!=null && shareContentBean.getCommentCount()>0){
				
				commenCount.setText(String.valueOf(shareContentBean.getCommentCount()));
			}
			else{
				commenCount.setText("");
			}
			
			if(shareContentBean!=null && shareContentBean.getLikeCount()>0){
				
				collectCount.setText(String.valueOf(shareContentBean.getLikeCount()));
			}
			else{
				collectCount.setText("");
			}
			
			if(shareContentBean!=null && shareContentBean.getiHaveLike()>0){
				
				collectIcon.setImageResource(R.drawable.collect_fecus);
			}else{
				collectIcon.setImageResource(R.drawable.collect_default);
			}
		}
		
		// Images take precedence over videos. For example, 3 image URLs and 1 video URL show "3".
		// The URL lists are used without null checks.
		if (shareContentBean != null) {

			if (!shareContentBean.getImageUrls().isEmpty()) {

				dynamicType.setVisibility(View.VISIBLE);
				dynamicTypeCount.setText(String.valueOf(shareContentBean
						.getImageUrls().size()));

			} else if (!shareContentBean.getVideoUrls().isEmpty()) {

				dynamicType.setVisibility(View.VISIBLE);
				dynamicTypeCount.setText(String.valueOf(shareContentBean
						.getVideoUrls().size()));
			} else {
				dynamicType.setVisibility(View.GONE);
			}
		} else {
			dynamicType.setVisibility(View.GONE);
		}
				
		// The type label comes from the item itself, not from the forwarded speak. An empty or
		// unrecognised type falls back to the same text and colour as "speak", and "person" and
		// "circle" share that colour as well.
		String type = contentBean.getContentType();
		if (!TextUtils.isEmpty(type)) {

			if (type.equals("notification")) {

				dynamicContentType.setText("公告");
				dynamicContentType.setBackgroundColor(ResourceUtil.getColor(R.color.dynamic_type_8));

			} else if (type.equals("vote")) {
				dynamicContentType.setText("投票");
				dynamicContentType.setBackgroundColor(ResourceUtil.getColor(R.color.dynamic_type_9));

			} else if (type.equals("lottery")) {
				dynamicContentType.setText("抽奖");
				dynamicContentType.setBackgroundColor(ResourceUtil.getColor(R.color.dynamic_type_10));

			} else if (type.equals("form")) {
				dynamicContentType.setText("表单");
				dynamicContentType.setBackgroundColor(ResourceUtil.getColor(R.color.dynamic_type_11));

			} else if (type.equals("fund")) {
				dynamicContentType.setText("众筹");
				dynamicContentType.setBackgroundColor(ResourceUtil.getColor(R.color.dynamic_type_12));

			} else if (type.equals("demand")) {
				dynamicContentType.setText("供需");
				dynamicContentType.setBackgroundColor(ResourceUtil.getColor(R.color.dynamic_type_4));

			} else if (type.equals("person")) {
				dynamicContentType.setText("身份");
				dynamicContentType.setBackgroundColor(ResourceUtil.getColor(R.color.dynamic_type_5));

			} else if (type.equals("circle")) {
				dynamicContentType.setText("圈子");
				dynamicContentType.setBackgroundColor(ResourceUtil.getColor(R.color.dynamic_type_5));

			} else if (type.equals("engagement")) {

				dynamicContentType.setText("约不");
				dynamicContentType.setBackgroundColor(ResourceUtil.getColor(R.color.dynamic_type_1));

			} else if (type.equals("help")) {

				dynamicContentType.setText("求助");
				dynamicContentType.setBackgroundColor(ResourceUtil.getColor(R.color.dynamic_type_2));

			} else if (type.equals("speak")) {

				dynamicContentType.setText("吐槽");
				dynamicContentType.setBackgroundColor(ResourceUtil.getColor(R.color.dynamic_type_5));

			} else if (type.equals("recruitment")) {

				dynamicContentType.setText("人才");
				dynamicContentType.setBackgroundColor(ResourceUtil.getColor(R.color.dynamic_type_6));

			} else if (type.equals("question")) {

				dynamicContentType.setText("提问");
				dynamicContentType.setBackgroundColor(ResourceUtil.getColor(R.color.dynamic_type_7));

			} else if (type.equals("like")) {

				dynamicContentType.setText("点赞");
				dynamicContentType.setBackgroundColor(ResourceUtil.getColor(R.color.dynamic_type_3));

			} else {

				dynamicContentType.setText("吐槽");
				dynamicContentType.setBackgroundColor(ResourceUtil.getColor(R.color.dynamic_type_5));

			}

		} else {

			dynamicContentType.setText("吐槽");
			dynamicContentType.setBackgroundColor(ResourceUtil.getColor(R.color.dynamic_type_5));

		}

		// The header carries the author's identity id for the face listener.
		headLayout.setTag(contentBean.getIdentityId());
		headLayout.setOnClickListener(faceItemListener);

		
		// The type area, media indicator, content text and comment button all send the same speak
		// id and marker 2 to the same listener, so they lead to the same handling.
		typeLayout.setTag(contentBean.getSpeakId());
		typeLayout.setTag(R.id.circle_name_dynamic_id, 2);
		typeLayout.setOnClickListener(circleDynamicListener);
		
		dynamicType.setTag(contentBean.getSpeakId());
		dynamicType.setTag(R.id.circle_name_dynamic_id, 2);
		dynamicType.setOnClickListener(circleDynamicListener);		
		
		dynamicContent.setTag(contentBean.getSpeakId());
		dynamicContent.setTag(R.id.circle_name_dynamic_id, 2);
		dynamicContent.setOnClickListener(circleDynamicListener);
		
		// forwardCircleId takes precedence over circleId for the label's click target. With
		// neither set, the listener is cleared so a reused row does not react with a stale tag.
		if(contentBean.getForwardCircleId()!=0){

			circleName.setTag(contentBean.getForwardCircleId());
			circleName.setTag(R.id.circle_name_dynamic_id, 3);
			circleName.setOnClickListener(circleDynamicListener);
		}else{
			
			if(contentBean.getCircleId()!=0){
				circleName.setTag(contentBean.getCircleId());
				circleName.setTag(R.id.circle_name_dynamic_id, 3);
				circleName.setOnClickListener(circleDynamicListener);
				
			}else{
				circleName.setOnClickListener(null);
			}
			
		}
		
		commentBt.setTag(contentBean.getSpeakId());
		commentBt.setTag(R.id.circle_name_dynamic_id, 2);
		commentBt.setOnClickListener(circleDynamicListener);
		
		
		return result;
	}

}
