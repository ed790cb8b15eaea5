package com.fenvedex.core;

/**
 * The cursor of a nested-loop join: for each row of the left cursor, the rows of the right cursor
 * (which is reset for each left row and reads the registers the left row bound).
 */
public final class MQI implements QueryIterator {

	final QueryIterator left;
	final QueryIterator right;
	/**
	 * The right side holds much for each left row (a batched lookup): it is closed as soon as it
	 * runs out, before the next left row.
	 */
	final boolean releaseRight;

	/** True while the right cursor runs for the current left row. */
	boolean rightActive;

	public MQI(QueryIterator left, QueryIterator right, boolean releaseRight) {
		this.left = left;
		this.right = right;
		this.releaseRight = releaseRight;
	}

	@Override
	public void reset() {
		// The right cursor is not reset here: with rightActive false, the next advance takes a new
		// left row and resets the right cursor then.
		left.reset();
		rightActive = false;
	}

	@Override
	public boolean advance() {
		while (true) {
			if (!rightActive) {
				if (!left.advance()) {
					return false;
				}
				// Resetting for every left row lets the right cursor see the registers that this
				// row bound.
				right.reset();
				rightActive = true;
			}
			if (right.advance()) {
				return true;
			}
			// An exhausted right side moves on to the next left row; with releaseRight it is
			// closed first, and the next left row resets it again.
			rightActive = false;
			if (releaseRight) {
				right.close();
			}
		}
	}

	@Override
	public void close() {
		left.close();
		right.close();
		rightActive = false;
	}
}
