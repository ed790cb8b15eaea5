package com.fenvedex.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Texts by key, read from the resource messages.properties next to this class. A key with no
 * text stands for itself.
 */
public final class MessageCatalog {

	static final String RESOURCE = "messages.properties";

	final Properties texts = new Properties();

	/**
	 * Package-private: only code in this package makes a catalogue. Each instance reads the
	 * resource again.
	 */
	MessageCatalog() {
		try (InputStream in = MessageCatalog.class.getResourceAsStream(RESOURCE)) {
			// A missing resource leaves the table empty, so every key then stands for itself.
			if (in != null)
				texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A resource that is present but unreadable is an internal failure, not a missing
			// text.
			throw new InternalException(e);
		}
	}

	/**
	 * Returns the text of a key.
	 */
	public String getText(String key) {
		// The key is the default, so an unknown key comes back unchanged and never as null.
		return texts.getProperty(key, key);
	}

	/**
	 * Returns the text of a key with its placeholders {0} {1}... replaced by the arguments.
	 */
	public String format(String key, Object... args) {
		// MessageFormat takes a single quote as the start of quoted text, so a text that shows an
		// apostrophe needs it doubled.
		return MessageFormat.format(getText(key), args);
	}
}
