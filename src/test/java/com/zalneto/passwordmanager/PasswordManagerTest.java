package com.zalneto.passwordmanager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import androidx.preference.PreferenceFragmentCompat;

import com.zalneto.terminalnative.AppData;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The password manager as the user meets it: MainActivity is its listener, and its dialogs come up
 * from the app's handler thread while the test idles the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordManagerTest {
    private static final String MASTER = "Enter the master password";
    private MainActivity activity;

    @Before
    public void start() {
        // Granted, so the start asks no notification permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next dialog, answers it (text, "yes" or "no") and returns "title|message". */
    public static String answer(String value) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                AlertDialog dialog = (AlertDialog) d;
                String shown = shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
                EditText edit = dialog.findViewById(0x00001001);
                if (edit != null) edit.setText(value);
                dialog.getButton(value.equals("no") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
                return shown;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }

    /** Runs r on the app's handler thread, after what is queued there, and waits for it. */
    private void onHandler(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        activity.postThread(() -> {
            r.run();
            done.countDown();
        });
        for (int i = 0; !done.await(10, TimeUnit.MILLISECONDS); i++) {
            assertTrue("handler thread stuck", i < 2000);
            idle();
        }
        Dialog d = ShadowDialog.getLatestDialog();
        assertFalse("dialog left open", d != null && d.isShowing());
    }

    /** A password saved from the handler thread (as MainActivity does after the offer to save). */
    private void save(String target, String password, String... answers) throws InterruptedException {
        activity.postThread(() -> PasswordManager.setPassword(target, password));
        for (String a : answers) answer(a);
        onHandler(() -> { });
    }

    private static void restart() {
        ((AppData) RuntimeEnvironment.getApplication()).onCreate();
    }

    private PreferenceFragmentCompat settings() {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        return (PreferenceFragmentCompat) activity.getTopFragment().getChildFragmentManager()
                .findFragmentByTag("settings_fragment_tag");
    }

    private static ByteBuffer storeBytes() throws Exception {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(new File(PasswordManager.getPasswdPath()).toPath()));
        in.position(4);
        return in;
    }

    private static byte[] field(ByteBuffer in) {
        byte[] b = new byte[in.getInt()];
        in.get(b);
        return b;
    }

    private static byte[] unseal(byte[] key, String aad, byte[] sealed) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
        c.updateAAD(aad.getBytes(UTF_8));
        return c.doFinal(sealed, 12, sealed.length - 12);
    }

    /** The records of the store read independently with master, or null when master does not open it. */
    public static Map<String, String> records(String master) throws Exception {
        ByteBuffer in = storeBytes();
        byte[] salt = field(in), sealedKey = field(in), key;
        byte[] passKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(master.toCharArray(), salt, 100000, 256)).getEncoded();
        try {
            key = unseal(passKey, "", sealedKey);
        } catch (AEADBadTagException e) {
            return null;
        }
        Map<String, String> records = new TreeMap<>();
        while (in.hasRemaining()) {
            String target = new String(field(in), UTF_8);
            records.put(target, new String(unseal(key, target, field(in)), UTF_8));
        }
        return records;
    }

    @Test
    public void passwordIsSavedUnderNewMasterPasswordAndKeptAfterRestart() throws Exception {
        String[] typed = new String[1];
        Thread login = new Thread(() -> typed[0] = activity.getString("ssh:host:p1", "Password", "Enter"));
        login.start();
        answer("pw1");
        assertTrue(answer("yes").endsWith("Would you like to save this password?"));
        assertEquals("Password|" + MASTER, answer("m1"));
        login.join();
        assertEquals("pw1", typed[0]);
        onHandler(() -> { });
        assertEquals("{ssh:host:p1=pw1}", String.valueOf(records("m1")));

        restart();
        save("ssh:key:k1", "kp", "m1");
        assertEquals("{ssh:host:p1=pw1, ssh:key:k1=kp}", String.valueOf(records("m1")));
    }

    @Test
    public void wrongMasterPasswordIsRefusedAndAskedAgain() throws Exception {
        save("ssh:host:p1", "pw1", "m1");
        restart();
        activity.postThread(() -> PasswordManager.setPassword("ssh:host:p2", "pw2"));
        answer("bad");
        assertEquals("Wrong password.|Would you like to enter the password again?", answer("yes"));
        assertEquals("Password|" + MASTER, answer("m1"));
        onHandler(() -> { });
        assertEquals("{ssh:host:p1=pw1, ssh:host:p2=pw2}", String.valueOf(records("m1")));
    }

    @Test
    public void changeMasterPasswordFromSettings() throws Exception {
        save("ssh:host:p1", "pw1", "m1");
        restart();
        settings().findPreference("preferenceChangePassword").performClick();
        assertTrue(answer("yes").endsWith("Are you sure you want to change the master password?"));
        answer("m1");
        assertEquals("Password|" + MASTER, answer("m2"));
        onHandler(() -> { });
        assertNull(records("m1"));
        assertEquals("{ssh:host:p1=pw1}", String.valueOf(records("m2")));
    }

    @Test
    public void changeMasterKeyFromSettings() throws Exception {
        save("ssh:host:p1", "pw1", "m1");
        save("ssh:key:k1", "kp");
        ByteBuffer before = storeBytes();
        field(before);
        settings().findPreference("preferenceChangeKey").performClick();
        assertTrue(answer("yes").endsWith("Are you sure you want to change the master key?"));
        onHandler(() -> { });
        ByteBuffer after = storeBytes();
        field(after);
        assertFalse(Arrays.equals(field(before), field(after)));
        assertEquals("{ssh:host:p1=pw1, ssh:key:k1=kp}", String.valueOf(records("m1")));
    }

    @Test
    public void switchManagerOffAndOn() throws Exception {
        PreferenceFragmentCompat settings = settings();
        settings.findPreference("switchPasswordManager").performClick();
        save("ssh:host:p1", "pw1");
        assertFalse(new File(PasswordManager.getPasswdPath()).exists());
        settings.findPreference("switchPasswordManager").performClick();
        save("ssh:host:p1", "pw1", "m1");
        assertEquals("{ssh:host:p1=pw1}", String.valueOf(records("m1")));
    }

    @Test
    public void exportedPasswordsAreImportedOnFreshStart() throws Exception {
        save("ssh:host:p1", "pw1", "m1");
        save("ssh:key:k1", "kp");
        // Export copies the store file; a fresh start has none.
        File exported = new File(RuntimeEnvironment.getApplication().getCacheDir(), "passwd");
        Files.copy(new File(PasswordManager.getPasswdPath()).toPath(), exported.toPath());
        new File(PasswordManager.getPasswdPath()).delete();
        restart();
        int[] imported = new int[1];
        activity.postThread(() -> imported[0] = PasswordManager.importPasswordFile(exported.getPath(), true));
        assertEquals("Password|" + MASTER, answer("m3"));
        assertEquals("Password|Enter the password that unlocks the second password file", answer("m1"));
        onHandler(() -> { });
        assertEquals(2, imported[0]);
        assertEquals("{ssh:host:p1=pw1, ssh:key:k1=kp}", String.valueOf(records("m3")));
    }

    @Test
    public void refusedInputsAndDamagedFilesAreReported() throws Exception {
        char[] tooLong = new char[1025];
        Arrays.fill(tooLong, 'x');
        activity.postThread(() -> PasswordManager.setPassword("ssh:host:p1", new String(tooLong)));
        assertEquals("Password manager error.|The password is too long.", answer("ok"));
        save("ssh:host:p1", "pw1", "");   // no master password given: nothing is saved
        assertFalse(new File(PasswordManager.getPasswdPath()).exists());
        save("ssh:host:p1", "pw1", "m1");
        restart();
        save("ssh:host:p2", "pw2", "bad", "no");
        assertEquals("{ssh:host:p1=pw1}", String.valueOf(records("m1")));

        File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "junk");
        Files.write(junk.toPath(), "not a store".getBytes(UTF_8));
        int[] imported = new int[1];
        activity.postThread(() -> imported[0] = PasswordManager.importPasswordFile(junk.getPath(), true));
        assertEquals("Password manager error.|Password manager: wrong record format.", answer("ok"));
        onHandler(() -> { });
        assertEquals(-1, imported[0]);

        Files.copy(junk.toPath(), new File(PasswordManager.getPasswdPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        activity.postThread(() -> PasswordManager.setPassword("ssh:host:p3", "pw3"));
        assertEquals("Password manager error.|Password manager: wrong record format.", answer("ok"));
    }

    @Test
    public void deletedProfileAndKeyLoseTheirPasswordsWithoutMasterPassword() throws Exception {
        save("ssh:host:p1", "pw1", "m1");
        save("ssh:key:k1", "kp");
        save("ssh:host:p2", "pw2");
        restart();
        onHandler(() -> {
            PasswordManager.deleteHostPassword("ssh", "p1");
            PasswordManager.deleteKeyPassword("ssh", "k1");
        });
        assertEquals("{ssh:host:p2=pw2}", String.valueOf(records("m1")));
    }
}
