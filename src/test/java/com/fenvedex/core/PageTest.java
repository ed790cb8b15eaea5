package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PageTest {

	@TempDir
	Path dir;

	/** Appends an entry of an int key and a child page id, as on an inner page. */
	static void addEntry(Page page, int key, int child) {
		// Entry n starts at entry offset n and ends at offset n + 1, so offset n + 1 is set before
		// the count grows to include it. Key and child take 4 bytes each.
		int n = page.getEntryCount();
		int at = page.getEntryOffset(n);
		ByteWriter.putInt(page.getBytes(), at, key);
		ByteWriter.putInt(page.getBytes(), at + 4, child);
		page.setEntryOffset(n + 1, at + 8);
		page.setEntryCount(n + 1);
	}

	@Test
	void pageWrittenToFileAndReadBackKeepsHeaderEntriesAndSlots() {
		FilePath file = new FilePath(dir.toString(), "pages.bin");
		file.prepare(1);
		Page page = new Page(256, 0);
		page.setPageId(3);
		page.clear();
		page.setTreeId(7);
		page.setLevel(1);
		page.setFlag(Page.SIMPLE_KEYS, true);
		for (int i = 0; i < 3; i++)
			addEntry(page, 100 + i, 20 + i);
		page.markModified();
		page.write(file);
		Page header = new Page(256, 0);
		// The header is page 0, written after page 3. With pages 0 to 3 on file, the file is then
		// four pages long.
		header.setLong(2, 0x500000007L);
		header.write(file);
		assertTrue(page.stored);
		// page n lies at n * size
		assertEquals(4 * 256, file.length());

		Page read = new Page(256, 0);
		read.setPageId(3);
		read.read(file);
		Page readHeader = new Page(256, 0);
		readHeader.read(file);
		file.close();
		assertEquals(7, read.getIndexId());
		assertEquals(1, read.getLevel());
		assertFalse(read.isLeaf());
		assertTrue(read.isIndexPage() && read.isLastInLevel() && read.hasSimpleKeys());
		assertFalse(read.isLinked() || read.hasEntryValues() || read.hasFixedSlots() || read.isParent());
		assertEquals(3, read.getEntryCount());
		ByteReader reader = new ByteReader();
		for (int i = 0; i < 3; i++) {
			read.seekEntry(reader, i);
			assertEquals(100 + i, reader.readInt());
			assertEquals(20 + i, reader.readInt());
			assertEquals(0, reader.remaining());
		}
		// A long slot holds its low word in slot i and its high word in slot i + 1.
		assertEquals(0x500000007L, readHeader.getHeaderLong(2));
		assertEquals(7, readHeader.getHeaderInt(2));
		assertEquals(5, readHeader.getHeaderInt(3));
	}

	/** The root split of RootUpdateTask.flushPending, read back as UpdateTask.descend does. */
	@Test
	void rootSplitLeavesOneEntryPointingAtTheCopy() {
		Page source = new Page(128, 0);
		source.setPageId(0);
		source.clear();
		source.setTreeId(1);
		for (int i = 0; i < 4; i++)
			addEntry(source, i, 10 + i);
		int end = source.getEntryOffset(4);

		Page target = new Page(128, 0);
		target.setPageId(9);
		target.clear();
		// The copy takes the source's level before the source is raised below, so it stays at
		// level 0.
		target.copyFrom(source, source.getEntryCount());
		target.setTreeId(1);
		target.setLevel(source.getLevel());
		target.setEntryCount(source.getEntryCount());

		byte[] srcData = source.getBytes();
		// The root keeps a single entry: one zero byte and the copy's page id. That is 5 bytes
		// from ip, so entry 1 starts at ip + 5.
		source.setEntryCount(1);
		int ip = source.getEntryOffset(0);
		srcData[ip] = 0;
		ByteWriter.putInt(srcData, ip + 1, target.getPageId());
		source.setEntryOffset(1, ip + 5);
		// The root goes one level above the copy.
		source.setLevel(source.getLevel() + 1);

		// The child page id is the four bytes just before the start of the next entry.
		assertEquals(9, ByteReader.getInt(srcData, source.getEntryOffset(0 + 1) - 4));
		assertEquals(1, source.getLevel());
		assertEquals(0, target.getLevel());
		assertTrue(target.isLastInLevel());
		// The copy holds the entries back to back from offset 0 to offset n.
		ByteReader rdr = new ByteReader(target.getBytes());
		// The limit at offset 4 equals the source's end before the split, so the copy kept every
		// byte of the four entries.
		rdr.setPosition(target.getEntryOffset(0));
		rdr.setLimit(target.getEntryOffset(target.getEntryCount()));
		for (int i = 0; i < 4; i++) {
			assertEquals(i, rdr.readInt());
			assertEquals(10 + i, rdr.readInt());
		}
		assertEquals(0, rdr.remaining());
		assertEquals(end, rdr.getPosition());
	}
}
