package com.renrato.action;

public interface Action {
	/**
	 * @description: call to launch an action
	 */
	public void launch();
}
