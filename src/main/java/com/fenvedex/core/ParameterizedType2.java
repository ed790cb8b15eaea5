/*
 * A type reference to a generic class, given by a kind code with up to two type arguments. writeTo
 * emits two bytes and the code, then a presence flag and the reference for each argument. read
 * begins by skipping one byte and reading the code, so its caller must already have consumed the
 * leading byte. resolve builds a new instance only when an argument resolves to a different
 * object.
 */
package com.fenvedex.core;

public final class ParameterizedType2 extends TypeRef {
	final int typeCode;
	final TypeRef firstArg;
	final TypeRef secondArg;

	public ParameterizedType2(int typeCode, TypeRef firstArg, TypeRef secondArg) {
		super(TypeMapper.kindToClass(typeCode));
		this.typeCode = typeCode;
		this.firstArg = firstArg;
		this.secondArg = secondArg;
	}

	@Override
	public String getTypeName() {
		StringBuilder sb = new StringBuilder(64);
		sb.append(TypeMapper.kindToClass(typeCode).getName());
		// Arguments appear only when both are present, giving a form like Name<K,V> made from the
		// arguments' toString.
		if (firstArg != null && secondArg != null) {
			sb.append('<').append(firstArg).append(',').append(secondArg).append('>');
		}
		return sb.toString();
	}

	public int getTypeCode() {
		return typeCode;
	}

	public TypeRef getFirstArg() {
		return firstArg;
	}

	public TypeRef getSecondArg() {
		return secondArg;
	}

	@Override
	public int applyFlags(int flags) {
		if (firstArg instanceof ScalarTypeRef) {
			int firstArgTypeCode = ((ScalarTypeRef) firstArg).getTypeCode();
			if (firstArgTypeCode == -96) {
				// Example: flags 0 with a first-argument code of -97 become 0x8000 before the
				// second argument adds its own flags.
				flags |= 0x4000;
			} else if (firstArgTypeCode == -97) {
				flags |= 0x8000;
			}
		}
		// The second argument folds its own flags in recursively, while the first adds flags only
		// when it is a ScalarTypeRef with code -96 or -97.
		if (secondArg != null) {
			flags = secondArg.applyFlags(flags);
		}
		return flags;
	}

	@Override
	public void writeTo(ByteWriter w) {
		w.writeByte(4);
		w.writeByte(0);
		w.writeVarInt(typeCode);
		if (firstArg == null) {
			w.writeBoolean(false);
		} else {
			w.writeBoolean(true);
			firstArg.writeTo(w);
		}
		if (secondArg == null) {
			w.writeBoolean(false);
		} else {
			w.writeBoolean(true);
			secondArg.writeTo(w);
		}
	}

	public static ParameterizedType2 read(ByteReader r) {
		r.skip(1);
		int typeCode = r.readVarInt();

		final TypeRef firstArg;
		if (r.readBoolean()) {
			firstArg = TypeRef.read(r);
		} else {
			firstArg = null;
		}

		final TypeRef secondArg;
		if (r.readBoolean()) {
			secondArg = TypeRef.read(r);
		} else {
			secondArg = null;
		}

		return new ParameterizedType2(typeCode, firstArg, secondArg);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ParameterizedType2)) {
			return false;
		}

		ParameterizedType2 that = (ParameterizedType2) o;
		if (typeCode == that.getTypeCode() && ObjectHelper.equal(firstArg, that.getFirstArg()) && ObjectHelper.equal(secondArg, that.getSecondArg())) {
			return true;
		}

		return false;
	}

	@Override
	public TypeRef resolve(XmlNode xmn) {
		TypeRef first = firstArg != null ? firstArg.resolve(xmn) : null;
		TypeRef second = secondArg != null ? secondArg.resolve(xmn) : null;
		// Identity comparison returns this same instance when neither argument changed.
		if (first == firstArg && second == secondArg) {
			return this;
		} else {
			return new ParameterizedType2(typeCode, first, second);
		}
	}
}
