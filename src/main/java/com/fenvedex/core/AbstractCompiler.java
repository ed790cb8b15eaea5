package com.fenvedex.core;

/**
 * Base of the query compilers and parsers: holds the configuration they read (loggers, options).
 */
public abstract class AbstractCompiler {

	final Config queryConfig;

	AbstractCompiler(Config config) {
		this.queryConfig = config;
	}

	public Config getConfiguration() {
		return queryConfig;
	}

	public MessageCatalog getMessages() {
		// Messages are looked up in the configuration on each call.
		return queryConfig.getMessages();
	}

}
