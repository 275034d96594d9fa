// Stand-in for the dashboard that drives the SDK's preview socket. The dashboard itself is not rebuilt:
// this accepts the SDK's WebSocket connection on loopback, prints every frame the SDK sends, and sends
// each line of a file (or of standard input) to the SDK as a text frame. The SDK looks for it on the port after
// the one of its host setting (apptimize.host http://127.0.0.1:18080 -> ws://127.0.0.1:18081/).
package server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PreviewSocketServer extends WebSocketServer {
    public final List<String> received = new CopyOnWriteArrayList<String>();
    private final PrintStream out;

    public PreviewSocketServer(int port, PrintStream out) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.out = out;
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        out.println("[socket] SDK connected: " + handshake.getResourceDescriptor());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        out.println("[socket] closed " + code + " " + reason);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.add(message);
        out.println("[socket] <- " + message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        onMessage(conn, StandardCharsets.UTF_8.decode(message).toString());
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        out.println("[socket] error " + ex);
    }

    @Override
    public void onStart() {
        out.println("[socket] listening on ws://127.0.0.1:" + getPort());
    }

    /** Sends one frame to every connected SDK. */
    public void sendFrame(String frame) {
        out.println("[socket] -> " + frame);
        broadcast(frame);
    }

    /** Usage: PreviewSocketServer [port, default 18081] [frames file]; without a file, frames are read from standard input. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
        PreviewSocketServer server = new PreviewSocketServer(port, System.out);
        server.start();
        BufferedReader in = new BufferedReader(args.length > 1 ? new FileReader(args[1]) : new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                server.sendFrame(line);
            }
        }
    }
}
