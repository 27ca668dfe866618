/*
 * Command-line tool that checks an input archive, gzips it in place and wraps the result into an
 * upgrade file. It runs in stages, and each stage prints a message and returns when it fails.
 * First it checks bytes in the file header, then it extracts ./install into /tmp and checks its
 * mode through ls. It then runs gzip and finally calls UpgradeFile.createFile. The last stage
 * depends on the file name gzip produces, which is args[0] plus .gz.
 */
package com.selrenor.upgrade;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class used to create upgrade files
 * 
 * 
 */

class makeUpgradeFile {

    /**
     * Creates an upgrade file from a tar file that contains ./install
     */

    public static void main(String[] args) {
        FileInputStream is = null;

        // Exactly four arguments are required: input file, name, description and version, in that
        // order; the last three pass unchanged to createFile.
        if (args.length != 4) {
            System.out
                    .println("usage: makeUpgradeFile <upgradefile> <name> <description> <version>");
            System.out.println("where <upgradefile> is an upgrade file");
            System.out.println("<name> is the name of the upgrade (no spaces)");
            System.out.println("<description> is a description");
            System.out.println("and <version> is a version string to embed in the file");
            System.out
                    .println("<upgradefile>[.gz].upgrade will be created");
            System.out.println("<upgradefile> is assumed to be a tar file.");
            return;
        }

        try {
            is = new FileInputStream(args[0]);
        } catch (FileNotFoundException e) {
            System.out.println("cannot open " + args[0] + " for reading\n");
            return;
        }
        
        try {

            // verify we have a tar file
            byte[] header = new byte[8];
            long n;
            // skip can move fewer than 257 bytes when the file is shorter than that, and the file
            // is then rejected.
            if ((n = is.skip(257)) != 257) {
                is.close();
                System.out.println(args[0] + " must be a tar file");
                return;
            }
            
            // The 8 bytes that follow offset 257 must equal the fixed sequence compared below,
            // byte for byte.
            if ((n = is.read(header, 0, 8)) != 8) {
                is.close();
                System.out.println(args[0] + " must be a tar file");
                return;
            }

            if (header[0] != 0x75 ||
                header[1] != 0x73 ||
                header[2] != 0x74 ||
                header[3] != 0x61 ||
                header[4] != 0x72 ||
                header[5] != 0x20 ||
                header[6] != 0x20 ||
                header[7] != 0) {
                System.out.println(args[0] + " must be a tar file");
                return;
            }

        } catch (IOException e) {
            System.out.println("failure reading " + args[0] + "\n");
            return;
        } finally {
            // The finally block closes the stream on every exit from the check, including the
            // early returns above.
            try {
                is.close();
            } catch (IOException e) {
                // ignore
            }
        }

        try {
            // check if the tar file contains ./install
            Process p;
            // tar writes ./install under /tmp and exits non-zero when the archive has no such
            // member, which is rejected below.
            String cmd = "tar -C /tmp -xf " + args[0] + " ./install";
            p = java.lang.Runtime.getRuntime().exec(cmd);
            p.waitFor();

            if (p.exitValue() != 0) {
                System.out.println(p.exitValue() + args[0]
                        + " must contain executable ./install\n");
                return;
            }

            // verify that install exists
            File f;
            String install = "/tmp/install";
            f = new File(install);
            // A missing entry or a directory named install is rejected; the extracted copy in /tmp
            // is deleted before each normal return from here on.
            if (!f.exists() || !f.isFile()) {
                System.out.println(args[0]
                       + " must contain executable ./install\n");
                f.delete();
                return;
            }
            
            // verify executable by all: the 10th character of the
            // "ls -l" mode string is the execute bit for others
            char modes = 0;
            String cmds = "ls -l /tmp/install";
            p = java.lang.Runtime.getRuntime().exec(cmds);
            BufferedInputStream bis = new BufferedInputStream(p.getInputStream());
            // For a mode string such as -rwxr-xr-x the tenth character is 'x'. If ls prints fewer
            // than 10 characters, read returns -1, and its char cast is not 'x', so the file is
            // rejected.
            for (int i=0; i<10; i++) {
                modes = (char) bis.read();
            }
            if (modes != 'x') {
                System.out.println(
                   args[0] + " must contain ./install (executable by all)" +
                   "\n");
                f.delete();
                return;
            }
            // The wait comes after the output is read, and the result of ls is judged only by that
            // one mode character.
            p.waitFor();
            f.delete();

        } catch (Exception e) {
            System.out.println("error checking for ./install\n");
            System.out.println(e);
            System.out.println(args[0]
                             + " must contain executable ./install\n");
            return;
        }
        
        try {
            // gzip the file
            Process p;
            // gzip replaces args[0] with args[0].gz, which is the name passed to createFile below;
            // a failed gzip stops the tool before any upgrade file is made.
            String cmd = "gzip " + args[0];
            p = java.lang.Runtime.getRuntime().exec(cmd);
            p.waitFor();
            if (p.exitValue() != 0) {
                System.out.println("Gzipping " + args[0] + " failed, return code: " + p.exitValue());
                return;
            }
            
        } catch (Exception e) {
            System.out.println("error gzipping file\n");
            return;
        }

        try {
            // The output name is the gzipped name plus .upgrade, which matches the name given in
            // the usage text.
            UpgradeFile.createFile(args[0] + ".gz", args[1], 
                                   args[2], args[3], args[0] + ".gz.upgrade");
        } catch (IOException e) {
            System.out.println("error creating upgrade file\n");
            return;
        }

    }
}
