/*
 * Runs factories whose storage is reached through a server. A factory opened with a port serves
 * its own file to client factories, and a DatabaseServer on a worker thread serves files under a
 * data folder named in a written config; clients connect with scheme URLs that carry a user and
 * password. Each test opens factories through open, which records them so that close can shut them
 * down, along with any started server, after the test. The tests cover session reuse, logins,
 * reconnects and failover, indexes, class changes made by separately loaded versions of a class,
 * and the remote file system.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client side: factories that reach their database through a server (ClientStorage over
 * ServerConnection), the embedded server of a factory, reconnects, failover and the remote file
 * system.
 */
class ClientServerTest {

	/**
	 * A plain entity keyed by id; PERSONS selects it, and Employee extends it.
	 */
	@Entity
	static class Person {
		@Id long id;
		String name;
		int age;

		Person() {
		}

		Person(long id, String name, int age) {
			this.id = id;
			this.name = name;
			this.age = age;
		}
	}

	@Entity
	static class Level {
		@Id long id;
		/**
		 * The level is indexed, so indexesOfAServerDatabaseAreKept checks that a changed level
		 * still answers a query correctly.
		 */
		@javax.jdo.annotations.Index int level;

		Level() {
		}

		Level(long id, int level) {
			this.id = id;
			this.level = level;
		}
	}

	@Entity
	static class Employee extends Person {
		String team;

		Employee() {
		}

		Employee(long id, String name, int age, String team) {
			super(id, name, age);
			this.team = team;
		}
	}

	/**
	 * Team and Member form a two-sided link: Member holds the reference and Team's list is mapped
	 * by it, so the list is filled from the stored Members when a Team is read.
	 */
	@Entity
	static class Team {
		@Id long id = 1;
		@OneToMany(mappedBy = "team") List<Member> members = new ArrayList<>();
	}

	@Entity
	static class Member {
		@Id long id = 1;
		@ManyToOne Team team;
	}

	/**
	 * Concrete factory that gives each manager its config, this factory, and the storage and type
	 * manager it is handed.
	 */
	static final class Factory extends ObjectManagerFactory {
		@Override
		protected ObjectManager newObjectManager(StorageEngine sto, TypeManager typeManager) {
			return new ObjectManager(getConfig(), this, sto, typeManager);
		}
	}

	static final String PERSONS = "SELECT p FROM " + Person.class.getName() + " p";

	@TempDir
	Path dir;

	final List<Factory> factories = new ArrayList<Factory>();

	DatabaseServer server;
	Thread thread;

	@AfterEach
	void close() throws InterruptedException {
		// Closes in reverse opening order, so a factory that runs an embedded server, opened first
		// in those tests, goes down after its clients; a standalone server is then stopped and its
		// thread waited for up to five seconds.
		for (int i = factories.size(); i-- > 0;) {
			factories.get(i).close();
		}
		if (server != null) {
			server.stop();
			thread.join(5000);
		}
	}

	Factory open(String url) {
		Factory f = new Factory();
		f.setConnectionURL(url);
		// Lets the tests read with retrieveByKey and queries outside a transaction.
		f.setNontransactionalRead(true);
		factories.add(f);
		return f;
	}

	static int freePort() throws IOException {
		// Binding port 0 makes the system pick a free port; the socket is closed on return, so the
		// port is only likely to be free when used.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void persist(ObjectManager om, Object... objects) {
		om.beginTransaction();
		for (Object o : objects) {
			om.persistObject(o, 2);
		}
		om.commitTransaction();
	}

	@SuppressWarnings("unchecked")
	static List<Object> query(ObjectManager om) {
		return (List<Object>) new QueryExecutor(om).runQuery(PERSONS, null, 3);
	}

