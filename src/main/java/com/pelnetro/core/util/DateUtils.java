/*
 * Turns the current time into a long by formatting it with a date pattern and reading the
 * resulting digits as a number.
 */
package com.pelnetro.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * 类名:DateUtils<br>
 * 功能描述: 日期工具类
 */
public class DateUtils {

	static final String datePattern = "yyyy-MM-dd HH:mm:ss";
	static final String intDatePattern = "yyyyMMddHHmmss";
	
	/**
	 * 
	 * 方法说明: 获取默认格式的当前时间(yyyyMMddHHmmss)
	 * 
	 * @return long 返回当前时间
	 */
	public static long getDateForLong(){
		return getDateForLong(intDatePattern);
	}
	
	/**
	 * 
	 * 方法说明: 获取指定格式的时间
	 * 
	 * @return long 返回当前时间
	 */
	public static long getDateForLong(String datePattern){
		SimpleDateFormat sf = new SimpleDateFormat(datePattern);
		String val = sf.format(new Date(System.currentTimeMillis()));
		// The pattern must produce digits only, or parseLong throws NumberFormatException; the
		// default pattern gives fourteen digits, which fit in a long.
		return Long.parseLong(val);
	}

	public static void main(String args[]){
	}
}
