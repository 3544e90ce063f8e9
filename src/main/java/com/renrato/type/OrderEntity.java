/*
 * Bundles one order with its extra information and its list of goods lines; the three parts are
 * set and returned independently, with no check that they belong together.
 */
package com.renrato.type;

import java.util.List;

public class OrderEntity {
	
	private Order order;
	
	private OrderAppendInfo orderAppendInfo;
	
	private List<OrderGoods> orderGoods;

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	public OrderAppendInfo getOrderAppendInfo() {
		return orderAppendInfo;
	}

	public void setOrderAppendInfo(OrderAppendInfo orderAppendInfo) {
		this.orderAppendInfo = orderAppendInfo;
	}

	public List<OrderGoods> getOrderGoods() {
		return orderGoods;
	}

	public void setOrderGoods(List<OrderGoods> orderGoods) {
		this.orderGoods = orderGoods;
	}
	
	

}
