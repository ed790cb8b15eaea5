package com.fenvedex.core;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public final class FieldMetadata implements Annotated {

	final ClassMetadata owner;
	
	final String name;
	
	int mode = 0;

	int flags = 0;
	
	Class keyType;
	
	Class valueType;
	
	String[] columns;
	
	/**
	 * Auto-generated value specification (null if this field is not
	 * auto-generated).
	 */
	GeneratedValue generator;
	
	/**
	 * This would be the <code>Field</code> object, if an annotated field
	 * was found on this field:
	 */
	Field field;
	
	/**
	 * This would be the <code>Method</code> object, if an annotated method
	 * was found on this field:
	 */
	Method getter;
	
	/**
	 * Set methods by parameter type.
	 */
	ObjectHashMap setters;

	/**
	 * Whether "getter" (rather than "field") is used, or <code>null</code>
	 * if it was not verified yet:
	 */
	Boolean resolved;

	/**
	 * Starts unresolved. Access through getter or field is decided later by isValid().
	 */
	FieldMetadata(ClassMetadata owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	void setField(Field field) {
		this.field = field;
	}
	
	void addSetter(Method method, boolean adopt) {
		// Annotations are checked even when the signature is rejected below.
		owner.checkAnnotations(method, method.getAnnotations());
		// Verify legal set method signature:
		if (method.getReturnType() != void.class) { return; }

		Class[] paramTypes = method.getParameterTypes();
		if (paramTypes.length != 1) { return; }
		
		if (setters == null) {
			setters = new ObjectHashMap(3, 1.0f);
		}
		
		// Setters are keyed by normalized parameter class. A later method replaces an earlier one
		// only when adopt is true.
		if (TypeRef.resolve(paramTypes[0]) != null) {
			Class paramClass = TypeHelper.normalize(paramTypes[0]);
			
			if (adopt || (setters.get(paramClass) == null)) {
				setters.put(paramClass, method);
			}
		}
	}

	void addGetter(Method method, boolean adopt) {
		// Verify legal get method signature:
		if ((method.getReturnType() == void.class) || (method.getParameterTypes().length != 0)) {
			return;
		}

		// The first getter found wins unless adopt is set.
		if ((this.getter == null) || adopt) {
			this.getter = method;
		}
	}
	
	void addIsGetter(Method method, boolean adopt) {
		if ((this.getter == null) || adopt) {
			// An is-getter must return primitive boolean.
			if (method.getReturnType() != boolean.class) { return; }
			
			addGetter(method, adopt);
		}
	}
	
	public void setResolved(boolean usesGetter) {
		this.resolved = usesGetter;
	}
	
	public boolean isValid(boolean fieldOnly) {
		// Once resolved, the choice is final and always valid.
		if (resolved != null) {
			return true;
		}
			
		// Unless "fieldOnly", the side that alone has annotations decides:
		boolean usesGetter = owner.isPropertyAccess();
		if (!fieldOnly) {
			boolean getterAnnotated = (getter != null) && ClassMetadata.hasAnnotations(getGetterAnnotations());
			boolean fieldAnnotated = (field != null) && ClassMetadata.hasAnnotations(field.getAnnotations());
			
			// When both sides or neither side is annotated, the owner's access type decides.
			if (getterAnnotated != fieldAnnotated) {
				usesGetter = getterAnnotated; 
			}
		}
		
		// Any non-null message, including the empty string from validateField(), means the member
		// is invalid.
		return (usesGetter ? validateGetter() : validateField()) == null;
	}
	
	String validateField() {
		if (field == null) {
			// Means that this "field" does not exist:
			return "";

		} else {
			if (getter != null) {
				owner.checkAnnotations(getter, getGetterAnnotations());
			}
	
			// Now use the field / annotations:
			this.resolved = Boolean.FALSE;
			resolveTypes();

			// Success (no error message)
			return null;
		}
	}
	
	String validateGetter() {
		if (getter == null) {
			return "(get method is missing)";
		}
		
		// The setter must take the getter's return type (a primitive matches its wrapper).
		if ((setters == null) || (setters.get(TypeHelper.normalize(getter.getReturnType())) == null)) {
			// The matching set method is missing
			return "(set method is missing)";
		}
		
		if (field != null) {
			owner.checkAnnotations(field, field.getAnnotations());
		}
		
		// Now use the get/set methods / annotations on "getter":
		this.resolved = Boolean.TRUE;
		
		// Bit 2 is set only for getters whose name starts with "is".
		flags |= 1; 
		
		String methodName = getter.getName();
		if (methodName.startsWith("is")) {
			flags |= 2;
		}
		
		resolveTypes();
		
		// Success (no error message)
		return null;
	}
	
	void resolveTypes() {
		// Use generic return-type, for "A extend Map<String, Class<T>>" and "Class<T> get(String)":
		Type genRetType = (usesGetter() ? getter.getGenericReturnType() : field.getGenericType());
	
		Class[] genTypes = TypeHelper.getTypeArguments(genRetType);
		// One type argument sets the value type, as in a collection. Two set the key and value
		// types, as in a map, so Map<String, Integer> gives key String and value Integer. Other
		// counts leave both unchanged.
		if (genTypes.length == 1) {
			setValueType(genTypes[0]);

		} else if (genTypes.length == 2) {
			setKeyType(genTypes[0]);
			setValueType(genTypes[1]);
		}
	}
	
	public ClassMetadata getOwner() {
		return owner;
	}

	public String getName() {
		return name;
	}
	
	public boolean usesGetter() {
		// False while unresolved, so unresolved metadata reads from field.
		return (resolved != null) && resolved;
	}
	
	public String getTypeName() {
		return getType().getName();
	}
	
	public Class getType() {
		return (usesGetter() ? getter.getReturnType() : field.getType());
	}

	/**
	 * Return the declared type of this field/getter, translated to the
	 * "effective" type (e.g. T), when inherited (e.g. B extends A<T>).
	 *  
	 * @param bType B in the example above.
	 * @param member A<T> in the example above.
	 * 
	 * @return the target field value type (e.g. T).
	 */
	public static Class getMemberType(Class bType, Member member) {
		// Get the 'simple' class of A<T>:
		Type returnType = (member instanceof Method) ?
			((Method) member).getGenericReturnType() : 
			((Field) member).getGenericType();
			
		// Converting T in "A<T>" to the runtime type (e.g. X):
		if (returnType instanceof TypeVariable) {
			Class memberType = resolveTypeVariable(bType, ((TypeVariable) returnType).getName());
			if (memberType != null) {
				return memberType;
			}
		}
		
		// Falls back to the raw declared type when the variable cannot be resolved to a concrete
		// class.
		return (member instanceof Method) ? ((Method) member).getReturnType() : ((Field) member).getType();
	}

	/**
	 * Resolve a generic variable type to be used in a class that extends a base class with generics. 
	 * @param t The class on which the variable type is needed (e.g. "class MyString extends A<String> <- A<T>")
	 * @param varName The generic variable to resolve (e.g. "T") 
	 * @return The resolved class (e.g. MyString ==> A<T> ==> T is String), or null
	 */
	public static Class resolveTypeVariable(Class t, String varName) {
		// Walks up the superclass chain and returns only when the matching type argument is a
		// concrete Class. It returns null otherwise.
		for (Class type = t ; type != null ; type = type.getSuperclass()) {
			Class superType = type.getSuperclass();
				
			// Parameterized base under 'type':
			if (type.getGenericSuperclass() instanceof ParameterizedType) {
				
				// Normalized parameter types from the base:
				TypeVariable[] types = superType.getTypeParameters(); 
				
				// Actual parameter types for this 'type' (e.g. "extends B<T>" or "extends B<String>")
				Type[] actualTypes = ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments();

				// Find the variable that matches 'varName':
				for (int i = 0 ; i < types.length ; i++) {
					if (types[i].getName() == varName) {
						if (actualTypes[i] instanceof Class) {
							return (Class) actualTypes[i];
							
						}
					}
				}
			}
		}
		
		return null;
	}
	
	Object[] getGetterAnnotations() {
		return getter.getAnnotations();
	}
	
	@Override
	public Object getAnnotation(Class annoType) {
		Annotation annotation;
		if (usesGetter()) {
			annotation = getter.getAnnotation(annoType);
		} else {
			annotation = field.getAnnotation(annoType);
		}
		return annotation;
	}
	
	//
	// Construction API:
	//

	public void setMode(int m) {
		this.mode = m;
		
		// Mode 1 on a getter switches the whole owner to property access.
		if (this.mode == 1) {
			if (usesGetter()) {
				owner.setPropertyAccess(true);
			}
			
			flags |= 0x10000;
		}
	}
	
	public void parseColumns(String mappedBy) {
		if ((mappedBy != null) && (mappedBy.length() > 0) && !disableMappedBy) {
			// Format: "name" or "name|value"
			int pipeIndex = mappedBy.indexOf('|');
			if (pipeIndex < 0) {
				setColumn(1, mappedBy);

			} else {
				setColumn(1, mappedBy.substring(0, pipeIndex));
				setColumn(5, mappedBy.substring(pipeIndex + 1));
			}

			setMode(4);
		}
	}
	
	public final static boolean disableMappedBy = Boolean.getBoolean("objectdb.temp.no-mapped-by"); 
	
	public void setLazy(boolean isLazy) {
		// 16 and 32 exclude each other: both are cleared first, so exactly one stays set.
		flags &= ~(16 | 32);
		if (isLazy) {
			flags |= 16;

		} else {
			flags |= 32;
		}
	}
	
	public void parseLazy(String lazy) {
		setLazy("true".equalsIgnoreCase(lazy));
	}

	public void addFlags(int newFlags) {
		flags |= newFlags;
	}
	
	public void setUnique(boolean isUnique) {
		if (isUnique) {
			flags |= 4;

		} else {
			flags &= ~4;
		}
	}
	public void setEmbedded(boolean isEmbedded) {
		if (isEmbedded) {
			flags |= 0x40;
		}
	}
	
	public void setInverse(boolean isInverse) {
		if (isInverse) {
			flags |= 0x80;

		} else {
			flags &= ~0x80;
		}
	}
	
	public void setCascade(boolean p, boolean d) {
		// Both cascade bits are cleared first, so each call fully replaces the earlier setting.
		flags &= ~(0x1000 | 0x2000);
        if (p) {
        	flags |= 0x1000;
        }
        if (d) {
        	flags |= 0x2000;
        }
	}
	
	public void setOrder(boolean modifiable, boolean auto) {
		flags &= ~(0x4000 | 0x8000);
		if (modifiable) {
			flags |= 0x4000;
		}
		if (auto) {
			flags |= 0x8000;
		}
	}

	public void setOptimistic() {
		flags |= 0x100;
	}

	public void setVersioned() {
		flags |= 0x200;
	}

	public void setIdentity(boolean identity) {
		if (identity) {
			flags |= 0x400;

		} else {
			flags &= ~0x400;
		}
	}

	public void setAutoIncrement() {
		flags |= 0x800;
	}
	
	public void markIdentity() {
		// Does nothing
	}

	public void markRequiredKey() {
		markRequired();
	}

	public void markRequiredValue() {
		markRequired();
	}

	public void markRequired() {
		flags |= 8;
	}

	public void markEager() {
		// Does nothing
	}

	public void markLazy() {
		// Does nothing
	}

	public void setTypeName(Class typeClass) {
		if (typeClass != void.class) {
			setColumn(0, typeClass.getName());
		}
	}

	public void setKeyType(Class keyType) {
		if (keyType != void.class) {
			this.keyType = keyType;
		}
	}

	public void setValueType(Class valueType) {
		if (valueType != void.class) {
			this.valueType = valueType;
		}
	}

	public void setGenerator(GeneratedValue generator){
		// A generator that requires a name must have one. Otherwise this fails before anything is
		// stored.
		if (generator.requiresGenerator() && (generator.getGeneratorName() == null)) {
			throw Messages.INVALID_AUTO_VALUE.create("auto value ", toString())
				.append("generator name is missing");
		}
		
		this.generator = generator;
	}
	
	public void setColumn(int index, String value) {
		// Null or empty values are ignored. The array is allocated on first use with 6 entries, so
		// index must be 0–5.
		if ((value == null) || (value.length() == 0)) {
			return;
		}
		
		if (columns == null) {
			columns = new String[6];
		}
		
		columns[index] = value;
	}
	
	public void addIndex(String name, String selectorExpr, boolean required) {
		owner.addIndex(new IndexDescriptor2(name, new String[]{selectorExpr}, required));
	}
	
	FieldDef buildDefinition() {
		// Field definition can be built only when "resolved" is set
		if (resolved == null) {
			return null;
		}
		
		// Mode 0 means unset. A transient field defaults to 6, and anything else defaults to 3.
		if (mode == 0) {
			if (!usesGetter() && TypeHelper.isTransient(field)) {
				setMode(6);
				
			} else {
				setMode(3);
			}
		}

		// Find the field's type: 
		Class fieldType = getType();
		Object fieldClass = fieldType;

		// Add key-type / value-type, if specified
		if ((keyType != null) || (valueType != null)) {
			TypeSpec typeSpec = new TypeSpec((Class) fieldClass, keyType, valueType, null);
			fieldClass = typeSpec;
		}
	
		TypeRef fieldTypeRef = TypeRef.resolve(fieldClass);
		
		// null is not allowed, unless mode 6
		if (fieldTypeRef == null) {
			// Only mode 6 tolerates an unsupported type, and then falls back to Object.
			if (mode != 6) {
				throw Messages.UNSUPPORTED_TYPE.create(fieldType.getName(), toString());

			} else {
				fieldTypeRef = TypeRef.resolve(Object.class);
			}
		}
		
		FieldDef fieldDef = new FieldDef(name, fieldTypeRef, mode, flags, columns, generator);
		fieldDef.setMetadata(this);
		return fieldDef;
	}
	
	@Override
	public String toString() {
		StringBuffer out = new StringBuffer(64);
		
		out.append(usesGetter() ? "property " : "field ");
		out.append(getOwnerName());
		out.append('.').append(name);

		return out.toString();
	}

	String getOwnerName() {
		return owner.getName();
	}
}
