package com.selrenor.upgrade;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class InterProcessCom {

	private final String CVS_INFO_STR = "$Id: InterProcessCom.java,v 1.4 2005/10/20 22:14:48 devuser Exp $";

	private Socket socketComm = null;

	private String socketIP;

	private int port;

	protected ObjectInputStream objectReader = null;

	protected BufferedInputStream bufferedReader = null;

	protected BufferedOutputStream bufferedWriter = null;

	protected ObjectOutputStream objectWriter = null;

	public InterProcessCom() {
	}

	public InterProcessCom(String remoteIp, int port) {
		this.socketIP = remoteIp;
		this.port = port;
	}

	public void setSocketIP(String remoteIp) {
		this.socketIP = remoteIp;
	}

	public void setSocket(Socket s) {
		socketComm = s;
	}

	private String getSocketIP() {
		return socketIP;
	}

	public void setPort(int port) {
		this.port = port;
	}

	private int getPort() {
		return port;
	}

	/**
	 * Opens a socket for inter-process communications
	 * 
	 */
	public void openSocket() throws InterProcessComException {

		try {
			// close any open sockets
			closeSocket();

			// connect to the configured address and port
			socketComm = new Socket(socketIP, port);
		} catch (Exception ex) {
			throw new InterProcessComException(
					"Exception thrown opening socket.");
		}
	}

	/**
	 * Closes a socket
	 * 
	 */
	public void closeSocket() throws InterProcessComException {
		try {
			if (socketComm != null)
				socketComm.close();
			// streams of the closed socket are not used again
			objectReader = null;
			bufferedReader = null;
			bufferedWriter = null;
			objectWriter = null;
		} catch (Exception ex) {
			throw new InterProcessComException(
					"Exception thrown closing socket.");
		}
	}

	/**
	 * Send an object over a socket
	 * 
	 * @param object
	 *            Object to send
	 */
	public void send(Object object) throws Exception {

		try {
			if (objectWriter == null)
				objectWriter = new ObjectOutputStream(socketComm
						.getOutputStream());
			objectWriter.reset();
			objectWriter.writeObject(object);
			objectWriter.flush();
		} catch (Exception ex) {
			throw ex;
		}
		return;
	}

	/**
	 * Send bytes over a socket.
	 *
	 * @param buffer
	 * @param bytesToWrite
	 */
	public void send(byte[] buffer, int bytesToWrite) throws Exception {

		try {
			if (bufferedWriter == null) {
				bufferedWriter = new BufferedOutputStream(socketComm
						.getOutputStream());
			}
			bufferedWriter.write(buffer, 0, bytesToWrite);
			bufferedWriter.flush();
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Set the socket timeout (very useful!)
	 * 
	 * @param timeout
	 *            in milliseconds
	 */
	private void setSoTimeout(int timeout) {
		if (socketComm == null) {
			return;
		}
		try {
			socketComm.setSoTimeout(timeout);
		} catch (Exception ex) {
		}
	}

	/**
	 * Get the socket timeout (very useful!)
	 * 
	 * @return socket timeout in milliseconds
	 */
	private int getSoTimeout() {
		if (socketComm == null) {
			return 0;
		}
		try {
			return socketComm.getSoTimeout();
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * Receive an object with a sleect timeout using a socket
	 * 
	 * @param soTimeout
	 *            in milliseconds - 0 means block until response
	 * @return Object
	 */
	public Object receive(int soTimeout) throws Exception {

		Object object = null;

		// keep old value
		int oldTimeout = this.getSoTimeout();
		try {
			this.setSoTimeout(soTimeout);
			object = this.receive();
			this.setSoTimeout(oldTimeout);
		} catch (Exception ex) {
			// restore old timeout value
			this.setSoTimeout(oldTimeout);
			throw ex;
		}

		return object;
	}

	/**
	 * Receive an object over a socket
	 * 
	 * @return Object - whatever was sent
	 */
	public Object receive() throws Exception {
		Object object = null;
		try {
			if (objectReader == null) {
				objectReader = new ObjectInputStream(socketComm
						.getInputStream());
				// only the records of the upgrade protocol are read
				objectReader.setObjectInputFilter(ObjectInputFilter.Config
						.createFilter("com.selrenor.upgrade.*;java.lang.Long;java.lang.Number;!*"));
			}
			object = objectReader.readObject();
		} catch (Exception ex) {
			throw ex;
		}
		return object;
	}

	/**
	 * Receive bytes over a socket
	 * 
	 * @return int number of bytes read
	 */
	public int receive(byte[] buffer) throws Exception {

		int bytesToRead = buffer.length;
		try {
			if (bufferedReader == null) {
				bufferedReader = new BufferedInputStream(socketComm
						.getInputStream());
			}
			return bufferedReader.read(buffer, 0, bytesToRead);
		} catch (Exception ex) {
			throw ex;
		}
	}
}
