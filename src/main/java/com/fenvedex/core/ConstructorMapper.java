/*
 * Builds an object from the sequence of child values that the ArrayResult base class reads.
 * linkChildren must run before readValue, and it picks the strategy once from the children's
 * types. The first choice is a constructor whose parameters match those types in order; failing
 * that, a no-arg constructor plus one setter per child. readValue then either passes the whole
 * values array to that constructor, or creates an empty instance and assigns each value through
 * the setter at the same index.
 */
package com.fenvedex.core;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.jdo.FetchPlan;

public final class ConstructorMapper extends ArrayResult {

    Constructor constructor;
    /**
     * Null when a matching constructor was found; otherwise it holds one entry per child, in child
     * order, each a Field or a Method.
     */
    AccessibleObject[] fieldSetters;

    public ConstructorMapper(final String name, final Class type, final String typeName, final ResultNode[] children) {
        super(name, type, typeName, children);
    }

    @Override
    int getKind() {
        return 4;
    }

    @Override
    public void linkChildren(final TypeManager typeManager, final FieldTable resolver) {
        super.linkChildren(typeManager, resolver);
        // Find an appropriate constructor:
        // first try invoking a matching ctor explicitly, if that fails try field setters
        final ResultNode[] children = this.children;
        final int length = children.length;
        final Class[] paramTypes = new Class[length];
        for (int i = 0; i < length; i++) {
            paramTypes[i] = children[i].type;
        }
        try {
            constructor = TypeHelper.findConstructor(type, paramTypes);
            constructor.setAccessible(true);
        }
        catch (final Exception e) {
            // Any failure of the exact constructor lookup switches to this path, not only a
            // missing constructor.
            try {
                // Find a no-arg ctor and init fields individually
                constructor = TypeHelper.getNoArgConstructor(type, true);
                fieldSetters = new AccessibleObject[length];
                for (int i = 0; i < length; i++) {
                    fieldSetters[i] = findSetter(type, children[i].getName(), paramTypes[i]);
                }
            }
            catch (final Exception e1) {
                // The reported cause is the failure of the constructor lookup, not of the no-arg
                // or setter lookup.
                throw Messages.CONSTRUCTOR_ERROR.create(e, this.type.getName()).append(": no matching public constructor");
            }
        }
    }

    // Find a public field, a single argument method with that name, or put(Object,Object)
    AccessibleObject findSetter(final Class type, final String name, final Class paramType) {
        // Only public members are found, inherited ones included. getField matches by name;
        // getMethod then needs exactly the child's type as its one parameter, so a child of type
        // int needs a method taking int, not Integer.
        try {
            // Try to access a public field
            return type.getField(name);
        }
        catch (final Exception e) {
            try {
                return type.getMethod(name, paramType);
            }
            catch (final Exception e1) {
                try {
                    // use put(Object,Object) if available
                    return type.getMethod("put", Object.class, Object.class);
                }
                catch (final Exception e2) {
                    throw Messages.CONSTRUCTOR_ERROR.create(this.type.getName()).append(": cannot set value '" + name + "'");
                }
            }
        }
    }

    @Override
    public Object readValue(final Value value, final ObjectSource source, final boolean checked, final FetchPlan plan, final int depth) {
        // Read the sequence of element values
        final Object[] values = (Object[]) super.readValue(value, source, checked, plan, depth);
        try {
            if (fieldSetters == null) {
                // Call a matching constructor using the element values
                return constructor.newInstance(values);
            }

            // Init an instance individually by the element values
            final Object instance = constructor.newInstance(TypeHelper.EMPTY_OBJECTS);
            final int length = values.length;
            for (int index = 0; index < length; index++) {
                final Object argValue = values[index];
                final AccessibleObject setter = fieldSetters[index];
                if (setter instanceof Field) {
                    ((Field) setter).set(instance, argValue);
                }
                else {
                    final Method method = (Method) setter;
                    // A put setter receives the child's name as key. For example, a child named
                    // "age" with value 30 calls put("age", 30); any other method receives only the
                    // value.
                    if ("put".equals(method.getName())) {
                        method.invoke(instance, children[index].getName(), argValue);
                    }
                    else {
                        method.invoke(instance, argValue);
                    }
                }
            }
            return instance;
        }
        catch (final Exception e) {
            throw Messages.CONSTRUCTOR_ERROR.create(e, name);
        }
    }

    @Override
    String getTypeName() {
        return "Object";
    }
}
