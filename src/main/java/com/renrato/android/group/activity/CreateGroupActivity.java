/*
 * Screen for creating a new circle or editing an existing one. startCreateCircleActivity opens it
 * for a result and stores the mode and the entity in static fields that ensureUi reads later, so
 * that call must come before the activity is built. ensureUi fills the form and sets up a type
 * wheel; each wheel pick updates the current type ID and the title bubble. Tapping the image area
 * offers camera or album, and the picked bitmap is previewed and uploaded, with the returned link
 * kept in imageUrlPath. Saving posts the name, logo link and type ID to the create or update
 * endpoint, stores the parsed circle in the local database and finishes with that circle as the
 * result.
 */
package com.renrato.android.group.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.PickBitmapActivity;
import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.edit.load.CreateNewsCardUtils;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.group.utils.CommonUtils;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.android.widget.OnBitmapPickedListener;
import com.renrato.error.BaseException;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import net.tsz.afinal.http.AjaxParams;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * Create group and edit group activity.
 */
public class CreateGroupActivity extends BaseActivity { 
	
	/**
	 * 
	 * @param context
	 * @param edit true:edit page,false:create page
	 * @param circleEntity 
	 */
	public   static void startCreateCircleActivity(Activity context,boolean edit,CircleEntity circleEntity){
		Intent intent=new Intent(context,CreateGroupActivity.class);
		// Mode and entity go into static fields rather than the intent, so every instance shares
		// them and sees the last values passed here. circleEntity must be non-null when edit is
		// true, because ensureUi reads it without a check.
		isEdit=edit;
		CreateGroupActivity.circleEntity=circleEntity;
		// Request code 15. The screen answers with result code 16 after a create and 17 after an
		// edit, each time carrying the circle under "create_circle_info".
		context.startActivityForResult(intent, 15);
	}
	private  static CircleEntity circleEntity;
	private  static boolean isEdit;
	private ImageView avanterView;
	private FrameLayout avanterLayout;
	private TextView groupAvantarName;
	private EditText groupName;
	private TextView groupType;
	private TextView groupTypeTitle;
	private TextView groupTypeSign;
	private String [] typeValues;
	private String [] typeIDs;
	/**
	 * Stays null until the wheel moves, so setCircleTitle shows the third string from
	 * getTitleAndSign as the type label instead.
	 */
	private String mCurValue;
	/**
	 * Starts as "Work", so a create saved without touching the wheel sends "Work" as
	 * memberInfoTag.
	 */
	private String mCurID="Work";
	private WheelView wheelType;
	private  RelativeLayout itemTypeLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		avanterView=(ImageView)findViewById(R.id.group_avantar_view);
		avanterLayout=(FrameLayout)findViewById(R.id.image_layout);
		groupAvantarName=(TextView)findViewById(R.id.group_avantar_name);
		groupName=(EditText)findViewById(R.id.group_name);
		groupType=(TextView)findViewById(R.id.group_type);
		groupTypeTitle=(TextView)findViewById(R.id.group_type_title);
		groupTypeSign=(TextView)findViewById(R.id.group_type_sign);
		itemTypeLayout=(RelativeLayout)findViewById(R.id.circle_item_type_layout);
		
		itemTypeLayout.setOnClickListener(itemTypeOnclickListener);
		avanterLayout.setOnClickListener(takePhotoClickListener);
		setLeftAction(R.drawable.title_back_action, new View.OnClickListener() {
					public void onClick(View arg0) {
						finish();
					}
				});
		setRightButtonAction("保存", onSaveClickListener);
		//初始化id与名称
		typeValues=CommonUtils.typeValues;
        typeIDs=CommonUtils.typeIDs;
        wheelType=(WheelView) findViewById(R.id.single_wheel_select);
        ArrayWheelAdapter<String> unitsAdapter = new ArrayWheelAdapter<String>(
                this , typeValues);
        wheelType.setViewAdapter(unitsAdapter);
        
		wheelType.addChangingListener(new OnWheelChangedListener() {

			// On each wheel move, the label and the ID at the new index become current and the
			// bubble is redrawn. For example, moving to index 2 makes typeIDs[2] the memberInfoTag
			// sent on save.
			public void onChanged(WheelView wheel, int oldValue,
					int newValue) {
				//气泡上的文字改变
				mCurValue=typeValues[newValue];
				mCurID=typeIDs[newValue];
				setCircleTitle(mCurValue,CommonUtils.getTitleAndSign(mCurID));
			}
		});
		
