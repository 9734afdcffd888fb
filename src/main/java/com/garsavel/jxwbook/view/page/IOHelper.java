/*
 * Builds a Chapter from its order, title and the builder's current text.
 */
package com.garsavel.jxwbook.view.page;

public class IOHelper {
	public static Chapter getChapter(int i, String chapterName, StringBuilder sb) {
		Chapter mChapter = new Chapter();
		mChapter.setOrder(i);
		mChapter.setTitle(chapterName);
		mChapter.setContent(sb.toString());
		return mChapter;
	}
}
