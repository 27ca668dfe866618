/*
 * Turns a tar file into an upgrade package, with each step in order: check the tar header, check
 * that the archive holds an executable ./install, gzip the file in place, optionally write the
 * archive's MD5 into the upgrade name, and then pass everything to UpgradeFile.createFile. Any
 * failed check or command prints a message and ends the process with exit code -1, so later steps
 * can assume the earlier ones passed. The MD5 helpers stream the file in large blocks and can
 * report progress to a listener.
 */
package com.selrenor.upgrade;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class makeUpgradeFile
{

	public static void main(String[] args) {

        System.out.println("makeUpgradeFile: Just entered...\n");
		if (args.length != 4) {
			System.out.println("usage: makeUpgradeFile <upgradefile> <name> <description> <version>");
			System.out.println("where <upgradefile> is an upgrade file");
			System.out.println("<name> is the name of the upgrade (no spaces)");
			System.out.println("<description> is a description");
			System.out.println("and <version> is a version string to embed in the file");
			System.out.println("<upgradefile>[.gz].upgrade will be created");
			System.out.println("<upgradefile> is assumed to be a tar file.");
			System.exit(-1);
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(args[0]);
		} catch (FileNotFoundException e) {
			System.out.println("cannot open " + args[0] + " for reading\n");
			System.exit(-1);
		}
		try {
			byte b[] = new byte[8];
			// A tar header keeps its magic field at byte offset 257, so the stream is moved there
			// before the 8-byte magic is read.
			if (fis.skip(257) != 257) {
				fis.close();
				System.out.println(args[0] + " must be a tar file");
				System.exit(-1);
			}
			if (fis.read(b,0,8) != 8) {
				fis.close();
				System.out.println(args[0] + " must be a tar file");
				System.exit(-1);
			}
			// The magic must be exactly "ustar", then two spaces, then a NUL byte; any other tar
			// variant is rejected.
			if (b[0] != 'u' || b[1] != 's' || b[2] != 't' 
			    || b[3] != 'a' || b[4] != 'r' || b[5] != ' '
			    || b[6] != ' ' || b[7] != '\0')
			{
				System.out.println(args[0] + " must be a tar file");
				System.exit(-1);
			}
		} catch (IOException eio) {
			System.out.println("failure reading " + args[0] + "\n");
			System.exit(-1);
		} finally {
            System.out.println("makeUpgradeFile: In finally\n");
		    try {
		        fis.close();
            } catch (IOException e) {
                System.out.println("makeUpgradeFile: Try failure in finally: " + e + "\n");
			    System.exit(-1);
            }
		}
		// make sure the tarball has ./install
		try {
			// Only the ./install entry is extracted, into /tmp; tar exits non-zero when that entry
			// is missing from the archive.
			String cmd = "tar -C /tmp -xf " + args[0] + " ./install";
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			if (p.exitValue() != 0) {
				System.out.println(p.exitValue() + args[0] + " must contain executable ./install\n");
				System.exit(-1);
			}
			File f = new File("/tmp/install");
			// The check also rejects a directory named install, and the extracted copy is deleted
			// on every path that continues or fails here.
			if (!f.exists() || !f.isFile()) {
				System.out.println(args[0] + " must contain executable ./install\n");
				f.delete();
				System.exit(-1);
			}
			cmd = "ls -l /tmp/install";
			char perms_char = '\0';
			p = Runtime.getRuntime().exec(cmd);
			BufferedInputStream bis = new BufferedInputStream(p.getInputStream());
			// The mode string in ls -l output has ten characters, as in "-rwxr-xr-x"; reading ten
			// characters leaves the last one, the execute bit for others, in perms_char.
			for (int i = 0; i < 10; i++) {
				perms_char = (char)bis.read();
			}
			if (perms_char != 'x') {
				System.out.println(args[0] + " must contain ./install (executable by all)\n");
				f.delete();
				System.exit(-1);
			}
			// The exit status is checked only after the output has been read.
			p.waitFor();
			if (p.exitValue() != 0) {
				System.out.println(p.exitValue() + args[0] + " ls -l /tmp/install failed\n");
				System.exit(-1);
			}
			f.delete();
		} catch (Exception e) {
			System.out.println("error checking for ./install\n");
			System.out.println(e);
			System.out.println(args[0] + " must contain executable ./install\n");
			System.exit(-1);
		}
		// gzip the passed-in tar file
		try {
			System.out.println("Gzipping file " + args[0] + " ...");
			// gzip replaces the input with args[0].gz, which is the path that the MD5 and output
			// steps use.
			String cmd = "gzip " + args[0];
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			if (p.exitValue() != 0) {
				System.out.println("Gzipping " + args[0] + " failed, return code: " + p.exitValue());
				System.exit(-1);
			}
		} catch (Exception e) {
			System.out.println("error gzipping file\n");
			System.exit(-1);
		}
		
		/* If the extended_information tag is in the upgrade name,
		 * calculate the MD5 for the tarball argument and place the value in the tag. */
		if (args[1].contains("extended_information")) {
			try {
				System.out.println("Calculating MD5 for " + args[0] + ".gz ...");
				// A null listener means no progress is reported.
				String md5 = getMD5Value(args[0] + ".gz", null);
				System.out.println("MD5: <" + md5 + ">");
				args[1] = replaceMD5(args[1], md5);
			} catch (Exception e) {
				System.out.println("makeUpgradeFile: In try calculating MD5: " + e + "\n");
				System.exit(-1);
			} 
		}
		
		// create the output file
		try {
			// The output file gets the gzipped tarball, the (possibly MD5-filled) name, the
			// description and the version, and is written to args[0].gz.upgrade.
			UpgradeFile.createFile(args[0] + ".gz", args[1], args[2], 
				args[3], args[0] + ".gz.upgrade");
		} catch (IOException ie) {
			System.out.println("error creating upgrade file\n");
			System.exit(-1);
		}
	}
	
    /**
     * Adding 0x100 to each unsigned byte always gives three hex digits, and substring(1) drops the
     * leading 1; byte 0x0a becomes "10a" and then "0a". A 16-byte MD5 digest therefore becomes a
     * 32-character hex string.
     */
    public static String getMD5Value(String filePath, MD5_Check_Progress_Interface progress_listener) 
    throws Exception {
        byte[] b = createChecksum(filePath, progress_listener);
        String result = "";
        for (int i=0; i < b.length; i++) {
            result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result;
    }
    
    /**
     * The file is read in 1 MiB blocks until read returns -1. The listener receives the running
     * byte count after each non-empty block, but only when it is non-null.
     */
    private static byte[] createChecksum(String filename, MD5_Check_Progress_Interface progress_listener) 
    throws Exception {
        InputStream fis =  new FileInputStream(filename);
        byte[] buffer = new byte[1048576];
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;
        long total_bytes = 0;
        do {
          numRead = fis.read(buffer);
          if (numRead > 0) {
            complete.update(buffer, 0, numRead);
            if (progress_listener != null) {
                total_bytes += numRead;
                
                progress_listener.setProgress(total_bytes);
            }
          }
        } while (numRead != -1);
        fis.close();
        return complete.digest();
    }
    
    /**
     * Both tags must be present, with the start tag before the end tag. Everything between them is
     * removed, and the MD5 is inserted right after the start tag. For example,
     * "a<tarball_md5sum>old</tarball_md5sum>b" has start_index 1, so the cut falls at 17; this
     * gives "a<tarball_md5sum></tarball_md5sum>b", and the MD5 is then inserted at position 17.
     */
    private static String replaceMD5(String upgrade_description, String md5) {
    	// Find start tag
	    int start_index = upgrade_description.indexOf("<tarball_md5sum>");
	    
	    // Find end tag
	    int end_index = upgrade_description.indexOf("</tarball_md5sum>");
	    
	    // Get the text for everything up to the MD5 sum.
	    String ret_str = upgrade_description.substring(0, start_index + "<tarball_md5sum>".length());
	    
	    // Get all the text after the end MD5 tag
	    ret_str += upgrade_description.substring(end_index);
	    
	    // Insert the MD5 in between the beginning and ending MD5 tags.
	    return ret_str.substring(0, start_index + "<tarball_md5sum>".length()) + md5 + 
	    	ret_str.substring(start_index + "<tarball_md5sum>".length());
    }
    
}
