package com.fenvedex.core;

import com.fenvedex.spi.OType;

import java.lang.reflect.Array;

/**
 * Resolves the class names of a query (short, qualified, primitive and array names) through the
 * query's imports and the type manager. It travels with a query result, so that the class names of
 * its result plan resolve the same way on the reading side.
 */
public final class ClassResolver {

	final TypeManager types;

	// Imported names as written: "a.b.C" (single type) or "a.b.*" (on demand)
	String[] imports = TypeHelper.EMPTY_STRINGS;

	// Resolved classes by name
	final ObjectHashMap cache = new ObjectHashMap(11, 0.5F);

	public ClassResolver(TypeManager types) {
		this.types = types;
	}

	/**
	 * Registers the imports of the IMPORTS clause (token 167) of a query tree, if any.
	 */
	public void addImports(Token root) {
		Token list = root.findChild(167);
		if (list == null) {
			return;
		}
		// New imports are appended to the existing ones. The cache is cleared because the new
		// imports may change how cached names resolve.
		ObjectList names = new ObjectList(4);
		for (String s : imports) {
			names.add(s);
		}
		for (Token t = list.firstChild(); t != null; t = t.next()) {
			names.add(t.getText());
		}
		imports = new String[names.size()];
		names.toArray(imports);
		cache.clear();
	}

	/**
	 * True if no import is registered, so names resolve as the type manager resolves them.
	 */
	public boolean isDefault() {
		return imports.length == 0;
	}

	/**
	 * Returns the class of a name; on failure the ClassLoadException is marked at the token (if
	 * any) and thrown.
	 */
	public Class resolveClass(String name, Token token) {
		// The cache is keyed by the name as given, untrimmed.
		Class c = (Class)cache.get(name);
		if (c != null) {
			return c;
		}
		try {
			c = findClass(name.trim());
		}
		catch (ClassLoadException e) {
			e.setProperty("typeName", name);
			if (token != null) {
				token.error(e);
			}
			throw e;
		}
		cache.put(name, c);
		return c;
	}

	Class findClass(String name) {
		// Array names: the element class with one dimension per "[]"
		if (name.endsWith("[]")) {
			Class element = findClass(name.substring(0, name.length() - 2).trim());
			// Recursion handles several dimensions: "int[][]" strips "[]" twice.
			return Array.newInstance(element, 0).getClass();
		}
		Class c = TypeHelper.lookupClass(name);
		if (c != null) {
			return c;
		}
		if (name.startsWith("[")) {  // An array as Class.getName writes it
			try {
				// initialize false: static initializers do not run on resolution.
				return Class.forName(name, false, types);
			}
			catch (ClassNotFoundException e) {
				throw new ClassLoadException(name, e);
			}
		}
		ClassLoadException failure;
		try {
			return types.resolveClass(name);
		}
		catch (ClassLoadException e) {
			// The first failure is kept, so that it is what is thrown when every fallback fails.
			failure = e;
		}
		// A short name through the imports, then java.lang:
		int dot = name.indexOf('.');
		String first = dot < 0 ? name : name.substring(0, dot);
		for (String s : imports) {
			String candidate = null;
			if (s.endsWith(".*")) {
				// "a.b.*" with "C" gives "a.b.C"; the substring drops only the "*".
				candidate = s.substring(0, s.length() - 1) + name;
			}
			else if (s.substring(Math.max(s.lastIndexOf('.'), s.lastIndexOf('$')) + 1).equals(first)) {
				candidate = s + name.substring(first.length());
			}
			if (candidate != null) {
				c = tryClass(candidate);
				if (c != null) {
					return c;
				}
			}
		}
		// java.lang is tried only for names without a dot.
		if (dot < 0) {
			c = tryClass("java.lang." + name);
			if (c != null) {
				return c;
			}
		}
		if (dot > 0) {
			c = tryNested(name);
			if (c != null) {
				return c;
			}
		}
		throw failure;
	}

	/**
	 * The class of a name, also as a nested class written with dots (Outer.Inner), or null.
	 */
	Class tryClass(String name) {
		try {
			return types.resolveClass(name);
		}
		catch (ClassLoadException e) {
			return tryNested(name);
		}
	}

	Class tryNested(String name) {
		// Tries outer names from the longest down: "a.b.C.D" gives "a.b.C$D", then "a.b$C$D", then
		// "a$b$C$D".
		for (int i = name.lastIndexOf('.'); i > 0; i = name.lastIndexOf('.', i - 1)) {
			String nested = name.substring(0, i) + '$' + name.substring(i + 1).replace('.', '$');
			try {
				return types.resolveClass(nested);
			}
			catch (ClassLoadException e) {
				// try a shorter outer name
			}
		}
		return null;
	}

	/**
	 * Returns the type descriptor of a class.
	 */
	public OType getType(Class c) {
		return types.getTypeOf(c);
	}

	/**
	 * Returns the value that stands for a class in a query expression: its type id.
	 */
	public IntValue getTypeValue(Class c) {
		return IntValue.of(getType(c).getId());
	}

	public void writeTo(ExtByteWriter writer) {
		// Only the imports are written; the cache refills on use. read must stay in step with
		// this.
		writer.writeStrings(imports);
	}

	public static ClassResolver read(ByteReader reader, TypeManager types) {
		ClassResolver resolver = new ClassResolver(types);
		resolver.imports = reader.readStrings();
		return resolver;
	}
}
