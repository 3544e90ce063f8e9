/*
 * Uploads a photographed business card to a recognition service and turns the vCard text it
 * returns into a VcardEntity. The singleton's upload wraps its arguments in a fresh
 * UpLoadUtilsEntity. That object saves the bitmap to a local file, posts the file with FinalHttp,
 * and on success writes the response to a temporary file so the cardme VCardEngine can parse it
 * field by field. On every path the progress dialog is dismissed if it is showing, and the
 * callback then gets succeed with the filled entity, or feild on an HTTP or parsing failure.
 */
package com.renrato.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.renrato.android.download.FileCache;
import com.renrato.android.model.VcardEntity;

import net.sourceforge.cardme.engine.VCardEngine;
import net.sourceforge.cardme.vcard.VCard;
import net.sourceforge.cardme.vcard.features.AddressFeature;
import net.sourceforge.cardme.vcard.features.EmailFeature;
import net.sourceforge.cardme.vcard.features.FormattedNameFeature;
import net.sourceforge.cardme.vcard.features.OrganizationFeature;
import net.sourceforge.cardme.vcard.features.TelephoneFeature;
import net.sourceforge.cardme.vcard.features.TitleFeature;
import net.sourceforge.cardme.vcard.features.URLFeature;
import net.sourceforge.cardme.vcard.types.parameters.TelephoneParameterType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.FileEntity;

public class UpdateBitmap {

	/**
	 * 实例自己，单例模式
	 */
	private static UpdateBitmap uploadUtils = new UpdateBitmap();
	/**
	 * Base endpoint only; upload appends the query parameters and the image's byte length.
	 */
	public static String ACTION_URL = "http://bcr2.intsig.net/BCRService/BCR_VCF2";

	private UpdateBitmap() {
	}

	public static UpdateBitmap getInstance() {
		return uploadUtils;
	}

	/**
	 * 上传名片
	 * 
	 * @param context
	 * @param bitmap
	 */
	public void upload(Context context, Bitmap bitmap,
			UploadCallBack uploadCallBack, ProgressDialog taskDialog) {
		// A new entity per call keeps the listener and dialog of concurrent uploads apart.
		UpLoadUtilsEntity uploadUtils = new UpLoadUtilsEntity(context, bitmap,
				uploadCallBack, taskDialog);
		uploadUtils.upload();
	}

	/**
	 * Receives the outcome of one upload: succeed with the parsed card, or feild when the request,
	 * the write or the parse fails.
	 */
	public interface UploadCallBack {
		void succeed(VcardEntity vcardEntity);

		void feild();
	};

	public class UpLoadUtilsEntity {
		/**
		 * Thirty seconds in milliseconds (30 * 1000 = 30000).
		 */
		public static final int CONNECTION_TIME_OUT = 30*1000;
		private Context context;
		private Bitmap bitmap;
		private UploadCallBack listener;
		private ProgressDialog taskDialog;

		public UpLoadUtilsEntity(Context context, Bitmap bitmap,
				UploadCallBack listener, ProgressDialog taskDialog) {
			this.context = context;
			this.bitmap = bitmap;
			this.listener = listener;
			this.taskDialog = taskDialog;
		}

