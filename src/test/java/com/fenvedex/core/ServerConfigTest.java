/*
 * Builds ServerConfig objects from configuration files written into the test's temporary folder,
 * with the caller's XML placed inside the server element. The tests check the parsed users,
 * permissions, address lists, quotas and path mapping, and require malformed entries to fail with
 * a configuration error. The launcher test runs DatabaseServer.main on a thread and then drives it
 * through main with the status and stop arguments.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server section of the configuration (users, base users, permissions, addresses, quotas,
 * paths) and the server launcher.
 */
class ServerConfigTest {

	@TempDir
	Path dir;

	Path write(String server) throws Exception {
		String base = dir.toString();
		Path conf = dir.resolve("server.conf");
		Files.write(conf, ("<conf><general>"
			+ "<temp path=\"" + base + File.separator + "tmp\" />"
			+ "<log path=\"" + base + File.separator + "log\" max=\"8mb\" stdout=\"false\" stderr=\"false\" />"
			+ "<log-archive path=\"" + base + File.separator + "archive\" retain=\"90\" />"
			+ "<logger name=\"*\" level=\"warning\" /></general><server>"
			+ server + "</server></conf>").getBytes(StandardCharsets.UTF_8));
		return conf;
	}

	ServerConfig read(String server) throws Exception {
		return new ServerConfig(Config.create(write(server).toString()), 0);
	}

	@Test
	void usersInheritFromBaseUsers() throws Exception {
		String data = dir.resolve("data").toString();
		ServerConfig cfg = read("<connection max=\"20\" idle=\"30\" />"
			+ "<data path=\"" + data + "\" />"
			+ "<replication url=\"x://master:7000/db/main;user=rep;password=r\" />"
			+ "<user username=\"$standard\" password=\"\" ip=\"127.0.0.1, 10.0.0.0-10.0.0.255\">"
			+ "<dir path=\"/$user/\" permissions=\"read,modify,create,delete\">"
			+ "<quota directories=\"5\" files=\"20\" disk-space=\"1mb\" /></dir>"
			+ "<dir path=\"/public\" permissions=\"read\" /></user>"
			+ "<user username=\"bob\" password=\"b\" base=\"$standard\">"
			+ "<dir path=\"/bob\" permissions=\"read\"><quota directories=\"0\" files=\"3\" disk-space=\"0\" /></dir></user>"
			+ "<user username=\"carol\" password=\"c\" base=\"$standard\" ip=\"\" />"
			+ "<user username=\"admin\" password=\"secret\" admin=\"true\"><dir path=\"/\" permissions=\"read modify create delete\" /></user>");

		assertEquals(20, cfg.getMaxConnections());
		assertEquals(30000L, cfg.getIdleTimeout());
		assertNull(cfg.getSsl());
		// The replication URL yields the path after host and port, and the user from its user
		// parameter.
		assertEquals("db/main", cfg.getReplications()[0].getPath());
		assertEquals("rep", cfg.getReplications()[0].getUser());

		// base users are found for inheritance but never log in
		assertTrue(cfg.getUser("$standard").isAbstract());
		assertNull(cfg.findUser("$standard"));
		assertNull(cfg.findUser("nobody"));

		DbUser bob = cfg.findUser("bob");
		assertEquals("b", bob.getPassword());
		assertFalse(bob.isAdmin());
		assertTrue(bob.findPermission("/public/x").canRead());
		assertFalse(bob.findPermission("/public/x").canModify());
		// his own dir replaces the inherited "/$user/" entry, quota included (no duplicate error)
		assertFalse(bob.findPermission("/bob/a/b").canModify());
		assertNull(bob.findPermission("/other"));
		assertTrue(bob.allowsAddress(new byte[] { 127, 0, 0, 1 }));
		assertTrue(bob.allowsAddress(new byte[] { 10, 0, 0, 9 }));
		assertFalse(bob.allowsAddress(new byte[] { 10, 0, 1, 9 }));

		// One quota applies under the user's own folder, the one from his own entry, with files=3.
		Quota[] quotas = cfg.findQuotas("/bob/sub/file");
		assertEquals(1, quotas.length);
		assertEquals(3L, quotas[0].maxFiles);
		// an inherited quota counts the folder of the heir
		DbUser carol = cfg.findUser("carol");
		assertTrue(carol.findPermission("/carol/x").canDelete());
		// The quota's name is the heir's folder under the data path, with $user replaced by the
		// user name.
		assertEquals(new File(data, "carol").getPath(), cfg.findQuotas("/carol/x")[0].name);
		assertTrue(carol.allowsAddress(new byte[] { 1, 2, 3, 4 }), "an empty list allows all");

		DbUser admin = cfg.findUser("admin");
		assertTrue(admin.isAdmin());
		// The admin's permissions are separated by spaces instead of commas and still parse,
		// granting create on any path; with no ip attribute any address passes.
		assertTrue(admin.findPermission("/any/path").canCreate());
		assertTrue(admin.allowsAddress(new byte[] { 1, 2, 3, 4 }));

		// Backslashes count as separators and .. is resolved, so a\b/../c/ maps to a/c under the
		// data folder; a leading .. beyond the root stays at the data folder.
		assertEquals(new File(data, "a/c").getPath(), cfg.getFilePath("a\\b/../c/").getPath());
		assertEquals(new File(data).getPath(), cfg.getFilePath("/../..").getPath());
		// A $replication path resolves under the replication folder of the home folder instead of
		// the data folder.
		assertEquals(new File(SystemInfo.objectdbHome, "replication/db/main").getPath(),
			cfg.getFile("$replication/db/main").getPath());
	}

