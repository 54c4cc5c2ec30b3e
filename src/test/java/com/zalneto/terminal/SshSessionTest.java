/*
 * Runs an SSH server on loopback with a fresh ECDSA host key and a /bin/sh shell, and drives the
 * app against it as a user would. Each test calls start to add one SshHolder profile to AppData's
 * session list and build MainActivity, then connect to tap that profile. Connecting runs await,
 * which idles the main looper and answers each dialog in turn. The server's authenticators read
 * the password and allowedKey fields at every login attempt, so a test can change them between
 * connections. kill closes the session from the list's long-press menu and waits until the server
 * holds no session, which lets the next connect in the same test begin clean.
 */
package com.zalneto.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zalneto.dialogs.DialogGetString;
import com.zalneto.keymanager.KeyManager;
import com.zalneto.keymanager.KeyManagerEntropyListener;
import com.zalneto.passwordmanager.PasswordManager;
import com.zalneto.sessionmanager.ListHolderTemplate;
import com.zalneto.sessionmanager.SshHolder;
import com.zalneto.terminalnative.AppData;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.R;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.kex.KexProposalOption;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.function.BooleanSupplier;

/**
 * SSH profiles connected through the session list to an SSH server on loopback. Dialogs are
 * answered in the order they come: a Boolean answers a yes/no one, a String a text one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextBoundsPaint.class)
public class SshSessionTest {
    /**
     * Holds the screen dumps and the exported public key, in a folder made fresh for each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private SshServer server;
    /**
     * allowedKey starts as a lone dash, so key logins are refused until a test stores an exported
     * key's text here.
     */
    private String password = "secret", allowedKey = "-";
    private SshHolder holder;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        // Port 0 lets the system choose a free port, and start reads it back through getPort.
        server.setPort(0);
        // The host key is generated again for each test, so the client first meets the server as
        // an unknown host.
        server.setKeyPairProvider(KeyPairProvider.wrap(newHostKey()));
        server.setPasswordAuthenticator((user, pass, s) -> user.equals("tester") && pass.equals(password));
        // startsWith lets the exported file's text match the offered key even though more text can
        // follow the key in that file.
        server.setPublickeyAuthenticator((user, key, s) -> allowedKey.startsWith(PublicKeyEntry.toString(key)));
        // A real shell lets the tests check expansion: "echo $GREETING-$((6*7))" prints hello-42
        // only if the variable arrived and the shell ran.
        server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh"));
        server.start();
    }

    @After
    public void stopServer() throws IOException {
        server.stop(true);
    }

    private static KeyPair newHostKey() throws Exception {
        // Used for the server's host key, and again for a second key that can never match the
        // server's.
        return KeyUtils.generateKeyPair(KeyPairProvider.ECDSA_SHA2_NISTP256, 256);
    }

    /**
     * Adds the profile before the activity is built, so the session list shows it as item 0, which
     * connect and kill both tap. key names a KeyManager key id, and an empty string means none.
     */
    private void start(String env, String key, boolean compression) {
        holder = new SshHolder(server.getHost(), String.valueOf(server.getPort()), "tester");
        holder.name = "box";
        holder.env = env;
        holder.pubkey = key;
        holder.compression = compression;
        AppData.getInstance().getSessions().add(new ListHolderTemplate(null, new String[]{holder.name, ""}, holder));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Writes the session's text to the same file on every call and reads it back, so await can
     * poll what the screen holds.
     */
    private String text(TerminalSession s) {
        try {
            File file = new File(temp.getRoot(), "screen");
            s.getSessionText(file.getPath());
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            // Unchecked so that text can run inside the BooleanSupplier lambdas.
            throw new UncheckedIOException(e);
        }
    }

    // Idles the UI until done and every answer is given, answering the dialogs as they show.
    private void await(BooleanSupplier done, Object... answers) throws InterruptedException {
        // next counts the answers given so far. The loop ends only when done holds and every
        // answer has been used, so an expected dialog that never shows runs into the timeout.
        int next = 0;
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() || next < answers.length; Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the work queued on the main looper, which is where the session's dialogs get
            // shown.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("enterDataDialog");
            Dialog d = f == null ? null : ((DialogFragment) f).getDialog();
            if (d == null || !d.isShowing())
                continue;
            // A dialog showing with no answer left fails the test.
            assertTrue("unexpected dialog", next < answers.length);
            Object answer = answers[next++];
            // A String answer must meet a DialogGetString, and a Boolean answer any other dialog.
            assertEquals(answer instanceof String, f instanceof DialogGetString);
            // The text goes into the field with id 0x1001. Then false presses the negative button,
            // and true or any String presses the positive one.
            if (answer instanceof String)
                ((EditText) d.findViewById(0x1001)).setText((String) answer);
            ((AlertDialog) d).getButton(answer.equals(false) ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    // Taps the profile and waits until connected, or until the screen shows expected.
    private TerminalSession connect(String expected, Object... answers) throws InterruptedException {
        ((ListView) activity.findViewById(R.id.list1)).performItemClick(null, 0, 0);
        TerminalSession s = holder.getSession();
        // With expected null this waits for a live connection. Otherwise it waits for that text on
        // the screen, which is how the failing logins are awaited.
        await(() -> expected == null ? s.isClientConnected() : text(s).contains(expected), answers);
        return s;
    }

    /**
     * The command's own echo cannot satisfy the wait when the command holds unexpanded text, as in
     * $((1+1)) against key-2.
     */
    private void run(TerminalSession s, String command, String output) throws InterruptedException {
        s.clientInput(command + "\n");
        await(() -> text(s).contains(output));
    }

    /**
     * Picks the first item of the long-press menu on profile 0, then waits until both the client
     * and the server have let go of the session.
     */
    private void kill(TerminalSession s) throws InterruptedException {
        ListView list = activity.findViewById(R.id.list1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> !s.isClientConnected() && server.getActiveSessions().isEmpty());
    }

    private File knownHosts() {
        return new File(activity.getDir("ssh", Context.MODE_PRIVATE), "known_hosts.txt");
    }

    @Test
    public void passwordLoginAsksHostOnceAndUsesSavedPassword() throws Exception {
        start("GREETING=hello", "", false);
        // unknown host: yes; password; save it: yes; new master password
        TerminalSession s = connect(null, true, "secret", true, "master");
        // The host is stored with its port, in the "[host]:port key" form.
        assertTrue(new String(Files.readAllBytes(knownHosts().toPath())).contains("]:" + server.getPort() + " "));
        run(s, "echo $GREETING-$((6*7))", "hello-42");
        kill(s);

        // Here no answers are given, so any dialog fails: the host is already known and the
        // password is saved.
        s = connect(null);
        run(s, "exit", activity.getString(R.string.TERMINAL_CLIENT_CONNECTION_CLOSED));
        assertFalse(s.isClientConnected());
        kill(s);

        // the saved password fails: remove it: yes; keyboard-interactive asks; save it: no
        password = "changed";
        // The answers are to remove the failed saved password, to type the new one at the
        // keyboard-interactive prompt, and to decline saving it.
        s = connect(null, true, "changed", false);
        // The earlier failure of the saved password stays on the screen after the login succeeds.
        assertTrue(text(s).contains(activity.getString(R.string.SSH_CLIENT_CONNECT_AUTHENTIFICATION_BY_PASSWORD_FAILED)));
        kill(s);
    }

    @Test
    public void wrongPasswordIsRefusedWithoutPasswordManager() throws Exception {
        start("", "", false);
        // With the password manager off, no save prompt comes. The answers are the host, then two
        // wrong passwords, and the wait is for the keyboard-interactive failure.
        PasswordManager.setEnabled(false);
        TerminalSession s = connect(activity.getString(R.string.SSH_CLIENT_CONNECT_AUTHENTIFICATION_BY_KEYBOARD_FAILED),
                true, "wrong", "wrong");
        assertTrue(text(s).contains(activity.getString(R.string.SSH_CLIENT_CONNECT_AUTHENTIFICATION_BY_PASSWORD_FAILED)));
        assertFalse(s.isClientConnected());
        kill(s);
    }

    @Test
    public void keyLoginWithPassphraseAndCompression() throws Exception {
        // Supplies the values 0, 1, 2 and so on, so key generation needs no touch input.
        KeyManager.setEntropyListener(new KeyManagerEntropyListener() {
            int value;
            public void start() {}
            public void stop() {}
            public void progress(int percent) {}
            public int next() { return value++; }
        });
        // The generation result must be 0. The key gets the id "id" and the passphrase "pass".
        assertEquals(0, KeyManager.generateED("id", "pass", ""));
        File pub = temp.newFile();
        assertEquals(0, KeyManager.exportPublicKey("id", pub.getPath()));
        allowedKey = new String(Files.readAllBytes(pub.toPath()));
        start("", "id", true);
        // unknown host: yes; passphrase; save it: no
        TerminalSession s = connect(null, true, "pass", false);
        // Checks on the server side that client-to-server compression was negotiated.
        assertNotEquals("none", server.getActiveSessions().get(0).getNegotiatedKexParameter(KexProposalOption.C2SCOMP));
        run(s, "echo key-$((1+1))", "key-2");
        kill(s);
    }

    @Test
    public void refusedOrChangedHostKeyStopsTheConnection() throws Exception {
        start("", "", false);
        // Refusing the unknown host must stop the connection and leave no known_hosts file.
        TerminalSession s = connect(activity.getString(R.string.SSH_CLIENT_CONNECT_TO_UNKNOWN_HOST_HAS_INTERUPTED), false);
        assertFalse(knownHosts().exists());
        kill(s);

        String other = PublicKeyEntry.toString(newHostKey().getPublic());
        // Stores another key for this host and port, so the next connect hits a mismatch without
        // asking.
        Files.write(knownHosts().toPath(), ("[" + server.getHost() + "]:" + server.getPort() + " " + other + "\n").getBytes());
        s = connect(activity.getString(R.string.SSH_CLIENT_CHECK_HOST_KEYS_DIDNT_MATCH));
        assertFalse(s.isClientConnected());
        kill(s);
    }
}
