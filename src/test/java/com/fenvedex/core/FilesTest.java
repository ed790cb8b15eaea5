/*
 * Tests the core file helpers: writing, reading and deleting through FilePath's prepare modes, a
 * file lock held by a second JVM that runs this class's main, temp files purged once their objects
 * are collected, quota accounting with rollback, and $temp expansion in paths. Each test works
 * inside its own fresh temporary directory, dir.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesTest {

	@TempDir
	Path dir;

	@Test
	void filePathWritesReadsAndDeletes() {
		FilePath file = new FilePath(dir.toString(), "data.bin");
		assertEquals(".bin", file.getDotExtension());
		byte[] bytes = "hello, file".getBytes(StandardCharsets.UTF_8);
		// Mode 1 creates the file; it must be closed before length and later prepares see the
		// written bytes.
		file.prepare(1);
		file.write(bytes, 0L, bytes.length);
		file.close();
		assertEquals(bytes.length, file.length());
		// mode 1 requires a new file
		assertThrows(UserException.class, () -> file.prepare(1));

		byte[] read = new byte[bytes.length];
		file.prepare(3);
		file.read(read, 0L, read.length);
		file.close();
		assertArrayEquals(bytes, read);

		assertTrue(file.delete());
		assertFalse(file.exists());
		// Once the file is deleted, mode 3 reports FILE_NOT_FOUND, so it opens existing files
		// only.
		assertTrue(Messages.FILE_NOT_FOUND.matches(assertThrows(UserException.class, () -> file.prepare(3))));
	}

	/** Holds a FilePath lock in a separate process until its standard input closes. */
	public static void main(String[] args) throws Exception {
		new FilePath(args[0]).prepare(2, true);
		System.out.println("locked");
		// The blocking read keeps the JVM, and so its lock, alive until the parent destroys the
		// process.
		System.in.read();
	}

	@Test
	void lockedFileIsRefusedToAnotherLock() throws Exception {
		String path = dir.resolve("locked.bin").toString();
		// The child uses the same java binary and classpath so it can load this class and
		// FilePath.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
			FilesTest.class.getName(), path).redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Waiting for "locked" makes sure the child holds the lock before this process tries
			// to take it. Because stderr is merged, a failure in the child shows up here instead
			// of that line.
			assertEquals("locked", out.readLine());
			FilePath file = new FilePath(path);
			UserException e = assertThrows(UserException.class, () -> file.prepare(4, true));
			assertTrue(Messages.FILE_LOCKED.matches(e), e.getMessage());
			file.close();
		} finally {
			// The child is ended even when an assertion fails, and waitFor lets it exit before the
			// temporary directory is removed.
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	void tempFileLivesUntilItsObjectIsCollected() throws Exception {
		Config cfg = config();
		TempFileManager manager = new TempFileManager(cfg);
		assertTrue(manager.tempDir.isDirectory());
		assertEquals(new File(cfg.tempDir), new File(manager.tempDir.getParent().getPath()));
		assertTrue(manager.lockFile.exists());

		FilePath kept = manager.createTempFile("t_", ".out");
		// A separate method leaves no local reference to the dropped FilePath, so the collector
		// can reclaim it.
		String path = createAndDrop(manager);
		assertTrue(kept.getName().startsWith("t_") && kept.getName().endsWith(".out"));
		assertEquals(manager.tempDir.getPath(), kept.getParent().getPath());
		assertNotEquals(kept.getPath(), path);

		// a temp file can be written like any other file
		kept.prepare(2);
		kept.write(new byte[] {1, 2, 3}, 0L, 3);
		kept.close();

		// the dropped file is deleted by a purge after collection; the kept one stays
		for (int i = 0; i < 100 && new File(path).exists(); i++) {
			// System.gc is only a request, so the loop repeats gc, a short sleep and a purge up to
			// 100 times until the file is gone.
			System.gc();
			Thread.sleep(10);
			manager.purgeStale();
		}
		assertFalse(new File(path).exists());
		assertEquals(3, kept.length());
	}

	private static String createAndDrop(TempFileManager manager) {
		// Null prefix and suffix fall back to a default name ending in ".tmp".
		FilePath file = manager.createTempFile(null, null);
		assertTrue(file.exists());
		assertTrue(file.getName().endsWith(".tmp"));
		return file.getPath();
	}

	private Config config() throws Exception {
		String base = dir.toString();
		Path conf = dir.resolve("test.conf");
		// Writes a minimal config whose temp path points inside the test directory.
		Files.write(conf, ("<conf>\n"
			+ "  <general>\n"
			+ "    <temp path=\"" + base + File.separator + "tmp\" />\n"
			+ "    <log path=\"" + base + File.separator + "log\" max=\"8mb\" stdout=\"false\" stderr=\"false\" />\n"
			+ "    <log-archive path=\"" + base + File.separator + "archive\" retain=\"90\" />\n"
			+ "    <logger name=\"*\" level=\"info\" />\n"
			+ "  </general>\n"
			+ "</conf>\n").getBytes(StandardCharsets.UTF_8));
		return Config.create(conf.toString());
	}

	@Test
	void quotaRefusesPastLimitAndRollsBack() throws Exception {
		Path root = Files.createDirectory(dir.resolve("q"));
		Files.write(root.resolve("a"), new byte[10]);
		Quota quota = new Quota(root.toString(), 0, 2, 100);

		quota.addUsage(0, 1, 20); // scans 1 dir, 1 file, 10 bytes first
		// The scanned file plus the one added gives 2 files; 10 scanned bytes plus 20 gives 30.
		assertEquals(2, quota.usedFiles);
		assertEquals(30, quota.usedSpace);
		quota.commit();

		UserException e = assertThrows(UserException.class, () -> quota.addUsage(0, 1, 0));
		assertTrue(Messages.QUOTA_EXCEEDED.matches(e));
		assertEquals(2, quota.usedFiles);

		// a refused addition also drops the uncommitted usage added before it
		quota.addUsage(0, -1, 50);
		// Adding 50 uncommitted bytes brings usage to 80, so 30 more would make 110. The refusal
		// restores the committed 2 files and 30 bytes.
		assertThrows(UserException.class, () -> quota.addUsage(0, 0, 30));
		assertEquals(2, quota.usedFiles);
		assertEquals(30, quota.usedSpace);
	}

	@Test
	void resolvePathExpandsTemp() {
		String temp = System.getProperty("java.io.tmpdir");
		assertEquals(temp, SystemInfo.resolvePath("$temp"));
		assertEquals(new File(temp, "a" + File.separator + "b").getAbsolutePath(),
			SystemInfo.resolvePath("$temp/a/b"));
		// Only a whole leading "$temp" segment expands; "$tempx" and a later "$temp" stay
		// unchanged.
		assertEquals("$tempx/a", SystemInfo.resolvePath("$tempx/a"));
		assertEquals("dir/$temp", SystemInfo.resolvePath("dir/$temp"));
	}
}
