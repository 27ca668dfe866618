/*
 * Builds, relays and reads upgrade files. createFile writes six serialized header objects and then
 * appends the raw source bytes. send reads those headers back, forwards each one over an
 * InterProcessCom and streams the payload in 1 MB chunks. On the receiving side, readHeaders fills
 * whichever header fields are still null, in the same fixed order, before receiveData copies
 * datasize bytes. The header fields are shared state: once set, later receive calls return them
 * without reading again, so calls on one instance must follow the stream's order. read and write
 * serialize the whole object instead, which is a separate format.
 */
package com.selrenor.upgrade;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class has the responsibility of creating, reading and writing upgrade
 * files. An upgrade file holds the following serialized header records,
 * followed by the raw upgrade data:
 * 
 * <pre>
 * 		Version
 * 		UpgradeDate
 * 		Signature
 * 		UpgradeName
 * 		UpgradeDescription
 * 		Long (size of the raw data)
 * </pre>
 * 
 */

@SuppressWarnings("unchecked")
public class UpgradeFile implements Serializable {
	private static final long serialVersionUID = -2777618725922181233L;
	// 1 MB transfer buffer
	public static final int upgradeBufferSize = 1048576;
	protected boolean appliedOK = false;
	/**
	 * Header fields start null, and readHeaders treats null as not yet read. A field that is
	 * already set is skipped, and the next read takes the following record in the stream.
	 */
	protected UpgradeDate date = null;
	protected Long datasize;
	protected UpgradeName name = null;
	protected UpgradeDescription description = null;
	protected Signature signature = null;
	protected Version version = null;

	public UpgradeFile() {
		name = null;
		description = null;
		datasize = null;
	}

	/**
	 * The source length is taken before copying and written as the datasize header. If the source
	 * changes size during the copy, the header and the appended payload disagree.
	 */
	public static void createFile(String sourceFileName, String nameValue, String descriptionValue, String version,
			String destinationFileName) throws FileNotFoundException, IOException {
		FileOutputStream fileOut = null;
		FileInputStream fileIn = null;
		BufferedOutputStream bufferedOut = null;
		BufferedInputStream bufferedIn = null;
		ObjectOutputStream objectOut = null;
		byte buffer[] = new byte[upgradeBufferSize];
		int dataSize;
		Version aVersion = new Version(version);
		/**
		 * UpgradeDate contains only the placeholder "??/??/????"
		 */
		UpgradeDate date = new UpgradeDate();
		Signature signature = new Signature();
		UpgradeName newName = new UpgradeName(nameValue);
		UpgradeDescription newDescription = new UpgradeDescription(descriptionValue);

		// Create the upgrade file
		File file = new File(sourceFileName);
		// File.length returns 0 for a missing source. The FileInputStream opened inside the try
		// then throws FileNotFoundException, which the catch rethrows after closing objectOut.
		Long datasize = new Long(file.length());
		// The destination is created or truncated before the source is opened, so a failing source
		// still leaves a destination file behind.
		fileOut = new FileOutputStream(destinationFileName);
		bufferedOut = new BufferedOutputStream(fileOut);
		objectOut = new ObjectOutputStream(bufferedOut);

		/**
		 * Write all of the data
		 */

		try {
			fileIn = new FileInputStream(sourceFileName);
			bufferedIn = new BufferedInputStream(fileIn);

			date.setData("??/??/????");
			signature.setData(SignatureData.getSignature());

			objectOut.writeObject(aVersion);
			objectOut.writeObject(date);
			objectOut.writeObject(signature);
			objectOut.writeObject(newName);
			objectOut.writeObject(newDescription);
			objectOut.writeObject(datasize);
			// Flushing here pushes any header bytes still held by the object stream into
			// bufferedOut. The payload is then written to bufferedOut directly, so without this
			// flush it could land ahead of unwritten header data.
			objectOut.flush();

			// Headers written, so now transfer the rest
			while ((dataSize = bufferedIn.read(buffer, 0, buffer.length)) >= 0) {
				bufferedOut.write(buffer, 0, dataSize);
			}
			bufferedOut.flush();
		} catch (IOException e) {
			if (bufferedIn != null) {
				bufferedIn.close();
			}
			objectOut.close();
			throw e;
		}
		bufferedOut.close();
		objectOut.close();
		bufferedIn.close();
	}

