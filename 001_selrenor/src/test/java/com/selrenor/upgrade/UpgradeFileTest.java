/*
 * Tests UpgradeFile.send without a socket. Sent overrides both send methods to keep each record
 * and count data bytes. pkg builds a package from 3,000,000 zero bytes with createFile, and the
 * tests check cancelation, the end of progress reporting, and a renamed package.
 */
package com.selrenor.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeFileTest {

	@TempDir
	Path dir;

	/** Keeps what is sent instead of writing it to a socket. */
	static class Sent extends InterProcessCom {
		List<Object> records = new ArrayList<>();
		long bytes = 0;

		/**
		 * Replaces the socket write, so no connection is ever opened.
		 */
		public void send(Object object) {
			records.add(object);
		}

		public void send(byte[] data, int length) {
			bytes += length;
		}
	}

	String pkg() throws Exception {
		// Its 3,000,000 bytes are the count the progress test expects to reach the Sent object.
		Path data = Files.write(dir.resolve("data.gz"), new byte[3000000]);
		String pkg = dir.resolve("pkg.upgrade").toString();
		UpgradeFile.createFile(data.toString(), "demo", "a demo", "1.0", pkg);
		return pkg;
	}

	@Test
	void sendsNothingOnceCanceled() throws Exception {
		Sent sent = new Sent();

		// The last argument returns true, so the transfer is canceled before any record or byte is
		// sent.
		new UpgradeFile().send(pkg(), sent, null, null, () -> true);

		assertTrue(sent.records.isEmpty());
		assertEquals(0, sent.bytes);
	}

	@Test
	void reportsAHundredPercentThenCopyComplete() throws Exception {
		Sent sent = new Sent();
		List<String> progress = new ArrayList<>();

		new UpgradeFile().send(pkg(), sent, new PercentCompleteInterface() {
			public void updatePercentComplete(long percentComplete) {
				progress.add("" + percentComplete);
			}

			public void copyComplete() {
				progress.add("complete");
			}
		}, null, () -> false);

		// Only the final two reports are checked, because how many percent values come before them
		// is not fixed by the test.
		assertEquals(List.of("100", "complete"), progress.subList(progress.size() - 2, progress.size()));
		assertEquals(3000000, sent.bytes);
	}

	@Test
	void sendsANewFileNameInPlaceOfTheName() throws Exception {
		Sent sent = new Sent();

		new UpgradeFile().send(pkg(), sent, null, "renamed", null);

		// The fourth record is where UpgradeName falls in the order the receiveData test sends:
		// version, date, signature, name.
		assertEquals("renamed", sent.records.get(3).toString());
	}
}
