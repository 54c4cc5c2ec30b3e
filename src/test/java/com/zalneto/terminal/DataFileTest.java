/*
 * Tests how the app keeps profiles, snippets and settings in its data files. They cover profile
 * validation, editing and deletion across a simulated restart, the five-snippet limit while
 * unpaid, export and import of every part including keys and passwords, refusal of files that are
 * not exports, and DataFile's round trip of tags and binary files. The UI helpers act as a user
 * would: menu clicks, dialog item picks, confirmations and form fields fed through change
 * listeners, each followed by idling the main looper. waitFor covers work that finishes on the
 * app's own threads.
 */
package com.zalneto.terminal;

import static com.zalneto.sessionmanager.LocalSessionTest.listed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.zalneto.dataexchange.DataExchange;
import com.zalneto.keymanager.KeyManager;
import com.zalneto.passwordmanager.PasswordManager;
import com.zalneto.passwordmanager.PasswordManagerTest;
import com.zalneto.sessionmanager.FragmentConnectionScreen;
import com.zalneto.sessionmanager.ListHolderTemplate;
import com.zalneto.sessionmanager.SessionManager;
import com.zalneto.sessionmanager.SshHolder;
import com.zalneto.sessionmanager.TelnetHolder;
import com.zalneto.sessionmanager.TerminalHolder;
import com.zalneto.snippetsmanager.FragmentSnippetsCreat;
import com.zalneto.snippetsmanager.FragmentSnippetsManager;
import com.zalneto.terminalnative.AppData;
import com.zalneto.terminalnative.FragmentSettings;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Profiles, snippets and settings kept in the native data files, and their export and import.
 */
@RunWith(RobolectricTestRunner.class)
public class DataFileTest {
    /**
     * Kept so the profile test can pause, stop and destroy the activity to act out a restart.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Idles once after setup so work posted while the activity started has run before the test
     * touches it.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Work posted to the app's worker threads comes back through the main looper.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep, about 10 seconds. The final assert checks the
        // condition once more after the loop.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void menu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private static String text(Activity activity, int id) {
        return activity.getResources().getString(id);
    }

    /**
     * Only the latest toast is checked, by containment. One call to fillProfile can yield a toast
     * holding several messages, and each is checked against that same toast.
     */
    private static void assertToast(Activity activity, int id) {
        assertTrue(ShadowToast.getTextOfLatestToast().contains(text(activity, id)));
    }

    /**
     * An empty back stack means the session list, the base screen, is showing.
     */
    private static boolean onSessionList(MainActivity activity) {
        return activity.getSupportFragmentManager().getBackStackEntryCount() == 0;
    }

    private static Fragment child(MainActivity activity, String tag) {
        return activity.getTopFragment().getChildFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Footer views are not entries, so they are left out of the count.
     */
    private static int count(ListView list) {
        return list.getCount() - list.getFooterViewsCount();
    }

    /**
     * Linear search by shown name over the counted entries; -1 when the name is absent.
     */
    private static int position(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < count(list); i++)
            if (((ListHolderTemplate) adapter.getItem(i)).values[0].equals(name))
                return i;
        return -1;
    }