		// Create mode and edit mode with an empty tag both preselect "Work", while edit mode with
		// a tag preselects that tag. findValue gives -1 when a tag is not in typeIDs.
		if(!isEdit){//默认
			setCircleTitle(mCurValue,CommonUtils.getTitleAndSign("Work"));
			wheelType.setCurrentItem(findValue("Work"));
		}else{
			String tag=circleEntity.getMemberInfoTag();
			if(!TextUtils.isEmpty(tag)){
				setCircleTitle(mCurValue,CommonUtils.getTitleAndSign(circleEntity.getMemberInfoTag()));
				wheelType.setCurrentItem(findValue(circleEntity.getMemberInfoTag()));	
			}else{
				setCircleTitle(mCurValue,CommonUtils.getTitleAndSign("Work"));
				wheelType.setCurrentItem(findValue("Work"));
			}

			groupName.setText(circleEntity.getNatural_name());
			// Puts the cursor after the last character of the prefilled name.
			Selection.setSelection(groupName.getText(),groupName.length());
			String circleIcon=circleEntity.getLogo();
			// An existing logo URL is loaded into the avatar view and the placeholder label is
			// hidden.
			if(!TextUtils.isEmpty(circleIcon)){//有图像
				groupAvantarName.setVisibility(View.GONE);
				MingxinpianApp.getFinalBitmap().display(avanterView, circleIcon);
			}else{//没图像
				groupAvantarName.setVisibility(View.VISIBLE);
			}
		}
		//默认隐藏
		wheelType.setVisibility(View.GONE);
	}
	/**
	 * 设置气泡文字
	 * @param type
	 * @param strs
	 */
	public void setCircleTitle(String type,String[] strs) {
		// strs must hold at least three entries: the title, the sign, and a fallback label that is
		// used when type is empty.
		groupTypeTitle.setText(strs[0]);
		groupTypeSign.setText(strs[1]);
		if(!TextUtils.isEmpty(type)){
			groupType.setText(type);
		}else{
			groupType.setText(strs[2]);
		}
	}
	private  View.OnClickListener itemTypeOnclickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only shows the wheel; nothing in this class hides it again once it is visible.
			if(wheelType.getVisibility()==View.GONE){
				wheelType.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * 根据id找到他在数组的哪个位置
	 * @param value
	 * @return
	 */
	private int findValue(String value){
		List<String> mList=Arrays.asList(typeIDs);
		// Linear search of the IDs; gives the index of the first match, or -1 if there is none.
		int rtnValue=mList.indexOf(value);
		return rtnValue;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected int getLayout() {
		return R.layout.create_group_activity;
	}

	@Override
	protected String getActivityTitle() {
		// The title key depends on the static mode flag set by startCreateCircleActivity.
		return isEdit?localization.getLanguage("edit_group_activity_title"):localization.getLanguage("create_group_activity_title");
	}
	
	//选取图片监听
	private View.OnClickListener  takePhotoClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(MingxinpianApp.getLocalization().getLanguage("select_image"));
			builder.setItems(new String[] {MingxinpianApp.getLocalization().getLanguage("get_image_by_camra"), MingxinpianApp.getLocalization().getLanguage("get_image_by_album") },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which is the tapped item's index, 0 for the camera entry and 1 for
							// the album entry, and it is passed on as the picker action.
							startPickBitmapActivity(context,which, onBitmapPicked,true);
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
		}
	};
	/**
	 *保存监听
	 */
	private View.OnClickListener onSaveClickListener =new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The name is trimmed, so a name made only of spaces fails the empty check and shows a
			// toast.
			final String circleName=groupName.getText().toString().trim();
			if(TextUtils.isEmpty(circleName)){
				WidgetUtil.ToastMessage(context, "活动名称不能为空");
			}else if(!isEdit){
				//调用新建活动接口
				AjaxParams params=new AjaxParams();
				params.put("naturalName", circleName);
				// imageUrlPath is null if no image was picked or if the upload has not answered
				// yet.
				params.put("logo", imageUrlPath);
				params.put("memberInfoTag", mCurID);
				BaseHttpExcutor httpExcutor=new BaseHttpExcutor(new BaseTask(){
					@Override
					public void onSuccess(String result,ProgressDialog dialog) throws BaseException {
						super.onSuccess(result,dialog);
						ObjectMapper objectMapper = ParserUtil.getParserMapper();
						try {
							// The reply body is parsed as the created circle. A parse or database
							// error is rethrown as BaseException and the screen stays open.
							CircleEntity circleEntity = objectMapper.readValue(result,CircleEntity.class);
							//存入数据库
							circleEntity.setNewCircle(true);
							MingxinpianApp.dbUtils.save(circleEntity);
							//得到结果
							Intent intent=new Intent();
							intent.putExtra("create_circle_info", circleEntity);
							setResult(16,intent);
							finish();
						} catch (Exception e) {
							e.printStackTrace();
							throw new BaseException(e);
						}	
					}
					
				}, localization.getLanguage("processing"), null,true);
				httpExcutor.exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.CREATE_CIRCLE), params);
			}else{//编辑
				AjaxParams params=new AjaxParams();
				params.put("id", String.valueOf(circleEntity.getId()));
				params.put("naturalName", circleName);
				// The logo parameter is sent only when an image was uploaded on this screen;
				// otherwise it is left out.
				if(!TextUtils.isEmpty(imageUrlPath)){//所改变过图片
					params.put("logo", imageUrlPath);
				}
				params.put("memberInfoTag", mCurID);
				BaseHttpExcutor httpExcutor=new BaseHttpExcutor(new BaseTask(){
					@Override
					public void onSuccess(String result,ProgressDialog dialog) throws BaseException {
						super.onSuccess(result,dialog);
						ObjectMapper objectMapper = ParserUtil.getParserMapper();
						try {
							CircleEntity circleEntity1 = objectMapper.readValue(result,CircleEntity.class);
							// Server values overwrite the static entity, which is the same object
							// the caller passed in, so the caller's copy changes too. A null parse
							// result leaves the entity as it is, and it is still written to the
							// database by id.
							if(circleEntity1!=null){
								//更新实体类
								circleEntity.setLogo(circleEntity1.getLogo());
								circleEntity.setNatural_name(circleEntity1.getNatural_name());
								circleEntity.setMemberInfoTag(circleEntity1.getMemberInfoTag());
							}
							//更新
							MingxinpianApp.dbUtils.update(circleEntity, WhereBuilder.b("id","=", String.valueOf(circleEntity.getId())));
							//得到结果
							Intent intent=new Intent();
							//修改后的实体
							intent.putExtra("create_circle_info", circleEntity);
							setResult(17,intent);
							finish();
						} catch (Exception e) {
							e.printStackTrace();
							throw new BaseException(e);
						}	
					}			
				}, localization.getLanguage("processing"), null,true);
				httpExcutor.exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.UPDATE_CIRCLE), params);
			}
		}
	};
	//选取照片返回处理
	private String imageUrlPath;
	private OnBitmapPickedListener onBitmapPicked = new OnBitmapPickedListener() {

		public void onPicked(Bitmap bitmap) {
			// A null bitmap shows the placeholder label again and uploads nothing.
			if (bitmap != null) {
				groupAvantarName.setVisibility(View.GONE);
				avanterView.setImageBitmap(bitmap);
				// The preview appears before the upload finishes. A failed upload leaves
				// imageUrlPath unchanged, because feid does nothing.
				updateImage(context,bitmap, new CreateNewsCardUtils.BitmapUpdateListener(){
					@Override
					public void success(String path) {
						//保存图片路径
						imageUrlPath=path;
						
					}
					@Override
					public void feid() {
					}
				});
			} else {
				groupAvantarName.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * OnBitmapPickedListener
	 * @param onBitmapPicked
 	 * @param needCrop 
	 */
	public static void startPickBitmapActivity(Context context, int action, final OnBitmapPickedListener onBitmapPicked, boolean needCrop) {

		// The callback is a static slot on PickBitmapActivity, so only one pick request can be
		// pending. It clears itself after the first selection, so later picks do not reach this
		// listener.
		PickBitmapActivity.setSelectPhotoCallBack(new PickBitmapActivity.SelectPhotoCallBack() {

			public void select(Bitmap bitmap) {
				if (onBitmapPicked != null) {
					onBitmapPicked.onPicked(bitmap);
				}
				PickBitmapActivity.setSelectPhotoCallBack(null);
			}
		});

		Intent intent = new Intent(context, PickBitmapActivity.class);
		intent.putExtra("PickBitmapActivity.INTENT_ACTION", action);
		// needCrop is stored under the "INTENT_NO_CROP" key exactly as passed.
		intent.putExtra("INTENT_NO_CROP", needCrop);
		context.startActivity(intent);
	}

	/**
	 * 上传图片
	 * 
	 * @param bitmap
	 */
	public static void updateImage(Context context, Bitmap bitmap, final CreateNewsCardUtils.BitmapUpdateListener listener) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The bitmap is encoded in memory as a JPEG at quality 100 and posted as the "image"
		// stream.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);

		byte[] data = os.toByteArray();
		ByteArrayInputStream is = new ByteArrayInputStream(data);

		AjaxParams params = new AjaxParams();
		params.put("image", is);

		BaseHttpExcutor httpExcutor = new BaseHttpExcutor(new BaseTask() {
			@Override
			public void onFailure(String strMsg,ProgressDialog dialog) {
				super.onFailure(strMsg,dialog);
				if(listener!=null){
					listener.feid();
				}
			}
			@Override
			public void onSuccess(String result,ProgressDialog dialog) throws BaseException {
				super.onSuccess(result,dialog);
				String headImageUrl=null;
				try {
					// The uploaded image's URL is read from the "link" field of the JSON reply.
					headImageUrl=new JSONObject(result).getString("link");
				} catch (Exception e) {
					e.printStackTrace();
					throw new BaseException(e);
				}finally{
					// Because this runs in finally, success is called even when parsing fails,
					// with a null path in that case, before the BaseException propagates.
					if(listener!=null){
						listener.success(headImageUrl);
					}
				}
			}		
		}, MingxinpianApp.getLocalization().getLanguage("updateing"), null,true);

		httpExcutor.exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.UPLOAD_IMAGE), params);
	}
}
