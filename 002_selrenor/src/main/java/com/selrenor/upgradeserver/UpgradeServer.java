/*
 * Receives one upgrade package over a TCP socket, checks it, unpacks it and runs its installer,
 * streaming progress text back to the sender. The constructor calls run and maps the error class
 * that escapes to a matching status record. It sends that record through the shared
 * InterProcessCom, then closes both sockets. run reads and replies in a fixed order: magic number,
 * OK, date, signature, name, version, data, OK, then tar output and installer output. Whatever
 * happens, run's finally block unmounts and deletes the work directory.
 */
package com.selrenor.upgradeserver;

import com.selrenor.upgrade.InterProcessCom;
import com.selrenor.upgrade.MagicNumber;
import com.selrenor.upgrade.SignatureData;
import com.selrenor.upgrade.Status;
import com.selrenor.upgrade.StreamRecord;
import com.selrenor.upgrade.UpgradeFile;
import com.selrenor.upgrade.UpgradeFinished;
import com.selrenor.upgrade.UpgradeScriptStatus;
import com.selrenor.upgrade.UpgradeServerStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class UpgradeServer 
{
	/**
	 * These are set inside run and closed by the constructor's finally block, so they stay null if
	 * run fails before creating them.
	 */
	ServerSocket listener = null;
	Socket clientSocket = null;
	InterProcessCom comm = null;

	UpgradeServer(String [] args)
	{
		Status status = new Status();

		// The three error classes extend Throwable, not Exception, so the last catch only sees
		// other failures, and the default Status is sent then.
		try {
			run(args);
		} 
		catch (StatusErr user_error) {
			System.err.println("StatusErr.getMessage():"+user_error.getMessage());
			status = new Status(user_error.getMessage());
		} 
		catch (ServerErr server_error) {
			System.err.println("ServerErr.getMessage():"+server_error.getMessage());
			status = new UpgradeServerStatus(server_error.getMessage());
		}
		catch (ScriptErr script_error) {
			System.err.println("ScriptErr.getMessage():"+script_error.getMessage());
			status = new UpgradeScriptStatus(script_error.getMessage());
		}
		catch (Exception ex) {
			System.err.println("UnknownException.getMessage():"+ex.getMessage());
		}
		finally {
			status.setError(true);
			try {
				comm.send(status);
				if (clientSocket != null)
					clientSocket.close();
				if (listener != null)
					listener.close();
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Failures are printed rather than thrown, so cleanup goes on to the delete.
	 */
	void unmount(String dir)
	{
		String command = "umount "+dir;
		
		try {
			Process p = Runtime.getRuntime().exec(command);
			p.waitFor();
		}
		catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Unmounts before the recursive delete; each command is waited on before the next step.
	 */
	void cleanup(String dir)
	{
		String command = "rm -fr "+dir;

		try {
			unmount(dir);
			Process p = Runtime.getRuntime().exec(command);
			p.waitFor();
		}
		catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * args[0] is the listening port, args[2] the expected magic number, args[3] a file created
	 * before accepting, and args[4] the work directory. Fewer than five entries throw before the
	 * try, so no cleanup runs.
	 */
	void run(String [] args) throws StatusErr, ServerErr, ScriptErr
	{
		UpgradeFile upgrade_file = new UpgradeFile();
		StreamRecord finished = new UpgradeFinished();
		String input_port = args[0];
		String clc_port = args[1];
		String magic_number = args[2];
		File dvd_aok = new File(args[3]);
		String dir_name = args[4];

		final int BUF_SIZE=512;
		byte buffer[] = new byte[BUF_SIZE];
		int bytes_read=0;


		// Only Exception subclasses reach the catch below and are rewrapped as ServerErr;
		// StatusErr, ServerErr and ScriptErr pass through unchanged.
		try {
			Process p;
			
			// for capture of input data
			comm = new InterProcessCom(); 

			listener = new ServerSocket(Integer.parseInt(input_port));

			try {
				dvd_aok.createNewFile();
			}
			catch (Exception e) {
				System.out.println("createNewFile threw:"+e);
			}
			
			// Blocks until one client connects; only that connection is served.
			clientSocket = listener.accept();
			comm.setSocket(clientSocket);
			// A record of another type makes this cast throw ClassCastException, which is reported
			// as ServerErr.
			MagicNumber num = (MagicNumber)comm.receive();

			if (!magic_number.equals(num.toString())) {
				System.out.print("magic number:"+num.toString());
				System.out.println(" expected:"+magic_number);
				throw new StatusErr("the upgrade package magic number is invalid.");
			}

			// send OK
			Status ok = new Status("OK");
			comm.send(ok);

			// Records must be read in the sender's order, or every later receive gets the wrong
			// record.
			upgrade_file.receiveDate(comm);

			StreamRecord signature = upgrade_file.receiveSignature(comm);
			if (!signature.toString().equals(SignatureData.getSignature())) {
				System.out.print("signature:"+signature.toString());
				System.out.println(" expected:"+SignatureData.getSignature());
				throw new StatusErr("the upgrade package signature is invalid.");
			}

			String name = upgrade_file.receiveName(comm).toString();
			System.out.println("patch name:"+name);

			StreamRecord version = upgrade_file.receiveVersion(comm);
			System.out.println("version:"+version.toString());
			
			// Storing the package inside the work directory means cleanup deletes it too.
			String gzFileName = dir_name+"/"+"upgrade.gz";
			upgrade_file.receiveData(gzFileName,comm);

			// acknowledge the received data
			Status data_ok = new Status("OK");
			try {
				comm.send(data_ok);
			}
			catch (Exception e) {
				System.out.println(e.toString());
			}

			// the upgrade data must start with the gzip header bytes

			FileInputStream f = new FileInputStream(gzFileName);

			int byte0 = f.read();
			int byte1 = f.read();

			f.close();

			// 0x1F 0x8B are the gzip header bytes; for an empty file read returns -1 and the check
			// fails.
			if (byte0 != 0x1F || byte1 != 0x8B) {
				throw new ServerErr("upgrade data must be gzip data");
			}

			{
				StreamRecord tar_output = new UpgradeServerStatus("extracting "+name+" ...");
				try {
					comm.send(tar_output);
				}
				catch (Exception e) {
					System.out.println(e.toString());
				}
				// Only the ./install member is extracted, giving dir_name/install, which the next
				// block runs.
				String command = "tar -C "+dir_name+" -xzf "+gzFileName+" ./install ";

				p = Runtime.getRuntime().exec(command);

				BufferedInputStream pin = new BufferedInputStream(p.getInputStream());

				// Each chunk of up to 512 bytes of tar's stdout is sent as it arrives in the same
				// reused record; read returns -1 at end of stream.
				while ((bytes_read = pin.read(buffer, 0, buffer.length)) >= 0) {
					String data = new String(buffer, 0, bytes_read);

					tar_output.setData(data);
					
					try {
						comm.send(tar_output);
					}
					catch (Exception e) {
						System.out.println(e.toString());
					}
				}
				p.waitFor();

				// exitValue is only valid after waitFor has returned.
				if (p.exitValue() != 0) {
					String exit_value_string = "tar failed with exit code "+p.exitValue();
					throw new ServerErr(exit_value_string);
				}
			}

			{
				UpgradeServerStatus starting = new UpgradeServerStatus("starting "+name+" ...");

				try {
					comm.send(starting);
				}
				catch (Exception e) {
					System.out.println(e.toString());
				}
				String installer_program = dir_name+"/install";

				String command = installer_program+" "+gzFileName;

				// the installer's error output goes to the server's own
				p = new ProcessBuilder(command.split(" ")).redirectError(ProcessBuilder.Redirect.INHERIT).start();

				BufferedInputStream pin = new BufferedInputStream(p.getInputStream());

				UpgradeScriptStatus e = new UpgradeScriptStatus();
			
				while ((bytes_read = pin.read(buffer, 0, buffer.length)) >= 0) {
					String data = new String(buffer, 0, bytes_read);

					e.setData(data);
					
					try {
						comm.send(e);
					}
					catch (Exception ex) {
						System.out.println(ex.toString());
					}
				}

				p.waitFor();
				pin.close();

				if (p.exitValue() != 0) {
					throw new ScriptErr("The upgrade program returned error code "+p.exitValue()+".");
				}
				else {
					new File("patches").mkdir();
					
					// For name "fix" and a version record printing "2", the record goes to
					// patches/fix.2 under the working directory.
					String patches_file = "patches/"+name+"."+version;
					upgrade_file.setAppliedOK(true);
					upgrade_file.setDateApplied();

					upgrade_file.write(patches_file);
				}

				finished.setData(name+" complete");

				try {
					comm.send(finished);
				}
				catch (Exception ex) {
					System.out.println(ex.toString());
				}
			}
		}
		catch (Exception local_error) {
			local_error.printStackTrace();
			throw new ServerErr(local_error.toString());
		}
		finally {
			// This runs on success and on every failure, so the package and the extracted
			// installer never outlive run.
			cleanup(dir_name);
		}
	}

	public static void main(String [] args)
	{
		new UpgradeServer(args);
	}
}
