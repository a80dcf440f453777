/*
 * Checks that names for received files stay unique. getDirFileNameMap reads the names already in
 * the folder, and each getNewFileNameFromMap call picks a free name and records it in the same
 * map, so later calls see it.
 */
package com.qihoo360.groupshare.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Received files never overwrite one another: each gets a name not yet in the receive folder. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void receivedNamesAreUnique() throws Exception {
		dir.newFile("a.txt");
		dir.newFile("a(1).txt");
		Map<String, Integer> names = FileUtils.getDirFileNameMap(dir.getRoot().getPath());
		// The names a.txt and a(1).txt already exist, so the next free one is a(2).txt. That call
		// records it, so the following call yields a(3).txt.
		assertEquals("a(2).txt", FileUtils.getNewFileNameFromMap(names, "a.txt"));
		assertEquals("a(3).txt", FileUtils.getNewFileNameFromMap(names, "a.txt"));
		assertEquals("b", FileUtils.getNewFileNameFromMap(names, "b"));
		// The first request for "b" recorded "b", so the second gets b(1). A name without an
		// extension takes the suffix at its end.
		assertEquals("b(1)", FileUtils.getNewFileNameFromMap(names, "b"));
		// The suffix goes before the extension of the whole base name, so a(1).txt becomes
		// a(1)(1).txt.
		assertEquals("a(1)(1).txt", FileUtils.getNewFileNameFromMap(names, "a(1).txt"));
	}
}
