/*
 * Shows one order for payment and lets the user pay or confirm it. onCreate posts the order id to
 * ORDER_DETAIL, and initView fills the amount and consignee fields from the parsed OrderEntity. It
 * uses the Order itself when the status is 1 and the OrderAppendInfo otherwise. The confirm button
 * either starts an Alipay task at once (status 1) or first posts the order to ORDER_CONFRIM and
 * pays after a success reply. The activity's result code makes MyOrderActivity reload its list.
 */
package com.renrato.android.setting.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.alipay.android.AlipayUtils;
import com.alipay.android.Result;
import com.renrato.android.R;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.setting.listener.CheckListener;
import com.renrato.android.setting.listener.PaymentListener;
import com.renrato.android.setting.model.PayMethod;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.Order;
import com.renrato.type.OrderAppendInfo;
import com.renrato.type.OrderEntity;
import com.renrato.type.OrderGoods;

import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class PaymentActivity extends BaseActivity {

	/**
	 * Intent extra key holding the order id, also used as the request parameter name for
	 * ORDER_DETAIL.
	 */
	public static final String ORDERID_NAME = "orderId";

	private EditText nameContent;
	private EditText mobileNumberContent;
	private EditText emailCodeContent;
	private EditText addressContent;
	private EditText commodityMoneyContent;
	private EditText expressContent;
	private EditText accountMoneyContent;
	private EditText toCopeWithContent;
	/**
	 * Read from the launching intent in ensureUi; it is null if the extra is absent.
	 */
	private String orderId;
	/**
	 * Null until the detail request succeeds; the button handler checks for that and shows a
	 * failure toast.
	 */
	private OrderEntity orderEntity;
	private Button comfirmButton;
	/**
	 * Shared by both pay-method checkboxes and asked for the chosen PayMethod when paying.
	 */
	private CheckListener checkListener;

	@Override
	protected int getLayout() {
		return R.layout.activity_payment;
	}

	@Override
	protected String getActivityTitle() {
		return "支付";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set up front so MyOrderActivity reloads its orders whenever this screen returns, paid or
		// not.
		setResult(PaymentListener.RESULTCODE);
		// 获取数据
		AjaxParams params = new AjaxParams();
		// Uses the orderId stored by ensureUi; if that has not run yet, the parameter is null.
		params.put(ORDERID_NAME, orderId);
		BaseHttpExcutor executor = new BaseHttpExcutor(new BaseTask() {
			@Override
			public void onSuccess(String result, ProgressDialog progressDialog)
					throws BaseException {
				super.onSuccess(result, progressDialog);
				try {
					// A reply that cannot be mapped to OrderEntity is rethrown as BaseException,
					// and the fields stay empty.
					orderEntity = ParserUtil.getParserMapper().readValue(
							result, OrderEntity.class);
					initView();
				} catch (Exception e) {
					e.printStackTrace();
					throw new BaseException(e);
				}
			}
		}, localization.getLanguage("waiting"), null, true);
		executor.exutorForPost(context, UrlConfig
				.getUrlPath(UrlConfig.ORDER_DETAIL), params);
	}

	private void initView() {
		if (orderEntity == null) {
			return;
		}
		Order order = orderEntity.getOrder();
		if (order == null) {
			return;
		}
		// The goods amount is shown for every status; for example 100 becomes "100.0元".
		commodityMoneyContent.setText(new StringBuilder(String.valueOf(order
				.getGoodsAmount())).append("元").toString());
		// Stays 0 when neither branch sets it, which makes the button show the confirm-order text.
		float needPayMoney = 0;
		// Status 1 takes every figure from the Order itself, uses its stored orderAmount as the
		// sum due, and locks the consignee fields.
		if (order.getOrderStatus() == 1) {
			needPayMoney = order.getOrderAmount();
			expressContent.setText(new StringBuilder("+").append(order
					.getShippingFee()).append("元").toString());
			accountMoneyContent.setText(new StringBuilder("-").append(
					order.getAccountMoney()).append("元").toString());
			toCopeWithContent.setText(new StringBuilder(String
					.valueOf(needPayMoney)).append("元").toString());
			nameContent.setText(order.getConsignee());
			// Moves the cursor to the end of the name text.
			Selection.setSelection(nameContent.getText(), nameContent.getText()
					.length());
			mobileNumberContent.setText(order.getMobile());
			emailCodeContent.setText(order.getZipcode());
			addressContent.setText(order.getAddress());
			// 如果订单处于待付款的话，则不能修改收货人信息
			mobileNumberContent.setEnabled(false);
			nameContent.setEnabled(false);
			addressContent.setEnabled(false);
			emailCodeContent.setEnabled(false);
		} else {
			// For other statuses the figures come from OrderAppendInfo and the sum due is
			// recomputed, while the fields stay editable so getParams sends the user's edits.
			// Without append info, every field except the goods amount stays blank.
			OrderAppendInfo orderAppendInfo = orderEntity.getOrderAppendInfo();
			if (orderAppendInfo != null) {
				// For example, goods 100, shipping 10 and account money 30 give 80 to pay.
				needPayMoney = getNeedMoney(order.getGoodsAmount(),
						orderAppendInfo.getShippingFee(),
						orderAppendInfo.getAccountMoney());
				expressContent.setText(new StringBuilder("+").append(
						orderAppendInfo.getShippingFee()).append("元")
						.toString());
				accountMoneyContent.setText(new StringBuilder("-").append(
						orderAppendInfo.getAccountMoney()).append("元")
						.toString());
				toCopeWithContent.setText(new StringBuilder(String
						.valueOf(needPayMoney)).append("元").toString());
				nameContent.setText(orderAppendInfo.getConsignee());
				Selection.setSelection(nameContent.getText(), nameContent
						.getText().length());
				mobileNumberContent.setText(orderAppendInfo.getMobile());
				emailCodeContent.setText(orderAppendInfo.getZipcode());
				addressContent.setText(orderAppendInfo.getAddress());
			}
		}
		// Zero or less means nothing is left to pay, so the button offers to confirm the order
		// instead of going to payment.
		if (needPayMoney <= 0) {
			comfirmButton.setText(localization.getLanguage("comfirm_order_from"));
		} else {
			comfirmButton.setText(localization.getLanguage("comfirm_goto_pay"));
		}
	}

	@Override
	protected void ensureUi() throws BaseException {
		// Stored here for the ORDER_DETAIL request that onCreate sends.
		orderId = getIntent().getStringExtra(ORDERID_NAME);
		super.ensureUi();
		nameContent = (EditText) findViewById(R.id.name_content);
		mobileNumberContent = (EditText) findViewById(R.id.mobile_number_content);
		emailCodeContent = (EditText) findViewById(R.id.email_code_content);
		addressContent = (EditText) findViewById(R.id.address_content);
		commodityMoneyContent = (EditText) findViewById(R.id.commodity_money_content);
		expressContent = (EditText) findViewById(R.id.express_content);
		accountMoneyContent = (EditText) findViewById(R.id.account_money_content);
		toCopeWithContent = (EditText) findViewById(R.id.to_cope_with_content);
		comfirmButton = (Button) findViewById(R.id.comfirm_button);
		checkListener = CheckListener.getInstance();
		CheckBox mobilePayCheck = (CheckBox) findViewById(R.id.mobile_pay_check);
		// The tag tells the shared listener which pay method each checkbox stands for.
		mobilePayCheck.setTag(PayMethod.mobliePay);
		mobilePayCheck.setOnCheckedChangeListener(checkListener);
		// Checked after the listener is attached, so the listener is notified of mobile pay as the
		// starting choice.
		mobilePayCheck.setChecked(true);
		CheckBox webPayCheck = (CheckBox) findViewById(R.id.web_pay_check);
		webPayCheck.setTag(PayMethod.webPay);
		webPayCheck.setOnCheckedChangeListener(checkListener);

		comfirmButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Before the detail reply arrives orderEntity is null, and a tap only shows a
				// failure toast.
				Order order = orderEntity == null ? null : orderEntity.getOrder();
				if (order == null) {
					WidgetUtil.ToastMessage(PaymentActivity.this, "支付失败");
				} else {
					// Status 1 pays straight away; any other status first confirms the order with
					// the server.
					if (order.getOrderStatus() == 1) {
						// 支付
						if (order.getOrderAmount() <= 0) {
							// With nothing owed, the order is marked paid locally. No request is
							// sent, and the button is disabled and selected so it cannot be
							// pressed again.
							WidgetUtil.ToastMessage(PaymentActivity.this,
									"支付成功");
							comfirmButton.setEnabled(false);
							comfirmButton.setSelected(true);
							comfirmButton.setText(localization
									.getLanguage("comfirmed_order_play"));
						} else {
							if (checkListener == null) {
								return;
							}
							// 获取支付方式
							PayMethod method = checkListener.getPayMethod();
							// Only mobile pay goes on to Alipay; web pay and a missing choice each
							// end in a toast.
							if (method == PayMethod.mobliePay) {
								// 移动支付
								List<OrderGoods> orderGoods = orderEntity
										.getOrderGoods();
								if (orderGoods != null) {
									StringBuffer goodsNameBuffer = new StringBuffer();
									StringBuffer goodsAttrBuffer = new StringBuffer();
									// Goods names and attributes are joined with commas in
									// matching order. For example, names A and B with attributes
									// red and large give "A,B" and "red,large".
									for (int i = 0; i < orderGoods.size(); i++) {
										OrderGoods goods = orderGoods.get(i);
										if (i != 0) {
											goodsNameBuffer.append(",");
											goodsAttrBuffer.append(",");
										}
										goodsNameBuffer.append(goods
												.getGoodsName());
										goodsAttrBuffer.append(goods
												.getGoodsAttr());
									}
									if (order.getOrderStatus() == 1) {
										// Starts the Alipay task with the order number, the joined
										// goods text and the stored orderAmount as the sum, with
										// applicationHandler as the handler for its result.
										AlipayUtils.startAlipayTask(
												PaymentActivity.this,
												applicationHandler, order
														.getOrderSn(),
												goodsNameBuffer.toString(),
												goodsAttrBuffer.toString(),
												String.valueOf(order
														.getOrderAmount()));
									} else {
										OrderAppendInfo orderAppendInfo = orderEntity
												.getOrderAppendInfo();
										if (orderAppendInfo == null) {
											WidgetUtil.ToastMessage(
													PaymentActivity.this,
													"支付失败");
										} else {
											AlipayUtils.startAlipayTask(
													PaymentActivity.this,
													applicationHandler, order
															.getOrderSn(),
													goodsNameBuffer.toString(),
													goodsAttrBuffer.toString(),
													String
															.valueOf(getNeedMoney(
																	order
																			.getGoodsAmount(),
																	orderAppendInfo
																			.getShippingFee(),
																	orderAppendInfo
																			.getAccountMoney())));

										}
									}
								} else {
									// A missing goods list stops the payment.
									WidgetUtil.ToastMessage(
											PaymentActivity.this, "支付失败");
								}
							} else {
								if (method == PayMethod.webPay) {
									WidgetUtil.ToastMessage(
											PaymentActivity.this, "暂不支持网页支付，请选择其他的支付方式");
								} else {
									WidgetUtil.ToastMessage(
											PaymentActivity.this,
											localization
													.getLanguage("payment_need_have_pay_method"));
								}
							}
						}
					} else {
						// 确认订单
						AjaxParams params = new AjaxParams();
						FinalHttp fh = new FinalHttp();
						// Fills the request from the order figures and the current, trimmed
						// contents of the consignee fields.
						getParams(params);
						BaseHttpExcutor executor = new BaseHttpExcutor(
								new BaseTask() {
									@Override
									public void onFailure(String strMsg,
											ProgressDialog progressDialog) {
										super.onFailure(strMsg, progressDialog);
									}

									public void onSuccess(String result,
											ProgressDialog progressDialog)
											throws BaseException {
										super.onSuccess(result,
												progressDialog);
										try {
											// A missing msg key throws here and is rethrown as
											// BaseException.
											JSONObject jsonObject = new JSONObject(
													result);
											String status = jsonObject
													.getString("msg");
											// Only a msg of "success" goes on to payment. The rest
											// of this branch repeats the pay-method, zero-amount
											// and goods-joining steps of the direct path.
											if ("success".equals(status)) {
												// 跳转到支付接口
												if (checkListener == null) {
													return;
												}
												// 获取支付方式
												PayMethod method = checkListener
														.getPayMethod();
												if (method == PayMethod.mobliePay) {
													// 移动支付
													Order order = orderEntity
															.getOrder();
													if (order == null) {
														WidgetUtil
																.ToastMessage(
																		PaymentActivity.this,
																		"支付失败");
													} else {
														// Uses the orderAmount stored on the Order, not the
														// recomputed sum, to decide whether anything is
														// owed.
														if (order
																.getOrderAmount() <= 0) {
															WidgetUtil
																	.ToastMessage(
																			PaymentActivity.this,
																			"支付成功");
															comfirmButton
																	.setText(localization
																			.getLanguage("comfirmed_order_play"));
															comfirmButton
																	.setEnabled(false);
															comfirmButton
																	.setSelected(true);
															return;
														}
														List<OrderGoods> orderGoods = orderEntity
																.getOrderGoods();
														if (orderGoods != null) {
															StringBuffer goodsNameBuffer = new StringBuffer();
															StringBuffer goodsAttrBuffer = new StringBuffer();
															for (int i = 0; i < orderGoods
																	.size(); i++) {
																OrderGoods goods = orderGoods
																		.get(i);
																if (i != 0) {
																	goodsNameBuffer
																			.append(",");
																	goodsAttrBuffer
																			.append(",");
																}
																goodsNameBuffer
																		.append(goods
																				.getGoodsName());
																goodsAttrBuffer
																		.append(goods
																				.getGoodsAttr());
															}
															// orderEntity is not reloaded after confirming, so
															// the status checked here is the same one that led
															// into the confirm path.
															if (order
																	.getOrderStatus() == 1) {
																AlipayUtils
																		.startAlipayTask(
																				PaymentActivity.this,
																				applicationHandler,
																				order
																						.getOrderSn(),
																				goodsNameBuffer
																						.toString(),
																				goodsAttrBuffer
																						.toString(),
																				String
																						.valueOf(order
																								.getOrderAmount()));
															} else {
																OrderAppendInfo orderAppendInfo = orderEntity
																		.getOrderAppendInfo();
																if (orderAppendInfo == null) {
																	WidgetUtil
																			.ToastMessage(
																					PaymentActivity.this,
																					"支付失败");
																} else {
																	// Pays the sum getNeedMoney computes from the goods
																	// amount and the append info's shipping fee and
																	// account money.
																	AlipayUtils
																			.startAlipayTask(
																					PaymentActivity.this,
																					applicationHandler,
																					order
																							.getOrderSn(),
																					goodsNameBuffer
																							.toString(),
																					goodsAttrBuffer
																							.toString(),
																					String
																							.valueOf(getNeedMoney(
																									order
																											.getGoodsAmount(),
																									orderAppendInfo
																											.getShippingFee(),
																									orderAppendInfo
																											.getAccountMoney())));

																}
															}
														} else {
															WidgetUtil
																	.ToastMessage(
																			PaymentActivity.this,
																			"支付失败");
														}
													}
												} else {
													if (method == PayMethod.webPay) {
														WidgetUtil
																.ToastMessage(
																		PaymentActivity.this,
																		"暂不支持网页支付，请选择其他的支付方式");
													} else {
														WidgetUtil
																.ToastMessage(
																		PaymentActivity.this,
																		localization
																				.getLanguage("payment_need_have_pay_method"));
													}
												}
											} else {
												// Otherwise the server's msg is shown, or the
												// localized confirm-failure text if msg is empty.
												String message = jsonObject
														.getString("msg");
												if (!TextUtils.isEmpty(message)) {
													WidgetUtil.ToastMessage(
															PaymentActivity.this,
															message);
												} else {
													WidgetUtil
															.ToastMessage(
																	PaymentActivity.this,
																	localization
																			.getLanguage("pay_ment_comfirm_fied"));
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
											throw new BaseException(e);
										}
									}
								}, localization.getLanguage("waiting"), null,
								true);
						executor.exutorForPost(context, UrlConfig
								.getUrlPath(UrlConfig.ORDER_CONFRIM), params);
					}
				}
			}
		});

		setLeftAction(R.drawable.title_back_action, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Repeats the result code set in onCreate.
		setResult(PaymentListener.RESULTCODE);
		super.onDestroy();
	}

	/**
	 * Receives the payment outcome as a string in msg.obj; any other non-null object type fails
	 * the cast.
	 */
	Handler applicationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Result resultObj = new Result((String) msg.obj);
			String resultStatus = resultObj.getResultCode();

			// Only the result code "9000" disables the button and switches it to the
			// comfirm_success text. Any other code leaves the button pressable.
			if ("9000".equals(resultStatus)) {
				comfirmButton.setEnabled(false);
				comfirmButton.setSelected(true);
				comfirmButton.setText(localization
						.getLanguage("comfirm_success"));
			}

			// The toast shows the Result's error string for every status, including the one that
			// locks the button.
			String errorStr = resultObj.getErrorString(resultStatus);

			Toast.makeText(PaymentActivity.this, errorStr, Toast.LENGTH_SHORT)
					.show();

		};
	};

	/**
	 * Plain float arithmetic with no lower bound. For example, goods 50, shipping 10 and account
	 * money 80 give -20, which initView treats as nothing to pay.
	 */
	public float getNeedMoney(float goodsAmount, float shippingFree,
			float accountMoney) {
		return goodsAmount + shippingFree - accountMoney;
	}

	/**
	 * Builds the ORDER_CONFRIM form fields. Amount fields are added only when the order is present
	 * and, for statuses other than 1, only when append info exists. The consignee fields are
	 * always sent.
	 */
	public void getParams(AjaxParams params) {
		if (orderEntity != null) {
			Order order = orderEntity.getOrder();
			if (order != null) {
				params.put("Order.orderId", String.valueOf(order.getOrderId()));
				params.put("Order.goodsAmount", String.valueOf(order
						.getGoodsAmount()));
				// Mirrors initView: status 1 sends the Order's own figures, and other statuses
				// send the append info with a recomputed orderAmount.
				if (order.getOrderStatus() == 1) {
					params.put("Order.shippingFee", String.valueOf(order
							.getShippingFee()));
					params.put("Order.accountMoney", String.valueOf(order
							.getAccountMoney()));
					params.put("Order.orderAmount", String.valueOf(order
							.getOrderAmount()));
				} else {
					OrderAppendInfo orderAppendInfo = orderEntity
							.getOrderAppendInfo();
					if (orderAppendInfo != null) {
						params.put("Order.shippingFee", String
								.valueOf(orderAppendInfo.getShippingFee()));
						params.put("Order.accountMoney", String
								.valueOf(orderAppendInfo.getAccountMoney()));
						params.put("Order.orderAmount", String.valueOf(
								getNeedMoney(order.getGoodsAmount(),
										orderAppendInfo.getShippingFee(),
										orderAppendInfo.getAccountMoney())));
					}
				}
			}
		}
		// Values are read from the fields, so any edits the user made while the fields were
		// enabled are what the server receives.
		params
				.put("Order.address", addressContent.getText().toString()
						.trim());
		params
				.put("Order.consignee", nameContent.getText().toString().trim());
		params.put("Order.mobile", mobileNumberContent.getText().toString()
				.trim());
		params.put("Order.zipcode", emailCodeContent.getText().toString()
				.trim());
		// The pay method id is fixed, whichever checkbox is checked.
		params.put("Order.payMethodId", "1");
	}
}