		public void upload() {
			FinalHttp finalHttp = new FinalHttp();
			// The bitmap must be written to disk first, because both the request body and the size
			// parameter are read from that file.
			String url = ImageUtil.bitmapToLocal(bitmap);
			File file = new File(url);
			// The size parameter is the saved file's length in bytes, so a 48213-byte image gives
			// size=48213.
			String actionUrl = ACTION_URL
					+ "?user=user@mail.example&pass=YOUR_PASSWORD&lang=15&size="
					+ file.length();
			// The body is the raw file bytes labelled image/jpg, not a multipart form.
			FileEntity fileEntity = new FileEntity(file, "image/jpg");
			finalHttp.post(actionUrl, fileEntity, null,
					new AjaxCallBack<String>() {
						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onSuccess(String t) {
							super.onSuccess(t);
							Log.e("onSuccess", "," + t);
							File tempFile = null ;
							try {
								// VCardEngine parses from a File here, so the response text is
								// first stored as a temporary card file.
								String path = FileCache.getInstance()
										.createTempFile(FileCache.FileEnum.CARD);
								tempFile = new File(path);
								FileOutputStream fios = new FileOutputStream(
										path);
								OutputStreamWriter os = new OutputStreamWriter(
										fios);
								BufferedWriter out = new BufferedWriter(os);
								// Closing in finally flushes the writer, so the file is complete
								// before it is parsed.
								try {
									out.write(t);
								} finally {
									out.close();
								}
								VcardEntity vcard = new VcardEntity();
								VCardEngine cardEngine = new VCardEngine();
								// A parse error throws and is handled by the catch below, which
								// reports feild.
								VCard vcardInstance = cardEngine.parse(tempFile);
								// 姓名
								FormattedNameFeature formattedNameFeature = vcardInstance
										.getFormattedName();
								// Each feature is null-checked, so a card missing a field leaves
								// that property of the entity unset.
								if (formattedNameFeature != null) {
									String name = formattedNameFeature
											.getFormattedName();
									vcard.setName(name);
								}
								// 职位
								TitleFeature titleFeature = vcardInstance
										.getTitle();
								if (titleFeature != null) {
									String position = titleFeature.getTitle();
									vcard.setPosition(position);
								}
								// 公司
								OrganizationFeature organizationFeature = vcardInstance
										.getOrganizations();
								if (organizationFeature != null) {
									Iterator<String> companyIterator = organizationFeature
											.getOrganizations();
									// Only the first organization is kept.
									if (companyIterator != null
											&& companyIterator.hasNext()) {
										String company = companyIterator.next();
										vcard.setCompany(company);
									}
								}
								// 地址
								Iterator<AddressFeature> addressFeature = vcardInstance
										.getAddresses();
								// Only the first address is used; locality and street are joined
								// with no separator and a missing part becomes empty, so "Beijing"
								// and "1 Main St" give "Beijing1 Main St".
								if (addressFeature != null && 0 == 0
										&& addressFeature.hasNext()) {
									AddressFeature next = addressFeature.next();
									String locality = (next.getLocality() == null ? ""
											: next.getLocality())
											+ (next.getStreetAddress() == null ? ""
													: next.getStreetAddress());
									vcard.setAddress(locality);
								}
								// 网址
								Iterator<URLFeature> urlFeatures = vcardInstance
										.getURLs();
								// Only the first URL is kept, stored through its toString form.
								if (urlFeatures != null
										&& urlFeatures.hasNext()) {
									String media = urlFeatures.next().getURL()
											.toString();
									vcard.setWebUrl(media);
								}
								// 邮箱
								Iterator<EmailFeature> email = vcardInstance
										.getEmails();
								if (email != null && email.hasNext()) {
									String emailResult = email.next().getEmail();
									vcard.setEmail(emailResult);
								}
								// 电话
								Iterator<TelephoneFeature> telephoneNumbers = vcardInstance
										.getTelephoneNumbers();
								// Every number is inspected, so when several match the same type
								// the last one overwrites the earlier ones.
								if (telephoneNumbers != null) {
									while (telephoneNumbers.hasNext()) {
										TelephoneFeature telephoneFeature = telephoneNumbers
												.next();
										Iterator<TelephoneParameterType> telephoneParameterTypes = telephoneFeature
												.getTelephoneParameterTypes();
										if (telephoneParameterTypes != null) {
											// The parameter types are joined with trailing commas,
											// for example "CELL,VOICE,", so the checks below are
											// substring tests.
											StringBuffer stringBuffer = new StringBuffer();
											while (telephoneParameterTypes
													.hasNext()) {
												TelephoneParameterType next = telephoneParameterTypes
														.next();
												String type = next.getType();
												stringBuffer.append(type);
												stringBuffer.append(",");
											}
											String brand = stringBuffer.toString();
											// 移动语音电话
											if (brand.contains("CELL")
													&& brand.contains("VOICE")) {
												// Everything but digits, plus signs and parentheses
												// is stripped and a leading +86 dropped: "+86
												// 138-0000-0000" becomes "+8613800000000" and then
												// "13800000000".
												String telePhone = telephoneFeature
														.getTelephone()
														.replaceAll(
																"[^0-9\\+\\(\\)]",
																"");
												if (telePhone
														.startsWith("+86")) {
													telePhone = telePhone
															.substring(3);
												}
												vcard.setTelePhone(telePhone);
											} else if (brand.contains("WORK")
													&& brand.contains("VOICE")) {
												String telePhone = telephoneFeature
														.getTelephone()
														.replaceAll(
																"[^0-9\\+\\(\\)]",
																"");
												if (telePhone
														.startsWith("+86")) {
													telePhone = telePhone
															.substring(3);
												}
												vcard.setWorkPhone(telePhone);
											}
										}
									}
								}
								// The dialog is closed before the callback runs, and the field is
								// cleared so later paths skip it.
								if (taskDialog != null && taskDialog.isShowing()) {
									taskDialog.dismiss();
									taskDialog = null;
								}
								if (tempFile.exists()) {
									tempFile.delete();
								}
								if (listener != null) {
									listener.succeed(vcard);
								}
							} catch (Exception e) {
								// Any failure while writing or parsing lands here: the temp file
								// is removed, the dialog closed, and feild reported.
								e.printStackTrace();
								if (tempFile != null && tempFile.exists()) {
									tempFile.delete();
								}
								if (taskDialog != null && taskDialog.isShowing()) {
									taskDialog.dismiss();
									taskDialog = null;
								}
								if (listener != null) {
									listener.feild();
								}
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							Log.e("tag", strMsg + ",");
							if (taskDialog != null && taskDialog.isShowing()) {
								taskDialog.dismiss();
								taskDialog = null;
							}
							if (listener != null) {
								listener.feild();
							}
						}
					});
		}
	}
}
