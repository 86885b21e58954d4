package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * STAND-IN for the video consultation's signalling server (an ActionCable websocket at
 * {@code <backend>/cable}, which cannot be had here). It listens on 127.0.0.1 in front of the
 * PracticeBackend stand-in: a websocket upgrade of /cable is served here, every other connection
 * is passed through to the backend unchanged, so the app reaches both through its one backend
 * setting set to {@link #baseUrl()}.
 * <p>
 * It speaks the signalling the app speaks: welcome; subscribe (lobby channel, session channel)
 * with confirm_subscription; the app's data actions (do_accept_call, do_pong, do_close_session,
 * do_send_session_description, do_send_candidate), each kept in {@link #received}; an accepted
 * call opens a session (accept_call with session id and token). Media goes peer to peer, so the
 * practice side only relays JSON: a test drives it with {@link #status}, {@link #call},
 * {@link #sessionDescription}, {@link #candidate}, {@link #recipientDisconnected}, {@link #ping},
 * {@link #updateClient}.
 */
public class OvsCable {
    private static final String LOBBY = "{\"channel\":\"OvsLobbyChannel\"}";

    private final ServerSocket server;
    private final String backendHost;
    private final int backendPort;
    private Client client;
    private int nextSessionId = 1;

    /** The data actions the app sent, in order (the parsed "data" of each message command). */
    public final List<JSONObject> received = new ArrayList<>();
    /** The identifiers the app subscribed to, in order. */
    public final List<String> subscriptions = new ArrayList<>();
    /** The Authorization header of the last websocket connection. */
    public volatile String authorization;
    /** Session id and token of the last accepted call. */
    public volatile int sessionId;
    public volatile String sessionToken;

    public OvsCable(String backendBaseUrl) throws IOException {
        URI uri = URI.create(backendBaseUrl);
        backendHost = uri.getHost();
        backendPort = uri.getPort();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "ovs-cable");
        accept.setDaemon(true);
        accept.start();
    }

    public static OvsCable start(PracticeBackend backend) throws IOException {
        return new OvsCable(backend.baseUrl());
    }

    /**
     * The app's backend setting (no trailing slash, as PracticeBackend's): the backend's endpoints
     * and the cable under one address.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        Client c = client;
        if (c != null) {
            c.close();
        }
    }

    public boolean isConnected() {
        Client c = client;
        return c != null && !c.closed;
    }

    // ---------------------------------------------------------------- practice side

    public void status(boolean doctorOnline) {
        lobby("status", obj("user_connected", doctorOnline));
    }

    public void userConnect() {
        lobby("user_connect", null);
    }

    public void userDisconnect() {
        lobby("user_disconnect", null);
    }

    /** The doctor calls the patient waiting in the lobby. */
    public void call() {
        lobby("call", obj("caller", "doctor"));
    }

    public void sessionDescription(String type, String sdp) {
        session("session_description", obj("session_description", obj("type", type, "sdp", sdp)));
    }

    public void candidate(String sdpMid, int sdpMLineIndex, String candidate) {
        session("candidate", obj("candidate", obj("sdpMid", sdpMid, "sdpMLineIndex", sdpMLineIndex, "candidate", candidate)));
    }

    /** The doctor left the call. */
    public void recipientDisconnected() {
        session("recipient_disconnected", null);
    }

    public void ping() {
        // The ping goes out only when a test calls ping() in this stub, unlike ActionCable, whose
        // server sends this ping message on its own every few seconds for as long as the
        // connection is open.
        send(obj("type", "ping", "message", System.currentTimeMillis() / 1000));
    }

    public void updateClient() {
        send(obj("action", "update_client"));
    }

    /** The first data action named so, waiting up to timeoutMs for it; null if none came. */
    public JSONObject awaitAction(String action, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (JSONObject data : received) {
                    if (action.equals(data.optString("action"))) {
                        return data;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    /** Waits up to timeoutMs for the app to subscribe to the lobby channel. */
    public boolean awaitLobby(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (!subscriptions.contains(LOBBY)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                received.wait(left);
            }
            return true;
        }
    }

    private void lobby(String action, JSONObject payload) {
        message(LOBBY, action, payload);
    }

    private void session(String action, JSONObject payload) {
        message(sessionIdentifier(), action, payload);
    }

    private String sessionIdentifier() {
        return obj("channel", "OvsSessionChannel", "session_id", sessionId, "session_token", sessionToken).toString();
    }

    private void message(String identifier, String action, JSONObject payload) {
        JSONObject message = payload == null ? obj("action", action) : obj("action", action, "payload", payload);
        send(obj("identifier", identifier, "message", message));
    }

    private void send(JSONObject json) {
        Client c = client;
        if (c == null || c.closed) {
            throw new IllegalStateException("the app is not connected");
        }
        c.sendText(json.toString());
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    // ---------------------------------------------------------------- app side

    private void onText(Client c, String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        String command = json.optString("command");
        String identifier = json.optString("identifier");
        if (command.equals("subscribe")) {
            // Every subscribe is confirmed here, whatever the identifier names, unlike
            // ActionCable, which confirms only through a channel class that accepts the
            // subscription and can answer reject_subscription instead.
            c.sendText(obj("identifier", identifier, "type", "confirm_subscription").toString());
            synchronized (received) {
                subscriptions.add(normalize(identifier));
                received.notifyAll();
            }
            return;
        }
        // Commands other than subscribe and message, unsubscribe among them, are dropped in this
        // stub, so subscriptions never shrinks, unlike ActionCable, which removes the subscription
        // on unsubscribe.
        if (!command.equals("message")) {
            return;
        }
        JSONObject data = new JSONObject(json.getString("data"));
        synchronized (received) {
            received.add(data);
            received.notifyAll();
        }
        // The server's own part: an accepted call opens a session.
        if (data.optString("action").equals("do_accept_call") && data.optBoolean("accept")) {
            sessionId = nextSessionId++;
            sessionToken = Long.toHexString(Double.doubleToLongBits(Math.random()));
            lobby("accept_call", obj("success", true, "session_id", sessionId, "session_token", sessionToken));
        }
    }

    /** Identifiers compared as JSON, whatever the key order. */
    private static String normalize(String identifier) {
        try {
            JSONObject o = new JSONObject(identifier);
            if (o.optString("channel").equals("OvsLobbyChannel") && o.length() == 1) {
                return LOBBY;
            }
            return o.toString();
        } catch (JSONException e) {
            return identifier;
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> handle(socket), "ovs-cable-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            byte[] head = readHead(in);
            String headText = new String(head, StandardCharsets.ISO_8859_1);
            String requestLine = headText.substring(0, headText.indexOf("\r\n"));
            String key = header(headText, "Sec-WebSocket-Key");
            if (requestLine.startsWith("GET /cable") && key != null) {
                authorization = header(headText, "Authorization");
                Client c = new Client(socket);
                // Only the newest websocket is kept, and all practice-side sends go to it alone,
                // unlike ActionCable, which serves every open connection and broadcasts to all
                // subscribers of a channel.
                client = c;
                c.handshake(key);
                c.sendText("{\"type\":\"welcome\"}");
                c.readLoop();
            } else {
                pipe(socket, head);
            }
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Passes the connection through to the backend: the head already read, then both ways. */
    private void pipe(Socket socket, byte[] head) throws IOException {
        Socket backend = new Socket(backendHost, backendPort);
        backend.getOutputStream().write(head);
        Thread up = new Thread(() -> copy(socket, backend), "ovs-cable-pipe");
        up.setDaemon(true);
        up.start();
        copy(backend, socket);
    }

    private static void copy(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int last = 0;
        int b;
        while ((b = in.read()) >= 0) {
            out.write(b);
            last = (last << 8) | b;
            if (last == 0x0d0a0d0a) {
                break;
            }
        }
        return out.toByteArray();
    }

    private static String header(String head, String name) {
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** One websocket connection of the app (RFC 6455: text, ping, close; the client masks). */
    private class Client {
        private final Socket socket;
        volatile boolean closed = false;

        Client(Socket socket) {
            this.socket = socket;
        }

        void handshake(String key) throws IOException {
            String accept;
            try {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                accept = Base64.getEncoder().encodeToString(sha1.digest(
                        (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            } catch (Exception e) {
                throw new IOException(e);
            }
            // The reply names no Sec-WebSocket-Protocol in this stub, unlike ActionCable, which
            // selects the actioncable-v1-json subprotocol that its client offers.
            String reply = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n";
            synchronized (this) {
                socket.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().flush();
            }
        }

        void readLoop() throws IOException {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            while (!closed) {
                int b0 = in.read();
                int b1 = in.read();
                if (b0 < 0 || b1 < 0) {
                    break;
                }
                int opcode = b0 & 0x0f;
                long len = b1 & 0x7f;
                if (len == 126) {
                    len = (in.read() << 8) | in.read();
                } else if (len == 127) {
                    len = 0;
                    for (int i = 0; i < 8; i++) {
                        len = (len << 8) | in.read();
                    }
                }
                byte[] mask = new byte[4];
                // A frame without the mask bit is read here as if its mask were all zero bits,
                // unlike RFC 6455, under which a server must close the connection when a client
                // frame arrives unmasked.
                if ((b1 & 0x80) != 0) {
                    readFully(in, mask);
                }
                byte[] payload = new byte[(int) len];
                readFully(in, payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                if (opcode == 0x8) {
                    frame(0x8, payload);
                    close();
                } else if (opcode == 0x9) {
                    frame(0xA, payload);
                } else if (opcode == 0x1 || opcode == 0x0) {
                    text.write(payload);
                    if ((b0 & 0x80) != 0) {
                        String message = new String(text.toByteArray(), StandardCharsets.UTF_8);
                        text.reset();
                        try {
                            onText(this, message);
                        } catch (JSONException e) {
                            System.err.println("ovs cable: not JSON: " + message);
                        }
                    }
                }
            }
            close();
        }

        void sendText(String text) {
            try {
                frame(0x1, text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                close();
            }
        }

        private synchronized void frame(int opcode, byte[] payload) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(0x80 | opcode);
            if (payload.length < 126) {
                out.write(payload.length);
            } else if (payload.length < 65536) {
                out.write(126);
                out.write(payload.length >> 8);
                out.write(payload.length & 0xff);
            } else {
                out.write(127);
                for (int i = 7; i >= 0; i--) {
                    out.write((int) (((long) payload.length >> (8 * i)) & 0xff));
                }
            }
            out.write(payload);
            out.flush();
        }

        void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        private void readFully(InputStream in, byte[] buf) throws IOException {
            int off = 0;
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n < 0) {
                    throw new IOException("closed");
                }
                off += n;
            }
        }
    }
}
