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
import java.util.Date;

/**
 * Class used to encapsulate the upgrade file.
 *
 *
 * Upgrade files consist of a header and 'raw' data and are in the
 * following format.
 *
 * Version Date Signature Name Description Datasize
 * Data
 *
 *
 */
public class UpgradeFile implements Serializable {

   protected UpgradeName name;

	protected boolean appliedOK = false;

	protected Date dateApplied = null;

   protected UpgradeDate date = null;

   protected Long datasize;

   protected UpgradeDescription description;

   protected Signature signature = null;

   protected Version version = null;

   public UpgradeFile() {
      name = null;
      description = null;
      datasize = null;
   }

   /**
    * Upgrade file will be created in 'destFilename' using the contents of
    * 'filename'
    *
    * @param filename
    *                    name of the file containing the upgrade data
    * @param name
    *                    name that identifies the package to be installed
    * @param description
    *                    describes the package to be installed somehow
    * @param version
    *                    version string to embed in the file
    * @param destFilename
    *                    name of file to create
    */
   static public void createFile(String filename, String name, String description,
         String version, String destFilename) throws FileNotFoundException,
         IOException {
      byte buffer[] = new byte[1024];

      Version v = new Version(version);
      UpgradeDate d = new UpgradeDate();
      Signature s = new Signature();
      Date today = new Date();

      UpgradeName n = new UpgradeName(name);
      UpgradeDescription ds = new UpgradeDescription(description);
      File inputFile = new File(filename);
      Long datasize = new Long(inputFile.length());

      FileOutputStream destFileOs = new FileOutputStream(destFilename);
      BufferedOutputStream bufferedDestFileOs = new BufferedOutputStream(
            destFileOs);

      ObjectOutputStream oos = new ObjectOutputStream(bufferedDestFileOs);

      BufferedInputStream srcBis = null;
      try {
         FileInputStream srcFis = new FileInputStream(filename);
         srcBis = new BufferedInputStream(srcFis);

         d.setData(today.toString());
         s.setData(SignatureData.getSignature());

         oos.writeObject(v);
         oos.writeObject(d);
         oos.writeObject(s);
         oos.writeObject(n);
         oos.writeObject(ds);
         oos.writeObject(datasize);
         oos.flush();

         // loop and transfer the data
         int bytesRead = 0;
         while ((bytesRead = srcBis.read(buffer, 0, buffer.length)) >= 0) {
            bufferedDestFileOs.write(buffer, 0, bytesRead);
         }
         bufferedDestFileOs.flush();
      } catch (IOException ex) {
         // close both files before passing the error on
         if (srcBis != null) {
            srcBis.close();
         }
         oos.close();
         throw ex;
      }
      bufferedDestFileOs.close();

      oos.close();
      srcBis.close();
      return;
   }

   public void send(String upgradeFilename, InterProcessCom ipcChannel) throws FileNotFoundException,
         IOException, Exception {
      send(upgradeFilename, ipcChannel, null);
   }


