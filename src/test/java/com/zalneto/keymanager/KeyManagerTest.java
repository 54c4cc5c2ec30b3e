package com.zalneto.keymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zalneto.sessionmanager.ListHolderTemplate;
import com.zalneto.terminalnative.FragmentMultitab;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.R;
import com.zalneto.terminalnative.Share;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The key manager as a user works it: keys generated after the entropy screen, shared, deleted,
 * pasted and imported; files checked by the native exportPublicKey.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyManagerTest {
    private static final String PASS = "pass phrase";
    private MainActivity activity;
    private ListView list;
    private int touch;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Work posted to the app's worker threads comes back through the main looper.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // Starts the app and opens the key manager from the menu.
    private void openKeyManager() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_key_manager);
        idle();
        list = activity.getTopFragment().getView().findViewById(R.id.list1);
    }

    private List<String> listed() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((ListHolderTemplate) list.getAdapter().getItem(i)).values[0]);
        return names;
    }

    // The add button's key creator, on its tab number tab (generate, paste, import).
    private Fragment openCreatorTab(int tab) {
        activity.getTopFragment().getView().findViewById(R.id.fab).performClick();
        idle();
        FragmentMultitab creator = (FragmentMultitab) activity.getTopFragment();
        ((ViewGroup) creator.getView().findViewById(R.id.tabs)).getChildAt(tab).performClick();
        idle();
        return creator.getActiveTabFrag();
    }

    private static void type(Fragment form, int id, String text) {
        ((EditText) form.getView().findViewById(id)).setText(text);
    }

    private void generate(int keyType, String name, String pass1, String pass2) {
        Fragment form = openCreatorTab(0);
        ((Spinner) form.getView().findViewById(R.id.spinnerType)).setSelection(keyType);
        idle();
        // the last length offered: EC's 512 makes a P-521 key
        if (keyType == 2)
            ((Spinner) form.getView().findViewById(R.id.spinnerLength)).setSelection(2);
        type(form, R.id.editName, name);
        type(form, R.id.editPassword1, pass1);
        type(form, R.id.editPassword2, pass2);
        shadowOf(activity).clickMenuItem(0);
        idle();
    }

    // A finger moved over the entropy screen until it closes.
    private void touchEntropyScreen() throws InterruptedException {
        waitFor(() -> activity.getTopFragment() instanceof FragmentKeyManagerEntropyCollect);
        View screen = activity.getTopFragment().getView();
        waitFor(() -> {
            touch++;
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, touch % 97 + 1, touch % 89 + 1, 0));
            return !(activity.getTopFragment() instanceof FragmentKeyManagerEntropyCollect);
        });
    }

    private static String sshKeygen(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ssh-keygen", "-q"));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    // An ed25519 key made by ssh-keygen with PASS and no comment, outside the keys folder.
    private static File madeBySshKeygen() throws Exception {
        File key = new File(Files.createTempDirectory("ssh").toFile(), "id");
        sshKeygen("-t", "ed25519", "-N", PASS, "-C", "", "-f", key.getPath());
        return key;
    }

    private static File inKeys(String name) {
        return new File(KeyManager.getKeysDir(), name);
    }

    // An app on the device that handles intent.
    private void installApp(Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "app";
        app.activityInfo.name = "app.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    // The import tab opens the file picker, which hands back uri.
    private void importThroughPicker(Uri uri) {
        installApp(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
        openCreatorTab(2);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    @Test
    public void generatesFourKeyTypesAfterTouches() throws Exception {
        openKeyManager();
        // each key is named after the type ssh-keygen reads from it with the passphrase
        String[] types = {"ssh-rsa", "ssh-dss", "ecdsa-sha2-nistp521", "ssh-ed25519"};
        for (int keyType = 0; keyType < 4; keyType++) {
            String name = types[keyType];
            generate(keyType, name, PASS, PASS);
            touchEntropyScreen();
            waitFor(() -> activity.getTopFragment() instanceof FragmentKeyManager && listed().contains(name));
            assertTrue(sshKeygen("-y", "-P", PASS, "-f", inKeys(name).getPath()).startsWith(name + " "));
        }
    }

    @Test
    public void formRefusesBadNamesAndPassphrases() throws Exception {
        assertTrue(inKeys("old").createNewFile());
        openKeyManager();
        generate(0, "", "", "");
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast.contains(activity.getString(R.string.label_empty_name)));
        assertTrue(toast.contains(activity.getString(R.string.label_empty_password)));
        activity.backToolFragment();
        generate(0, "a/b", PASS, "other");
        toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast.contains(activity.getString(R.string.label_wrong_name)));
        assertTrue(toast.contains(activity.getString(R.string.label_passwords_are_not_equals)));
        activity.backToolFragment();
        generate(0, "old", PASS, PASS);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(activity.getString(R.string.label_name_is_exists)));
        assertFalse(activity.getTopFragment() instanceof FragmentKeyManagerEntropyCollect);
        assertEquals(1, new File(KeyManager.getKeysDir()).list().length);
    }

    @Test
    public void shareSendsWhatSshKeygenPrints() throws Exception {
        File key = madeBySshKeygen();
        Files.copy(key.toPath(), inKeys("mine").toPath());
        openKeyManager();
        installApp(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
        // the file the shared copy is made from
        File exported = new File(activity.getDir("pubkey", 0), "key.pub");
        assertEquals(sshKeygen("-y", "-P", PASS, "-f", key.getPath()), new String(Files.readAllBytes(exported.toPath())).trim());
        // a share file takes text and files in the order appended
        Share share = new Share(activity, "order");
        share.append("text\n");
        share.append(exported);
        share.append(exported);
        share.append("end\n");
        share.close();
        String pub = new String(Files.readAllBytes(exported.toPath()));
        assertEquals("text\n" + pub + pub + "end\n", new String(Files.readAllBytes(new File(share.getPath()).toPath())));
    }

    @Test
    public void deleteRemovesKeyFromList() throws Exception {
        Files.copy(madeBySshKeygen().toPath(), inKeys("gone").toPath());
        openKeyManager();
        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        idle();
        DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dlg_get_bool_tag");
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> listed().isEmpty());
        assertFalse(inKeys("gone").exists());
    }

    @Test
    public void pastesKeyMadeBySshKeygen() throws Exception {
        openKeyManager();
        Fragment paste = openCreatorTab(1);
        type(paste, R.id.editName, "pasted");
        type(paste, R.id.editKeyData, new String(Files.readAllBytes(madeBySshKeygen().toPath())));
        shadowOf(activity).clickMenuItem(0);
        idle();
        assertTrue(activity.getTopFragment() instanceof FragmentKeyManager);
        assertEquals(Arrays.asList("pasted"), listed());
        // text that is no key, under the same name, is refused and the key kept
        paste = openCreatorTab(1);
        type(paste, R.id.editName, "pasted");
        type(paste, R.id.editKeyData, "no key");
        shadowOf(activity).clickMenuItem(0);
        idle();
        assertEquals(activity.getString(R.string.label_name_is_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(0, KeyManager.exportPublicKey("pasted", ""));
    }

    @Test
    public void importsKeyFileThroughPicker() throws Exception {
        openKeyManager();
        importThroughPicker(Uri.fromFile(madeBySshKeygen()));
        assertTrue(activity.getTopFragment() instanceof FragmentKeyManager);
        assertEquals(Arrays.asList("id"), listed());
        // a provider's stream that reports no bytes available is still read to its end
        Uri uri = Uri.parse("content://docs/second");
        shadowOf(activity.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(Files.readAllBytes(madeBySshKeygen().toPath())) {
                    @Override
                    public synchronized int available() {
                        return 0;
                    }
                });
        importThroughPicker(uri);
        assertTrue(activity.getTopFragment() instanceof FragmentKeyManager);
        assertTrue(listed().contains("second"));
    }

    @Test
    public void fileThatIsNoKeyIsRefusedAndRemoved() throws Exception {
        File text = File.createTempFile("notes", ".txt");
        Files.write(text.toPath(), "just text\n".getBytes());
        openKeyManager();
        importThroughPicker(Uri.fromFile(text));
        assertEquals(activity.getString(R.string.label_wrong_key_file_format), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(KeyManager.getKeysDir()).list().length);
    }

    private static void writeKey(String name, String base64) throws Exception {
        String text = "-----BEGIN OPENSSH PRIVATE KEY-----\n" + base64 + "\n-----END OPENSSH PRIVATE KEY-----\n";
        Files.write(inKeys(name).toPath(), text.getBytes());
    }

    @Test
    public void exportRefusesBrokenFilesWithTheirCodes() throws Exception {
        String key = new String(Files.readAllBytes(madeBySshKeygen().toPath()));
        byte[] data = Base64.getMimeDecoder().decode(key.replaceAll("-----[A-Z ]+-----", ""));
        // magic (15 bytes), then cipher, KDF and KDF options as strings, then the key count
        int at = 15;
        for (int i = 0; i < 3; i++)
            at += 4 + (data[at + 2] & 0xff) * 256 + (data[at + 3] & 0xff);
        data[at + 3] = 2;
        writeKey("two", Base64.getEncoder().encodeToString(data));
        data[at + 3] = 1;
        writeKey("tail", Base64.getEncoder().encodeToString(Arrays.copyOf(data, data.length + 4)));
        writeKey("bad64", "b3Blbn*zaC1rZXktdjE=");
        Files.write(inKeys("text").toPath(), "ssh-ed25519 AAAA".getBytes());
        String out = inKeys("out").getPath();
        assertEquals(-1, KeyManager.exportPublicKey("missing", out));
        assertEquals(-2, KeyManager.exportPublicKey("text", out));
        assertEquals(-3, KeyManager.exportPublicKey("bad64", out));
        assertEquals(-4, KeyManager.exportPublicKey("two", out));
        assertEquals(-6, KeyManager.exportPublicKey("tail", out));
        assertFalse(new File(out).exists());
        Files.write(inKeys("good").toPath(), key.getBytes());
        assertEquals(-7, KeyManager.exportPublicKey("good", inKeys("no/dir").getPath()));
    }

    @Test
    public void exportKeepsCommentOfUnencryptedKey() throws Exception {
        File key = new File(Files.createTempDirectory("ssh").toFile(), "plain");
        sshKeygen("-t", "ecdsa", "-N", "", "-C", "me@host", "-f", key.getPath());
        Files.copy(key.toPath(), inKeys("plain").toPath());
        assertEquals(0, KeyManager.exportPublicKey("plain", inKeys("plain.pub").getPath()));
        assertEquals(new String(Files.readAllBytes(new File(key.getPath() + ".pub").toPath())),
                new String(Files.readAllBytes(inKeys("plain.pub").toPath())));
    }
}
