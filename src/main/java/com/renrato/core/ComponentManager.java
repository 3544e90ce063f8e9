/*
 * Interface exposing a single accessor for the ServiceProvider component.
 */
package com.renrato.core;

import com.renrato.service.ServiceProvider;

public interface ComponentManager {
	
	/**
	 * 获取服务提供者组件
	 */
	public abstract ServiceProvider getServiceProvider();
}
