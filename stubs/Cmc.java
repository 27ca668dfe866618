/*
 * Stand-in for the management console (CMC), which is outside code: it pushes
 * one upgrade package to an upgrade server and prints what comes back.
 *
 * java -cp <classes> stubs/Cmc.java <host> <port> <magic> <package.upgrade> [STARTSTAGETWO|RESET]
 */
import com.selrenor.upgrade.InterProcessCom;
import com.selrenor.upgrade.MagicNumber;
import com.selrenor.upgrade.StreamRecord;
import com.selrenor.upgrade.UpgradeFile;
import com.selrenor.upgrade.UpgradeFinished;
import com.selrenor.upgrade.UpgradeMessage;

public class Cmc {

	public static void main(String[] args) throws Exception {
		InterProcessCom comm = new InterProcessCom(args[0], Integer.parseInt(args[1]));
		comm.openSocket();

		MagicNumber magic = new MagicNumber();
		magic.setData(args[2]);
		comm.send(magic);
		Object reply = comm.receive();
		print(reply);
		if (!"OK".equals(reply.toString())) {
			comm.closeSocket();
			return;
		}

		new UpgradeFile().send(args[3], comm);

		String answer = args.length > 4 ? args[4] : null;
		try {
			while (true) {
				Object record = comm.receive();
				print(record);
				if (answer != null && record instanceof UpgradeFinished) {
					comm.send(new UpgradeMessage(answer));
					answer = null;
				}
			}
		} catch (java.io.EOFException | java.net.SocketException closed) {
			// the server closed the connection
		}
		comm.closeSocket();
	}

	static void print(Object record) {
		boolean empty = record instanceof StreamRecord && ((StreamRecord) record).getData() == null;
		System.out.println(record.getClass().getSimpleName() + ": " + (empty ? "(no data)" : record));
	}
}
