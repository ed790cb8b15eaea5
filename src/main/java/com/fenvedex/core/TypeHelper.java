package com.fenvedex.core;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Collection;
import java.util.Map;

/**
 * Static helpers for classes, reflection and shared empty arrays.
 */
public final class TypeHelper {

	public static final String[] EMPTY_STRINGS = new String[0];
	public static final int[] EMPTY_INTS = new int[0];
	public static final Object[] EMPTY_OBJECTS = new Object[0];
	public static final Class[] NO_TYPES = new Class[0];

	private TypeHelper() {
	}

	/**
	 * Compares two doubles by Double.compare (NaN above everything, -0.0 below 0.0).
	 */
	public static int compare(double d1, double d2) {
		// compare(NaN, NaN) is 0, and compare(-0.0, 0.0) is -1.
		return Double.compare(d1, d2);
	}

	/**
	 * Returns true for null and for an empty string.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Returns the current thread's context class loader, or the loader of this class when the
	 * thread has none.
	 */
	public static ClassLoader contextClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return (loader != null) ? loader : TypeHelper.class.getClassLoader();
	}

	/**
	 * Returns the class of a primitive type name ("int", "void", ...), or null for any other name,
	 * since class loaders do not load primitive types.
	 */
	public static Class lookupClass(String name) {
		// A null name throws NullPointerException from the switch.
		switch (name) {
			case "boolean": return boolean.class;
			case "byte": return byte.class;
			case "char": return char.class;
			case "short": return short.class;
			case "int": return int.class;
			case "long": return long.class;
			case "float": return float.class;
			case "double": return double.class;
			case "void": return void.class;
			default: return null;
		}
	}

	public static boolean isEnumClass(Class cls) {
		return cls.isEnum();
	}

	public static boolean isInterface(Class cls) {
		return cls.isInterface();
	}

	public static boolean isAbstract(Class cls) {
		return Modifier.isAbstract(cls.getModifiers());
	}

	public static boolean isSerializable(Class cls) {
		return Serializable.class.isAssignableFrom(cls);
	}

	public static boolean isTransient(Field field) {
		return Modifier.isTransient(field.getModifiers());
	}

	/** The package prefix of this program's own classes ("com.example." for com.example.core). */
	static final String OWN_PREFIX = TypeHelper.class.getPackageName().substring(0,
		TypeHelper.class.getPackageName().lastIndexOf('.') + 1);

	/**
	 * True for a class name that may be a persistable type: not a class of the Java platform
	 * (java., javax., jakarta., jdk., sun., com.sun.) nor of this program.
	 */
	public static boolean isPersistable(String className) {
		// For this file's package, com.fenvedex.core, the prefix is "com.fenvedex.", so classes of
		// every com.fenvedex package are excluded.
		return !(className.startsWith("java.") || className.startsWith("javax.")
			|| className.startsWith("jakarta.") || className.startsWith("jdk.")
			|| className.startsWith("sun.") || className.startsWith("com.sun.")
			|| className.startsWith(OWN_PREFIX));
	}

	/**
	 * Returns the wrapper class of a primitive type, and any other class as is, so that int and
	 * Integer (for example) are taken as one type.
	 */
	public static Class normalize(Class cls) {
		if (!cls.isPrimitive())
			return cls;
		if (cls == boolean.class) return Boolean.class;
		if (cls == byte.class) return Byte.class;
		if (cls == char.class) return Character.class;
		if (cls == short.class) return Short.class;
		if (cls == int.class) return Integer.class;
		if (cls == long.class) return Long.class;
		if (cls == float.class) return Float.class;
		if (cls == double.class) return Double.class;
		return cls; // void
	}

	/**
	 * Returns the type arguments of a generic collection or map type as classes: those of a
	 * parameterized type, or, for a class, those its superclasses and interfaces give to
	 * Collection or Map (e.g. String and Class for "A extends Map&lt;String, Class&lt;T&gt;&gt;").
	 * A variable or wildcard argument is taken by its bound. No arguments gives an empty array.
	 */
	public static Class[] getTypeArguments(Type type) {
		if (type instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) type).getActualTypeArguments();
			Class[] result = new Class[args.length];
			for (int i = 0; i < args.length; i++)
				result[i] = rawClassOf(args[i]);
			return result;
		}
		if (type instanceof Class) {
			Class cls = (Class) type;
			// Only a container class searches its supertypes; any other class gives no arguments.
			if (Collection.class.isAssignableFrom(cls) || Map.class.isAssignableFrom(cls)) {
				// The superclass is tried before the interfaces, and the first that gives
				// arguments wins.
				Type superType = cls.getGenericSuperclass();
				if (superType != null) {
					Class[] result = getContainerArguments(superType);
					if (result != null)
						return result;
				}
				for (Type itf : cls.getGenericInterfaces()) {
					Class[] result = getContainerArguments(itf);
					if (result != null)
						return result;
				}
			}
		}
		return NO_TYPES;
	}

	/**
	 * The type arguments given by a supertype that is a collection or map type, or null.
	 */
	static Class[] getContainerArguments(Type type) {
		Class raw = rawClassOf(type);
		// A supertype that is not a container ends the search along that path.
		if (!Collection.class.isAssignableFrom(raw) && !Map.class.isAssignableFrom(raw))
			return null;
		Class[] result = getTypeArguments(type);
		// An empty result becomes null, so that the caller goes on to the next supertype.
		return (result.length > 0) ? result : null;
	}

	/**
	 * The class of a type: the raw class of a parameterized type, the bound of a variable or
	 * wildcard, the array class of a generic array.
	 */
	static Class rawClassOf(Type type) {
		if (type instanceof Class)
			return (Class) type;
		if (type instanceof ParameterizedType)
			return (Class) ((ParameterizedType) type).getRawType();
		if (type instanceof TypeVariable)
			return rawClassOf(((TypeVariable) type).getBounds()[0]);
		if (type instanceof WildcardType)
			return rawClassOf(((WildcardType) type).getUpperBounds()[0]);
		if (type instanceof GenericArrayType)
			return java.lang.reflect.Array.newInstance(
				rawClassOf(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
		// Any other Type implementation is taken as Object.
		return Object.class;
	}

	/**
	 * The public no-argument constructor of a class, or null.
	 */
	public static java.lang.reflect.Constructor getDefaultConstructor(Class cls) {
		try {
			// getConstructor finds only a public constructor, so a non-public one gives null here.
			return cls.getConstructor();
		} catch (NoSuchMethodException | SecurityException e) {
			return null;
		}
	}

	/**
	 * The declared no-argument constructor of a class, of any visibility, made accessible; when
	 * there is none, null, or with required an InternalException.
	 */
	public static java.lang.reflect.Constructor getNoArgConstructor(Class cls, boolean required) {
		try {
			java.lang.reflect.Constructor c = cls.getDeclaredConstructor();
			// setAccessible can throw a RuntimeException, e.g. InaccessibleObjectException when a
			// module does not open the package; the catch below covers it.
			c.setAccessible(true);
			return c;
		} catch (NoSuchMethodException | RuntimeException e) {
			if (required) {
				throw new InternalException(e);
			}
			return null;
		}
	}

	/**
	 * A public constructor whose parameters take values of the given classes in order (a
	 * primitive parameter takes its wrapper, and an argument class of Object, a value of unknown
	 * class, is taken by any parameter); an exact match is preferred.
	 */
	public static java.lang.reflect.Constructor findConstructor(Class cls, Class[] argTypes)
			throws NoSuchMethodException {
		java.lang.reflect.Constructor loose = null;
		for (java.lang.reflect.Constructor c : cls.getConstructors()) {
			Class[] params = c.getParameterTypes();
			// Only constructors with as many parameters as there are argument classes are tried.
			if (params.length != argTypes.length) {
				continue;
			}
			boolean exact = true;
			boolean fits = true;
			for (int i = 0; i < params.length && fits; i++) {
				Class p = normalize(params[i]);
				Class a = normalize(argTypes[i]);
				// A mismatch ends the test of this constructor unless the argument class is
				// Object. For example, argument classes {Object, int} fit a constructor (String,
				// Integer) loosely.
				if (!p.isAssignableFrom(a)) {
					exact = false;
					fits = (a == Object.class);
				}
			}
			if (exact) {
				return c;
			}
			// Only the first loose match is kept. getConstructors returns constructors in no
			// particular order, so which loose match comes first is not fixed.
			if (fits && loose == null) {
				loose = c;
			}
		}
		if (loose == null) {
			throw new NoSuchMethodException(cls.getName() + java.util.Arrays.toString(argTypes));
		}
		return loose;
	}

	/**
	 * A new instance through a constructor with no arguments.
	 */
	public static Object newInstance(java.lang.reflect.Constructor c) throws Exception {
		// canAccess takes null for a constructor; setAccessible is called only when access is
		// lacking.
		if (!c.canAccess(null)) {
			c.setAccessible(true);
		}
		return c.newInstance();
	}

	/**
	 * Returns true for a record class: its instances are built with all their values through
	 * their constructor, and cannot be changed.
	 */
	public static boolean isRegistered(Class cls) {
		// A null class gives false.
		return (cls != null) && cls.isRecord();
	}

	/**
	 * Returns true if instances of a persistable class need a class made at run time: an
	 * interface has no constructor.
	 */
	public static boolean requiresRuntimeClass(Class cls) {
		return cls.isInterface();
	}

	/**
	 * The object that stands for a listener class in the lifecycle events: a new instance of the
	 * class.
	 */
	public static Object toDescriptor(Class cls) {
		try {
			// getDeclaredConstructor also finds a non-public no-argument constructor. Any failure,
			// a missing constructor included, is wrapped with the class name.
			return newInstance(cls.getDeclaredConstructor());
		} catch (Exception e) {
			throw Messages.INSTANTIATION_FAILED.create(e, cls.getName());
		}
	}

	/**
	 * Returns true for a class whose instances cannot report their changes: an array, or a class
	 * that is none of the container classes (TypeMapper), which alone have tracked forms.
	 */
	public static boolean isUntrackable(Class cls) {
		return cls.isArray() || TypeMapper.kindOf(cls) == 0;
	}
	/**
	 * Returns true for a class made from a class of the application, whose type is the type of
	 * that class: a tracked form of a system class (TrackableSysType), or the class of an enum
	 * constant that has a body.
	 */
	public static boolean isEnhanced(Class cls) {
		// A plain enum class does not match: its superclass is java.lang.Enum, for which isEnum()
		// is false. The class of a constant with a body is a subclass of the enum class, so it
		// matches.
		return com.fenvedex.spi.TrackableSysType.class.isAssignableFrom(cls)
				|| (cls.getSuperclass() != null && cls.getSuperclass().isEnum());
	}

	/**
	 * Returns true for a class whose type is not found by its name alone: an array or a container
	 * class, whose types also have element types.
	 */
	public static boolean mayRepresent(Class cls) {
		return cls.isArray() || TypeMapper.kindOf(cls) != 0;
	}

	/**
	 * The primitive class of a wrapper class (int for Integer ...), or null for any other class.
	 */
	public static Class findUnwrapped(Class cls) {
		if (cls == Boolean.class) return boolean.class;
		if (cls == Byte.class) return byte.class;
		if (cls == Character.class) return char.class;
		if (cls == Short.class) return short.class;
		if (cls == Integer.class) return int.class;
		if (cls == Long.class) return long.class;
		if (cls == Float.class) return float.class;
		if (cls == Double.class) return double.class;
		return null;
	}

	/**
	 * Whether a query expression of this class is boolean; lenient also accepts an unknown class
	 * (null or Object, e.g. an untyped parameter).
	 */
	public static boolean isBoolean(Class cls, boolean lenient) {
		if (cls == null || cls == Object.class)
			return lenient;
		// normalize makes boolean and Boolean both match.
		return normalize(cls) == Boolean.class;
	}

	/**
	 * Whether a value of one class can stand for the other (assignment, cast or update): either
	 * is assignable to the other, both are numbers or both are booleans; an unknown class (null)
	 * is compatible with any.
	 */
	public static boolean isCompatible(Class target, Class source) {
		if (target == null || source == null)
			return true;
		target = normalize(target);
		source = normalize(source);
		if (target.isAssignableFrom(source) || source.isAssignableFrom(target))
			return true;
		// Character is not a Number, so char and int are not compatible here, although isNumeric
		// takes both. Two booleans match through assignability after normalize.
		return Number.class.isAssignableFrom(target) && Number.class.isAssignableFrom(source);
	}

	/**
	 * Whether a class cannot be the type of a query result (void).
	 */
	public static boolean isUnsupported(Class cls) {
		return cls == void.class || cls == Void.class;
	}
	/**
	 * Whether a value of class source can stand where class target is required (primitive and
	 * wrapper classes are taken as one).
	 */
	public static boolean isAssignableFrom(Class target, Class source) {
		// For example, isAssignableFrom(int.class, Integer.class) is true, and
		// isAssignableFrom(long.class, int.class) is false, since Long is not a supertype of
		// Integer.
		return normalize(target).isAssignableFrom(normalize(source));
	}

	/**
	 * Whether a query expression of this class is an integer (int, long, short, byte,
	 * BigInteger); lenient also accepts an unknown class (null or Object).
	 */
	public static boolean isInteger(Class cls, boolean lenient) {
		if (cls == null || cls == Object.class)
			return lenient;
		cls = normalize(cls);
		// Float, Double and BigDecimal are excluded.
		return cls == Integer.class || cls == Long.class || cls == Short.class || cls == Byte.class
			|| cls == java.math.BigInteger.class;
	}

	/**
	 * Whether a query expression of this class is a number (char included, as in Java
	 * arithmetic); lenient also accepts an unknown class (null or Object).
	 */
	public static boolean isNumeric(Class cls, boolean lenient) {
		if (cls == null || cls == Object.class)
			return lenient;
		cls = normalize(cls);
		// Any Number subclass counts, BigDecimal included.
		return Number.class.isAssignableFrom(cls) || cls == Character.class;
	}

	/**
	 * Whether values of the two classes can be compared: an unknown class (null or Object) with
	 * any, numbers with numbers, text (String, char) with text, and a class with its subclasses.
	 */
	public static boolean isComparable(Class c1, Class c2) {
		if (c1 == null || c2 == null || c1 == Object.class || c2 == Object.class)
			return true;
		// So char compares with int; a char also compares with String through the text test below.
		if (isNumeric(c1, false) && isNumeric(c2, false))
			return true;
		Class n1 = normalize(c1), n2 = normalize(c2);
		if ((n1 == String.class || n1 == Character.class) && (n2 == String.class || n2 == Character.class))
			return true;
		// Unrelated classes give false, e.g. String and Integer.
		return n1.isAssignableFrom(n2) || n2.isAssignableFrom(n1);
	}
}