    /**
     * Clicks an item in the latest platform AlertDialog, which is what the long-press and
     * item-click menus open.
     */
    private static void chooseItem(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, item, item);
        idle();
    }

    /**
     * Presses the positive button of the yes/no dialog fragment tagged dlg_get_bool_tag.
     */
    private static void confirm(MainActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dlg_get_bool_tag");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    // Fills the connection screen as a user types, then taps create.
    private static void fillProfile(MainActivity activity, String... keyValues) {
        // Arguments are read as key, value pairs in order. A rejected create leaves the form open,
        // so a later call can correct some fields and keep the rest.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) child(activity, "edit_connections_fragment_tag");
        for (int i = 0; i < keyValues.length; i += 2)
            screen.findPreference(keyValues[i]).callChangeListener(keyValues[i + 1]);
        menu(activity, R.id.action_create_connection);
    }

    /**
     * Reads a field back from the form, such as a profile loaded for editing.
     */
    private static String field(MainActivity activity, String key) {
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) child(activity, "edit_connections_fragment_tag");
        return ((EditTextPreference) screen.findPreference(key)).getText();
    }

    @Test
    public void profilesAreCreatedListedKeptEditedAndDeleted() {
        MainActivity activity = start();
        activity.findViewById(R.id.fab).performClick();
        idle();
        // Port 70000 is above 65535 and no profile name is given. Both errors must appear in the
        // latest toast, and the form must stay on top.
        fillProfile(activity, "listProtocols", "1", "editPort", "70000", "editHost", "localhost", "editUser", "me");
        assertToast(activity, R.string.label_wrong_port);
        assertToast(activity, R.string.label_profilename_is_empty_or_contains_forbidden_symbols);
        assertTrue(activity.getTopFragment() instanceof FragmentConnectionScreen);
        // The second attempt keeps the host and user from the first one, which is why they are
        // read back after the restart.
        fillProfile(activity, "editProfileName", "ssh", "editPort", "22", "editEnvironment", "LANG=C");
        activity.findViewById(R.id.fab).performClick();
        idle();
        fillProfile(activity, "listProtocols", "0", "editProfileName", "telnet", "editHost", "localhost", "editPort", "23");
        activity.findViewById(R.id.fab).performClick();
        idle();
        fillProfile(activity, "listProtocols", "2", "editProfileName", "local");
        assertTrue(onSessionList(activity));
        // Sorted by date, oldest first (the default), before and after the restart.
        assertEquals(Arrays.asList("ssh", "telnet", "local"), listed(activity.findViewById(R.id.list1)));
        // another profile's name, or a name with '/', is refused
        activity.findViewById(R.id.fab).performClick();
        idle();
        // A name already used by the telnet profile is refused, and then a name containing '/' is
        // refused.
        fillProfile(activity, "listProtocols", "2", "editProfileName", "telnet");
        assertToast(activity, R.string.label_name_is_exists);
        fillProfile(activity, "editProfileName", "a/b");
        assertToast(activity, R.string.label_profilename_is_empty_or_contains_forbidden_symbols);
        activity.backToolFragment();
        idle();
        // The refused attempts leave the telnet profile's data file unchanged.
        assertEquals("23", ((TelnetHolder) SessionManager.getHolderForDataFile("telnet")).port);

        // The app restarts: the process and its in-memory list are gone, the files stay.
        controller.pause().stop().destroy();
        // Clearing the in-memory list makes the new activity build the list from the data files
        // alone.
        AppData.getInstance().getSessions().clear();
        activity = start();
        ListView list = activity.findViewById(R.id.list1);
        assertEquals(Arrays.asList("ssh", "telnet", "local"), listed(list));
        // Long-press item 0 opens the stored ssh profile for editing, with its fields loaded from
        // the file.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, "ssh"), 0);
        chooseItem(0);
        assertEquals("localhost", field(activity, "editHost"));
        assertEquals("me", field(activity, "editUser"));
        assertEquals("LANG=C", field(activity, "editEnvironment"));
        // The edit is saved under the same name, so the data file now reads port 2222.
        fillProfile(activity, "editPort", "2222");
        assertEquals("2222", ((SshHolder) SessionManager.getHolderForDataFile("ssh")).port);
        assertEquals(Arrays.asList("telnet", "local", "ssh"), listed(list));   // edited last

        // Long-press item 1 deletes after confirmation. The data file goes, and the other profiles
        // stay intact.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, "local"), 0);
        chooseItem(1);
        confirm(activity);
        assertEquals(2, count(list));
        assertFalse(SessionManager.containsDataFile("local"));
        assertEquals("23", ((TelnetHolder) SessionManager.getHolderForDataFile("telnet")).port);
    }

    /**
     * The name is set only while its field is enabled, so an edit keeps the existing name. Menu
     * item 0 saves, and the test waits until the manager is back on top.
     */
    private static void writeSnippet(MainActivity activity, String name, String code) throws InterruptedException {
        Fragment screen = activity.getTopFragment();
        EditText editName = screen.getView().findViewById(R.id.editName);
        if (editName.isEnabled())
            editName.setText(name);
        ((EditText) screen.getView().findViewById(R.id.editCode)).setText(code);
        menu(activity, 0);
        waitFor(() -> activity.getTopFragment() instanceof FragmentSnippetsManager);
    }

    @Test
    public void snippetsAreCreatedEditedDeletedAndLimitedToFiveWhileUnpaid() throws InterruptedException {
        MainActivity activity = start();
        menu(activity, R.id.action_snippets_manager);
        FragmentSnippetsManager manager = (FragmentSnippetsManager) activity.getTopFragment();
        ListView list = manager.getView().findViewById(R.id.list1);
        // Creates s1 to s5, each through the add button and the create screen.
        for (int i = 1; i <= 5; i++) {
            manager.getView().findViewById(R.id.fab).performClick();
            idle();
            assertTrue(activity.getTopFragment() instanceof FragmentSnippetsCreat);
            writeSnippet(activity, "s" + i, "echo " + i);
        }
        assertEquals(5, count(list));
        // The sixth add shows the purchase message and leaves the manager on top.
        manager.getView().findViewById(R.id.fab).performClick();
        idle();
        assertToast(activity, R.string.label_snippets_purchase_footer);
        assertTrue(activity.getTopFragment() instanceof FragmentSnippetsManager);

        int s3 = position(list, "s3");
        // Clicking an entry opens a menu; item 0 edits and item 1 deletes. The edit screen starts
        // with the stored code "echo 3".
        list.getOnItemClickListener().onItemClick(list, null, s3, s3);
        chooseItem(0);
        EditText code = activity.getTopFragment().getView().findViewById(R.id.editCode);
        assertEquals("echo 3", code.getText().toString());
        writeSnippet(activity, "s3", "ls -l\npwd");
        // Reading the snippet back by name shows the multi-line code was saved to its file.
        Snippets snippet = new Snippets("s3");
        assertEquals("ls -l\npwd", snippet.getCode());
        snippet.close();

        int s1 = position(list, "s1");
        list.getOnItemClickListener().onItemClick(list, null, s1, s1);
        chooseItem(1);
        confirm(activity);
        // The deletion is checked by polling until only four entries remain.
        waitFor(() -> count(list) == 4);
        assertEquals(-1, position(list, "s1"));
    }

    private SwitchPreference dataSwitch(MainActivity activity, String key) {
        return ((PreferenceFragmentCompat) child(activity, "dataexchange_fragment_tag")).findPreference(key);
    }

    // The file picker hands the chosen file back to the import screen.
    private static void pick(MainActivity activity, File file) {
        // Calls onActivityResult with IMPORT_FILE_ID and a file Uri, as a file picker would return
        // it.
        activity.onActivityResult(MainActivity.IMPORT_FILE_ID, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test
    public void exportedPartsAreImportedBackAsChosen() throws Exception {
        // Granted, so no permission dialog stands before the password manager's.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = start();
        activity.onPurchasesChecked(true, true);   // the store answers: paid, so snippets and settings can move
        // The profile and snippet are written straight to their files, not through the UI.
        TelnetHolder telnet = new TelnetHolder("localhost", "23");
        telnet.name = "router";
        SessionManager.writeDataFileForHolder(telnet);
        Snippets snippet = new Snippets("uptime");
        assertEquals(0, snippet.creat("uptime", "", "load"));
        snippet.close();
        SharedPreferences prefs = FragmentSettings.getSharedPreferences(activity);
        FragmentSettings.setHistoryLimitIndex(prefs, 2);
        File key = new File(KeyManager.getKeysDir(), "k1");
        // Uses the host's ssh-keygen, which must be on the PATH, to make an ed25519 key protected
        // by "pass" in the app's keys directory. Its bytes are kept to compare after the import.
        Process keygen = new ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "pass", "-f", key.getPath()).start();
        assertEquals(0, keygen.waitFor());
        byte[] keyBytes = Files.readAllBytes(key.toPath());
        // With no password saved yet, the parts as offered (passwords among them) go out all the
        // same, with no passwords part.
        menu(activity, R.id.action_export);
        assertTrue(dataSwitch(activity, "switchPasswords").isChecked());
        menu(activity, R.id.action_ok);
        // The first export succeeds without a passwords part, as the check on the exported file
        // shows.
        assertEquals(DataExchange.ERROR_CODE_OK, DataExchange.getErrorCode());
        assertTrue(onSessionList(activity) && !DataExchange.containsPasswds(activity));
        CountDownLatch stored = new CountDownLatch(1);
        // The password is stored on the app's worker thread. That blocks until a master password
        // is given, so the latch shows when storing is done.
        activity.postThread(() -> {
            PasswordManager.setPassword("ssh:key:k1", "pass");
            stored.countDown();
        });
        PasswordManagerTest.answer("m1");   // the new master password
        waitFor(() -> stored.getCount() == 0);

        // The second export now includes the stored password. It is copied aside as the file that
        // will be imported.
        menu(activity, R.id.action_export);
        menu(activity, R.id.action_ok);
        assertTrue(onSessionList(activity));
        File saved = new File(activity.getCacheDir(), "backup.data");
        Files.copy(new File(DataExchange.getExportFilePath(activity)).toPath(), saved.toPath());

        // Every exported part is removed or reset, so each value checked after import must come
        // from the backup.
        SessionManager.removeDataFile("router");
        new File(Snippets.getDirectory(), "uptime").delete();
        FragmentSettings.setHistoryLimitIndex(prefs, 0);
        key.delete();
        new File(PasswordManager.getPasswdPath()).delete();

        menu(activity, R.id.action_import);
        pick(activity, saved);
        // Each of the five parts must be offered, switched on, in the picked file.
        for (String part : new String[]{"switchSessions", "switchKeys", "switchPasswords", "switchSnippets", "switchSettings"})
            assertTrue(part, dataSwitch(activity, part).isEnabled() && dataSwitch(activity, part).isChecked());
        menu(activity, R.id.action_ok);
        PasswordManagerTest.answer("m2");   // the wiped store gets a new master password
        // Answering "m1", the master password from export time, opens the imported store. The
        // dialog's text must end with the prompt for the second file.
        assertTrue(PasswordManagerTest.answer("m1").endsWith(text(activity, R.string.PASSWORD_MANAGER_ENTER_THE_PASSWORD_FOR_UNLOCK_SECOND_FILE)));
        waitFor(() -> onSessionList(activity));

        ListView list = activity.findViewById(R.id.list1);
        assertTrue(position(list, "router") >= 0);
        TerminalHolder restored = SessionManager.getHolderForDataFile("router");
        assertEquals("localhost", ((TelnetHolder) restored).host);
        snippet = new Snippets("uptime");
        assertEquals("load", snippet.getComment());
        snippet.close();
        assertEquals(2, FragmentSettings.getHistoryLimitIndex(prefs));
        assertArrayEquals(keyBytes, Files.readAllBytes(key.toPath()));
        // The new store, opened with "m2", must hold exactly the one record made before the
        // export.
        assertEquals("{ssh:key:k1=pass}", String.valueOf(PasswordManagerTest.records("m2")));
    }

    @Test
    public void unpaidExportLeavesSnippetsAndSettingsOut() {
        MainActivity activity = start();
        menu(activity, R.id.action_export);
        // Without onPurchasesChecked, profiles can still be exported, but snippets and settings
        // are disabled and unchecked.
        assertTrue(dataSwitch(activity, "switchSessions").isEnabled());
        for (String part : new String[]{"switchSnippets", "switchSettings"})
            assertFalse(part, dataSwitch(activity, part).isEnabled() || dataSwitch(activity, part).isChecked());
    }

    @Test
    public void importRefusesFilesThatAreNotExports() throws Exception {
        MainActivity activity = start();
        File plain = new File(activity.getCacheDir(), "notes.txt");
        Files.write(plain.toPath(), "not an export".getBytes());
        File packed = new File(activity.getCacheDir(), "notes.z");
        // A compressed copy of the same text, so the import is refused both for plain text and for
        // a compressed file that is not an export.
        assertEquals(0, Terminal.compressFile(plain.getPath(), packed.getPath()));
        // No app takes the picker yet; once one does, Import opens it.
        menu(activity, R.id.action_import);
        // With no app to handle the picker intent, Import shows "App not found".
        assertEquals("App not found", ShadowToast.getTextOfLatestToast());
        activity.backToolFragment();
        // A fake document picker is registered for ACTION_OPEN_DOCUMENT with the openable category
        // and any type, so the next Import starts it.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "files";
        picker.activityInfo.name = "Picker";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), picker);
        for (File file : new File[]{plain, packed}) {
            menu(activity, R.id.action_import);
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivity().getAction());
            // Toasts are cleared so the format check that follows sees only the toast from this
            // import.
            ShadowToast.reset();
            pick(activity, file);
            assertToast(activity, R.string.label_error_wrong_file_format);
            activity.backToolFragment();
        }
    }

    @Test
    public void dataFileKeepsTagsAndBinaryFilesAndRefusesWhatItCannotWrite() throws Exception {
        File dir = Files.createTempDirectory("datafile").toFile();
        // Each byte is i times 31 truncated to 8 bits; i = 9 gives 279, stored as 23. Because 31
        // is odd, every 256 consecutive values of i cover all 256 byte values, so the 3000 bytes
        // hold each of them.
        byte[] key = new byte[3000];
        for (int i = 0; i < key.length; i++)
            key[i] = (byte) (i * 31);
        File keyFile = new File(dir, "id_rsa");
        Files.write(keyFile.toPath(), key);
        DataFile file = new DataFile();
        file.open(dir + "/store");
        // A tag that was never written reads back as an empty string.
        assertEquals("", file.getDataForTag("absent"));
        assertEquals(0, file.writeDataForFile(keyFile.getPath()));
        // Non-ASCII text and a newline must survive the round trip. Writing a missing file fails
        // without losing what was written before, as the reopened store shows.
        assertEquals(0, file.write(new String[]{"note"}, new String[]{"ünï\ncode ✓"}));
        assertNotEquals(0, file.writeDataForFile(dir + "/missing"));
        file.free();

        // The key file is deleted so that restoring must recreate it from the store.
        keyFile.delete();
        file = new DataFile();
        file.open(dir + "/store");
        assertEquals("ünï\ncode ✓", file.getDataForTag("note"));
        // Asking for a file name the store does not hold returns 0 and creates nothing. Reading
        // with no name then restores the stored files into the directory, byte for byte.
        assertEquals(0, file.readDataForFile(dir.getPath(), "absent"));
        assertFalse(keyFile.exists());
        assertEquals(0, file.readDataForFile(dir.getPath()));
        assertArrayEquals(key, Files.readAllBytes(keyFile.toPath()));
        file.free();

        Files.write(new File(dir, "abc").toPath(), "abc".getBytes());
        // The hex MD5 digest of the three bytes "abc". The same plain file, opened as a DataFile,
        // must fail when asked to restore files.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Terminal.calcMD5ForFile(dir + "/abc"));
        file = new DataFile();
        file.open(dir + "/abc");
        assertNotEquals(0, file.readDataForFile(dir.getPath()));
        file.free();

        Snippets unnamed = new Snippets("");
        // A snippet with an empty name cannot be created, so creat returns a nonzero code.
        assertNotEquals(0, unnamed.creat("ls", "", ""));
        unnamed.close();
    }
}
