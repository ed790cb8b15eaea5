/*
 * Unit tests for MemberList and ObjectMember, built by hand over the plain Item class without any
 * persistence unit. member() sets up a member from a FieldDef with a name, kind, flags and index,
 * and members() builds four: id and code with kind 1, note and tag with kind 3, and tag also
 * carrying flag 0x400. The tests select members with MemberList.create, round-trip a key through
 * toValue and assignMembers, check how prepare and freeze replace members, and check that an
 * OverrideRegistry entry changes isEager.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvedex.spi.OType;

import org.junit.jupiter.api.Test;

class MemberListTest {

	static class Item {
		long id;
		String code;
		String note;
		String tag;
	}

	/**
	 * Runs setup and then initialize on the given member and returns it, so a single call yields a
	 * member ready for use; the same OType is passed as both type arguments.
	 */
	static ObjectMember member(ObjectMember member, String name, OType type, int kind, int flags, int ix) {
		FieldDef def = new FieldDef(name, TypeRef.resolve(type.getSysType()), kind, flags, null, null);
		member.setup(Item.class, def, ix, type, type);
		member.initialize();
		return member;
	}

	static ObjectMember[] members() {
		OType longType = new LongType();
		OType stringType = new StringType();
		return new ObjectMember[] {
				member(ObjectMember.forType(longType), "id", longType, 1, 0, 0),
				member(ObjectMember.forType(stringType), "code", stringType, 1, 0, 1),
				member(ObjectMember.forType(stringType), "note", stringType, 3, 0, 2),
				member(ObjectMember.forType(stringType), "tag", stringType, 3, 0x400, 3) };
	}

	@Test
	void selectsMembersByKindAndFlagAfterTheBaseMembers() {
		ObjectMember[] members = members();
		int kinds = 2 | 8;
		int flags = 0x400;
		// Argument 2 yields id and code, the two members of kind 1.
		MemberList keys = MemberList.create(members, kinds, flags, 2, 0, false, MemberList.EMPTY, false);
		assertArrayEquals(new String[] { "id", "code" }, keys.getNames());
		// Argument 8 with 0x400 yields only tag, the one member that carries that flag.
		MemberList tagged = MemberList.create(members, kinds, flags, 8, 0x400, false, MemberList.EMPTY, false);
		assertArrayEquals(new String[] { "tag" }, tagged.getNames());
		// With keys as the base, id and code come first, followed by note and tag, which argument
		// 8 selects with no flag required.
		MemberList content = MemberList.create(members, kinds, flags, 8, 0, false, keys, false);
		assertArrayEquals(new String[] { "id", "code", "note", "tag" }, content.getNames());
		// no member of kind 16 (inverse) and no member that can hold references: the base stays
		assertSame(keys, MemberList.create(members, kinds, flags, 16, 0, false, keys, false));
		assertSame(MemberList.EMPTY, MemberList.create(members, kinds, flags, 26, 0, true, MemberList.EMPTY, true));
	}

	@Test
	void keyValueRoundTrip() {
		ObjectMember[] members = members();
		MemberList keys = new MemberList(new ObjectMember[] { members[0], members[1] });
		assertEquals(2, keys.getIdCount());
		assertFalse(keys.isOidType());
		Item item = new Item();
		item.id = 7;
		item.code = "x";
		// Two key members make toValue return a ValueArray holding both values.
		Value key = keys.toValue(item);
		assertTrue(key instanceof ValueArray);
		Item copy = new Item();
		assertTrue(keys.assignMembers(copy, true, key, null, null));
		assertEquals(7, copy.id);
		assertEquals("x", copy.code);
		// one value for two key members does not fit
		assertFalse(keys.assignMembers(new Item(), true, new LongValue(7), null, null));
		// clearValues resets the fields to their defaults, 0 and null.
		keys.clearValues(copy);
		assertEquals(0, copy.id);
		assertEquals(null, copy.code);
		// EMPTY reports isOidType as true, while the two-member key list reports false.
		assertTrue(MemberList.EMPTY.isOidType());
	}

	@Test
	void prepareTurnsEnhancedAccessorsIntoReflection() {
		OType stringType = new StringType();
		ObjectMember plain = member(new ObjectMember(), "note", stringType, 3, 0, 2);
		// prepare returns a new member with the same name and index that writes the field by
		// reflection; preparing a member that is already prepared returns it unchanged.
		ObjectMember prepared = MemberList.prepare(plain);
		assertNotSame(plain, prepared);
		assertEquals("note", prepared.getMemberName());
		assertEquals(2, prepared.getMemberIx());
		Item item = new Item();
		prepared.setReferenceValue(item, "n");
		assertEquals("n", item.note);
		assertSame(prepared, MemberList.prepare(prepared));
		MemberList list = new MemberList(new ObjectMember[] { plain });
		// freeze swaps the plain member in the list for a prepared copy.
		list.freeze();
		assertNotSame(plain, list.toArray()[0]);
	}

	@Test
	void anOverrideDecidesTheLoadingOfAMember() {
		OType stringType = new StringType();
		ObjectMember note = member(ObjectMember.forType(stringType), "note", stringType, 3, 0, 2);
		// Flags of 16 make this member report false from isEager even when no override is set.
		ObjectMember lazy = member(ObjectMember.forType(stringType), "tag", stringType, 3, 16, 3);
		assertTrue(note.isEager());
		assertFalse(lazy.isEager());
		String key = StringUtil.normalize(Item.class.getName()) + ".note";
		// The key is the normalized class name plus the field name. Boolean.FALSE makes note lazy,
		// and putting null in the finally block removes the entry, as the final check that note is
		// eager again shows.
		OverrideRegistry.put(key, Boolean.FALSE);
		try {
			assertFalse(note.isEager());
			assertFalse(lazy.isEager());
		} finally {
			OverrideRegistry.put(key, null);
		}
		assertTrue(note.isEager());
	}
}
