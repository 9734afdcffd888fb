/*
 * Orders BookInfo objects by tempbookName using a Collator for the China locale, so Chinese titles
 * sort by that locale's collation rules rather than by raw char codes.
 */
package com.garsavel.jxwbook.util;

import com.garsavel.jxwbook.bean.BookInfo;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class HanziComparator implements Comparator<BookInfo> {

	private Collator cmp = Collator.getInstance(Locale.CHINA);  

	@Override
	public int compare(BookInfo first, BookInfo second) {
		String name0 = first.tempbookName;
		String name1 = second.tempbookName;
		
		// 书名为空的排在后面
		if(name0 == null){
			if(name1 == null) return 0;
			else return 1;
		}
		else {
			if(name1 == null) return -1;
			else return cmp.compare(name0, name1);
		}
		
	}  

}
