package com.fenvedex.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The pages of a database file in memory. It holds the content of recently used pages as the file
 * has it now, and the earlier content of pages that a commit overwrote while an older snapshot
 * still needed it. A cached page is never changed: a commit puts new page objects in its place.
 */
public final class PageCache {

	/** Content that a commit replaced: valid for transactions before limit. */
	static final class Version {
		final Page page;
		final long limit;
		/** The next older content of the same page. */
		Version older;

		Version(Page page, long limit, Version older) {
			this.page = page;
			this.limit = limit;
			this.older = older;
		}
	}

	final FilePath file;
	final int pageSize;
	final int pageFormat;

	/** Current content by page id, least recently used first. */
	final LinkedHashMap<Integer, Page> current;

	/** Earlier content by page id, the newest first. */
	final IntObjectMap versions = new IntObjectMap(64, 0.5f);

	public PageCache(FilePath file, int pageSize, int pageFormat, final int capacity) {
		this.file = file;
		this.pageSize = pageSize;
		this.pageFormat = pageFormat;
		this.current = new LinkedHashMap<Integer, Page>(capacity * 2, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, Page> eldest) {
				return size() > capacity;
			}
		};
	}

	/**
	 * Returns page pno as the snapshot of the given transaction sees it, with one more user for
	 * the caller to release.
	 */
	public synchronized Page getPage(int pno, long transactionId) {
		Page found = null;
		for (Version v = (Version) versions.get(pno); v != null && v.limit > transactionId; v = v.older) {
			found = v.page;
		}
		if (found == null) {
			found = readCurrent(pno);
		}
		found.retain();
		return found;
	}

	/**
	 * Returns the current content of a page, from memory or from the file.
	 */
	Page readCurrent(int pno) {
		Page page = current.get(pno);
		if (page == null) {
			page = new Page(pageSize, pageFormat);
			page.pageId = pno;
			page.read(file);
			current.put(pno, page);
		}
		return page;
	}

	/**
	 * Writes the pages of a commit of the given transaction. When older snapshots are still in
	 * use (oldestTransaction below the commit's), the content they see is kept first. Pages at or
	 * past oldPageCount are new to the file and have no earlier content.
	 */
	public synchronized void write(Page[] pages, long transactionId, long oldestTransaction, int oldPageCount) {
		if (oldestTransaction < transactionId) {
			for (Page page : pages) {
				int pno = page.getPageId();
				if (pno < oldPageCount) {
					Version newest = (Version) versions.get(pno);
					versions.put(pno, new Version(readCurrent(pno), transactionId, newest));
				}
			}
		}
		for (Page page : pages) {
			page.write(file);
			current.put(page.getPageId(), page);
		}
	}

	/**
	 * Drops the earlier content that no snapshot of the given transaction or later needs.
	 */
	public synchronized void purge(long oldestTransaction) {
		if (versions.isEmpty()) {
			return;
		}
		int[] keys = new int[versions.size()];
		versions.getKeys(keys);
		for (int pno : keys) {
			Version newest = (Version) versions.get(pno);
			if (newest.limit <= oldestTransaction) {
				versions.remove(pno);
				continue;
			}
			Version v = newest;
			while (v.older != null && v.older.limit > oldestTransaction) {
				v = v.older;
			}
			v.older = null;
		}
	}

	/**
	 * Forgets all pages.
	 */
	public synchronized void clear() {
		current.clear();
		versions.clear();
	}
}
