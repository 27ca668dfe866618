/*
 * Builds a package by gzipping a helper tar with the system gzip and packing it with
 * UpgradeFile.createFile. It then runs UpgradeServer in a separate JVM whose working directory is
 * dir/work, sends the magic number and then the package, and collects every StreamRecord until the
 * server closes. texts picks records of one exact class and joins their text with '|'. The tests
 * check a successful install and its record under work/patches, a failing install's error code,
 * and a wrong magic number.
 */
package com.selrenor.upgradeserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrenor.upgrade.InterProcessCom;
import com.selrenor.upgrade.MagicNumber;
import com.selrenor.upgrade.MakeUpgradeFileTest;
import com.selrenor.upgrade.Status;
import com.selrenor.upgrade.StreamRecord;
import com.selrenor.upgrade.UpgradeFile;
import com.selrenor.upgrade.UpgradeFinished;
import com.selrenor.upgrade.UpgradeScriptStatus;

import java.io.EOFException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeServerTest {

	@TempDir
	Path dir;

	/** Starts the server in dir/work, sends it the package of an install made of lines, and returns what comes back. */
	List<StreamRecord> push(String lines, String magic) throws Exception {
		Path tar = MakeUpgradeFileTest.tar(dir, lines, "rwxr-xr-x");
		// gzip replaces pkg.tar with pkg.tar.gz, the path packed below.
		new ProcessBuilder("gzip", tar.toString()).start().waitFor();
		String pkg = dir.resolve("pkg.upgrade").toString();
		UpgradeFile.createFile(tar + ".gz", "demo", "a demo", "1.0", pkg);

		// The server runs here, so its patches directory is looked for under work.
		Path work = Files.createDirectories(dir.resolve("work"));
		Path ready = dir.resolve("ready");
		Files.createDirectories(dir.resolve("install"));
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), UpgradeServer.class.getName(), "" + port, "0", "42",
				ready.toString(), dir.resolve("install").toString()).directory(work.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("server.out").toFile()).start();
		// Polls for the ready file for up to 30 s, then connects regardless.
		for (int i = 0; i < 300 && !Files.exists(ready); i++) {
			Thread.sleep(100);
		}

		InterProcessCom comm = new InterProcessCom("localhost", port);
		comm.openSocket();
		MagicNumber number = new MagicNumber();
		number.setData(magic);
		comm.send(number);
		List<StreamRecord> records = new ArrayList<>();
		// Every reply is cast to StreamRecord, so a reply of another type would fail the test with
		// ClassCastException.
		records.add((StreamRecord) comm.receive(60000));
		// The package is sent only when the magic number was answered with "OK".
		if ("OK".equals(records.get(0).toString())) {
			new UpgradeFile().send(pkg, comm);
		}
		try {
			// Keeps reading until the server's close ends the loop with an exception.
			while (true) {
				records.add((StreamRecord) comm.receive(60000));
			}
		} catch (EOFException | SocketException closed) {
			// the server is done
		}
		comm.closeSocket();
		server.waitFor(60, TimeUnit.SECONDS);
		return records;
	}

	static String texts(List<StreamRecord> records, Class<?> type) {
		StringBuilder texts = new StringBuilder();
		for (StreamRecord record : records) {
			// Class equality rather than instanceof, so subclasses of type are not counted.
			if (record.getClass() == type) {
				// Two Status records reading OK give "OK|OK|".
				texts.append(record).append('|');
			}
		}
		return texts.toString();
	}

	@Test
	void installsAPackageAndRecordsIt() throws Exception {
		List<StreamRecord> records = push("echo one\necho two\n", "42");

		assertEquals("OK|OK|", texts(records.subList(0, 2), Status.class));
		// Each script status keeps its line break, so with the separators removed the text is
		// "one\ntwo\n".
		assertEquals("one\ntwo\n", texts(records, UpgradeScriptStatus.class).replace("|", ""));
		assertEquals("demo complete|", texts(records, UpgradeFinished.class));
		// The applied package is recorded as work/patches/name.version, here demo.1.0, and the
		// install directory is removed after success.
		UpgradeFile applied = UpgradeFile.read(dir.resolve("work/patches/demo.1.0").toString());
		assertTrue(applied.getAppliedOK());
		assertEquals("demo", applied.getUpgradeName().toString());
		assertFalse(Files.exists(dir.resolve("install")));
	}

	@Test
	void reportsTheInstallsErrorCode() throws Exception {
		List<StreamRecord> records = push("exit 3\n", "42");

		assertTrue(texts(records, UpgradeScriptStatus.class).contains("returned error code 3."));
		// A failed install leaves no applied record.
		assertFalse(Files.exists(dir.resolve("work/patches/demo.1.0")));
	}

	@Test
	void refusesAWrongMagicNumber() throws Exception {
		List<StreamRecord> records = push("echo one\n", "7");

		// A refused magic number yields exactly one record, and no patches directory is made.
		assertEquals(1, records.size());
		assertEquals("the upgrade package magic number is invalid.", records.get(0).toString());
		assertFalse(Files.exists(dir.resolve("work/patches")));
	}
}
