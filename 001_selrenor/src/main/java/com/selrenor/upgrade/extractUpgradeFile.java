/*
 * Command-line tool that copies the raw payload out of a file built by createFile. It reads and
 * discards the first five header objects, takes the sixth as the payload length, then copies bytes
 * from the same underlying stream in 1 MB chunks into the output file.
 */
package com.selrenor.upgrade;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;

class extractUpgradeFile {

	public static void main (String args[]) {
		BufferedOutputStream bufferedOut;
		FileInputStream fileIn;
		BufferedInputStream bufferedIn;
		int dataSize;
		byte buffer[] = new byte[UpgradeFile.upgradeBufferSize];
		Long datasize;
		ObjectInputStream objectIn = null;
		long dataCopied = 0;

		// With fewer than two arguments it prints usage and exits with status 0.
		if (args.length < 2) {
			System.err.println ("usage: extractUpgradeFile <infile> <outfile>");
			System.exit (0);
		}

		try {
	
			/*
			 *  Open the upgrade file and the output file
			 */
			fileIn = new FileInputStream (args[0]);
			objectIn = new ObjectInputStream (fileIn);
			bufferedIn = new BufferedInputStream (fileIn);
	
			// The output file is created before the headers are read, so a bad input still leaves
			// an empty output behind.
			bufferedOut = new BufferedOutputStream (new FileOutputStream (args[1]));

			/*
			 * Skip the header records, keeping only the data size
			 */
			objectIn.readObject ();
			objectIn.readObject ();
			objectIn.readObject ();
			objectIn.readObject ();
			objectIn.readObject ();
			datasize = (Long) objectIn.readObject ();
	
			System.out.println ("DATA SIZE: " + datasize);
			
			/**
			 * Read the data and write it to our file
			 */
			while (dataCopied < datasize) {
				dataSize = bufferedIn.read (buffer, 0, buffer.length);
				dataCopied += dataSize;
				bufferedOut.write (buffer, 0, dataSize);
			}
			bufferedOut.flush ();
			System.out.println ("Finished extracting .gz file!");
			bufferedIn.close();
			bufferedOut.close();
		} catch (Exception e) {
			// Any failure is only printed, and the process still ends normally.
			e.printStackTrace ();
		}
	}
}
