/*
 * Checks how MemberList.collectReferences tracks references across two encodings of one record: a
 * pass over the snapshot with true, then a pass over the current content with false, sharing one
 * ObjectHashSet, leave only the reference the current content no longer holds.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The references of a stored entity record, as an EntityId compares them between its snapshot
 * and its current content to find the entities no longer referenced.
 */
class RecordReferencesTest {

	static byte[] record(long version, Value... memberValues) {
		ExtByteWriter out = new ExtByteWriter(64);
		// A version other than 1 is written as flag byte 1 and a packed long, so the snapshot's
		// 70000 and the current record's bare flag 0 give headers of different lengths.
		if (version != 1) {
			out.writeByte(1);
			out.writePackedLong(version);
		} else {
			out.writeByte(0);
		}
		out.writeInt(3); // type version id
		for (Value v : memberValues) {
			v.writeTo(out);
		}
		return out.toByteArray();
	}

	@Test
	void referencesDroppedSinceTheSnapshotRemain() {
		RefValue kept = new RefValue(7, LongValue.of(1));
		RefValue dropped = new RefValue(7, LongValue.of(2));
		MemberList members = new MemberList(new ObjectMember[3]);
		byte[] snapshot = record(70000, kept, new StringValue("a"), dropped);
		byte[] current = record(1, kept, new StringValue("bb"), NullValue.INSTANCE);

		ObjectHashSet refs = new ObjectHashSet(11, 0.5f);
		ByteReader in = new ByteReader(snapshot);
		in.readHeader();
		members.collectReferences(in, null, refs, true);
		assertEquals(snapshot.length, in.getPosition());
		in.setBytes(current, 0);
		in.readHeader();
		members.collectReferences(in, null, refs, false);
		assertEquals(current.length, in.getPosition());

		assertTrue(refs.contains(dropped));
		assertFalse(refs.contains(kept));
	}
}
