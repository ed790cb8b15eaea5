package com.fenvedex.core;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A named log channel of a LogManager. A message is written when its level is at or above the
 * channel's level: debug 100, info 300, warning 400, error 500 (a level may also be given as a
 * number, e.g. 200 between debug and info).
 */
public final class LogChannel {

	static final int DEBUG = 100;
	static final int INFO = 300;
	static final int WARNING = 400;
	static final int ERROR = 500;

	static final String[] LEVEL_NAMES = { "debug", "info", "warning", "error" };
	static final int[] LEVELS = { DEBUG, INFO, WARNING, ERROR };

	final LogManager manager;
	final String name;
	int level;

	/**
	 * The root channel "*", at info level until a logger element of the configuration sets it.
	 */
	LogChannel(LogManager manager) {
		this.manager = manager;
		this.name = "*";
		// Starts at info, so debug messages are dropped until the level is set lower.
		this.level = INFO;
	}

	/**
	 * A channel defined by a logger element of the configuration (name and level attributes).
	 */
	LogChannel(LogManager manager, XmlNode node) {
		this.manager = manager;
		this.name = node.getAttribute("name");
		// The level attribute is required. A missing one fails as an invalid level.
		this.level = parseLevel(node);
	}

	/**
	 * A channel created on first use, starting at the level of its parent.
	 */
	LogChannel(String name, LogChannel parent) {
		this.manager = parent.manager;
		this.name = name;
		// The parent's level is copied at creation. A later change to the parent does not reach
		// this channel.
		this.level = parent.level;
	}

	static int parseLevel(XmlNode node) {
		String text = node.getAttribute("level");
		// Level names match in any case. Otherwise the text must be an integer, e.g. "200".
		for (int i = 0; i < LEVELS.length; i++)
			if (LEVEL_NAMES[i].equalsIgnoreCase(text))
				return LEVELS[i];
		try {
			// A missing attribute (null) throws NumberFormatException here and is reported as
			// 'null'.
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw Messages.CONFIGURATION_ERROR.create("Invalid log level '" + text + "' in " + node.describeLocation());
		}
	}

	static String levelName(int level) {
		for (int i = 0; i < LEVELS.length; i++)
			if (LEVELS[i] == level)
				return LEVEL_NAMES[i];
		// A level without a name prints as its number, e.g. "200".
		return String.valueOf(level);
	}

	//============================================================
	// Access
	//============================================================

	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isLoggable(int level) {
		// A message is written when its level is at least the channel's. At 300, a warning (400)
		// is written and debug (100) is dropped.
		return level >= this.level;
	}

	//============================================================
	// Logging (a Throwable message is written with its stack trace)
	//============================================================

	public void debug(Object message) {
		if (isLoggable(DEBUG))
			write(message, DEBUG);
	}

	public void info(Object message) {
		if (isLoggable(INFO))
			write(message, INFO);
	}

	public void warn(Object message) {
		if (isLoggable(WARNING))
			write(message, WARNING);
	}

	public void error(Object message) {
		if (isLoggable(ERROR))
			write(message, ERROR);
	}

	/**
	 * Writes the message whatever the level of the channel; callers that build a costly message
	 * check isLoggable first.
	 */
	public void log(Object message) {
		// The message is tagged with the channel's own level.
		write(message, level);
	}

	void write(Object message, int level) {
		String text;
		if (message instanceof Throwable) {
			StringWriter writer = new StringWriter(1024);
			((Throwable) message).printStackTrace(new PrintWriter(writer));
			text = writer.toString();
		} else {
			text = String.valueOf(message);
		}
		manager.write(this, text, level);
	}

	//============================================================
	// Convert to XML node
	//============================================================

	public LogNode toNode() {
		LogNode result = new LogNode("logger");
		result.addAttribute("name", name);
		result.addAttribute("level", levelName(level));
		return result;
	}
}
