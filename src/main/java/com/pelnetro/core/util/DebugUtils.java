/*
 * Prints objects to standard output only while the shared static enabled flag is set.
 */
package com.pelnetro.core.util;

/**
 * 
 * 包路径:	com.pelnetro.core.util<br/>
 * 功能描述:调试工具类
 */
public class DebugUtils {
	
	public static boolean enabled = false;
	
	public static void println(Object obj){
		if (enabled) {
			System.out.println(obj);
		}
	}
	
}
