/*
 * Checks how ConnectionInfo splits a connection string into scheme, host, port, path and semicolon
 * separated options. It also checks how ConnectionRegistry, kept in a file, maps a local database
 * path plus credentials to a server URL. A client URL is not embedded; a bare file path is, and
 * its port option is read as the local server port.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ConnectionInfoTest {

	@Test
	void clientUrlGivesServerPartsAndCredentials() {
		// Host, port, path and the user and password options are all taken apart from this one
		// string.
		ConnectionInfo info = new ConnectionInfo("abc://db.example:6000/data/x.db;user=ann;password=pw");
		assertFalse(info.isEmbedded());
		assertEquals("db.example", info.getHost());
		assertEquals("6000", info.getPort());
		assertEquals("data/x.db", info.getPath());
		assertEquals("ann", info.getUser());
		assertEquals("pw", info.getPassword());
		// the description never shows the password unless asked for
		assertEquals("abc://db.example:6000/data/x.db;user=ann", info.toString());
		// getDescription(false, false) drops both options, while with both flags true the password
		// is appended.
		assertEquals("abc://db.example:6000/data/x.db", info.getDescription(false, false));
		assertTrue(info.getDescription(true, true).endsWith(";password=pw"));
	}

	@Test
	void filePathIsEmbeddedAndMayAskForAServerPort() {
		// A path without a scheme is embedded, has no host, and its port option becomes the local
		// port.
		ConnectionInfo info = new ConnectionInfo("db/points.db;port=7001;user=bob");
		assertTrue(info.isEmbedded());
		assertNull(info.getHost());
		assertEquals("db/points.db", info.getPath());
		assertEquals(7001, info.getLocalPort());
		assertEquals("bob", info.getUser());
		// getOptions returns the text after the first semicolon; without options it is null and
		// the local port is 0.
		assertEquals("port=7001;user=bob", info.getOptions());
		assertEquals(0, new ConnectionInfo("x.db").getLocalPort());
		assertNull(new ConnectionInfo("x.db").getOptions());
	}

	@Test
	void registryGivesTheServerUrlOnlyForTheSameCredentials() throws Exception {
		File dir = Files.createTempDirectory("registry").toFile();
		ConnectionRegistry registry = new ConnectionRegistry(new FilePath(new File(dir, "servers").getPath()));
		String db = new File(dir, "a.db").getPath();

		ConnectionInfo opener = new ConnectionInfo(db);
		opener.setUserName("u");
		opener.setPassword("p");
		// The entry is keyed by the database path together with the user and password set on
		// opener.
		registry.register(opener, "abc://127.0.0.1:7000/;user=$code;password=z");
		assertTrue(opener.isRegistered());

		ConnectionInfo same = new ConnectionInfo(db + ";user=u;password=p");
		assertEquals("abc://127.0.0.1:7000/;user=$code;password=z", registry.lookup(same));
		// Same path but another password: no match.
		assertNull(registry.lookup(new ConnectionInfo(db + ";user=u;password=wrong")));
		// a fresh registry over the same file sees the entry (another process)
		ConnectionRegistry other = new ConnectionRegistry(new FilePath(new File(dir, "servers").getPath()));
		assertNotNull(other.lookup(same));

		// opened again without a server: the entry goes
		registry.register(new ConnectionInfo(db), null);
		// Registering the same path with a null server URL removed the entry.
		assertNull(registry.lookup(same));
	}
}
