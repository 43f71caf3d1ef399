import java.net.Socket;

import com.mirivo.api.printer.ProtocolAdapter;
import com.mirivo.api.universalreader.UniversalReader;

/**
 * Prints a text on the printer at HOST PORT, shows its status and the identification of its
 * built-in reader. Run: java -cp target/classes example/PrintExample.java HOST PORT TEXT
 */
public class PrintExample {
	public static void main(String[] args) throws Exception {
		Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
		ProtocolAdapter adapter = new ProtocolAdapter(socket.getInputStream(), socket.getOutputStream());

		if (adapter.isProtocolEnabled()) {
			ProtocolAdapter.Channel printer = adapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER);
			printer.open();
			printer.getOutputStream().write((args[2] + "\n").getBytes());
			System.out.println("Status: " + printer.getStatus()[0]);

			ProtocolAdapter.Channel channel = adapter.getChannel(ProtocolAdapter.CHANNEL_UNIVERSAL_READER);
			channel.open();
			UniversalReader reader = new UniversalReader(channel.getInputStream(), channel.getOutputStream());
			System.out.println("Reader: " + reader.getIdentification());
		} else {
			System.out.println("The printer does not speak the protocol");
		}

		adapter.release();
	}
}
