/*
 * Builds one row of an order list from the payment_info layout. initView inflates the layout and
 * binds the child views, then showView fills them from an OrderEntity. showView adds the row
 * itself to one of two containers, depending on whether the order is paid. It also wires the
 * confirm button to PaymentListener and the long-press area to OrderDeleteListener, storing on
 * those views the tags the listeners read back.
 */
package com.renrato.android.setting.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.location.Localization;
import com.renrato.android.setting.listener.OrderDeleteListener;
import com.renrato.android.setting.listener.PaymentListener;
import com.renrato.type.Order;
import com.renrato.type.OrderEntity;
import com.renrato.type.OrderGoods;

import net.tsz.afinal.FinalBitmap;

import java.util.List;

public class MyOrderChildView extends RelativeLayout {
	
	private Context context;
	
	private LayoutInflater inflater;
	
	private View view;
	
	private Localization localization;
	
	private ImageView avantar;
	
	private TextView productsName;
	
	private Button comfirmButton;
	
	private TextView onePrice;
	
	private TextView number;
	
	private TextView add_price;
	
	private TextView address_name;
	
	private TextView telephone_number;
	
	private LinearLayout basicInfoLayout;
	
	private RelativeLayout longClickLayout;
	
	/**
	 * Only the single-argument constructor calls initView; after the other two, the child view
	 * fields stay null until initView is called.
	 */
	public MyOrderChildView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyOrderChildView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyOrderChildView(Context context) {
		super(context);
		initView(context);
	}
	
	public void initView(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Inflated with a null root, so the layout root's own layout params are not applied; it is
		// attached as a child by addView below.
		view = inflater.inflate(R.layout.payment_info, null);
		localization = MingxinpianApp.getLocalization();
		avantar = (ImageView) view.findViewById(R.id.card_avantar_view);
		productsName = (TextView) view.findViewById(R.id.products_name);
		comfirmButton = (Button) view.findViewById(R.id.comfirm_button);
		onePrice = (TextView) view.findViewById(R.id.one_price);
		number = (TextView) view.findViewById(R.id.number);
		add_price = (TextView) view.findViewById(R.id.add_price);
		address_name = (TextView) view.findViewById(R.id.address_name);
		telephone_number = (TextView) view.findViewById(R.id.telephone_number);
		basicInfoLayout = (LinearLayout) view.findViewById(R.id.address_info);
		longClickLayout = (RelativeLayout) view.findViewById(R.id.long_layout);
		addView(view);
	}

	/**
	 * 显示订单信息
	 * @param orderEntity
	 * @param listener
	 */
	public void showView(OrderEntity orderEntity, PaymentListener listener, OrderDeleteListener longListener, LinearLayout myView1, LinearLayout myView2) {
		// Nothing is shown or added when the entity, its order, its goods list or the first goods
		// item is missing; only the first goods item is ever displayed.
		if (orderEntity != null) {
			Order order = orderEntity.getOrder();
			if (order != null) {
				List<OrderGoods> orderGoods = orderEntity.getOrderGoods();
				if (orderGoods != null && !orderGoods.isEmpty()) {
					OrderGoods goods = orderGoods.get(0);
					if (goods != null) {
						// Pay status 1 counts as paid: the row shows address and phone and goes
						// into myView2. Any other value shows the confirm button and puts the row
						// in myView1. A view can have only one parent, so showView should run once
						// per row.
						if (order.getPayStatus() == 1) {
							comfirmButton.setVisibility(View.GONE);
							basicInfoLayout.setVisibility(View.VISIBLE);
							comfirmButton.setOnClickListener(null);
							String address = String.format(localization.getLanguage("single_address"), order.getAddress());
							address_name.setText(address);
							String tel = String.format(localization.getLanguage("telephone_number"), order.getMobile());
							telephone_number.setText(tel);
							myView2.addView(this);
						} else {
							comfirmButton.setVisibility(View.VISIBLE);
							basicInfoLayout.setVisibility(View.GONE);
							// PaymentListener.onClick reads this tag back as the order id.
							comfirmButton.setTag(String.valueOf(order.getOrderId()));
							comfirmButton.setOnClickListener(listener);
							myView1.addView(this);
						}
						// These four tags are read back by OrderDeleteListener.onLongClick, which
						// casts the two status tags to Integer.
						longClickLayout.setTag(String.valueOf(order.getOrderId()));
						longClickLayout.setTag(R.id.my_order_status, order.getOrderStatus());
						longClickLayout.setTag(R.id.my_order_pay_status, order.getPayStatus());
						longClickLayout.setTag(R.id.my_order_view, this);
						longClickLayout.setOnLongClickListener(longListener);
						FinalBitmap finalBitmap = MingxinpianApp.getFinalBitmap();
						finalBitmap.display(avantar, goods.getGoodsImage(), MingxinpianApp.identityDefluat, MingxinpianApp.identityDefluat);
						productsName.setText(goods.getGoodsName());
						String temPrice = String.format(localization.getLanguage("one_price"), goods.getGoodsPrice());
						onePrice.setText(temPrice);
						// A zero unit price shows quantity 0 and avoids dividing by zero below.
						if (goods.getGoodsPrice() == 0) {
							String tmpNumber = String.format(localization.getLanguage("order_number"), 0);
							number.setText(tmpNumber);
						} else {
							// Quantity is the goods amount over the unit price, truncated: amount
							// 25 and price 10 give 2. A result below 1, such as amount 5 with
							// price 10, is shown as 1.
							int tmpInt = (int) (order.getGoodsAmount() / goods.getGoodsPrice());
							if (tmpInt < 1) {
								String tmpNumber = String.format(localization.getLanguage("order_number"), 1);
								number.setText(tmpNumber);
							} else {
								String tmpNumber = String.format(localization.getLanguage("order_number"), tmpInt);
								number.setText(tmpNumber);
							}
						}
						
						String addPriceName = String.format(localization.getLanguage("add_price_name"), order.getGoodsAmount());
						add_price.setText(addPriceName);
					}
				}
			}
		}
	}
	
}
