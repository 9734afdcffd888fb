package com.garsavel.jxwbook.util;

import android.content.Context;
import android.content.res.Configuration;

import com.garsavel.jxwbook.application.CustomApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 书店地址和常用的转换方法
 */
public class Params {

	// 书店服务器地址
	public static String SERVER_URL = "http://127.0.0.1:8080/";

	/**
	 * 是否横屏
	 */
	public static boolean isScreenChange(Context context) {
		// Square and undefined orientations count as not landscape.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * 书店的书籍列表地址
	 */
	public static String getBookListURL() {
		return SERVER_URL + "booklist";
	}

	/**
	 * 书籍的下载地址，基于书籍列表返回的 url
	 */
	public static String getDownLoadBook(String path) {
		return CustomApplication.url + path;
	}

	/**
	 * 书籍预览图的地址
	 */
	public static String getDownLoadBookImage(String preview) {
		return CustomApplication.url + preview;
	}

	/**
	 * 把 \\uXXXX 转成对应的字符，其余不变
	 */
	public static String decodeUnicode(String str) {
		StringBuilder sb = new StringBuilder(str.length());
		int i = 0;
		while (i < str.length()) {
			char c = str.charAt(i);
			if (c == '\\' && i + 6 <= str.length() && str.charAt(i + 1) == 'u' && isHex(str.substring(i + 2, i + 6))) {
				// Four hex digits are at most 0xFFFF, so the value always fits in one char.
				sb.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
				i += 6;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static boolean isHex(String str) {
		for (char c : str.toCharArray())
			if (Character.digit(c, 16) < 0)
				return false;
		return true;
	}

	/**
	 * 小写十六进制的 MD5
	 */
	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			// Both checked exceptions are rethrown unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}
}