	@Test
	void embeddedServerServesAClientFactory() throws Exception {
		// The port parameter in a file URL makes the factory start an embedded server; its
		// generated password is read back for the client's login as user $code.
		int port = freePort();
		Factory embedded = open(dir.resolve("shared.db") + ";port=" + port);
		ObjectManager om = embedded.createObjectManager(null, null);
		persist(om, new Person(1, "Ann", 30));
		String password = embedded.embeddedServer.getUserHandler().getPassword();

		Factory client = open("scheme://127.0.0.1:" + port + "/;user=$code;password=" + password);
		ObjectManager cm = client.createObjectManager(null, null);
		// The client's storage is a server session, which has no local metadata.
		assertTrue(cm.getStorage() instanceof ServerSettings);
		assertNull(cm.getStorage().getMetadata());
		assertEquals("Ann", ((Person) cm.retrieveByKey(Person.class, 1L, false)).name);
		Person bob = new Person(2, "Bob", 40);
		persist(cm, bob);
		assertEquals(2, query(cm).size());
		cm.beginTransaction();
		// bob stays managed by cm after persist, so changing his age inside the transaction is
		// written on commit, together with Ann's change.
		bob.age = 41;
		((Person) cm.retrieveByKey(Person.class, 1L, false)).age = 31; // cached by the owner's commit
		cm.commitTransaction();
		StorageEngine session = cm.getStorage();
		cm.close();

		// the next manager gets the released session
		ObjectManager cm2 = client.createObjectManager(null, null);
		// Closing cm hands its session back, and the identity check shows that the next manager of
		// the same factory gets that same session object.
		assertTrue(session == cm2.getStorage());
		assertEquals(41, ((Person) cm2.retrieveByKey(Person.class, 2L, false)).age);
		cm2.close();

		// The embedded factory's own manager sees both changes made through the client: Bob at 41
		// and Ann at 31.
		ObjectManager om2 = embedded.createObjectManager(null, null);
		assertEquals(41, ((Person) om2.retrieveByKey(Person.class, 2L, false)).age);
		assertEquals(31, ((Person) om2.retrieveByKey(Person.class, 1L, false)).age);
		assertEquals(2, query(om2).size());

		Factory wrong = open("scheme://127.0.0.1:" + port + "/;user=$code;password=wrong");
		// A wrong password fails at manager creation with the login-failed message.
		UserException e = assertThrows(UserException.class, () -> wrong.createObjectManager(null, null));
		assertTrue(Messages.LOGIN_FAILED.matches(e), e.toString());
	}

	@Test
	void anEmbeddedServerThatFailsIsNotWaitedFor() throws Exception {
		// Holding the port open keeps the embedded server from binding it; manager creation must
		// still return within 0.8 s (800,000,000 ns).
		try (ServerSocket taken = new ServerSocket(0)) {
			Factory f = open(dir.resolve("busy.db") + ";port=" + taken.getLocalPort());
			long start = System.nanoTime();
			f.createObjectManager(null, null).close();
			assertEquals(2, f.embeddedServer.getState()); // the port is in use
			assertTrue(System.nanoTime() - start < 800_000_000L, "waited " + (System.nanoTime() - start) / 1000000 + " ms");
		}
	}

	@Test
	void lostConnectionsAreMadeAgain() throws Exception {
		int port = freePort();
		Factory embedded = open(dir.resolve("lost.db") + ";port=" + port);
		persist(embedded.createObjectManager(null, null), new Person(1, "Ann", 30));
		String password = embedded.embeddedServer.getUserHandler().getPassword();

		// the first URL has no server: the second one is used
		String credentials = ";user=$code;password=" + password;
		// A "|" separates failover URLs; the first points at a freed port with no server behind
		// it.
		Factory client = open("scheme://127.0.0.1:" + freePort() + "/" + credentials
				+ "|scheme://127.0.0.1:" + port + "/" + credentials);
		ObjectManager cm = client.createObjectManager(null, null);
		assertEquals(1, query(cm).size());

		// a response that never comes: the request is sent again on a new connection
		ClientStorage.Session session = (ClientStorage.Session) cm.getStorage();
		session.link.socket.shutdownInput();
		assertEquals(1, query(cm).size());

		// a closed connection: made again (login, file) before the next request
		session.link.socket.close();
		persist(cm, new Person(2, "Bob", 40));
		assertEquals(2, query(cm).size());
	}

	Config serverConfig() throws IOException {
		String base = dir.toString();
		Path conf = dir.resolve("server.conf");
		// Writes a server config into the temp folder: temp, log and archive folders,
		// warning-level logging, a connection element with max and idle at 0, the data folder that
		// holds the served databases, and one user with read, modify, create and delete rights
		// under the root.
		Files.write(conf, ("<conf><general>"
			+ "<temp path=\"" + base + File.separator + "tmp\" />"
			+ "<log path=\"" + base + File.separator + "log\" max=\"8mb\" stdout=\"false\" stderr=\"false\" />"
			+ "<log-archive path=\"" + base + File.separator + "archive\" retain=\"90\" />"
			+ "<logger name=\"*\" level=\"warning\" /></general><server>"
			+ "<connection max=\"0\" idle=\"0\" />"
			+ "<data path=\"" + base + File.separator + "data\" />"
			+ "<user username=\"admin\" password=\"secret\"><dir path=\"/\" permissions=\"read,modify,create,delete\" /></user>"
			+ "</server></conf>").getBytes(StandardCharsets.UTF_8));
		return Config.create(conf.toString());
	}

