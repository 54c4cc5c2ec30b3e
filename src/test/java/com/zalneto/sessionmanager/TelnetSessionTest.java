package com.zalneto.sessionmanager;

import static com.zalneto.sessionmanager.LocalSessionTest.enter;
import static com.zalneto.sessionmanager.LocalSessionTest.connect;
import static com.zalneto.sessionmanager.LocalSessionTest.text;
import static com.zalneto.sessionmanager.LocalSessionTest.waitText;
import static com.zalneto.sessionmanager.LocalSessionTest.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.zalneto.terminalnative.FragmentSettings;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.R;

import com.zalneto.terminal.TextBoundsPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Telnet profiles connect to a small peer on loopback that asks for the usual options and a login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextBoundsPaint.class)
public class TelnetSessionTest {
    private final StringBuilder received = new StringBuilder();   // a char a byte

    private void await(InputStream in, String part) throws Exception {
        for (int b; received.indexOf(part) < 0 && (b = in.read()) >= 0; ) received.append((char) b);
    }

    private void peer(ServerSocket server) throws Exception {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            // IAC DO TTYPE, IAC DO NAWS, IAC WILL ECHO, IAC SB TTYPE SEND IAC SE
            out.write(new byte[]{-1, -3, 24, -1, -3, 31, -1, -5, 1, -1, -6, 24, 1, -1, -16});
            out.write("login: ".getBytes());
            await(in, "alice\r\0");
            out.write("\r\nPassword: ".getBytes());
            await(in, "secret\r\0");
            out.write("\r\n$ ".getBytes());
            await(in, "echo hi\r\0");
            out.write("echo hi\r\nhi\r\n$ ".getBytes());
            await(in, "end of input");
        }
    }

    @Test
    public void telnetProfileLogsInRunsACommandAndCloses() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread peer = new Thread(() -> { try { peer(server); } catch (Exception e) { } });
        peer.start();
        FragmentTerminalSnippets terminal = connect(activity, "telnet", 0, "127.0.0.1", Integer.toString(server.getLocalPort()));
        waitText(terminal.session, "login:");
        assertTrue(terminal.session.isClientTelnetMode());
        enter(terminal, "alice");
        waitText(terminal.session, "Password:");
        enter(terminal, "secret");
        waitText(terminal.session, "$");
        enter(terminal, "echo hi");
        waitText(terminal.session, "\nhi\n$");

        shadowOf(activity).clickMenuItem(1);
        peer.join(10000);
        assertFalse(peer.isAlive());
        waitText(terminal.session, activity.getString(R.string.TERMINAL_CLIENT_CONNECTION_CLOSED));
        server.close();
        // The peer got WILL TTYPE, the terminal type of the settings, WILL NAWS and the size.
        assertTrue(received.indexOf("\u00ff\u00fb\u0018") >= 0 && received.indexOf("\u00ff\u00fa\u0018\u0000xterm\u00ff\u00f0") >= 0);
        assertTrue(received.indexOf("\u00ff\u00fb\u001f\u00ff\u00fa\u001f") >= 0);
    }

    @Test
    public void portWithoutServerShowsTheFailureAndEndsTheSession() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentSettings.getSharedPreferences(activity).edit().putBoolean(FragmentSettings.settings_session_auto_close, true).commit();
        ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        unused.close();
        FragmentTerminalSnippets terminal = connect(activity, null, 0, "127.0.0.1", Integer.toString(unused.getLocalPort()));
        waitText(terminal.session, activity.getString(R.string.TELNET_CLIENT_CONNECT_FAILED));
        // Auto-close: the terminal and the quick connection's entry go.
        ListView list = activity.findViewById(R.id.list1);
        waitUntil(() -> !terminal.isAdded() && list.getAdapter().getCount() == 0);
        assertFalse(terminal.session.isClientConnectedUI());
        assertFalse(text(terminal.session).contains(activity.getString(R.string.TERMINAL_CLIENT_CONNECTION_CLOSED)));
    }
}
