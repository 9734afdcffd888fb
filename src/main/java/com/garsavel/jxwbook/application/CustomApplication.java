/*
 * Holds a process-wide handle to the Application, set in onCreate, together with a list of
 * activities that callers register through addActivity. removeActivity finishes and drops every
 * registered activity whose simple class name matches. Static fields carry the shop's download
 * base and book list for other classes to read.
 */
package com.garsavel.jxwbook.application;

import android.app.Activity;
import android.app.Application;

import com.garsavel.jxwbook.bean.BookFileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口：记录打开的界面，并保存书店列表。
 */
public class CustomApplication extends Application {

	private static CustomApplication mInstance;
	private List<Activity> mActivities = new ArrayList<Activity>();

	// 书店列表返回的下载地址
	public static String url;
	public static int BookCount;
	public static List<BookFileInfo> mBookFileInfos;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public static CustomApplication getInstance() {
		// Returns null until onCreate has run.
		return mInstance;
	}

	public void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	/**
	 * 关闭该类名的界面
	 */
	public void removeActivity(String name) {
		// Matches are collected first and removed afterwards, because removing from mActivities
		// inside the for-each would throw ConcurrentModificationException.
		List<Activity> removed = new ArrayList<Activity>();
		for (Activity activity : mActivities) {
			// Only the simple name is compared, so classes with the same name in different
			// packages all match.
			if (activity.getClass().getSimpleName().equals(name)) {
				activity.finish();
				removed.add(activity);
			}
		}
		mActivities.removeAll(removed);
	}
}
