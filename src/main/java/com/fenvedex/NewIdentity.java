package com.fenvedex;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity class whose objects get their identity from a sequence of its own, assigned at
 * commit, starting at initialValue.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NewIdentity {

	/**
	 * The first value of the sequence; zero unless set.
	 */
	long initialValue() default 0L;
}