	/**
	 * Forwards the file with no progress listener, no replacement name and no cancel check.
	 */
	public void send(String filename, InterProcessCom interProcessCom) throws FileNotFoundException, IOException,
			Exception {
		send(filename, interProcessCom, null, null, null);
	}

	/**
	 * Replays the file's headers and payload over interProcessCom in the order readHeaders
	 * expects. It can swap in a new name, prefixes the description with the source filename, and
	 * reports progress. A cancel seen before any headers are sent returns without opening the
	 * file.
	 */
	public void send(String filename, InterProcessCom interProcessCom, PercentCompleteInterface percentComplete,
			String newFileName, UpgradeCanceledInterface canceled) throws FileNotFoundException, IOException, Exception {
		if (canceled != null) {
			if (canceled.isCanceled()) {
				return;
			}
		}
		int dataSize = 0;
		long dataCopied = 0;
		byte buffer[] = new byte[upgradeBufferSize];
		FileInputStream fileIn = null;
		ObjectInputStream objectIn = null;
		BufferedInputStream bufferedIn = null;
		long currentTime;

		fileIn = new FileInputStream(filename);
		objectIn = new ObjectInputStream(fileIn);
		// objectIn and bufferedIn both read from fileIn. The payload is read through bufferedIn
		// from wherever the header reads left fileIn, which relies on createFile having written
		// the raw bytes straight after the headers.
		bufferedIn = new BufferedInputStream(fileIn);
		try {
			// Send all of the headers
			version = (Version) objectIn.readObject();
			interProcessCom.send(version);

			date = (UpgradeDate) objectIn.readObject();
			interProcessCom.send(date);

			signature = (Signature) objectIn.readObject();
			interProcessCom.send(signature);

			name = (UpgradeName) objectIn.readObject();
			// A non-null newFileName replaces the name both in the field and on the wire.
			if (newFileName != null) {
				name = new UpgradeName(newFileName);
			}
			interProcessCom.send(name);

			description = (UpgradeDescription) objectIn.readObject();
			// For example, filename "u.upg" with description "fixes" sends "u.upg: fixes".
			interProcessCom.send(new UpgradeDescription(filename + ": "
					+ description.toString()));

			datasize = (Long) objectIn.readObject();
			interProcessCom.send(datasize);
		} catch (Exception e) {
			e.printStackTrace();
			if (objectIn != null) {
				objectIn.close();
			}
			if (bufferedIn != null) {
				bufferedIn.close();
			}
			throw e;
		}

		// A cancel seen here stops before any payload is sent, and percentComplete is never
		// notified.
		if (canceled != null) {
			if (canceled.isCanceled()) {
				objectIn.close();
				bufferedIn.close();
				fileIn.close();
				return;
			}
		}
		// The timer starts now, so the first in-loop progress update comes only after more than
		// 1000 ms.
		long currentTimeUpdatePercentComplete = System.currentTimeMillis();
		if (percentComplete != null) {
			// With datasize 0 this computes 0.0/0.0, which is NaN, and the long cast turns NaN
			// into 0.
			percentComplete.updatePercentComplete((long) ((((double) dataCopied / (double) datasize.longValue())) * 100));
		}

		// Send the rest of the data

		try {
			while (dataCopied < datasize) {
				// Update percent complete bar every 1 seconds
				currentTime = System.currentTimeMillis();
				// Progress and cancellation are checked only when more than a second has passed,
				// not on every chunk, so a cancel takes effect at the next due check.
				if ((currentTime - currentTimeUpdatePercentComplete) > 1000) {
					currentTimeUpdatePercentComplete = currentTime;
					if (percentComplete != null) {
						// For example, 3,145,728 of 10,485,760 bytes copied gives 0.3 × 100, which
						// reports 30.
						percentComplete
								.updatePercentComplete((long) ((((double) dataCopied / (double) datasize.longValue())) * 100));
					}
					if (canceled != null) {
						if (canceled.isCanceled()) {
							objectIn.close();
							bufferedIn.close();
							fileIn.close();
							return;
						}
					}
				}
				dataSize = bufferedIn.read(buffer, 0, buffer.length);
				if (dataSize < 0) {
					// Running out of file before datasize bytes are read ends the transfer with
					// EOFException instead of looping forever on -1.
					throw new EOFException(filename + " holds less data than its data size");
				}
				dataCopied += dataSize;
				// Only the first dataSize bytes of the buffer are sent, so a short final read does
				// not resend stale data.
				interProcessCom.send(buffer, dataSize);
			}
		} catch (Exception e) {
			objectIn.close();
			bufferedIn.close();
			throw e;
		}
		// 100 and copyComplete are reported only after the full payload is sent, never after a
		// cancel or an error.
		if (percentComplete != null) {
			percentComplete.updatePercentComplete(100);
			percentComplete.copyComplete();
		}
		objectIn.close();
		bufferedIn.close();
		fileIn.close();
		return;
	}