	@Test
	void configurationErrorsNameTheirPlace() throws Exception {
		// Each of the four configurations has one fault: an unknown base user, an unknown
		// permission word, an address range whose end is below its start, and two quotas on one
		// folder written with and without a trailing slash.
		assertTrue(Messages.CONFIGURATION_ERROR.matches(assertThrows(RuntimeException.class,
			() -> read("<user username=\"bob\" password=\"b\" base=\"$missing\" />"))));
		assertTrue(Messages.CONFIGURATION_ERROR.matches(assertThrows(RuntimeException.class,
			() -> read("<user username=\"bob\" password=\"b\"><dir path=\"/\" permissions=\"write\" /></user>"))));
		assertTrue(Messages.CONFIGURATION_ERROR.matches(assertThrows(RuntimeException.class,
			() -> read("<user username=\"bob\" password=\"b\" ip=\"10.0.0.9-10.0.0.1\" />"))));
		assertTrue(Messages.CONFIGURATION_ERROR.matches(assertThrows(RuntimeException.class,
			() -> read("<user username=\"bob\" password=\"b\">"
				+ "<dir path=\"/b\"><quota directories=\"1\" files=\"1\" disk-space=\"1\" /></dir>"
				+ "<dir path=\"/b/\"><quota directories=\"2\" files=\"2\" disk-space=\"2\" /></dir></user>"))));
	}

	@Test
	void paths() {
		// Normalized paths start with a slash, lose empty and . segments and trailing slashes, and
		// a .. at the root is dropped.
		assertEquals("/", ServerConfig.normalizePath(""));
		assertEquals("/a/b", ServerConfig.normalizePath("a//b/"));
		assertEquals("/x", ServerConfig.normalizePath("/../x"));
		assertEquals("/a/c", ServerConfig.normalizePath("/a/./b/../c"));
		assertEquals("/a", ServerConfig.getParentPath("/a/b"));
		assertEquals("/", ServerConfig.getParentPath("/a"));
		assertNull(ServerConfig.getParentPath("/"));
	}

	@Test
	void launcherRunsStatusAndStop() throws Exception {
		Path conf = write("<data path=\"" + dir.resolve("data") + "\" />");
		int port;
		// A port is found by binding to port 0 and closing at once, so the server can take it.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		String portText = String.valueOf(port);
		Thread thread = new Thread(() -> {
			try {
				DatabaseServer.main(new String[] { portText, conf.toString() });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		thread.setDaemon(true);
		thread.start();
		for (int i = 0; i < 250; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (java.io.IOException e) {
				Thread.sleep(20);
			}
		}
		DatabaseServer.main(new String[] { "status", portText });
		DatabaseServer.main(new String[] { "stop", portText });
		thread.join(5000);
		// The stop command must end the first main call, so its thread finishes within 5 s.
		assertFalse(thread.isAlive());
	}
}
