/*
 * Lazily creates and returns one shared single-thread executor, so tasks submitted through it run
 * one at a time in submission order.
 */
package com.renrato.android.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PoolUtils {
	static private ExecutorService newCachedThreadPool ;
	public static ExecutorService getPoolThreadUtils(){
		if(newCachedThreadPool ==null){
			newCachedThreadPool = Executors.newSingleThreadExecutor();
		}
		return newCachedThreadPool;
	}
	

}