	int startServer(Config cfg) throws InterruptedException {
		server = new DatabaseServer(cfg, 0, null, true, true);
		thread = new Thread(server);
		thread.setContextClassLoader(ClassLoader.getPlatformClassLoader()); // no client classes
		// As a daemon, a server thread that is never stopped does not hold the JVM open.
		thread.setDaemon(true);
		thread.start();
		// Polls every 20 ms, up to 250 times (about 5 s), until the server socket exists and
		// reports a port; if it never does, the returned port may be 0 and the test's connections
		// fail.
		for (int i = 0; i < 250 && (server.serverSocket == null || server.getPort() == 0); i++) {
			Thread.sleep(20);
		}
		return server.getPort();
	}

	@Test
	void standaloneServer() throws Exception {
		Config cfg = serverConfig();
		int port = startServer(cfg);
		String url = "scheme://127.0.0.1:" + port + "/sub/a.db;user=admin;password=secret";

		Factory client = open(url);
		persist(client.createObjectManager(null, null), new Person(1, "Ann", 30), new Person(2, "Bob", 40));
		// A second factory on the same URL reads what the first one committed.
		Factory other = open(url);
		ObjectManager om = other.createObjectManager(null, null);
		assertEquals("Bob", ((Person) om.retrieveByKey(Person.class, 2L, false)).name);
		assertEquals(2, query(om).size());
		Team team = new Team();
		Member member = new Member();
		member.team = team;
		persist(om, team, member);
		// a mapped-by list is read by a query whose argument (the owners) has a new container type
		assertEquals(1, ((Team) open(url).createObjectManager(null, null).retrieveByKey(Team.class, 1L, false)).members.size());

		Factory wrong = open("scheme://127.0.0.1:" + port + "/sub/a.db;user=admin;password=wrong");
		assertThrows(UserException.class, () -> wrong.createObjectManager(null, null));

		// The remote file system logs in with the same account; the root shows sub holding only
		// a.db, which is copied into /copy, renamed to b.db there and deleted, and each step is
		// checked by opening the root again.
		RemoteFileSystem fs = new RemoteFileSystem(cfg, "127.0.0.1:" + port, "", "admin", "secret", false);
		try {
			RemoteFile root = fs.open("/");
			RemoteFile sub = child(root, "sub");
			RemoteFile db = child(sub, "a.db");
			assertTrue(db.length() > 0);
			assertTrue(root.isDirectory() && sub.isDirectory() && !db.isDirectory());
			assertArrayEquals(new String[] { "a.db" }, sub.list());
			assertArrayEquals(new File[] { db }, sub.listFiles());
			fs.copy(new File[] { db }, new RemoteFile("/copy", -1L, 0L));
			RemoteFile copy = child(child(fs.open("/"), "copy"), "a.db");
			assertEquals(db.length(), copy.length());
			File renamed = fs.rename(copy, "b.db");
			assertEquals("b.db", renamed.getName());
			assertNotNull(child(child(fs.open("/"), "copy"), "b.db"));
			fs.delete(renamed);
			assertNull(find(child(fs.open("/"), "copy"), "b.db"));
		} finally {
			fs.flush();
		}
	}

	@Test
	void indexesOfAServerDatabaseAreKept() throws Exception {
		int port = startServer(serverConfig());
		String url = "scheme://127.0.0.1:" + port + "/levels.db;user=admin;password=secret";
		ObjectManager om = open(url).createObjectManager(null, null);
		// Levels 2 and 3 both start at level 2; changing 3 to level 3 and committing must drop it
		// from the level-2 matches, so a fresh manager's query returns only id 2.
		persist(om, new Level(1, 1), new Level(2, 2), new Level(3, 2));
		om.beginTransaction();
		((Level) om.retrieveByKey(Level.class, 3L, false)).level = 3;
		om.commitTransaction();
		String query = "SELECT l.id FROM " + Level.class.getName() + " l WHERE l.level = 2";
		assertEquals(List.of(2L), new QueryExecutor(open(url).createObjectManager(null, null)).runQuery(query, null, 3));
	}

