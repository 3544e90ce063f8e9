/*
 * Describes one goods line: name, attribute text, image URL and unit price. The class holds no
 * quantity, and its setters store values unchecked.
 */
package com.renrato.type;

/**
 * A goods line of an order.
 */
public class OrderGoods {

	private String goodsName;

	/**
	 * Kept as one string; this class does not parse it.
	 */
	private String goodsAttr;

	/**
	 * Image URL.
	 */
	private String goodsImage;

	/**
	 * Unit price.
	 */
	private float goodsPrice;

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getGoodsAttr() {
		return goodsAttr;
	}

	public void setGoodsAttr(String goodsAttr) {
		this.goodsAttr = goodsAttr;
	}

	public String getGoodsImage() {
		return goodsImage;
	}

	public void setGoodsImage(String goodsImage) {
		this.goodsImage = goodsImage;
	}

	public float getGoodsPrice() {
		return goodsPrice;
	}

	public void setGoodsPrice(float goodsPrice) {
		this.goodsPrice = goodsPrice;
	}
}
