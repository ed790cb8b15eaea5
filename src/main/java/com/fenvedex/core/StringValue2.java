/*
 * Type reference that names its type by a string, reports itself as constant and keeps indexes
 * unchanged. It writes two marker bytes followed by the name, and resolve produces a renamed copy
 * only when the name changes.
 */
package com.fenvedex.core;

/**
 *  A type reference given by a type name.
 */
public final class StringValue2 extends TypeRef {

	final String text;
	
	public StringValue2(final String value) {
		super(null);
		this.text = value;
	}
	
	@Override
	public String getText() {
		return text;
	}
	
	@Override
	public boolean isConstant() {
		return true;
	}
	
	@Override
	public int mapIndex(int dwCurrIndex) {
		return dwCurrIndex;
	}

	@Override
	public void writeTo(ByteWriter byw) {
		// Layout is byte 1, byte 0, then the name string.
		byw.writeByte(1);
		byw.writeByte(0);
		byw.writeString(text);
	}

	public static StringValue2 read(ByteReader byi) {
		byi.skip(1);
		return new StringValue2(byi.readString());
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality depends only on the name text.
		return (obj instanceof StringValue2) &&
				((StringValue2) obj).text.equals(text);
	}

	@Override
	public TypeRef resolve(XmlNode tcf) {
		String strName = getText();
		String strNew = resolveName(tcf, strName);
		// Resolution that leaves the name unchanged returns this same instance rather than
		// allocating a copy.
		if (!strName.equals(strNew)) {
			return new StringValue2(strNew);
		} else {
			return this;
		}
	}
	
}