   /**
    * Send an upgrade file over a socket.
    *
    * @param upgradeFilename
    *                    the filename of the file to send
    * @param ipcChannel
    *                    communications channel to send it over
    * @param pc
    *                    percent complete callback interface, or null
    */
   public void send(String upgradeFilename, InterProcessCom ipcChannel, PercentCompleteInterface pc)
         throws FileNotFoundException, IOException, Exception {
      long bytesSent = 0;

      long lastProgressTime = 0;
      // move to a constant
      final long progressDelay = 10 * 1000;

      byte[] buffer = new byte[1024];

      FileInputStream fis = new FileInputStream(upgradeFilename);
      ObjectInputStream ois = new ObjectInputStream(fis);
      BufferedInputStream bis = new BufferedInputStream(fis);

      try {
         this.version = (Version) ois.readObject();
         ipcChannel.send(this.version);

         this.date = (UpgradeDate) ois.readObject();
         ipcChannel.send(date);

         this.signature = (Signature) ois.readObject();
         ipcChannel.send(this.signature);

         this.name = (UpgradeName) ois.readObject();
         ipcChannel.send(this.name);

         this.description = (UpgradeDescription) ois.readObject();
         ipcChannel.send(this.description);

         this.datasize = (Long) ois.readObject();
         ipcChannel.send(this.datasize);

      } catch (Exception ex) {
         ois.close();
         bis.close();
         throw ex;
      }

      // do one dummy status update
      lastProgressTime = System.currentTimeMillis();
      if (pc != null) {
         pc.updatePercentComplete((long) (((double) bytesSent / this.datasize
               .longValue()) * 100));
      }

      try {
         while (bytesSent < this.datasize) {
            // periodically send progress info
            if ((System.currentTimeMillis() - lastProgressTime) > progressDelay) {
               lastProgressTime = System.currentTimeMillis();
               if (pc != null) {
                  pc
                        .updatePercentComplete((long) (((double) bytesSent / this.datasize
                              .longValue()) * 100));
               }
            }

            int bytesRead = bis.read(buffer, 0, buffer.length);

            // the file ended before its data size
            if (bytesRead < 0) {
               throw new EOFException(upgradeFilename + " holds less data than its data size");
            }

            bytesSent += bytesRead;

            ipcChannel.send(buffer, bytesRead);
         }
      } catch (Exception ex) {
         ois.close();
         bis.close();
         throw ex;
      }

      // send a final update
      if (pc != null) {
         pc.updatePercentComplete((long) (((double) bytesSent / this.datasize
               .longValue()) * 100));
      }

      ois.close();
      bis.close();
      fis.close();
      return;
   }

   /**
    * Receive the data stream (but none of the header records) into a file named
    * keepFilename. If keepFilename is null, the data stream will be dumped.
    *
    * @param ipcChannel
    *                    communications channel to receive the data from
    * @param keepFilename
    *                    file to receive data, or null to just drop it
    */
   public void receiveData(String keepFilename, InterProcessCom ipcChannel)
         throws IOException, FileNotFoundException, InterProcessComException,
         Exception {
      long bytesReceived = 0;
      byte[] buffer = new byte[1024];
      FileOutputStream fos = null;
      BufferedOutputStream bos = null;
      long dataSize;

      // read the headers in case they haven't been read already
      readHeaders(ipcChannel);
      dataSize = this.datasize.longValue();

      // open a file if we can
      if (keepFilename != null) {
         fos = new FileOutputStream(keepFilename);
         bos = new BufferedOutputStream(fos);
      }

      try {
         while (bytesReceived < dataSize) {
            // read a chunk of bytes
            int bytesRead = ipcChannel.receive(buffer);

            // the peer closed the connection before all of the data came
            if (bytesRead < 0) {
               throw new EOFException("the connection closed before all of the upgrade data was received");
            }
            bytesReceived += bytesRead;

            // if we're supposed to also write a file, do so,
            // otherwise just drop the data
            if (bos != null) {
               bos.write(buffer, 0, bytesRead);
            }
         }
      } catch (Exception ex) {
         // close the file before passing the error on
         if (bos != null) {
            bos.close();
         }
         throw ex;
      }

      // done, flush the file
      if (bos != null) {
         bos.flush();
      }

      // close the file
      if (bos != null) {
         bos.close();
      }
      if (fos != null) {
         fos.close();
      }
   }

   /**
    * Reads only the background data (date) from the receive end of the IPC
    * socket
    */
   public UpgradeDate receiveDate(InterProcessCom ipcChannel)
         throws InterProcessComException, Exception {
      readHeaders(ipcChannel);
      return date;
   }

   /**
    * Reads only the background data (description) from the receive end of the
    * IPC socket
    */
   public UpgradeDescription receiveDescription(InterProcessCom ipcChannel)
         throws InterProcessComException, Exception {
      readHeaders(ipcChannel);
      return description;
   }

   /**
    * Reads only the background data (description) from a File.
    */
   public UpgradeDescription receiveDescription(String filename)
         throws Exception {
      readHeaders(filename);
      return description;
   }

