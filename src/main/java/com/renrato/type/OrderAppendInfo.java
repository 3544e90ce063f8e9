/*
 * Holds the fee, balance and delivery values offered before an order is confirmed. Its six fields
 * carry the same names and types as the matching ones in Order, but the class has no id, goods
 * amount or status, and nothing here converts between the two.
 */
package com.renrato.type;

/**
 * Fee and delivery values proposed for an order that is not yet confirmed.
 */
public class OrderAppendInfo {

	private float shippingFee;

	/**
	 * A float field that is never set reads 0.
	 */
	private float accountMoney;

	private String consignee;

	private String mobile;

	private String zipcode;

	private String address;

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