	/**
	 * Reads any headers not yet received, then receives the upgrade data.
	 * 
	 * @param destinationFileName
	 *            to save upgrade to new file, or null to discard the received data.
	 * @param interProcessCom
	 *            socket to process receiving from.
	 * @throws IOException
	 * @throws FileNotFoundException
	 * 
	 * @throws InterProcessComException
	 * @throws Exception
	 */
	public void receiveData(String destinationFileName, InterProcessCom interProcessCom) throws IOException,
			FileNotFoundException, InterProcessComException, Exception {
		byte buffer[] = new byte[upgradeBufferSize];
		long dataCopied = 0;
		int dataSize = 0;
		FileOutputStream fileOut = null;
		BufferedOutputStream bufferedOut = null;
		// Headers already fetched by earlier receive calls are kept; only the null ones are read,
		// so the channel is positioned at the payload when the loop starts.
		readHeaders(interProcessCom);

		long totalBytesToTransfer = datasize.longValue();
		// With a null destination the payload is still read off the channel and then dropped.
		if (destinationFileName != null) {
			fileOut = new FileOutputStream(destinationFileName);
			bufferedOut = new BufferedOutputStream(fileOut);
		}

		// Receive the data and write it
		try {
			while (dataCopied < totalBytesToTransfer) {
				dataSize = interProcessCom.receive(buffer);
				// A negative count is treated as the connection closing before datasize bytes
				// arrived.
				if (dataSize < 0) {
					throw new EOFException("The connection closed before all of the upgrade data was received");
				}
				dataCopied += dataSize;
				if (bufferedOut != null) {
					bufferedOut.write(buffer, 0, dataSize);
				}
			}
		} catch (Exception e) {
			if (bufferedOut != null) {
				bufferedOut.close();
			}
			throw e;
		}
		if (bufferedOut != null) {
			bufferedOut.flush();
			bufferedOut.close();
		}
		if (fileOut != null) {
			fileOut.close();
		}
	}

	/**
	 * Each receive method first calls readHeaders. The first call on a fresh instance reads all
	 * six headers, and later calls just return the cached field.
	 */
	public UpgradeDate receiveDate(InterProcessCom interProcessCom) throws InterProcessComException, Exception {
		readHeaders(interProcessCom);
		return date;
	}

	public UpgradeDescription receiveDescription(InterProcessCom interProcessCom) throws InterProcessComException, Exception {
		readHeaders(interProcessCom);
		return description;
	}

	/**
	 * Reads the headers from a file written by createFile instead of from the channel.
	 */
	public UpgradeDescription receiveDescription(String fileName) throws Exception {
		readHeaders(fileName);
		return description;
	}
	
