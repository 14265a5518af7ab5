/*
 * Stand-in for the ELM327-style OBD-II adapter (a device, not to be had here). A command line ends
 * in CR LF and every reply ends with '>': a setting (AT...) is answered OK, a data line NO DATA,
 * as an adapter with no car answers it, or CAN ERROR when started so.
 * Wi-Fi mode: java -cp target/classes standin.ObdAdapter PORT [can-error]
 * Bluetooth mode: serve() on the streams of Robolectric's Bluetooth socket.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObdAdapter {
    private final boolean canError;
    /** Every command line received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public ObdAdapter(boolean canError) {
        this.canError = canError;
    }

    public static void main(String[] args) throws IOException {
        ObdAdapter adapter = new ObdAdapter(args.length > 1 && args[1].equals("can-error"));
        adapter.listen(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()));
    }

    /** Answers the server's connections one after another until it is closed. */
    public void listen(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                serve(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                // the server was closed, or the app hung up
            }
        }
    }

    /** Answers each command line read from in on out, until in ends. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            // Only LF ends a command here; an ELM327 acts on CR.
            if (c != '\n') {
                line.append((char) c);
                continue;
            }
            String command = line.toString().trim();
            line.setLength(0);
            received.add(command);
            // Replies here never echo the command, which an ELM327 does until ATE0, and ATZ gets
            // OK here instead of the adapter's identity line.
            String reply = command.toUpperCase().startsWith("AT") ? "OK" : canError ? "CAN ERROR" : "NO DATA";
            out.write((reply + "\r\r>").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }
}
