/*
 * Tests makeUpgradeFile.main run inside the test JVM. The tar helper uses the system tar to build
 * an archive holding only ./install with given lines and mode, and the upgrade server tests reuse
 * it. The package is expected at the tar path plus ".gz.upgrade". Its headers are read through
 * receiveVersion, after which the same UpgradeFile object answers the name, description and size
 * getters.
 */
package com.selrenor.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MakeUpgradeFileTest {

	@TempDir
	Path dir;

	/** A GNU tar in dir holding ./install, the given shell lines with the given mode. */
	public static Path tar(Path dir, String lines, String mode) throws Exception {
		// Only install is placed in src, so the archive holds just ./install.
		Path src = Files.createDirectories(dir.resolve("src"));
		Path install = Files.writeString(src.resolve("install"), "#!/bin/sh\n" + lines);
		Files.setPosixFilePermissions(install, PosixFilePermissions.fromString(mode));
		Path tar = dir.resolve("pkg.tar");
		// waitFor ensures the archive is written before use; tar's exit status is not checked.
		new ProcessBuilder("tar", "-C", src.toString(), "-cf", tar.toString(), "./install").start().waitFor();
		return tar;
	}

	@Test
	void makesAPackageWhoseHeadersReadBack() throws Exception {
		Path tar = tar(dir, "echo hello\n", "rwxr-xr-x");

		makeUpgradeFile.main(new String[] { tar.toString(), "demo", "a demo", "1.0" });

		UpgradeFile file = new UpgradeFile();
		// The getters below are read from this same object after receiveVersion has loaded the
		// file.
		assertEquals("1.0", file.receiveVersion(tar + ".gz.upgrade").toString());
		assertEquals("demo", file.getUpgradeName().toString());
		assertEquals("a demo", file.getUpgradeDescription().toString());
		// The recorded data size must equal the compressed .gz file, not the tar.
		assertEquals(Files.size(Path.of(tar + ".gz")), file.getDatasize());
	}

	@Test
	void refusesAFileThatIsNotATar() throws Exception {
		// 1024 zero bytes under a .tar name; since main runs in this JVM, the only check is that
		// no package file is created.
		Path notTar = Files.write(dir.resolve("pkg.tar"), new byte[1024]);

		makeUpgradeFile.main(new String[] { notTar.toString(), "demo", "a demo", "1.0" });

		assertFalse(Files.exists(Path.of(notTar + ".gz.upgrade")));
	}
}
