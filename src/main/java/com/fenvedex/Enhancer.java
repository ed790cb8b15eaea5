package com.fenvedex;

import com.fenvedex.core.PersistentEnhancer;

/**
 * The enhancer command: enhances the classes named by the arguments (see PersistentEnhancer)
 * and exits with its exit code.
 */
public final class Enhancer {

	private Enhancer() {
	}

	public static void main(String[] args) {
		PersistentEnhancer enhancer = new PersistentEnhancer(null);
		enhancer.enhance(args);
		// The exit code is read only after enhance has gone through every argument.
		System.exit(enhancer.getExitCode());
	}
}
