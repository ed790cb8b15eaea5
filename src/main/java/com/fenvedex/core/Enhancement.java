package com.fenvedex.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Controls the enhancement of a class: it may be left out (enabled false), left out only by the
 * agent (agent false), and a copy of the enhanced class file may be written under dumpPath.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Enhancement {

	boolean enabled() default true;

	/**
	 * agent false leaves the class out only when the agent enhances it. enabled false leaves it
	 * out in every case.
	 */
	boolean agent() default true;

	String dumpPath() default "";
}