   /**
    * Reads only the name from the receive end of the IPC socket
    */
   public UpgradeName receiveName(InterProcessCom ipcChannel)
         throws InterProcessComException, Exception {
      readHeaders(ipcChannel);
      return name;
   }

   /**
    * Reads only the signature from the receive end of the IPC socket
    */
   public Signature receiveSignature(InterProcessCom ipcChannel)
         throws InterProcessComException, Exception {
      readHeaders(ipcChannel);
      return signature;
   }

   /**
    * Reads only the version from the receive end of the IPC socket
    */
   public Version receiveVersion(InterProcessCom ipcChannel)
         throws InterProcessComException, Exception {
      readHeaders(ipcChannel);
      return version;
   }

   /**
    * Reads only the version from a file.
    */
   public Version receiveVersion(String filename) throws Exception {
      readHeaders(filename);
      return version;
   }

   /**
    * Data needed for headers are read once and cached since we'll typically
    * call this method just before receiving the entire upgrade file (or at
    * least part of the upgrade file - you never know with software guys)
    */
   protected void readHeaders(InterProcessCom ipcChannel)
         throws InterProcessComException, Exception {
      // read only the headers that aren't cached yet
      if (version == null) {
         version = (Version) ipcChannel.receive();
      }
      if (date == null) {
         date = (UpgradeDate) ipcChannel.receive();
      }
      if (signature == null) {
         signature = (Signature) ipcChannel.receive();
      }
      if (name == null) {
         name = (UpgradeName) ipcChannel.receive();
      }
      if (description == null) {
         description = (UpgradeDescription) ipcChannel.receive();
      }
      if (datasize == null) {
         datasize = (Long) ipcChannel.receive();
      }
   }

   /**
    * Data needed for headers are read once and cached since we'll typically
    * call this method just before receiving the entire upgrade file (or at
    * least part of the upgrade file - you never know with software guys)
    */
   protected void readHeaders(String filename) throws Exception {
      FileInputStream fis = new FileInputStream(filename);
      ObjectInputStream ois;
      try {
         ois = new ObjectInputStream(fis);

         // read the headers in case they haven't been read already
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
      } catch (Exception ex) {
         // not an upgrade file: close it before passing the error on
         fis.close();
         throw ex;
      }
      ois.close();
      fis.close();
   }

	public boolean getAppliedOK() {
		return appliedOK;
	}

	public void setAppliedOK(boolean ok) {
		appliedOK = ok;
	}

	public Date getDateApplied() {
		return dateApplied;
	}

	public void setDateApplied() {
		dateApplied = new Date();
	}

   /**
    * Returns the upgrade date
    */
   public UpgradeDate getUpgradeDate() {
      return date;
   }

   public Long getDatasize() {
      return datasize;
   }

   /**
    * Accessor
    */
   public UpgradeName getUpgradeName() {
      return this.name;
   }

   /**
    * Accessor
    */
   public UpgradeDescription getUpgradeDescription() {
      return this.description;
   }

   /**
    * Accessor
    */
   public Signature getSignature() {
      return this.signature;
   }

   /**
    * Accessor
    */
   public Version getVersion() {
      return this.version;
   }

   /**
    * Reads a serialized UpgradeFile from a file
    */
   public static UpgradeFile read(String filename) throws Exception {
      UpgradeFile upgradefile = null;

      FileInputStream fis = new FileInputStream(filename);
      ObjectInputStream ois;
      try {
         ois = new ObjectInputStream(fis);

         upgradefile = (UpgradeFile) ois.readObject();
      } catch (Exception ex) {
         fis.close();
         throw ex;
      }

      ois.close();
      fis.close();
      return upgradefile;
   }

   public void write(String filename) throws Exception {
      FileOutputStream fos = new FileOutputStream(filename);
      ObjectOutputStream oos = new ObjectOutputStream(fos);
      oos.writeObject(this);
      oos.close();
      fos.close();
      return;
   }
}
