package com.fenvedex.spi;

/**
 * Marks the classes that the enhancer enhanced (the enhancer adds this interface when signed
 * types are configured).
 */
public interface SignedType {

	/**
	 * The name of this interface in class file form.
	 */
	String INTERNAL_NAME = SignedType.class.getName().replace('.', '/');
}
