/*
 * Runs as a one-shot process that listens on the port given in args[0] and accepts a single
 * connection. Over InterProcessCom it checks a magic number and signature, receives the package
 * name, description and gzip data, runs upgrade.server.sh on the data, and relays each line of the
 * script's output back as records. The package name decides between one stage and two; a two-stage
 * package pauses after the script's first done line until the peer sends an UpgradeMessage saying
 * whether to abort or go on. Flag files under /var/log and /tmp are created and deleted as the run
 * changes phase, and a HeartBeat timer thread sends status records alongside the main thread
 * through the synchronized writeToCMC. Once inside its try block, the constructor always ends in
 * the finally block, which stops the timer, closes the sockets and calls System.exit.
 */
package com.selrenor.upgradeserver;

import com.selrenor.upgrade.InterProcessCom;
import com.selrenor.upgrade.MagicNumber;
import com.selrenor.upgrade.Signature;
import com.selrenor.upgrade.SignatureData;
import com.selrenor.upgrade.Status;
import com.selrenor.upgrade.StreamRecord;
import com.selrenor.upgrade.UpgradeFile;
import com.selrenor.upgrade.UpgradeFinished;
import com.selrenor.upgrade.UpgradeMessage;
import com.selrenor.upgrade.UpgradeScriptStatus;
import com.selrenor.upgrade.UpgradeServerStatus;
import com.selrenor.upgrade.makeUpgradeFile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class UpgradeServer {

    /**
     * Names of flag files under /var/log; the constructor deletes and creates them as it moves
     * between phases, so the file present marks the current phase.
     */
    public static final String upgrades_WaitStateFileName = "upgrades_WaitState.tmp";
    public static final String upgrades_DiscoveryModeFileName = "upgrades_DiscoveryMode.tmp";
    public static final String upgrades_CanRebootFileName = "upgrades_CanReboot.tmp";
    /**
     * Created before binding, so it is non-null even when no client has connected yet; it gets its
     * socket only after accept.
     */
    private InterProcessCom comm = null;
    /**
     * Taken from the two-stage XML; when true, the stage-two pass of processLine withholds the
     * completion record after the done line.
     */
    private boolean willDisconnect = false;
    /**
     * Filled by isMD5Good as "<path md5>" so the mismatch exception can quote the computed value.
     */
    private String fileMD5_;
    /**
     * Stays null if the log file could not be opened, in which case writeToLogFile's println
     * throws and the exception is caught there.
     */
    private PrintStream outputStream;
    // init to zero for now, but don't write code based on this value
    private long numMillisAtStart = 0;
    /**
     * Set when a /var/log operation or a log write fails; acted on only after accept, so the
     * failure can be reported to the connected peer.
     */
    private boolean gotDirectoryException_ = false;
    /**
     * HeartBeat picks one of these two texts by the flag passed to startHeartBeat.
     */
    public static final String heartBeatMessage_Stage2 = "Heart beat to the client...second stage of two stage package";
    public static final String heartBeatMessage_Stage1 = "Heart beat to the client...only stage of one stage package";

    /**
     * All work happens in the constructor, which ends in System.exit once past reading args[3].
     */
    public static void main(String[] args) {
        new UpgradeServer(args);
    }

    private UpgradeServer(String[] args) {
        int exitCode = 0;
        Socket connection = null;
        ServerSocket serverSock = null;
        HeartBeat heartBeat = new HeartBeat();
        // args[3] is read here, outside the try, so an array shorter than four throws with no log
        // and no cleanup; args[0], args[2] and args[4] are read inside the try and land in its
        // catch.
        final File stageTwoStartupTempFile = new File(args[3]);
        UpgradeScriptStatus scriptStatus;
        UpgradeFinished finished;
        File canRebootFile = new File("/var/log/" + upgrades_CanRebootFileName);
        File discoveryModeFile = new File("/var/log/" + upgrades_DiscoveryModeFileName);
        File waitStateFile = new File("/var/log/" + upgrades_WaitStateFileName);

        // Deleted at start and in finally and created only when the peer asks for stage two, so it
        // exists only while stage two runs.
        final File stage2File = new File("/tmp/Stage2File.tmp");

        try {
	    numMillisAtStart = java.lang.System.currentTimeMillis();

            // set the file names
            try {
	        // An exception from any of these calls sets gotDirectoryException_ rather than
	        // stopping here; the run goes on until a client is connected to hear about it.
	        canRebootFile.createNewFile();
                // delete the current state files
                discoveryModeFile.delete();
                waitStateFile.delete();
            } catch (Exception eDir) {
                gotDirectoryException_ = true;
            }

            // delete the stage two file
            stage2File.delete();

            Random random = new Random();
            // create output stream
            try {
                // nextInt(Integer.MAX_VALUE) yields 0 to Integer.MAX_VALUE-1, giving each run its
                // own log such as /var/log/upgrade_123.out.
                FileOutputStream outStream = new FileOutputStream(new File("/var/log/upgrade_" + random.nextInt(Integer.MAX_VALUE) + ".out"));
                outputStream = new PrintStream(outStream);
            } catch (Exception eDir) {
                gotDirectoryException_ = true;
            }
            String line;

            // Version number!
            writeToLogFile("Starting upgrade server version 8");

            MagicNumber mn;
            UpgradeFile file = new UpgradeFile();
            InetSocketAddress localAddress;
            finished = new UpgradeFinished();
            StringBuffer stringBuf;
            String package_md5, package_extInfo;
	    String ipAddress = args[0];
            String magicNumber = args[2];
	    String installDir = args[4];
            BufferedInputStream inputStream = null;

            FileInputStream tarFileStream;
            int c1, c2;
            Process process = null;
            String cmd;
            boolean received_InstallStatus;
            boolean usingTwoStages;
	    
	    // Logs each argument, writing null for a null slot, so the log records how the process was
	    // started.
	    for (int processIndex = 0; processIndex < args.length; ++processIndex) {
                if (args[processIndex] == null) {
		    writeToLogFile("args[" + processIndex + "] = null");
		} else {
		    writeToLogFile("args[" + processIndex + "] = " + args[processIndex]);
		}
            }

            comm = new InterProcessCom();

            serverSock = new ServerSocket();
            serverSock.setReuseAddress(true);
            // The parsed args[0] is a port on the wildcard address; a non-numeric value throws
            // NumberFormatException into the outer catch.
            localAddress = new InetSocketAddress(Integer.parseInt(ipAddress));
            long currentTime = 0;
            // Bind is retried once a second until 300000 ms (5 minutes) past this point, so about
            // 300 attempts at most; setReuseAddress above has to come before bind to take effect.
            long finalTime = java.lang.System.currentTimeMillis() + 300000L;
            boolean hitExceptionThis = false;
            do {
                try {
                    serverSock.bind(localAddress);
                    hitExceptionThis = false;
                    writeToLogFile("Bound the socket OK, moving on...");
                } catch (BindException be) {
                    currentTime = java.lang.System.currentTimeMillis();
                    if (currentTime < finalTime) {
                        hitExceptionThis = true;
                        writeToLogFile("Hit the bind exception, waiting 1 sec and trying again");
                        Thread.sleep(1000L);
                    } else {
                        writeToLogFile("Hit the bind exception, tried for 5 min, now giving up");
                        // Rethrowing ends the loop and reaches the outer catch, which sets
                        // exitCode to -1.
                        throw be;
                    }
                }
            } while (hitExceptionThis);

            // make sure the write state file is there
            stageTwoStartupTempFile.createNewFile();

            // Blocks until one client connects; this is the only connection the server handles
            // before exiting.
            connection = serverSock.accept();
            comm.setSocket(connection);
            // Thrown only now, after accept, so the catch below has a connected peer to send the
            // error to.
            if (gotDirectoryException_) {
                throw new Exception("/var/log is not writeable");
            }

            // Receive magic number from incoming connection
            mn = (MagicNumber) (comm.receive());
            // The received MagicNumber's toString must equal args[2] exactly, case included.
            if (!magicNumber.equals(mn.toString())) {
                throw new Exception("The install package magic number is invalid. Got: "
                        + mn.toString() + ", expected: "
                        + magicNumber);
            }

            // send Status = "OK" back to the caller
            Status status = new Status("OK");
            writeToLogFile("Sending to the CMC: " + status.toString());
            writeToCMC(status);

            // Receive the date - unused
            file.receiveDate(comm);

            // Each receive reads the next record from comm, so date, signature, name, description
            // and data must be read in the order the peer sends them.
            Signature sig = file.receiveSignature(comm);
            // check the signature with a constant
            if (!sig.toString().equals(SignatureData.getSignature())) {
                throw new Exception("The install package signature is invalid. Got: "
                        + sig.toString() + ", expected: "
                        + SignatureData.getSignature());
            }

            // receive name (the md5 for 1 stage, xml for 2 stages)
            stringBuf = new StringBuffer(file.receiveName(comm).toString());
            writeToLogFile("Next line is from file.receiveName() it's xml(2 stage) or MD5(1 stage):");
            writeToLogFile(stringBuf.toString());

            // see if it's a 1 stage or a 2 stage
            usingTwoStages = false;
	    package_extInfo = null;

            // A name containing extended_information is parsed as two-stage XML; any other name is
            // taken as the MD5 itself. Both branches still read the description record to keep the
            // stream in step.
            if ((stringBuf.indexOf("extended_information")) > -1) {
                // it's 2 stages
                usingTwoStages = true;
                willDisconnect = this.willDisconnectHappen(stringBuf.toString());
                package_md5 = this.getMD5(stringBuf.toString());
                package_extInfo = file.receiveDescription(comm).toString();
                writeToLogFile("2 Stage Package: " + package_extInfo);
            } else {
                // it's 1 stage
                package_md5 = stringBuf.toString();
                writeToLogFile("1 Stage Package: " + file.receiveDescription(comm).toString());
            }

	    // now that the package type is known, set the matching state file
	    canRebootFile.delete();

	    // After this only the wait-state file (two stages) or the discovery-mode file (one stage)
	    // is present, canReboot having been removed just above.
	    if ( usingTwoStages == true )
		waitStateFile.createNewFile();
	    else
		discoveryModeFile.createNewFile();

            writeToLogFile("MD5 <" + package_md5 + ">");
            // Receive byte array of data
            String fileName = installDir + "/" + "upgrade.gz";
            // The package is written to installDir/upgrade.gz, e.g. /opt/x/upgrade.gz for args[4]
            // = /opt/x.
            file.receiveData(fileName, comm);

            // then check the MD5
            if ((usingTwoStages == true) && !this.isMD5Good(fileName, package_md5)) {
                throw new Exception("The install package MD5 is invalid. Got: "
                        + fileMD5_ + ", expected: "
                        + package_md5);
            }

            // send Status = "OK" back to the caller
            status = new Status("OK");
            writeToLogFile("Sending to the CMC: " + status.toString());
            writeToCMC(status);

            // verify the file is acceptable format for tar, etc
            tarFileStream = new FileInputStream(fileName);
            // read returns -1 at end of file, so a file shorter than two bytes also fails the
            // check below.
            c1 = tarFileStream.read();
            c2 = tarFileStream.read();
            tarFileStream.close();
            // gzip data begins with 0x1F, 0x8B
            if (c1 != 0x1F || c2 != 0x8B) {
                throw new Exception("The install package must be a gzip compressed tarball.");
            }

            // now run the script
            received_InstallStatus = false;
            cmd = "upgrade.server.sh " + installDir + " " + fileName;
            // The command is split on single spaces, so the script gets installDir and the .gz
            // path as two arguments only when neither contains a space; stderr goes to this
            // process's stderr while stdout is read below.
            process = new ProcessBuilder(cmd.split(" ")).redirectError(ProcessBuilder.Redirect.INHERIT).start();

            // let's turn on the HeartBeat now, only if only a 1 stage package...
            if (usingTwoStages == false) {
                // Two-stage runs start the heartbeat only on the way into stage two, and
                // startHeartBeat ignores a call once its timer exists.
                heartBeat.startHeartBeat(false);
            }

            inputStream = new BufferedInputStream(process.getInputStream());
            // the script's output is taken a whole line at a time
            BufferedReader scriptOutput = new BufferedReader(new InputStreamReader(inputStream));
            UpgradeServerStatus statusMsg;
            scriptStatus = new UpgradeScriptStatus();
            received_InstallStatus = false;
            // Stops at the first line processLine reports as the done line, leaving later output
            // unread in scriptOutput for the stage-two loop to pick up.
            while (!received_InstallStatus && (line = scriptOutput.readLine()) != null) {
                received_InstallStatus = this.processLine(line + "\n", false);
            } // while( ! received_InstallStatus
            // if we didn't receive install status, we need to fail
            if ((received_InstallStatus == false)) {
                // Output ended without a done line, so the script's exit code decides what is
                // reported.
                this.sendNeverNotifiedToClient(scriptStatus, process, finished);
            }

	    // The can-reboot flag is up only while blocked on the peer's answer, then replaced by the
	    // discovery-mode file.
	    if (usingTwoStages == true) {
                // allow a reboot while waiting for the client
                waitStateFile.delete();
                canRebootFile.createNewFile();

                // wait for response from client to go on
                UpgradeMessage upgrade = (UpgradeMessage) (comm.receive());
                // client answered, go back to discovery mode
                canRebootFile.delete();
                discoveryModeFile = new File("/var/log/" + upgrades_DiscoveryModeFileName);
                discoveryModeFile.createNewFile();

                // isReset is tested first, so it wins if both tests would be true; a message
                // matching neither gets an error record followed by a completion record.
                if (upgrade.isReset()) {
                    // send OK
                    status = new Status("OK");
                    writeToLogFile("Sending to the CMC: " + status.toString());
                    writeToCMC(status);
                    // Declare upgrades aborted.
                    finished.setData("Aborted installation.");
                    writeToLogFile("Sending to the CMC: " + finished.toString());
                    writeToCMC(finished);
                } else if (upgrade.isStartStartStageTwo()) {
                    status = new Status("OK");
                    writeToLogFile("Sending to the CMC: " + status.toString());
                    writeToCMC(status);

		    // ok!, move on to stage two!! 
		    heartBeat.startHeartBeat(true);

                    stage2File.createNewFile();

		    received_InstallStatus = false;
                    // Stage two reads to end of output with bypassCompletion true, so processLine
                    // withholds the completion record when willDisconnect is set.
                    while ((line = scriptOutput.readLine()) != null) {
			received_InstallStatus = this.processLine(line + "\n", true);
                    }

                    // if we didn't receive install status, we need to fail
                    if ( (received_InstallStatus == false) ) {
			this.sendNeverNotifiedToClient(scriptStatus, process, finished);
                    }

                } else {
                    statusMsg = new UpgradeServerStatus("The installation program did not complete successfully.");
                    statusMsg.setError(true);
                    writeToLogFile("Sending to the CMC: " + statusMsg.toString());
                    writeToCMC(statusMsg);
                    // Declare upgrades finished.
                    finished.setData("Completed installation 2.");
                    writeToLogFile("Sending to the CMC: " + finished.toString());
                    writeToCMC(finished);
                }
            }

            // try to clean up
            inputStream.close();

        } catch (Exception e) {
            // Passed to System.exit in finally; on POSIX systems -1 shows up as exit status 255.
            exitCode = -1;
            UpgradeServerStatus status;
            writeToLogFile("We hit trouble: " + e.toString());
            try {
                // With outputStream null, printStackTrace throws, and the empty catch absorbs it.
                e.printStackTrace(outputStream);
            } catch (Exception e1) {
            }
            // check if we got far enough to talk to the caller
            if (comm != null) {
                // comm exists from before the bind, so this branch can run with no client
                // connected; a failed send is caught and only logged.
                status = new UpgradeServerStatus();
                status.setData(e.toString());
                status.setError(true);
                try {
                    writeToLogFile("Sending to the CMC: " + status.toString());
                    writeToCMC(status);
                } catch (Exception ex) {
                    writeToLogFile("nothing we can do at this point: " + e);
                }
            }
        } finally {
            try {
                // first thing to do is stop the HeartBeat
                writeToLogFile("Cleaning up in the finally...");
                // Stopped first so no heartbeat record goes out while the connection is being
                // closed.
                heartBeat.cancel();

                // always delete the stage 2 startup file
                stageTwoStartupTempFile.delete();

                // delete the stage two flag file
                stage2File.delete();

                if (connection != null) {
                    connection.close();
                }
                if (serverSock != null) {
                    serverSock.close();
                }
            } catch (Exception e) {
                writeToLogFile("finally threw: " + e);
            }
            writeToLogFile("Calling System.exit() with value: " + exitCode);
            if(outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            // Exiting also ends the Timer's thread, which is not a daemon thread.
            System.exit(exitCode);
        } // finally
    }

    /**
     * Returns true once a done line is seen, sending an error record first unless the line
     * contains [0], and then the completion record unless bypassCompletion and willDisconnect are
     * both set. Any line without INSTALL_STATUS_MESSAGE is forwarded as an UpgradeScriptStatus.
     * Callers pass one line plus "\n", so the loop body runs once; e.g. "INSTALL_STATUS_MESSAGE:
     * done [0]" returns true having sent only the completion record.
     */
    private boolean processLine(String line, boolean bypassCompletion) throws Exception {
        boolean resultOfRead;
        resultOfRead = false;
	UpgradeScriptStatus script;
        UpgradeServerStatus statusMsg;
        BufferedReader sr;
        String tmpLine;
	UpgradeFinished finished;

	script = new UpgradeScriptStatus();
	finished = new UpgradeFinished();

	sr = new BufferedReader(new StringReader(line));
	tmpLine = null;
	while ((tmpLine = sr.readLine()) != null) { 
	    // A line mentioning INSTALL_STATUS_MESSAGE without ": done" is dropped, neither forwarded
	    // nor counted.
	    if (tmpLine.indexOf("INSTALL_STATUS_MESSAGE") > -1) {
		if ((tmpLine.indexOf("INSTALL_STATUS_MESSAGE: done") > -1) && (resultOfRead == false)) {
		    resultOfRead = true;
		    // "[0]" anywhere in the line means success; "INSTALL_STATUS_MESSAGE: done [3]" is sent
		    // whole as an error record before the completion record.
		    if (tmpLine.indexOf("[0]") > -1) {
			// success, nothing to report
		    } else {
			writeToLogFile("In ProcessLine. getting error: " + tmpLine);
			statusMsg = new UpgradeServerStatus(tmpLine);
			statusMsg.setError(true);
			writeToLogFile("Sending to the CMC: " + statusMsg.toString());
			writeToCMC(statusMsg);
		    }
		    
		    // continue skips the completion record; the loop then ends and the method still
		    // returns true.
		    if (bypassCompletion && willDisconnect) {
			continue;
		    } else {
			// send completion message 
			finished.setData("Completed installation 3."); 
			writeToLogFile("Sending to the CMC: " + finished.toString());
			writeToCMC(finished);
			return resultOfRead;
		    }
		} // done 
	    } else {                            
		script.setData(tmpLine);
		writeToLogFile("Sending to the CMC: " + script.toString());
		writeToCMC(script);
	    }
	} // while can read
	return resultOfRead;
    }

    /**
     * Used when output ended without a done line: waits for the script to exit, sends an error
     * record only for a non-zero exit code, and always sends the completion record. The
     * scriptStatus passed in is reused for the waiting notice.
     */
    private void sendNeverNotifiedToClient(UpgradeScriptStatus scriptStatus, Process process, UpgradeFinished finished) throws Exception {
	UpgradeServerStatus status;
	scriptStatus.setData("Waiting for installation to complete ...");
	writeToLogFile("Sending to the CMC: " + scriptStatus.toString());
	writeToCMC(scriptStatus);
	process.waitFor();
	if (process.exitValue() != 0) {
	    writeToLogFile("In sendNeverNotifiedToClient. getting error status: " + process.exitValue());
	    status = new UpgradeServerStatus("The installation program did not complete successfully. (exit code " + process.exitValue() + ")");
	    status.setError(true);
	    writeToLogFile("Sending to the CMC: " + status.toString());
	    writeToCMC(status);
	}
	finished.setData("Completed installation 1.");
	writeToLogFile("Sending to the CMC: " + finished.toString());
	writeToCMC(finished);
    }

    /**
     * Synchronized on this UpgradeServer, as is writeToLogFile, so the heartbeat timer thread and
     * the main thread send through comm one record at a time.
     */
    final synchronized void writeToCMC(StreamRecord record) throws Exception {
        comm.send(record);
    }

    /**
     * Prefixes each line with the time elapsed since numMillisAtStart as
     * days:hours:minutes:seconds; a failed println only sets gotDirectoryException_.
     */
    final synchronized void writeToLogFile (String line) {
	String strMsg;
	long numSeconds;
	long numMinutes;
	long numHours;
	long numDays;
	long currentElapsed;

	// figure out how long we've been going on this try
	currentElapsed = java.lang.System.currentTimeMillis() - numMillisAtStart;
	// convert to seconds
	numSeconds = currentElapsed / 1000;
	// convert to minutes
	numMinutes = numSeconds / 60;
	// convert to hours
	numHours = numMinutes / 60;
	// convert to days
	numDays = numHours / 24;

	// E.g. 93,784,000 ms gives 93784 s, 1563 min and 26 h, so the prefix is "1:2:3:4 ," with no
	// zero padding.
	strMsg = "" + numDays + ":" + numHours % 24 + ":" + numMinutes % 60 + ":" + numSeconds % 60 + " ,";

        // log if we have a log
	try {
	    outputStream.println(strMsg + line);
	} catch (Exception e) {
	    gotDirectoryException_ = true;
	}
    }
    
    /**
     * Returns true if reboot_required, restart_network or restart_hydra holds exactly "yes" (any
     * case) between its first open and close tags, checked in that order and stopping at the first
     * hit; e.g. <reboot_required>no</reboot_required> with <restart_network>YES</restart_network>
     * gives true. All three tag pairs must be present for a full check, as a missing one makes
     * substring throw into the constructor's catch.
     */
    private boolean willDisconnectHappen(String xmlFile) {
        boolean retValue;
        retValue = false;
        int start;
        int stop;
        String tmpString;
        String findStr;

        // check reboot_required
        findStr = "<reboot_required>";
        start = xmlFile.indexOf(findStr);
        findStr = "</reboot_required>";
        stop = xmlFile.indexOf(findStr);
        tmpString = xmlFile.substring(start + "<reboot_required>".length(), stop);
        if (tmpString.equalsIgnoreCase("yes")) {
            return true;
        }

        // Check restart_network
        findStr = "<restart_network>";
        start = xmlFile.indexOf(findStr);
        findStr = "</restart_network>";
        stop = xmlFile.indexOf(findStr);
        tmpString = xmlFile.substring(start + "<restart_network>".length(), stop);
        if (tmpString.equalsIgnoreCase("yes")) {
            return true;
        }

        // Check restart_hydra
        findStr = "<restart_hydra>";
        start = xmlFile.indexOf(findStr);
        findStr = "</restart_hydra>";
        stop = xmlFile.indexOf(findStr);
        tmpString = xmlFile.substring(start + "<restart_hydra>".length(), stop);
        if (tmpString.equalsIgnoreCase("yes")) {
            return true;
        }

        return retValue;
    }

    /**
     * Returns the text between the first <tarball_md5sum> and the first </tarball_md5sum> without
     * trimming, so it must match the file's digest character for character.
     */
    private String getMD5(String xmlFile) {
        // <tarball_md5sum>...</tarball_md5sum>
        int start;
        int stop;
        String tmpString;
        String findStr;

        findStr = "<tarball_md5sum>";
        start = xmlFile.indexOf(findStr);
        findStr = "</tarball_md5sum>";
        stop = xmlFile.indexOf(findStr);

        tmpString = xmlFile.substring(start + "<tarball_md5sum>".length(), stop);
        return tmpString;
    }

    /**
     * Compares the value from makeUpgradeFile.getMD5Value with the XML value by exact,
     * case-sensitive equals.
     */
    private boolean isMD5Good(String compareFile, String package_md5) throws Exception {
        String md5Value = makeUpgradeFile.getMD5Value(compareFile, null);
        fileMD5_ = "<" + compareFile + " " + md5Value + ">";
        if (!package_md5.equals(md5Value)) {
            return false;
        }
        // it's good
        return true;
    }

    /**
     * Inner, not static, so its timer task can call the enclosing server's writeToCMC and
     * writeToLogFile.
     */
    class HeartBeat {
        private Timer timer = null;

        private HeartBeat() {
        }

        /**
         * The first record goes out at once (delay 0), then every 20000 ms (20 s) at a fixed rate;
         * a failed send is logged and the timer keeps running.
         */
        public void startHeartBeat(final boolean isTwoStages) {
            if (timer != null) {
                // already scheduled
                return;
            }

	    timer = new Timer("HP startHeartBeat");
	    timer.scheduleAtFixedRate(new TimerTask() {
		public void run() {
		    try {
			if (isTwoStages == true)
			    writeToCMC(new UpgradeServerStatus(heartBeatMessage_Stage2));
			else
			    writeToCMC(new UpgradeServerStatus(heartBeatMessage_Stage1));
		    } catch (Exception e) {
			if (isTwoStages == true)
			    writeToLogFile("Trying to send \"" + heartBeatMessage_Stage2 + "\" failed because: " + e.toString());
			else
			    writeToLogFile("Trying to send \"" + heartBeatMessage_Stage1 + "\" failed because: " + e.toString());
		    }
		}
	    }, 0, 20000L);

        }

        /**
         * Does nothing if never started; setting timer back to null lets startHeartBeat schedule
         * again.
         */
        public void cancel() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }
}