	public UpgradeName receiveName(InterProcessCom interProcessCom) throws InterProcessComException, Exception {
		readHeaders(interProcessCom);
		return name;
	}

	public Signature receiveSignature(InterProcessCom interProcessCom) throws InterProcessComException, Exception {
		readHeaders(interProcessCom);
		return signature;
	}

	public Version receiveVersion(InterProcessCom interProcessCom) throws InterProcessComException, Exception {
		readHeaders(interProcessCom);
		return version;
	}
	public Version receiveVersion(String fileName) throws Exception {
		readHeaders(fileName);
		return version;
	}
	
	public UpgradeName receiveName(String fileName) throws Exception {
		readHeaders(fileName);
		return name;
	}
	
	/**
	 * The order must match the sender's: version, date, signature, name, description, datasize. A
	 * record of the wrong type fails its cast with ClassCastException.
	 */
	protected void readHeaders(InterProcessCom interProcessCom) throws InterProcessComException, Exception {
		if (version == null) {
			version = (Version) interProcessCom.receive();
		}
		if (date == null) {
			date = (UpgradeDate) interProcessCom.receive();
		}
		if (signature == null) {
			signature = (Signature) interProcessCom.receive();
		}
		if (name == null) {
			name = (UpgradeName) interProcessCom.receive();
		}
		if (description == null) {
			description = (UpgradeDescription) interProcessCom.receive();
		}		
		if (datasize == null) {
			datasize = (Long) interProcessCom.receive();
		}
	}

	/**
	 * Always starts reading at the file's first record, yet skips any fields that are already set.
	 * For example, with version set, the file's Version record is read as date and the cast throws
	 * ClassCastException.
	 */
	protected void readHeaders(String fileName) throws Exception {
		FileInputStream fileIn = new FileInputStream(fileName);
		ObjectInputStream ois;
		try {
			ois = new ObjectInputStream(fileIn);

			if (version == null) {
				version = (Version) ois.readObject();
			}
			if (date == null) {
				date = (UpgradeDate) ois.readObject();
			}
			if (signature == null) {
				signature = (Signature) ois.readObject();
			}
			if (name == null) {
				name = (UpgradeName) ois.readObject();
			}
			if (description == null) {
				description = (UpgradeDescription) ois.readObject();
			}		
			if (datasize == null) {
					datasize = (Long) ois.readObject();
			}
		} catch (Exception e) {
			fileIn.close();
			throw e;
		}
		ois.close();
		fileIn.close();
	}

	public boolean getAppliedOK() {
		return appliedOK;
	}

	public void setAppliedOK(boolean applied) {
		this.appliedOK = applied;
	}

	public UpgradeDate getUpgradeDate() {
		return date;
	}

	public Long getDatasize() {
		return datasize;
	}

	public UpgradeName getUpgradeName() {
		return name;
	}

	public UpgradeDescription getUpgradeDescription() {
		return description;
	}

	public Signature getSignature() {
		return signature;
	}

	public Version getVersion() {
		return version;
	}

	/**
	 * Deserializes a whole UpgradeFile object as saved by write, not the header-plus-payload
	 * layout from createFile. On such a file the first object is a Version, so the cast fails.
	 */
	public static UpgradeFile read (String upgradeFileName) throws Exception {
		UpgradeFile ufd = null;
		ObjectInputStream ois;
		FileInputStream fis = new FileInputStream (upgradeFileName);
		try {
			ois = new ObjectInputStream (fis);
			ufd = (UpgradeFile) ois.readObject ();
		} catch (Exception e) {
			fis.close ();
			throw e;
		}
		ois.close ();
		fis.close ();
		return ufd;
	}
	/**
	 * Serializes this object with its cached header fields and appliedOK flag; no payload is
	 * included.
	 */
	public void write (String upgradeFileName) throws Exception {
		ObjectOutputStream oos;
		FileOutputStream fos = new FileOutputStream (upgradeFileName);
		oos = new ObjectOutputStream (fos);
		oos.writeObject (this);		
		oos.close ();
		fos.close ();
		return;
	}
}
