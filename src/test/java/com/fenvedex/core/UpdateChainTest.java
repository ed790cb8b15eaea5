package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A row copied through an update chain reads back with the chosen property replaced and every
 * other value, before and after it, unchanged.
 */
class UpdateChainTest {

	@Test
	void replacesOnePropertyAndKeepsTheOthers() {
		Value[] row = { IntValue.of(7), StringValue.of("old"), LongValue.of(1L << 40), StringValue.of("tail") };
		ExtByteWriter in = new ExtByteWriter();
		for (Value v : row) v.writeTo(in);

		// Nodes are offset by one: node i+1 belongs to indexed property i.
		RegisterNode[] nodes = { null, new RegisterNode(StringValue.of("new")) };
		// The first array names the updated properties, the last names every column. "name" is
		// indexed property 0, so it uses nodes[1].
		UpdateChain chain = new UpdateChain(new String[] { "name" }, nodes,
				new String[] { "id", "name", "size", "note" });

		ByteReader input = new ByteReader(in.toByteArray());
		ExtByteWriter out = new ExtByteWriter();
		chain.apply(input, out);
		// The chain consumed the whole input row.
		assertEquals(in.toByteArray().length, input.getPosition());

		ByteReader result = new ByteReader(out.toByteArray());
		assertEquals(row[0], ValueUtil.readValue(result));
		assertEquals(StringValue.of("new"), ValueUtil.readValue(result));
		assertEquals(row[2], ValueUtil.readValue(result));
		assertEquals(row[3], ValueUtil.readValue(result));
		assertEquals(out.toByteArray().length, result.getPosition());
	}
}
