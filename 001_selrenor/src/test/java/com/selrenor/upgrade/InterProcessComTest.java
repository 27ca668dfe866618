/*
 * Tests InterProcessCom against a ServerSocket on a free local port. Each test calls open(), which
 * connects comm and wraps the accepted socket in a second InterProcessCom, so records can flow
 * both ways between the two ends. A fresh listener and comm are made before each test, and the
 * listener is closed after it. The tests cover reconnecting the same comm, refusing a class that
 * is not an upgrade record, and UpgradeFile.receiveData ending with EOFException when data stops
 * short.
 */
package com.selrenor.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.EOFException;
import java.io.InvalidClassException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InterProcessComTest {

	ServerSocket listener;
	InterProcessCom comm;

	@BeforeEach
	void listen() throws Exception {
		// Port 0 makes the system pick any free port, so runs cannot collide on a fixed number.
		listener = new ServerSocket(0);
		comm = new InterProcessCom("localhost", listener.getLocalPort());
	}

	@AfterEach
	void stop() throws Exception {
		listener.close();
	}

	/** Opens comm's socket to the listener and returns the accepted end. */
	InterProcessCom open() throws Exception {
		comm.openSocket();
		InterProcessCom peer = new InterProcessCom();
		// The accepted end has no host or port of its own, so it is attached through setSocket
		// rather than openSocket.
		peer.setSocket(listener.accept());
		return peer;
	}

	@Test
	void opensAgainAfterAConnectionWasUsed() throws Exception {
		InterProcessCom first = open();
		comm.send(new Version("1"));
		// The peer echoes what it got, so comm's receive proves the record made the full round
		// trip.
		first.send(first.receive());
		assertEquals("1", comm.receive().toString());

		// Calling open() again on the same comm must give it a new working socket after the first
		// one was used.
		InterProcessCom second = open();
		comm.send(new Version("2"));
		second.send(second.receive());
		assertEquals("2", comm.receive().toString());
	}

	@Test
	void readsOnlyTheRecordsOfTheUpgrade() throws Exception {
		InterProcessCom peer = open();
		comm.send(new Date());

		// Date is serializable, yet the peer's receive is expected to refuse it with
		// InvalidClassException.
		assertThrows(InvalidClassException.class, peer::receive);
	}

	@Test
	void receiveDataStopsWhenThePeerClosesEarly() throws Exception {
		InterProcessCom peer = open();
		comm.send(new Version("1.0"));
		comm.send(new UpgradeDate());
		comm.send(new Signature());
		comm.send(new UpgradeName("demo"));
		comm.send(new UpgradeDescription("a demo"));
		// The size record announces 10 bytes but only 3 follow before the socket closes.
		// receiveData must therefore hit end of stream, and the preemptive 10 second limit turns a
		// hang into a failure rather than a stuck build.
		comm.send(Long.valueOf(10));
		comm.send(new byte[3], 3);
		comm.closeSocket();

		assertThrows(EOFException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> new UpgradeFile().receiveData(null, peer)));
	}
}
