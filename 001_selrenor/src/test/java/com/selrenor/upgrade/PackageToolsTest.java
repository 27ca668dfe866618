/*
 * Tests the package tools end to end. The static tar helper uses the system tar to build an
 * archive holding only ./install with chosen lines and mode. make runs makeUpgradeFile in a child
 * JVM so its exit code can be checked, and the resulting .gz and .gz.upgrade files next to the tar
 * are read back through UpgradeFile or extractUpgradeFile. The server tests reuse tar, so its
 * signature and behaviour are shared.
 */
package com.selrenor.upgrade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PackageToolsTest {

	/**
	 * Used as the package name. The tarball_md5sum element is empty, and the test expects
	 * makeUpgradeFile to write the hex MD5 of the .gz into it.
	 */
	static final String EXTENDED = "<extended_information><tarball_md5sum></tarball_md5sum></extended_information>";

	@TempDir
	Path dir;

	/** A GNU tar in dir holding ./install, the given shell lines with the given mode. */
	public static Path tar(Path dir, String lines, String mode) throws Exception {
		// src holds only the install script, so the archive lists exactly ./install.
		Path src = Files.createDirectories(dir.resolve("src"));
		Path install = Files.writeString(src.resolve("install"), "#!/bin/sh\n" + lines);
		Files.setPosixFilePermissions(install, PosixFilePermissions.fromString(mode));
		Path tar = dir.resolve("pkg.tar");
		// waitFor makes sure the archive is complete before its path is returned; tar's exit
		// status is not checked.
		new ProcessBuilder("tar", "-C", src.toString(), "-cf", tar.toString(), "./install").start().waitFor();
		return tar;
	}

	/** Runs makeUpgradeFile as its users do, in a java process of its own, and returns its exit code. */
	static int make(Path tar, String name) throws Exception {
		// The child uses the same java.home and class path as the test. Its output, with stderr
		// merged in, is discarded, so only the exit code is seen.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), makeUpgradeFile.class.getName(), tar.toString(), name,
				"a demo", "1.0").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.start().waitFor();
	}

	@Test
	void makesAPackageCarryingTheMD5OfItsData() throws Exception {
		Path tar = tar(dir, "echo hello\n", "rwxr-xr-x");

		// Exit code 0 means success, and the compressed data is then expected at the tar path plus
		// ".gz".
		assertEquals(0, make(tar, EXTENDED));

		// Lowercase hex, as produced by HexFormat.of(), of the MD5 over the whole .gz file.
		String md5 = HexFormat.of().formatHex(
				MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Path.of(tar + ".gz"))));
		UpgradeFile file = new UpgradeFile();
		assertEquals("1.0", file.receiveVersion(tar + ".gz.upgrade").toString());
		// The expected name is EXTENDED with the digest inserted right after the opening
		// tarball_md5sum tag.
		assertEquals(EXTENDED.replace("<tarball_md5sum>", "<tarball_md5sum>" + md5),
				file.receiveName(tar + ".gz.upgrade").toString());
	}

	@Test
	void refusesWhatIsNotATarWithAnInstallExecutableByAll() throws Exception {
		// 1024 zero bytes are not a tar, so the expected exit code is 255 and no package file may
		// appear.
		Path notTar = Files.write(dir.resolve("junk.tar"), new byte[1024]);
		assertEquals(255, make(notTar, "demo"));
		assertFalse(Files.exists(Path.of(notTar + ".gz.upgrade")));

		// rwxr--r-- lets only the owner execute install, which must also give 255 and no package.
		Path tar = tar(dir, "echo hello\n", "rwxr--r--");
		assertEquals(255, make(tar, "demo"));
		assertFalse(Files.exists(Path.of(tar + ".gz.upgrade")));
	}

	@Test
	void extractsThePackagesData() throws Exception {
		Path tar = tar(dir, "echo hello\n", "rwxr-xr-x");
		make(tar, "demo");

		// Runs in the test's own JVM; the extracted output must equal the .gz byte for byte.
		extractUpgradeFile.main(new String[] { tar + ".gz.upgrade", dir.resolve("out.gz").toString() });

		assertArrayEquals(Files.readAllBytes(Path.of(tar + ".gz")), Files.readAllBytes(dir.resolve("out.gz")));
	}

	@Test
	void reportsMD5ProgressUpToTheFileSize() throws Exception {
		// 1,500,000 zero bytes; the last progress value passed to the callback must equal this
		// full size.
		Path data = Files.write(dir.resolve("data"), new byte[1500000]);
		// A one-element array lets the lambda store the value it is given.
		long[] last = { 0 };

		makeUpgradeFile.getMD5Value(data.toString(), read -> last[0] = read);

		assertEquals(1500000, last[0]);
	}
}
