/*
 * Caches verses 15 to 18 of chapter 3 of book 42, then checks what getBibleVers returns for a
 * single verse, a range, the open end 999 and a chapter that was never cached.
 */
package com.selravel.jwhelper;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BibleHandlingRoutinesTest {

	@Before
	public void cacheJohn3() throws Exception {
		TestDevice.storageChosen();
		TestDevice.cacheBibleChapter(42, "3", 15, "v15", "v16", "v17", "v18");
	}

	@Test
	public void versesByRange() {
		assertEquals("v16", BibleHandlingRoutines.getBibleVers("johannes", "3", 16, 16).toString());
		assertEquals("v16 v17", BibleHandlingRoutines.getBibleVers("johannes", "3", 16, 17).toString());
		assertEquals("v17 v18", BibleHandlingRoutines.getBibleVers("johannes", "3", 17, 999).toString());
		// Chapter 4 was never cached, so the result is an empty text rather than an exception.
		assertEquals("", BibleHandlingRoutines.getBibleVers("johannes", "4", 1, 2).toString());
	}
}
