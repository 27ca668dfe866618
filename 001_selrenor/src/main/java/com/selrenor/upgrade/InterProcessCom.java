package com.selrenor.upgrade;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketAddress;

public class InterProcessCom {
	private Socket socketComm = null;
	private String socketIP;
	private int port;
	private ObjectInputStream objectReader = null;
	private BufferedInputStream bufferedReader = null;
	private BufferedOutputStream bufferedWriter = null;
	private ObjectOutputStream objectWriter = null;

	/**
	 * Get the address of the remote end of the socket
	 * 
	 */
	public SocketAddress getRemoteAddress() {
		if (socketComm != null) {
			return socketComm.getRemoteSocketAddress();
		}
		return null;
	}

	
	public InterProcessCom () {
		// Nothing to do
	}
	
	public InterProcessCom (String ipAddress, int port) {
		this.socketIP = ipAddress;
		this.port = port;
	}
	
	public void setSocketIP (String ipAddress) {
		socketIP = ipAddress;
	}
	
	public void setSocket (Socket socket) {
		socketComm = socket;
	}
	public void setPort (int port) {
		this.port = port;
	}
	
	public void openSocket () throws InterProcessComException {
		try {
			closeSocket ();
			socketComm = new Socket (socketIP, port);
		}
		catch (Exception e) {
			throw new InterProcessComException ("Exception thrown opening socket.");
		}
	}
	public void closeSocket () throws InterProcessComException {
		try {
			if (socketComm != null) {
				socketComm.close ();
			}
			// streams of the closed socket are not used again
			objectReader = null;
			bufferedReader = null;
			bufferedWriter = null;
			objectWriter = null;
		}
		catch (Exception e) {
			throw new InterProcessComException ("Exception thrown closing socket.");
		}
	}
	public void send (Object object) throws Exception {
		try {
			if (objectWriter == null) {
				objectWriter = new ObjectOutputStream (socketComm.getOutputStream ());
			}
			objectWriter.reset ();
			objectWriter.writeObject (object);
			objectWriter.flush ();
		}
		catch (Exception e) {
				if (object == null)
					System.out.println ("Tried to send a null object to the socket");
				else
					System.out.println ("Unable to send object of type: " + object.getClass().getName() + " to scoket ");
			throw e;
		}
	}
	public void send (byte data[], int length) throws Exception {
		try {
			if (bufferedWriter == null) {
				bufferedWriter = new BufferedOutputStream (socketComm.getOutputStream ());
			}
			bufferedWriter.write (data, 0, length);
			bufferedWriter.flush ();
		}
		catch (Exception e) {
			throw e;
		}
	}
	/** Set the socket timeout value
	 * @param timeout - in milliseconds
	 */
	private void setSoTimeout (int timeout) {
		if (socketComm == null)
			return;
		try {
			socketComm.setSoTimeout (timeout);
		} catch (Exception e) { }
	}
	/** Find the socket timeout value 
	 * @return timeout - in milliseconds
	 */
	private int getSoTimeout () {
		if (socketComm == null)
			return 0;
		try { 
			return socketComm.getSoTimeout ();
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * Read data from the socket.  This method will block until there is something to read.
	 * You can set the socket read timeout by using the timeout parameter.  Set to 0 if you
	 * want the read to block indefinitely.  If timeoutValue is > 0, and the read doesn't
	 * succeed in the timeout provided, it will throw a SocketTimeoutException.
	 *
 	 * @param timeoutValueInMilliseconds - in milliseconds
	  */
	public Object receive (int timeoutValueInMilliseconds) throws Exception {
		int previousTimeout = getSoTimeout (); 
		Object object;
		try {
			setSoTimeout (timeoutValueInMilliseconds);
			object = receive ();
			setSoTimeout (previousTimeout);
		} catch (Exception e) {
			setSoTimeout (previousTimeout);
			throw e;
		}
		return object;
	}
	public Object receive () throws Exception {
		Object object = null;
		try {
			if (objectReader == null) {
				objectReader = new ObjectInputStream (socketComm.getInputStream ());
				// only the records of the upgrade protocol are read
				objectReader.setObjectInputFilter (ObjectInputFilter.Config.createFilter ("com.selrenor.upgrade.*;java.lang.Long;java.lang.Number;!*"));
			}
			object = objectReader.readObject ();
		} catch (Exception e) {
			throw e;
		}
		return object;
	}
	public int receive (byte data[]) throws Exception {
		int dataSize = 0;
		int length = data.length;
		try {
			if (bufferedReader == null) {
				bufferedReader = new BufferedInputStream (socketComm.getInputStream ());
			}
			dataSize = bufferedReader.read (data, 0, length);
		} catch (Exception e) {
			throw e;
		}
		return dataSize;
	}
	
}
