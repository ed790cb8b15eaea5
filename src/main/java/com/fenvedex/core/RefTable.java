package com.fenvedex.core;

import java.util.Arrays;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * A temporary table of values, given back once as a {@link ValueList}: in value order (a sorted
 * table; values that compare equal keep the order in which they came), or in the order in which
 * they came.
 * <p>
 * A value added by {@link #merge(Value, boolean, boolean)} to a sorted table is resolved against
 * the equal value just before it: it replaces that value, or, when the existing value is kept, is
 * dropped. A value added by {@link #add(Value)} is kept beside equal values.
 * <p>
 * The values are held in memory up to {@link #MEMORY_LIMIT} (estimated); beyond it they go to
 * temporary files named by the prefix: sorted runs that are merged at the end, or one file in the
 * order of coming. The list of a table that went to files is a {@link PagedValueList}.
 */
public final class RefTable {

	/** The estimated memory of the values held before they go to a file. */
	static final long MEMORY_LIMIT = 4L << 20;

	/** The flags of a value in a run file: plain, replaces or yields to the equal value before. */
	static final int PLAIN = 0, REPLACE = 1, KEEP = 2;

	/** Orders the held items by their values. */
	static final Comparator<Object> ORDER = (a, b) -> valueOf(a).compareTo(valueOf(b));

	/** A value added by merge. */
	static final class Merged {
		final Value value;
		final boolean keepExisting;

		Merged(final Value value, final boolean keepExisting) {
			this.value = value;
			this.keepExisting = keepExisting;
		}
	}

	/** The configuration whose temporary files are used, when given instead of the manager. */
	final Config config;
	/** The manager of the temporary files, taken from the configuration on first use. */
	TempFileManager tempFiles;
	/** True to give the values back in value order. */
	final boolean sorted;
	/** The name prefix of the temporary files. */
	final String prefix;

	/** The values held in memory (Merged for the values added by merge). */
	Object[] items = new Object[64];
	int count;
	/** The estimated memory of the held values. */
	long memory;
	/** The number of values added and not given back yet. */
	long size;

	/** A sorted table: the files of the runs that went out. */
	ObjectList<FilePath> runs;
	/** A table in the order of coming: the file of the values that went out, and its writer. */
	FilePath file;
	FileWriter writer;

	public RefTable(final Config config, final boolean sorted, final String prefix) {
		this.config = config;
		this.sorted = sorted;
		this.prefix = prefix;
	}

	public RefTable(final TempFileManager tempFiles, final boolean sorted, final String prefix) {
		this.config = null;
		this.tempFiles = tempFiles;
		this.sorted = sorted;
		this.prefix = prefix;
	}

	/** Adds a value, kept beside any equal one. */
	public void add(final Value value) {
		put(value, value);
	}

	/**
	 * Adds a keyed value (such as a {@link ChangeRecord}). With uniqueKeys, in a sorted table, it
	 * replaces an equal value added before it, or, with keepExisting, is dropped if there is one;
	 * without, it is added as by {@link #add(Value)}.
	 */
	public void merge(final Value value, final boolean uniqueKeys, final boolean keepExisting) {
		put(uniqueKeys ? new Merged(value, keepExisting) : value, value);
	}

	/** Returns the number of values added and not given back yet. */
	public long size() {
		return size;
	}

	void put(final Object item, final Value value) {
		if (count == items.length) {
			// The array starts at 64 entries and doubles when full.
			items = Arrays.copyOf(items, count * 2);
		}
		items[count++] = item;
		size++;
		// Each value counts its byte size plus 16 for its entry; 4 MiB is 4,194,304, so values of
		// 48 bytes (64 counted) spill at the 65,537th.
		memory += value.byteSize() + 16;
		if (memory > MEMORY_LIMIT) {
			spill();
		}
	}

	static Value valueOf(final Object item) {
		return (item instanceof Merged) ? ((Merged) item).value : (Value) item;
	}

	static int flagOf(final Object item) {
		return !(item instanceof Merged) ? PLAIN : ((Merged) item).keepExisting ? KEEP : REPLACE;
	}

	/**
	 * Sorts the held items and resolves each merged one against the equal item before it.
	 */
	void sortItems() {
		// Arrays.sort on objects is stable, so equal values keep their order of coming, which the
		// resolution below depends on.
		Arrays.sort(items, 0, count, ORDER);
		int n = 0;
		for (int i = 0; i < count; i++) {
			final Object item = items[i];
			// Only a merged item is resolved against the item before it; plain items stay beside
			// equal ones.
			if (n > 0 && item instanceof Merged && valueOf(items[n - 1]).compareTo(valueOf(item)) == 0) {
				if (!((Merged) item).keepExisting) {
					// Replacing a merged item keeps the new item's flag for the merge of runs;
					// replacing a plain item leaves a plain value, which the run merge never
					// resolves against earlier runs.
					items[n - 1] = (items[n - 1] instanceof Merged) ? item : ((Merged) item).value;
				}
				// The merged item has either been taken into the previous entry or dropped.
				continue;
			}
			items[n++] = item;
		}
		// Freed entries are cleared so they no longer hold the values.
		Arrays.fill(items, n, count, null);
		count = n;
	}

	FilePath newFile() {
		if (tempFiles == null) {
			tempFiles = config.getTempFiles();
		}
		return tempFiles.createTempFile(prefix, null).prepare(2);
	}

	/**
	 * Moves the held values to a file: a new sorted run (each value after its flag), or the end of
	 * the file of a table in the order of coming.
	 */
	void spill() {
		if (sorted) {
			sortItems();
			final FilePath run = newFile();
			final FileWriter out = new FileWriter(run, 65536);
			for (int i = 0; i < count; i++) {
				// Each value in a run follows its flag byte, which readHead reads back.
				out.writeByte(flagOf(items[i]));
				valueOf(items[i]).writeTo(out);
			}
			out.flush();
			run.close();
			if (runs == null) {
				runs = new ObjectList<>(8);
			}
			runs.add(run);
		} else {
			if (file == null) {
				file = newFile();
				writer = new FileWriter(file, 65536);
			}
			for (int i = 0; i < count; i++) {
				// A file of values in their order of coming has no flags; its writer stays open
				// across spills until toValueList.
				valueOf(items[i]).writeTo(writer);
			}
		}
		Arrays.fill(items, 0, count, null);
		count = 0;
		memory = 0;
	}

	/**
	 * Gives the values back as a list, which the caller closes, and empties the table.
	 */
	public ValueList toValueList() {
		final ValueList list;
		if (runs == null && file == null) {
			if (sorted) {
				sortItems();
			}
			final Value[] values = new Value[count];
			for (int i = 0; i < count; i++) {
				values[i] = valueOf(items[i]);
			}
			list = new ValueList(values, count);
			Arrays.fill(items, 0, count, null);
			count = 0;
			memory = 0;
		} else if (sorted) {
			// Values still in memory go to a final run, so every value takes part in the merge.
			if (count > 0) {
				spill();
			}
			list = mergeRuns();
		} else {
			spill();
			writer.flush();
			file.close();
			// Nothing is dropped from a table in the order of coming, so size is the exact count.
			list = new PagedValueList(file, size, 0);
			file = null;
			writer = null;
		}
		size = 0;
		return list;
	}

	/**
	 * Merges the sorted runs into one file of values, resolving the merged values on the way; the
	 * runs of earlier values come first among equal values.
	 */
	ValueList mergeRuns() {
		final FilePath target = newFile();
		final FileWriter out = new FileWriter(target, 65536);
		final int k = runs.size();
		final FileReader[] readers = new FileReader[k];
		final Value[] heads = new Value[k];
		final int[] flags = new int[k];
		final PriorityQueue<Integer> queue = new PriorityQueue<>(k, (a, b) -> {
			final int c = heads[a].compareTo(heads[b]);
			// Among equal values the earlier run comes first; runs are written in order of coming,
			// so the order is kept.
			return (c != 0) ? c : a - b;
		});
		for (int r = 0; r < k; r++) {
			readers[r] = new FileReader(runs.get(r).prepare(3), 65536);
			if (readHead(readers[r], r, heads, flags)) {
				queue.add(r);
			}
		}
		long n = 0;
		Value pending = null;
		while (!queue.isEmpty()) {
			final int r = queue.poll();
			final Value value = heads[r];
			// A plain value is never resolved; a REPLACE value takes the place of the equal
			// pending one, and a KEEP value is dropped.
			if (pending != null && flags[r] != PLAIN && pending.compareTo(value) == 0) {
				if (flags[r] == REPLACE) {
					pending = value;
				}
			} else {
				if (pending != null) {
					pending.writeTo(out);
					n++;
				}
				pending = value;
			}
			if (readHead(readers[r], r, heads, flags)) {
				queue.add(r);
			}
		}
		if (pending != null) {
			pending.writeTo(out);
			n++;
		}
		out.flush();
		target.close();
		deleteRuns();
		// n counts the values after resolution and may be less than size.
		return new PagedValueList(target, n, 0);
	}

	static boolean readHead(final FileReader in, final int r, final Value[] heads, final int[] flags) {
		// A run with nothing left gives no head and leaves the queue.
		if (in.remaining() <= 0) {
			return false;
		}
		flags[r] = in.readUByte();
		heads[r] = ValueUtil.readValue(in);
		return true;
	}

	void deleteRuns() {
		for (int i = 0; i < runs.size(); i++) {
			final FilePath run = runs.get(i);
			run.close();
			run.delete();
		}
		runs = null;
	}

	/**
	 * Drops the values that were not given back, with their files.
	 */
	public void close() {
		Arrays.fill(items, 0, count, null);
		count = 0;
		memory = 0;
		size = 0;
		if (runs != null) {
			deleteRuns();
		}
		if (file != null) {
			file.close();
			file.delete();
			file = null;
			writer = null;
		}
	}
}
