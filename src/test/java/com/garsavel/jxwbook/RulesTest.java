/*
 * Plain JUnit checks of the digit padding behind the catalog's order, the escape decoding and the
 * name-based book equality.
 */
package com.garsavel.jxwbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsavel.jxwbook.bean.BookFileInfo;
import com.garsavel.jxwbook.util.Params;
import com.garsavel.jxwbook.util.SortUtil;

import org.junit.Test;

import java.util.Arrays;

/** The rules the shop list and the catalog's order rest on. */
public class RulesTest {

	@Test
	public void everyRunOfDigitsIsPaddedSoNumbersSortInOrder() {
		// Each digit run becomes eight digits, so "第2章" sorts before "第10章"; unpadded, '2' > '1'
		// would put it after.
		assertEquals("第00000002章第00000010节", SortUtil.changeIntToSpecifyLength("第2章第10节"));
		assertEquals("序章", SortUtil.changeIntToSpecifyLength("序章"));
		assertTrue(SortUtil.changeIntToSpecifyLength("第2章").compareTo(SortUtil.changeIntToSpecifyLength("第10章")) < 0);
	}

	@Test
	public void decodeUnicodeTurnsOnlyEscapesIntoCharacters() {
		assertEquals("{\"name\":\"山河 a\\\\q\"}", Params.decodeUnicode("{\"name\":\"\\u5c71\\u6CB3 a\\\\q\"}"));
		assertEquals("\\u12 \\uXYZW", Params.decodeUnicode("\\u12 \\uXYZW"));
	}

	@Test
	public void booksAreEqualByName() {
		BookFileInfo shelf = new BookFileInfo(), listed = new BookFileInfo(), other = new BookFileInfo();
		shelf.name = listed.name = "山河远行";
		shelf.bookPath = "/sd/jxwbook/山河远行.vsc";
		listed.bookPath = "/sd/jxwbook/山河远行.vsy";
		other.name = "竹林小记";
		// The paths differ only by extension, yet contains and hashCode treat the books as equal
		// by name.
		assertTrue(Arrays.asList(shelf).contains(listed));
		assertFalse(Arrays.asList(shelf).contains(other));
		assertEquals(shelf.hashCode(), listed.hashCode());
	}
}
