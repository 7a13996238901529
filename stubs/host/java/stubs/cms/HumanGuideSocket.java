// Stand-in part: the CMS's human-guide web socket (wss://<server>/ws/human_guide/<app>/<cat>, read
// by the web-socket manager in sdk GameManager.observeHumanGuidePosition). The JDK HTTP server
// cannot upgrade a connection, so this is a small RFC 6455 server of its own on loopback: the
// opening handshake, unmasked text frames to the clients, and the client's ping and close frames.
package stubs.cms;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

final class HumanGuideSocket {
    private static final String PATH_PREFIX = "/ws/human_guide/";
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int OP_TEXT = 0x1;
    private static final int OP_CLOSE = 0x8;
    private static final int OP_PING = 0x9;
    private static final int OP_PONG = 0xA;

    private final ServerSocket mServerSocket;
    private final List<Client> mClients = new CopyOnWriteArrayList<>();

    private HumanGuideSocket(ServerSocket serverSocket) {
        mServerSocket = serverSocket;
    }

    static HumanGuideSocket start() {
        try {
            HumanGuideSocket socket = new HumanGuideSocket(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
            daemon(socket::acceptLoop, "cms-ws-accept");
            return socket;
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** For example http://127.0.0.1:40124 (the handshake is an HTTP request). */
    String baseUrl() {
        return "http://" + mServerSocket.getInetAddress().getHostAddress() + ":" + mServerSocket.getLocalPort();
    }

    void stop() {
        try {
            mServerSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Client client : mClients) {
            client.close();
        }
    }

    /** Sends a text message to every client of the channel ("app/category"). */
    void broadcast(String channel, String text) {
        for (Client client : mClients) {
            if (client.channel.equals(channel)) {
                client.send(OP_TEXT, text.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                Socket socket = mServerSocket.accept();
                daemon(() -> serve(socket), "cms-ws-client");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Client client = null;
        try {
            InputStream in = socket.getInputStream();
            String[] head = readHead(in).split("\r\n");
            String[] requestLine = head[0].split(" ");
            String key = null;
            for (int i = 1; i < head.length; i++) {
                int colon = head[i].indexOf(':');
                if (colon > 0 && head[i].substring(0, colon).trim().toLowerCase(Locale.US).equals("sec-websocket-key")) {
                    key = head[i].substring(colon + 1).trim();
                }
            }
            OutputStream out = socket.getOutputStream();
            // The handshake checks only the request path and Sec-WebSocket-Key. It does not check
            // the method, the Upgrade and Connection headers or Sec-WebSocket-Version, which RFC
            // 6455 requires before a server answers 101.
            if (requestLine.length < 2 || !requestLine[1].startsWith(PATH_PREFIX) || key == null) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                socket.close();
                return;
            }
            String channel = requestLine[1].substring(PATH_PREFIX.length()).split("\\?")[0];
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept(key) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            client = new Client(socket, channel);
            mClients.add(client);
            readFrames(client, new DataInputStream(in));
        } catch (IOException e) {
            // the client went away
        } finally {
            if (client != null) {
                mClients.remove(client);
                client.close();
            } else {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last4 = 0;
        int b;
        // up to the blank line: the last four bytes read are CR LF CR LF
        while (last4 != 0x0D0A0D0A && (b = in.read()) != -1) {
            head.write(b);
            last4 = (last4 << 8) | b;
        }
        return head.toString(StandardCharsets.US_ASCII.name());
    }

    private static String accept(String key) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            return Base64.getEncoder().encodeToString(sha1.digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Client frames are masked (RFC 6455 5.3); only ping and close need an answer here. */
    private static void readFrames(Client client, DataInputStream in) throws IOException {
        // Each frame is handled on its own. The FIN bit is ignored, continuation frames are not
        // joined, and text or binary frames from a client are read and dropped, so only ping and
        // close have any effect.
        while (true) {
            int b0 = in.readUnsignedByte();
            int b1 = in.readUnsignedByte();
            int opcode = b0 & 0x0F;
            long length = b1 & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            byte[] mask = new byte[4];
            if ((b1 & 0x80) != 0) {
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
            if (opcode == OP_PING) {
                client.send(OP_PONG, payload);
            } else if (opcode == OP_CLOSE) {
                client.send(OP_CLOSE, payload);
                return;
            }
        }
    }

    private static final class Client {
        final Socket socket;
        final String channel;

        Client(Socket socket, String channel) {
            this.socket = socket;
            this.channel = channel;
        }

        /** One unfragmented, unmasked frame (servers do not mask). */
        synchronized void send(int opcode, byte[] payload) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(0x80 | opcode);
                if (payload.length < 126) {
                    out.write(payload.length);
                } else if (payload.length < 65536) {
                    out.write(126);
                    out.write(payload.length >>> 8);
                    out.write(payload.length & 0xFF);
                } else {
                    out.write(127);
                    for (int shift = 56; shift >= 0; shift -= 8) {
                        out.write((int) ((long) payload.length >>> shift) & 0xFF);
                    }
                }
                out.write(payload);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }
}
