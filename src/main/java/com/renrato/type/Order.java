/*
 * Holds one print-card order as a plain bean: its ids, four amounts, two status flags and the
 * consignee's delivery details. No method computes anything; each getter returns the field its
 * setter last stored. A number never set reads 0 and a string never set reads null, so an order
 * parsed without a key looks like a zero amount or an unpaid, unconfirmed order.
 */
package com.renrato.type;

/**
 * A print-card order. Amounts are yuan.
 */
public class Order {

	/**
	 * An int cannot be null, so an absent id reads 0.
	 */
	private int orderId;

	/**
	 * Trade number handed to the payment.
	 */
	private String orderSn;

	/**
	 * A float keeps about seven significant digits; nothing in this class rounds or checks the
	 * amounts.
	 */
	private float goodsAmount;

	private float shippingFee;

	/**
	 * Balance taken off the amount.
	 */
	private float accountMoney;

	/**
	 * Amount left to pay.
	 */
	private float orderAmount;

	/**
	 * 1 once confirmed and waiting for payment; the consignee is then fixed.
	 */
	private int orderStatus;

	/**
	 * 1 when paid.
	 */
	private int payStatus;

	/**
	 * The four delivery strings are stored as given: no setter here checks their format or looks
	 * at orderStatus first.
	 */
	private String consignee;

	private String mobile;

	private String zipcode;

	private String address;

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public String getOrderSn() {
		return orderSn;
	}

	public void setOrderSn(String orderSn) {
		this.orderSn = orderSn;
	}

	public float getGoodsAmount() {
		return goodsAmount;
	}

	public void setGoodsAmount(float goodsAmount) {
		this.goodsAmount = goodsAmount;
	}

	public float getShippingFee() {
		return shippingFee;
	}

	public void setShippingFee(float shippingFee) {
		this.shippingFee = shippingFee;
	}

	public float getAccountMoney() {
		return accountMoney;
	}

	public void setAccountMoney(float accountMoney) {
		this.accountMoney = accountMoney;
	}

	public float getOrderAmount() {
		return orderAmount;
	}

	public void setOrderAmount(float orderAmount) {
		this.orderAmount = orderAmount;
	}

	public int getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}

	public int getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(int payStatus) {
		this.payStatus = payStatus;
	}

	public String getConsignee() {
		return consignee;
	}

	public void setConsignee(String consignee) {
		this.consignee = consignee;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
