/*
 * Two public strings for one catalogue row, with no behaviour of its own.
 */
package com.garsavel.jxwbook.bean;

/**
 * 目录中的一章：显示的名字和排序用的名字。
 */
public class BookInfo {
	public String bookName;
	public String tempbookName;
}
