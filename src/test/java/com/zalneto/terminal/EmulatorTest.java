package com.zalneto.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The emulator's rules: a session (Telnet, to a loopback peer that writes raw bytes) of 20x5 cells.
 */
public class EmulatorTest {
    private static final int W = 20, H = 5;
    private TerminalSession session;
    private Socket peer;
    private OutputStream out;
    private String title;

    @Before
    public void connect() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        session = new TerminalSession(TerminalSession.TYPE_TELNET);
        session.addListener(new SessionListener() {
            public void onConnect() { }
            public void onDisconnect() { }
            public void onTitleChanged(String t) { title = t; }
        });
        session.setWindowSize(W, H);
        session.setHost("127.0.0.1");
        session.setPort(server.getLocalPort());
        session.connect();
        peer = server.accept();
        out = peer.getOutputStream();
        server.close();
    }

    @After
    public void close() throws Exception {
        peer.close();
        session.waitFor();
        session.free();
    }

    private byte[] cells() {
        byte[] buffer = new byte[W * H * 7];
        session.fillViewBuffer(buffer);
        return buffer;
    }

    private String row(int y) {
        byte[] b = cells();
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < W; x++)
            sb.append(new String(b, (y * W + x) * 7, 4, StandardCharsets.UTF_8).charAt(0));
        return sb.toString().replaceAll("\\s+$", "");
    }

    /** Sends bytes and waits until the view shows the given rows. */
    private void show(String bytes, String... rows) throws Exception {
        out.write(bytes.getBytes(StandardCharsets.UTF_8));
        String[] now = new String[rows.length];
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
            for (int y = 0; y < rows.length; y++) now[y] = row(y);
            if (java.util.Arrays.equals(now, rows) || System.currentTimeMillis() > end) break;
        }
        assertArrayEquals(rows, now);
    }

    private int[] cell(int x, int y) {
        byte[] b = cells();
        int p = (y * W + x) * 7;
        return new int[]{b[p + 4] & 0xFF, b[p + 5] & 0xFF, b[p + 6] & 0xFF};
    }

    @Test
    public void cursorMovesEraseInsertAndDelete() throws Exception {
        show("line1\r\nline2\r\nline3", "line1", "line2", "line3");
        show("\033[2;3H\033[K\033[1;1H\033[2P\033[3;1H\033[2@", "ne1", "li", "  line3");
        show("\033[2;1H\033[L", "ne1", "", "li", "  line3");
        show("\033[1;1H\033[M\033[2;2H\033[1JX", "", " X", "  line3");
        show("\033[H\033[2JA\tB\033[3;5HC\033[2AD\033[3GE", "A E  D  B", "", "    C");
        assertEquals(3, session.getCursorX());
        assertEquals(0, session.getCursorY());
    }

    @Test
    public void sgrColoursAndStylesGoIntoTheCells() throws Exception {
        show("\033[31;1mA\033[0;38;5;200;48;2;0;0;255mB\033[0;7mC\033[0;4;3;95mD\033[0mE", "ABCDE");
        assertArrayEquals(new int[]{0, 1, Styles.fxBold}, cell(0, 0));
        assertArrayEquals(new int[]{21, 200, 0}, cell(1, 0));
        // Inverse: the text colour is the background, the view inverts it for the text.
        assertArrayEquals(new int[]{7, 7, Styles.fxInverse}, cell(2, 0));
        assertArrayEquals(new int[]{0, 13, Styles.fxUnderline | Styles.fxItalic}, cell(3, 0));
        assertArrayEquals(new int[]{0, 7, 0}, cell(4, 0));
        show("\033[44m\033[2K", "");
        assertArrayEquals(new int[]{4, 7, 0}, cell(10, 0));
    }

    @Test
    public void historyAndScrollRegions() throws Exception {
        session.setHistoryLimit(3);
        show("1\r\n2\r\n3\r\n4\r\n5\r\n6\r\n7\r\n8", "4", "5", "6", "7", "8");
        int lines = 0;
        while (session.scrollUp()) lines++;
        assertEquals(3, lines);
        assertEquals("1", row(0));
        assertTrue(session.scrollDown());
        session.scrollToBottom();
        assertFalse(session.scrollDown());
        // A region scrolls alone and keeps nothing in the history.
        show("\033[2;4r\033[4;1H\n\n", "4", "7", "", "", "8");
        show("\033[1;1H\033M", "4", "7", "", "", "8");
        show("\033[2;1H\033M", "4", "", "7", "", "8");
        lines = 0;
        while (session.scrollUp()) lines++;
        assertEquals(3, lines);
    }

    @Test
    public void alternateScreenTitleAndUtf8() throws Exception {
        show("main\033]2;My title\007", "main");
        assertEquals("My title", session.getTitle());
        for (int i = 0; i < 500 && title == null; i++) Thread.sleep(10);
        assertEquals("My title", title);
        show("\033[?1049h\033[Halt", "alt");
        show("\033[?1049lX", "mainX");
        // UTF-8 split between two reads; a wide character takes two cells.
        out.write(0xc3);
        out.flush();
        Thread.sleep(50);
        out.write(0xa9);
        show("\u4e2dz", "mainX\u00e9\u4e2d\u0000z");
    }

    @Test
    public void wrappedLinesJoinInTheSessionTextWithItsLimits() throws Exception {
        show("0123456789abcdefghijXY\r\nend", "0123456789abcdefghij", "XY", "end");
        File file = File.createTempFile("text", ".txt");
        assertEquals(0, session.getSessionText(file.getPath(), 4096));
        assertEquals("0123456789abcdefghijXY\nend\n\n\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The limit counts the history's lines alone, not the screen's rows.
        assertEquals(0, session.getSessionText(file.getPath(), 1));
        show("\r\n\r\n\r\n\r\n", "end");
        assertEquals(0, session.getSessionText(file.getPath(), 2));
        assertEquals(-1, session.getSessionText(file.getPath(), 1));
        assertEquals(-2, session.getSessionText(file.getPath() + "/no/such/dir", 4096));
    }
}
