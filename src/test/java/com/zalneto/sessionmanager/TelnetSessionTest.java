package com.zalneto.sessionmanager;

import static com.zalneto.sessionmanager.LocalSessionTest.idle;
import static com.zalneto.sessionmanager.LocalSessionTest.enter;
import static com.zalneto.sessionmanager.LocalSessionTest.quickConnect;
import static com.zalneto.sessionmanager.LocalSessionTest.text;
import static com.zalneto.sessionmanager.LocalSessionTest.waitText;
import static com.zalneto.sessionmanager.LocalSessionTest.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Telnet profiles connect to a small Telnet peer on loopback that asks for the usual options and
 * a login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TelnetSessionTest {
    private static final int IAC = 255, SB = 250, SE = 240, WILL = 251, DO = 253, TTYPE = 24, NAWS = 31;

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private String received() {
        synchronized (received) {
            return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    private void await(String part) throws InterruptedException {
        while (!received().contains(part)) Thread.sleep(10);
    }

    private void peer(ServerSocket server) throws Exception {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            new Thread(() -> {
                byte[] buffer = new byte[1024];
                try {
                    for (int n; (n = in.read(buffer)) > 0; )
                        synchronized (received) { received.write(buffer, 0, n); }
                } catch (Exception e) { }
            }).start();
            out.write(new byte[]{(byte) IAC, (byte) DO, TTYPE, (byte) IAC, (byte) DO, NAWS, (byte) IAC, (byte) WILL, 1,
                    (byte) IAC, (byte) SB, TTYPE, 1, (byte) IAC, (byte) SE});
            out.write("login: ".getBytes());
            await("alice\r\0");
            out.write("\r\nPassword: ".getBytes());
            await("secret\r\0");
            out.write("\r\n$ ".getBytes());
            await("echo hi\r\0");
            out.write("echo hi\r\nhi\r\n$ ".getBytes());
            while (in.read() >= 0) ;
        }
    }

    @Test
    public void telnetProfileLogsInRunsACommandAndCloses() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread peer = new Thread(() -> { try { peer(server); } catch (Exception e) { } });
        peer.start();
        FragmentTerminalSnippets terminal = quickConnect(activity, 0, "127.0.0.1", Integer.toString(server.getLocalPort()));
        waitText(terminal.session, "login:");
        assertTrue(terminal.session.isClientTelnetMode());
        enter(terminal, "alice");
        waitText(terminal.session, "Password:");
        enter(terminal, "secret");
        waitText(terminal.session, "$");
        enter(terminal, "echo hi");
        waitText(terminal.session, "\nhi\n$");
        // The peer was told the terminal type of the settings and the window size.
        String got = received();
        assertTrue(got.contains("\u00ff\u00fb\u0018") && got.contains("\u00ff\u00fa\u0018\u0000xterm\u00ff\u00f0"));
        assertTrue(got.contains("\u00ff\u00fb\u001f\u00ff\u00fa\u001f"));

        shadowOf(activity).clickMenuItem(1);
        peer.join(10000);
        assertFalse(peer.isAlive());
        waitText(terminal.session, activity.getString(R.string.TERMINAL_CLIENT_CONNECTION_CLOSED));
        server.close();
    }

    @Test
    public void portWithoutServerShowsTheFailure() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        unused.close();
        FragmentTerminalSnippets terminal = quickConnect(activity, 0, "127.0.0.1", Integer.toString(unused.getLocalPort()));
        waitText(terminal.session, activity.getString(R.string.TELNET_CLIENT_CONNECT_FAILED));
        waitUntil(() -> !terminal.session.isConnectionProceed());
        assertFalse(terminal.session.isClientConnectedUI());
        assertFalse(text(terminal.session).contains(activity.getString(R.string.TERMINAL_CLIENT_CONNECTION_CLOSED)));
    }
}
