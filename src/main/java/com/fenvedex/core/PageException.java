package com.fenvedex.core;

/**
 * A fault found in one page of the database file. Faults sort by page number, then by message.
 */
public class PageException extends RuntimeException implements Comparable<PageException> {

	final int pageId;

	public PageException(int pageId, String message) {
		super(message);
		this.pageId = pageId;
	}

	public PageException(int pageId, String message, Throwable cause) {
		super(message, cause);
		this.pageId = pageId;
	}

	@Override
	public int compareTo(PageException other) {
		int delta = Integer.compare(pageId, other.pageId);
		return delta != 0 ? delta : String.valueOf(getMessage()).compareTo(String.valueOf(other.getMessage()));
	}
}
