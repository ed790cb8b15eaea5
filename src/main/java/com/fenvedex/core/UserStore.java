package com.fenvedex.core;

/**
 * The users that a server's connection handlers log in against (the server configuration).
 */
public interface UserStore {

	/**
	 * Returns the user that may log in with the given name, or null if there is none.
	 */
	DbUser findUser(String username);
}
