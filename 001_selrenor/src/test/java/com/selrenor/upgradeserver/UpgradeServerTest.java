/*
 * Runs UpgradeServer in a separate JVM on a free port, with src/main/sh first on its PATH, and
 * waits for its ready file. It then pushes a makeUpgradeFile package the way a console client
 * would, collecting each returned record as "SimpleName: text" with heart beats dropped. The tests
 * compare these sequences for a one-stage install, a two-stage install continued or reset through
 * UpgradeMessage, and errors reported as UpgradeServerStatus.
 */
package com.selrenor.upgradeserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrenor.upgrade.InterProcessCom;
import com.selrenor.upgrade.MagicNumber;
import com.selrenor.upgrade.PackageToolsTest;
import com.selrenor.upgrade.UpgradeFile;
import com.selrenor.upgrade.UpgradeFinished;
import com.selrenor.upgrade.UpgradeMessage;
import com.selrenor.upgrade.makeUpgradeFile;

import java.io.EOFException;
import java.io.File;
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

	/**
	 * %s fills the tarball_md5sum element. An empty string lets makeUpgradeFile write the real
	 * digest, while "0" used with createFile leaves a digest that cannot match.
	 */
	static final String TWO_STAGES = "<extended_information><tarball_md5sum>%s</tarball_md5sum>"
			+ "<reboot_required>no</reboot_required><restart_network>no</restart_network>"
			+ "<restart_hydra>no</restart_hydra></extended_information>";

	/** Stage one, its done line, then stage two once the server lets it go on. */
	static final String STAGES = "echo stage one\necho 'INSTALL_STATUS_MESSAGE: done [0]'\n"
			+ "i=0; while [ ! -e /tmp/Stage2File.tmp ] && [ $i -lt 100 ]; do sleep 0.1; i=$((i+1)); done\n"
			+ "echo stage two\n";

	@TempDir
	Path dir;

	/** A package made by makeUpgradeFile from an install made of lines. */
	String pkg(String lines, String name) throws Exception {
		// Returns the package path that makeUpgradeFile produces next to the tar; makeUpgradeFile
		// runs inside the test JVM.
		Path tar = PackageToolsTest.tar(dir, lines, "rwxr-xr-x");
		makeUpgradeFile.main(new String[] { tar.toString(), name, "a demo", "1.0" });
		return tar + ".gz.upgrade";
	}

	/**
	 * Starts the server with upgrade.server.sh on its PATH, sends it the package, answers the first
	 * UpgradeFinished with an UpgradeMessage if one is given, and returns what comes back but heart beats.
	 */
	List<String> push(String pkg, String magic, String answer) throws Exception {
		// The server is given this path, and the test waits for the file to exist before
		// connecting.
		Path ready = dir.resolve("ready");
		Files.createDirectories(dir.resolve("install"));
		int port;
		// The socket only reserves a free number; it is closed at once so the server can bind that
		// port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// "42" is the magic number the server accepts: pushes with 42 proceed, and a push with 7
		// is refused.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), UpgradeServer.class.getName(), "" + port, "0", "42",
				ready.toString(), dir.resolve("install").toString());
		// The path to src/main/sh is resolved against the test's working directory and placed
		// first, so upgrade.server.sh is found there.
		builder.environment().put("PATH",
				new File("src/main/sh").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		Process server = builder.redirectErrorStream(true).redirectOutput(dir.resolve("server.out").toFile()).start();
		// Waits up to 300 × 100 ms, or 30 s. If the file never appears, the test goes on and
		// openSocket then fails.
		for (int i = 0; i < 300 && !Files.exists(ready); i++) {
			Thread.sleep(100);
		}

		InterProcessCom comm = new InterProcessCom("localhost", port);
		comm.openSocket();
		MagicNumber number = new MagicNumber();
		number.setData(magic);
		comm.send(number);
		List<String> records = new ArrayList<>();
		Object record = comm.receive(60000);
		// The package is sent only after an "OK" reply to the magic number. Any other reply is
		// still recorded by the loop below, which then waits for the server to close.
		if ("OK".equals(record.toString())) {
			new UpgradeFile().send(pkg, comm);
		}
		try {
			// The loop ends only through the exception that comes when the server closes the
			// connection.
			while (true) {
				String text = record.getClass().getSimpleName() + ": " + record;
				// Heart beats are left out because how many arrive depends on timing.
				if (!text.endsWith(UpgradeServer.heartBeatMessage_Stage1)
						&& !text.endsWith(UpgradeServer.heartBeatMessage_Stage2)) {
					records.add(text);
				}
				// Only the first UpgradeFinished is answered, and clearing answer keeps later ones
				// unanswered.
				if (answer != null && record instanceof UpgradeFinished) {
					comm.send(new UpgradeMessage(answer));
					answer = null;
				}
				record = comm.receive(60000);
			}
		} catch (EOFException | SocketException closed) {
			// the server is done
		}
		comm.closeSocket();
		// Waits up to 60 s for the server to exit, without killing it.
		server.waitFor(60, TimeUnit.SECONDS);
		return records;
	}

	@Test
	void installsAOneStagePackage() throws Exception {
		String pkg = pkg("echo one\necho two\n", "demo");

		// Two Status OK records come first, for the magic number and then for the package,
		// followed by each script line and the finish. The uploaded data must land in
		// install/upgrade.gz unchanged.
		assertEquals(List.of("Status: OK", "Status: OK", "UpgradeScriptStatus: one", "UpgradeScriptStatus: two",
				"UpgradeFinished: Completed installation 3."), push(pkg, "42", null));
		assertArrayEquals(Files.readAllBytes(dir.resolve("pkg.tar.gz")),
				Files.readAllBytes(dir.resolve("install/upgrade.gz")));
	}

	@Test
	void goesOnToStageTwoOrAborts() throws Exception {
		String pkg = pkg(STAGES, String.format(TWO_STAGES, ""));
		// Both answers share these first five records, ending with a Status OK after the stage one
		// UpgradeFinished.
		List<String> stageOne = List.of("Status: OK", "Status: OK", "UpgradeScriptStatus: stage one",
				"UpgradeFinished: Completed installation 3.", "Status: OK");

		List<String> records = push(pkg, "42", UpgradeMessage.STARTSTAGETWO);
		assertEquals(stageOne, records.subList(0, 5));
		assertEquals(List.of("UpgradeScriptStatus: stage two", "UpgradeFinished: Completed installation 3."),
				records.subList(5, records.size()));

		// The same package is pushed to a fresh server process, this time answered with RESET.
		records = push(pkg, "42", UpgradeMessage.RESET);
		assertEquals(stageOne, records.subList(0, 5));
		assertEquals(List.of("UpgradeFinished: Aborted installation."), records.subList(5, records.size()));
	}

	@Test
	void reportsErrorsAsServerStatus() throws Exception {
		String pkg = pkg("echo one\n", "demo");
		// Magic 7 differs from the server's 42, so the refusal is the first record.
		assertTrue(push(pkg, "7", null).get(0).startsWith(
				"UpgradeServerStatus: java.lang.Exception: The install package magic number is invalid."));

		Path gz = dir.resolve("pkg.tar.gz");
		String wrongMD5 = dir.resolve("md5.upgrade").toString();
		// Built with createFile, not makeUpgradeFile, so the digest stays "0" and fails the MD5
		// check after the magic number's OK.
		UpgradeFile.createFile(gz.toString(), String.format(TWO_STAGES, "0"), "a demo", "1.0", wrongMD5);
		assertTrue(push(wrongMD5, "42", null).get(1).startsWith(
				"UpgradeServerStatus: java.lang.Exception: The install package MD5 is invalid."));

		// Removes the .gz left from the earlier package before pkg builds a new one at the same
		// path.
		Files.delete(gz);
		assertTrue(push(pkg("exit 3\n", "demo"), "42", null).contains(
				"UpgradeServerStatus: INSTALL_STATUS_MESSAGE: done [3]"));

		String noInstall = dir.resolve("none.upgrade").toString();
		// Archives the whole src directory, so the script sits under ./src rather than at
		// ./install, and createFile packs it without makeUpgradeFile's checks.
		new ProcessBuilder("tar", "-C", dir.toString(), "-czf", dir.resolve("none.tar.gz").toString(), "./src")
				.start().waitFor();
		UpgradeFile.createFile(dir.resolve("none.tar.gz").toString(), "demo", "a demo", "1.0", noInstall);
		// The exit code is not fixed, so only the message prefix is matched.
		assertTrue(push(noInstall, "42", null).stream().anyMatch(text -> text.startsWith(
				"UpgradeServerStatus: The installation program did not complete successfully. (exit code ")));
	}
}
