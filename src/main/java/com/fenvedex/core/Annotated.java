package com.fenvedex.core;

/**
 * Gives access to an annotation, looked up by its annotation class.
 */
public interface Annotated {
	
	Object getAnnotation(Class annoType);

}