	/**
	 * A class loader of its own for a version of a client class, compiled from its source.
	 */
	ClassLoader compile(String version, String source) throws Exception {
		// Each version gets its own folder, so the two compiled classes share the name evolve.Item
		// but not their class files.
		Path src = dir.resolve(version).resolve("evolve").resolve("Item.java");
		Files.createDirectories(src.getParent());
		Files.write(src, source.getBytes(StandardCharsets.UTF_8));
		// The persistence API jar, found from the location of the Entity class, is the only class
		// path entry; a run result of 0 means the compile succeeded.
		String api = Path.of(Entity.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-cp", api, "-d", dir.resolve(version).toString(), src.toString()));
		// The parent is the test's loader, so the API and database classes are shared and only
		// evolve.Item differs between versions.
		return new URLClassLoader(new URL[] { dir.resolve(version).toUri().toURL() }, getClass().getClassLoader());
	}

	ObjectManager openWith(String url, ClassLoader loader) {
		Thread t = Thread.currentThread();
		ClassLoader previous = t.getContextClassLoader();
		// The factory and its manager are created while the given loader is the context loader;
		// finally restores the previous loader even if creation throws.
		t.setContextClassLoader(loader);
		try {
			return open(url).createObjectManager(null, null);
		} finally {
			t.setContextClassLoader(previous);
		}
	}

	static Object newItem(ClassLoader loader, long id, String name) throws Exception {
		// Reflection is needed because evolve.Item exists only in the compiled loaders.
		return loader.loadClass("evolve.Item").getConstructor(long.class, String.class).newInstance(id, name);
	}

	@Test
	void typesChangedByOneClientAreQueriedByAnother() throws Exception {
		int port = startServer(serverConfig());
		String url = "scheme://127.0.0.1:" + port + "/types.db;user=admin;password=secret";
		String item = "package evolve; @jakarta.persistence.Entity public class Item { @jakarta.persistence.Id long id;"
				+ " String name; %s public Item() {} public Item(long id, String name) { this.id = id; this.name = name; } }";
		ClassLoader v1 = compile("v1", String.format(item, ""));
		// v2 adds a price field set to 5; v1 has no such field.
		ClassLoader v2 = compile("v2", String.format(item, "int price = 5;"));
		ObjectManager first = openWith(url, v1);
		persist(first, newItem(v1, 1, "a"));
		assertEquals(List.of("a"), new QueryExecutor(first).runQuery("SELECT i.name FROM evolve.Item i", null, 3));

		ObjectManager second = openWith(url, v2);
		persist(second, newItem(v2, 2, "b")); // the stored type gains a field
		String priced = "SELECT i.name FROM evolve.Item i WHERE i.price = 5";
		// Only b matches: a was stored by the v1 class, without a price.
		assertEquals(List.of("b"), new QueryExecutor(second).runQuery(priced, null, 3));
	}

	@Test
	void resultsCachedBeforeASchemaChangeAreReadAgain() throws Exception {
		int port = freePort();
		Factory embedded = open(dir.resolve("cached.db") + ";port=" + port);
		persist(embedded.createObjectManager(null, null), new Person(1, "Ann", 30));
		String password = embedded.embeddedServer.getUserHandler().getPassword();
		ObjectManager cm = open("scheme://127.0.0.1:" + port + "/;user=$code;password=" + password)
				.createObjectManager(null, null);
		// This first query runs before Employee exists in the database.
		assertEquals(1, query(cm).size());
		persist(cm, new Employee(2, "Bob", 40, "sales")); // a new type, a subtype of a queried one
		// Employee is a new subtype of Person, so the repeated query must not reuse results from
		// before the type was added, and it returns both persons.
		assertEquals(2, query(cm).size());
	}

	@Test
	void typesChangedByAClientOfAnEmbeddedServerAreQueried() throws Exception {
		int port = freePort();
		String item = "package evolve; @jakarta.persistence.Entity public class Item { @jakarta.persistence.Id long id;"
				+ " String name; %s public Item() {} public Item(long id, String name) { this.id = id; this.name = name; } }";
		ClassLoader v1 = compile("v1", String.format(item, ""));
		ClassLoader v2 = compile("v2", String.format(item, "int price = 5;"));
		ObjectManager embedded = openWith(dir.resolve("evolve.db") + ";port=" + port, v1);
		persist(embedded, newItem(v1, 1, "a"));
		assertEquals(List.of("a"), new QueryExecutor(embedded).runQuery("SELECT i.name FROM evolve.Item i", null, 3));
		// The embedded factory is the first one opened, so it sits at index 0.
		String password = factories.get(0).embeddedServer.getUserHandler().getPassword();
		ObjectManager client = openWith("scheme://127.0.0.1:" + port + "/;user=$code;password=" + password, v2);
		persist(client, newItem(v2, 2, "b")); // the stored type gains a field
		String priced = "SELECT i.name FROM evolve.Item i WHERE i.price = 5";
		assertEquals(List.of("b"), new QueryExecutor(client).runQuery(priced, null, 3));
	}

	static RemoteFile find(RemoteFile dir, String name) {
		// Linear search of the children by name; it returns null when none matches, which child
		// turns into an assertion failure naming the folder.
		for (RemoteFile f : dir.children) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	static RemoteFile child(RemoteFile dir, String name) {
		RemoteFile f = find(dir, name);
		assertNotNull(f, name + " in " + dir);
		return f;
	}
}
