package com.fenvato.livehome;

import com.fenvato.livehome.cdn.control.SystemInit;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A module, device or phone played by a test: a loopback socket read line by line.
 */
public class TestPeer implements Closeable {
    private final Socket socket;
    private final BufferedReader in;

    public TestPeer(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // Each read waits at most 10 s and then throws SocketTimeoutException, so a missing reply
        // fails the test instead of hanging it.
        socket.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
    }

    /** The next non-empty line, or null once the other side has closed. */
    public String readLine() throws IOException {
        String line;
        do {
            // readLine ends a line at \n, \r or \r\n. Empty lines, as from a reply that begins
            // with CRLF, are skipped.
            line = in.readLine();
        } while (line != null && line.isEmpty());
        return line;
    }

    public void send(String text) throws IOException {
        // ISO-8859-1 turns every char below 256 into exactly that byte, so frame bytes such as
        // 0xF4 go out unchanged. Chars above 255 become '?'.
        send(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void send(byte[] data) throws IOException {
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }

    /** Answers the server's AT+WHO=? with the given +WHO: line and returns the server's reply. */
    public String login(String who) throws IOException {
        // The server speaks first. The first non-empty line must be its AT+WHO=? prompt.
        if (!"AT+WHO=?".equals(readLine())) {
            throw new IOException("no AT+WHO=? from the server");
        }
        send(who + "\r\n");
        return readLine();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** Starts the CDN relay through SystemInit, as RuleService does, on two free ports: {mobile, module}. */
    public static int[] startCdn() throws Exception {
        int mobilePort = freePort();
        int modulePort = freePort();
        SystemInit.initConfig(new JSONObject().put("SYSTEM_ID", "TEST").put("MOBILE_WORKER_GROUP", "2").put("MODULE_WORKER_GROUP", "2")
                .put("MOBILE_BIND_PORT", String.valueOf(mobilePort)).put("MODULE_BIND_PORT", String.valueOf(modulePort))
                .put("MOBILE_TIMEOUT_IDLE", "30").put("MOBILE_LOGIN_WAIT", "30").put("MODULE_SEND_TIMEOUT", "1"));
        SystemInit.initSocketServer();
        return new int[] {mobilePort, modulePort};
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** True once nothing listens on the port (waits up to 5 s for an asynchronous close). */
    public static boolean portFreed(int port) throws InterruptedException {
        // 50 tries, 100 ms apart, give the 5 s.
        for (int i = 0; i < 50; i++) {
            // The bind succeeds only once no listener holds the port. The probe socket closes at
            // once and leaves the port free.
            try (ServerSocket s = new ServerSocket(port)) {
                return true;
            } catch (IOException stillBound) {
                Thread.sleep(100);
            }
        }
        return false;
    }
}
