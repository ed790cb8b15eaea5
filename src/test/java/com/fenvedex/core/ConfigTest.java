/*
 * Checks that Config.create reads an XML settings file into the temp folder, the log folder and
 * per channel log levels, and that the loggers it hands out honour those levels when they write.
 * Where the file is missing, or leaves out an element, defaults apply, such as the JVM temp
 * folder. A separate test checks that XmlParser reports the source name and the line of a syntax
 * error.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

	@TempDir
	Path dir;

	@Test
	void fileSettingsTakeEffectOnChannels() throws Exception {
		String base = dir.toString();
		Path conf = dir.resolve("test.conf");
		// The root logger "*" is set to warning and the channel "store" to debug; stdout and
		// stderr are off, so output goes only to the log folder.
		Files.write(conf, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<conf>\n"
			+ "  <general>\n"
			+ "    <temp path=\"" + base + File.separator + "tmp\" />\n"
			+ "    <log path=\"" + base + File.separator + "log\" max=\"8mb\" stdout=\"false\" stderr=\"false\" />\n"
			+ "    <log-archive path=\"" + base + File.separator + "archive\" retain=\"90\" />\n"
			+ "    <logger name=\"*\" level=\"warning\" />\n"
			+ "    <logger name=\"store\" level=\"debug\" />\n"
			+ "  </general>\n"
			+ "</conf>\n").getBytes(StandardCharsets.UTF_8));

		Config cfg = Config.create(conf.toString());
		assertEquals(base + File.separator + "tmp", cfg.tempDir);

		// "store.file" inherits the level of the configured "store"; "other" that of the root "*".
		LogChannel store = cfg.getLogger("store.file");
		LogChannel other = cfg.getLogger("other");
		// With the root at warning, level 300 is filtered and 400 passes; store at debug passes
		// even 100.
		assertTrue(store.isLoggable(100));
		assertFalse(other.isLoggable(300));
		assertTrue(other.isLoggable(400));

		other.info("filtered message");
		store.debug("written message");
		// Only names that LogManager.isLogName accepts are counted, so other files in the folder
		// don't change the count.
		File[] logs = dir.resolve("log").toFile().listFiles((d, name) -> LogManager.isLogName(name));
		assertEquals(1, logs.length);
		String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		// Each written line names its channel followed by "] ", so the child name store.file
		// appears, not its parent.
		assertTrue(text.contains("store.file] "));
		assertTrue(text.contains("written message"));
		assertFalse(text.contains("filtered message"));
	}

	@Test
	void defaultsApplyWithoutFile() {
		Config cfg = Config.create(dir.resolve("missing.conf").toString());
		// Comparing as File objects keeps a trailing separator in the property value from
		// mattering.
		assertEquals(new File(System.getProperty("java.io.tmpdir")), new File(cfg.tempDir));
		LogChannel channel = cfg.getLogger("any.channel");
		assertTrue(channel.isLoggable(300));
		assertFalse(channel.isLoggable(100));
	}

	@Test
	void elementsThatTheFileLeavesOutTakeTheirDefaults() throws Exception {
		Path journal = dir.resolve("journal.conf"), general = dir.resolve("general.conf");
		// The journal file has no general element, and its root element is named differently from
		// the first test's, so the temp folder and log levels fall back to their defaults.
		Files.writeString(journal, "<configuration><database><journal enabled=\"true\" path=\".\" sync=\"false\" /></database></configuration>");
		Files.writeString(general, "<configuration><general><temp path=\"" + dir + "\" />"
			+ "<log path=\"\" max=\"8mb\" stdout=\"false\" stderr=\"false\" /></general></configuration>");
		Config cfg = Config.create(journal.toString());
		assertTrue(cfg.journalEnabled);
		assertEquals(new File(System.getProperty("java.io.tmpdir")), new File(cfg.tempDir));
		assertTrue(cfg.getLogger("any.channel").isLoggable(300));
		assertEquals(dir.toString(), Config.create(general.toString()).tempDir);
	}

	@Test
	void syntaxErrorReportsPosition() {
		XmlDocument doc = new XmlDocument("<a>\n  <b>\n</a>\n", "bad.xml", 0L);
		RuntimeException e = assertThrows(RuntimeException.class, () -> new XmlParser(doc).parse());
		assertTrue(e.getMessage().contains("bad.xml, line 3"), e.getMessage());
	}
}
