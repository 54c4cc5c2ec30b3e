/*
 * Drives MainActivity as a user would to open local shell sessions, then checks typed and shifted
 * keys, the key panel's escape sequences, cursor-key mode, mouse reports, colours, scroll-back,
 * closing with the service, copy, paste and share, snippets and settings. The static helpers are
 * shared with other test classes: connect, enter, key, text, waitText, waitUntil, views and
 * listed. Each test gets a fresh activity from start(). The shell produces output on its own
 * schedule, so every check polls. waitUntil idles the main looper between reads of the session
 * text, and text reads that text by dumping it to a temporary file.
 */
package com.zalneto.sessionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import com.zalneto.terminal.Colors;
import com.zalneto.terminal.Snippets;
import com.zalneto.terminal.TerminalSession;
import com.zalneto.terminalnative.FragmentSettings;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.MainService;
import com.zalneto.terminalnative.R;

import com.zalneto.terminal.TextBoundsPaint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Local shell sessions as a user runs them from MainActivity (quick connect, protocol Local). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextBoundsPaint.class)
public class LocalSessionTest {
    private MainActivity activity;
    /**
     * Set by shell() and used by type, find and click, which only work once a session has been
     * opened.
     */
    private FragmentTerminalSnippets terminal;

    @Before
    public void start() {
        // Granted before the activity is built, so the notification permission is already held
        // from its first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Protocol 2 is a local shell; a null profile means a quick connection. Because matches needs
     * the whole text to fit and (?s) lets '.' cross newlines, the wait ends only once the client
     * is connected and the screen text begins with a '#' or '$' prompt.
     */
    private void shell(String profile) {
        terminal = connect(activity, profile, 2, null, null);
        waitUntil(() -> terminal.session.isClientConnectedUI() && text(terminal.session).matches("(?s)[#$].*"));
    }

    /**
     * Runs the tasks queued on the main looper at this moment; the UI results these tests wait for
     * arrive there.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives a condition about 10 seconds of wall time, idling the looper and sleeping 20 ms
     * between checks. The condition is tested before the deadline, so one that is already true
     * returns without idling.
     */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            SystemClock.sleep(20);
        }
    }

    /**
     * getSessionText must return 0. The text is read back as UTF-8, and an IOException becomes an
     * AssertionError, so the lambdas passed to waitUntil need no checked exceptions.
     */
    static String text(TerminalSession session) {
        try {
            File file = File.createTempFile("session", ".txt");
            assertEquals(0, session.getSessionText(file.getPath()));
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * On a timeout, fail's AssertionError is replaced by one that names the missing part and shows
     * the whole screen, so a failure shows what the session held instead.
     */
    static void waitText(TerminalSession session, String part) {
        try {
            waitUntil(() -> text(session).contains(part));
        } catch (AssertionError e) {
            throw new AssertionError("no " + part + " in:\n" + text(session));
        }
    }

    /**
     * Opens a new profile saved with the add button, or (profile null) a quick connection; gives
     * the terminal shown, even when it has closed already.
     */
    static FragmentTerminalSnippets connect(MainActivity activity, String profile, int protocol, String host, String port) {
        // A one-element array lets the anonymous callback hand back the fragment, since captured
        // locals must be effectively final. The reference stays after the fragment detaches, which
        // is why a terminal that has already closed is still returned.
        FragmentTerminalSnippets[] shown = new FragmentTerminalSnippets[1];
        // Registered before any tap so that the terminal fragment is caught at the moment it
        // attaches. Passing false (not recursive) limits it to fragments held directly by the
        // activity's own manager.
        FragmentManager.FragmentLifecycleCallbacks terminalShown = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                if (f instanceof FragmentTerminalSnippets)
                    shown[0] = (FragmentTerminalSnippets) f;
            }
        };
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(terminalShown, false);
        idle();
        // A quick connection comes from the options menu; a saved profile starts from the floating
        // add button.
        if (profile == null)
            shadowOf(activity).clickMenuItem(R.id.action_fast_connect);
        else
            activity.findViewById(R.id.fab).performClick();
        idle();
        // The connection form lives as a child fragment of the top fragment under this tag.
        PreferenceFragmentCompat form = (PreferenceFragmentCompat) activity.getTopFragment()
                .getChildFragmentManager().findFragmentByTag("edit_connections_fragment_tag");
        // callChangeListener feeds the value as if the user had picked it. The protocol is sent as
        // the string of its index: 0 telnet and 2 local in these tests.
        form.findPreference("listProtocols").callChangeListener(Integer.toString(protocol));
        // Host and port are set only together; local sessions pass null for both and skip them.
        if (host != null) {
            form.findPreference("editHost").callChangeListener(host);
            form.findPreference("editPort").callChangeListener(port);
        }
        if (profile != null)
            form.findPreference("editProfileName").callChangeListener(profile);
        shadowOf(activity).clickMenuItem(R.id.action_create_connection);
        idle();
        // For a saved profile, create returns to the session list, and the entry at position 0 is
        // clicked to open a terminal.
        if (profile != null)
            ((ListView) activity.findViewById(R.id.list1)).performItemClick(null, 0, 0);
        idle();
        // Unregistered so that fragments attached later by the test do not overwrite the result;
        // the last terminal attached during this call is returned.
        activity.getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(terminalShown);
        return shown[0];
    }

    /** Types text with the soft keyboard, then Enter. */
    static void enter(FragmentTerminalSnippets terminal, String text) {
        terminal.view.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        key(terminal, KeyEvent.KEYCODE_ENTER);
    }

    /**
     * Sends only a key-down event, with no matching key-up.
     */
    static void key(FragmentTerminalSnippets terminal, int code) {
        terminal.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /**
     * Pre-order, depth-first list of root and every descendant. answerVariable uses it to reach
     * every EditText on a screen.
     */
    static List<View> views(View root) {
        List<View> found = new ArrayList<>();
        found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i)));
        return found;
    }

    /**
     * Unlike enter, this commits text through the input connection without sending Enter.
     */
    private void type(String text) {
        terminal.view.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    /**
     * findViewsWithText matches by case-insensitive containment and returns views in tree order,
     * so the first match is taken. A label with no match throws IndexOutOfBoundsException.
     */
    private View find(String label) {
        ArrayList<View> found = new ArrayList<>();
        terminal.getView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private void click(String label) {
        find(label).performClick();
    }

    @Test
    public void localProfileTakesKeysDrawsColoursAndScrollsBack() {
        shell("local");
        TerminalSession session = terminal.session;
        // Traced: "echo abx", then DEL removes the x and enter adds "c", so the shell runs "echo
        // abc" and prints a line "abc".
        type("echo abx");
        key(terminal, KeyEvent.KEYCODE_DEL);
        enter(terminal, "c");
        waitText(session, "\nabc\n");
        // a hardware keyboard types the shifted characters: Shift+= is '+', Shift+; is ':'
        type("echo x");
        for (int code : new int[]{KeyEvent.KEYCODE_EQUALS, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_SEMICOLON})
            terminal.view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, KeyEvent.META_SHIFT_ON));
        key(terminal, KeyEvent.KEYCODE_B);
        enter(terminal, "");
        waitText(session, "\nx+A:b\n");

        // The row is kept so the test can tell when cat -A has taken the line and the cursor has
        // moved below it.
        int row = session.getCursorY();
        enter(terminal, "cat -A");
        waitUntil(() -> session.getCursorY() > row);   // cat runs: the panel's keys (sent by
                                                      // another thread than the view's) go to it
        ((ViewGroup) find("Fn").getParent()).getChildAt(2).performClick();   // the up arrow
        for (String label : new String[]{"Fn", "esc", "tab", "home", "end", "pgup", "pgdn", "F1", "F12", "Fn"})
            click(label);
        // F12's sequence is the last one sent, so waiting for it means every key is in cat's input
        // before Enter ends the line.
        waitText(session, "^[[24~");
        enter(terminal, "");
        waitText(session, "^[[A^[^I^[[H^[[F^[[5~^[[6~^[[11~^[[24~$");
        // With ctrl clicked, the typed c goes out as its control code and ^C appears. The second
        // ctrl click comes before the next command is typed.
        click("ctrl");
        type("c");
        waitText(session, "^C");
        click("ctrl");
        // Keypad on (cursor-key mode): the arrows, Home and End go as ESC O x, until a reset.
        enter(terminal, "printf '\\033[?1hon\\n'; head -n 1 | cat -A");
        waitText(session, "\non\n");
        ((ViewGroup) find("Fn").getParent()).getChildAt(2).performClick();
        for (String label : new String[]{"Fn", "home", "end", "Fn"})
            click(label);
        waitText(session, "^[OF");
        enter(terminal, "");
        waitText(session, "^[OA^[OH^[OF$");
        // ESC c resets the terminal, and the cursor returning to row 0 shows the reset has run.
        // The up arrow that follows must again give ^[[A.
        enter(terminal, "printf '\\033c'; head -n 1 | cat -A");
        waitUntil(() -> session.getCursorY() == 0);
        ((ViewGroup) find("Fn").getParent()).getChildAt(2).performClick();
        // The echoed sequence sits at the end of the screen text, so the trimmed text is tested
        // with endsWith.
        waitUntil(() -> text(session).trim().endsWith("^[[A"));
        enter(terminal, "");
        waitText(session, "^[[A$");
        // Mouse panel: a tap is the latched button's press (right 2, middle 1), then the release 3.
        enter(terminal, "printf 'mouse\\n'; head -n 1 | cat -A");
        waitText(session, "\nmouse\n");
        // The panel is taken once, before child 6 is clicked, and its children are then addressed
        // by index.
        ViewGroup panel = (ViewGroup) find("Fn").getParent();
        panel.getChildAt(6).performClick();
        // The tap at pixel (1,1) falls in the first cell. In the reports each byte is its value
        // plus 32, so '!' (33) is column and row 1, '"' (34) is button 2, '#' (35) is the release
        // 3 and '!' as a button is 1.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0);
        panel.getChildAt(2).performClick();
        terminal.view.onSingleTapUp(tap);
        panel.getChildAt(1).performClick();
        terminal.view.onSingleTapUp(tap);
        // The two taps give four reports, right press and release then middle press and release;
        // the clicks after the second tap add nothing to the line.
        panel.getChildAt(1).performClick();
        panel.getChildAt(3).performClick();
        enter(terminal, "");
        waitText(session, "^[[M\"!!^[[M#!!^[[M!!!^[[M#!!$");

        // 60 lines push the earlier output into the history. SGR 41 gives " red " a red
        // background, and 0 resets it.
        enter(terminal, "seq 1 60; printf '\\033[41m red \\033[0m\\n'");
        waitText(session, "\n60\n red\n");
        List<Integer> filled = new ArrayList<>();
        // A Canvas that records only the colours passed to drawRect, so the test can see that the
        // background fill used palette colour 1.
        terminal.view.draw(new Canvas() {
            @Override
            public void drawRect(Rect r, Paint paint) {
                filled.add(paint.getColor());
            }
        });
        assertTrue(filled.contains(Colors.getColor(1)));
        // Dragging down scrolls back: the cursor moves down the view, one line a drag step.
        int y = session.getCursorY();
        // onDown starts the gesture. Each onScroll step carries a y that is 100 px lower than the
        // last and a distance of -100, and 30 steps must move the cursor down by 30 rows.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        terminal.view.onDown(down);
        for (int i = 1; i <= 30; i++)
            terminal.view.onScroll(down, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10 + 100 * i, 0), 0, -100);
        assertEquals(y + 30, session.getCursorY());
    }

    @Test
    public void quickConnectionsKillCloseAndAutoCloseWithTheService() {
        shell(null);
        // The quick connection started MainService. Robolectric does not run services on its own,
        // so the test builds and creates it from the captured intent.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(MainService.class, service).create();
        activity.backToolFragment();
        ListView list = activity.findViewById(R.id.list1);
        // Long-presses the first entry of the session list, and the dialog's first item ends the
        // session. After session.waitFor returns, the service must be reported as stopped.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        terminal.session.waitFor();
        waitUntil(() -> shadowOf(activity.getApplication()).getNextStoppedService() != null);

        // Close from the terminal menu with auto-close on: the terminal and the entry go.
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("session_auto_close", true).commit();
        shell(null);
        // Item 1 of the terminal's menu closes it. With auto-close on, both the fragment and the
        // list entry must go.
        shadowOf(activity).clickMenuItem(1);
        waitUntil(() -> activity.getTopFragment() instanceof FragmentSessionManager && list.getAdapter().getCount() == 0);
        // The terminal field still points to the closed fragment, so its session text can be read
        // after it leaves.
        assertTrue(text(terminal.session).contains(activity.getString(R.string.TERMINAL_CLIENT_CONNECTION_CLOSED)));
    }

    @Test
    public void copyPasteAndShareTheSessionTextWithAFullHistory() throws Exception {
        // The largest history Settings offers, filled: Copy and Share still take it.
        String[] sizes = activity.getResources().getStringArray(R.array.entry_values_scroll_area);
        // The last index is the largest history size Settings offers.
        FragmentSettings.setHistoryLimitIndex(FragmentSettings.getSharedPreferences(activity), sizes.length - 1);
        // Printing 500 lines more than that size fills the history. For example, a largest size of
        // 10000 would give seq 1 10500.
        String last = Integer.toString(Integer.parseInt(sizes[sizes.length - 1]) + 500);
        shell(null);
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText("echo pasted\r");
        longPressAndPick(1);
        waitText(terminal.session, "\npasted\n");
        enter(terminal, "seq 1 " + last);
        waitText(terminal.session, "\n" + last + "\n");
        longPressAndPick(0);
        // Long-press item 0 is Copy, which opens a full-text screen whose view is an EditText
        // holding the session text.
        waitUntil(() -> activity.getTopFragment() instanceof FragmentTerminalFull.CopyDataFragment);
        assertTrue(((EditText) activity.getTopFragment().getView()).getText().toString().contains("\n" + last + "\n"));
        activity.backToolFragment();

        // Registers a fake share target so the text/plain ACTION_SEND has an activity to resolve
        // to.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "share.target";
        target.activityInfo.name = "Target";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        shadowOf(activity).clickMenuItem(0);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started activity wraps the send intent in EXTRA_INTENT. The stream Uri's last
        // segment names the file the test reads under share/ in the external files directory.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String name = ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
        assertTrue(new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "share/" + name).toPath())).contains("\n" + last + "\n"));
    }

    /**
     * Long-pressing the view opens the dialog tagged dlg_menu among the terminal's child
     * fragments. These tests use item 0 for Copy and item 1 for Paste.
     */
    private void longPressAndPick(int item) {
        terminal.view.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
        DialogFragment menu = (DialogFragment) terminal.getChildFragmentManager().findFragmentByTag("dlg_menu");
        ((AlertDialog) menu.getDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    @Test
    public void snippetsRunFromTheManagerAndTheSuggestions() {
        shell(null);
        // The snippet's code holds the word name, which is declared as a variable and described by
        // the prompt text.
        Snippets snippet = new Snippets("greet");
        snippet.creat("echo hello name", "name", "Whom to greet");
        snippet.close();
        // Menu item 2 opens the snippet manager. Clicking its first entry asks for the variable,
        // and "world" takes its place, so the shell prints "hello world".
        shadowOf(activity).clickMenuItem(2);
        idle();
        ((ListView) activity.getTopFragment().getView().findViewById(R.id.list1)).performItemClick(null, 0, 0);
        answerVariable("world");
        waitText(terminal.session, "\nhello world\n");

        // Typing the prefix "gr" brings up a suggestion list, found by its fixed id 65537. Picking
        // its first entry runs the same snippet with a new value.
        type("gr");
        waitUntil(() -> activity.findViewById(65537) != null);
        ((ListView) activity.findViewById(65537)).performItemClick(null, 0, 0);
        answerVariable("again");
        waitText(terminal.session, "\nhello again\n");
    }

    /**
     * Waits for the variables screen, sets every EditText on it to the same value, then confirms
     * with option item 0.
     */
    private void answerVariable(String value) {
        waitUntil(() -> activity.getTopFragment() instanceof com.zalneto.snippetsmanager.FragmentSnippetsGetVariables);
        views(activity.getTopFragment().getView()).stream().filter(v -> v instanceof EditText)
                .forEach(v -> ((EditText) v).setText(value));
        activity.getTopFragment().onOptionsItemSelected(new RoboMenuItem(0));
    }

    /**
     * Reads the first value of each adapter item, the name shown in the list, in list order, so
     * tests can compare orders.
     */
    public static List<String> listed(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((ListHolderTemplate) list.getAdapter().getItem(i)).values[0]);
        return names;
    }

    @Test
    public void settingsTakeEffectInTheShellAndTheList() {
        SharedPreferences prefs = FragmentSettings.getSharedPreferences(activity);
        // setTerminalTypeIndex, setHistoryLimitIndex and the sorting key are written before the
        // shell opens, so the new session starts with them.
        FragmentSettings.setTerminalTypeIndex(prefs, 2);   // vt100
        FragmentSettings.setHistoryLimitIndex(prefs, 1);   // 2000 lines
        FragmentSettings.setDisplaySnippetsMenu(prefs, false);
        prefs.edit().putInt(FragmentSettings.settings_sessions_sorting, 3).commit();   // names Z to A
        Snippets snippet = new Snippets("echoes");
        snippet.creat("echo", "", "");
        snippet.close();
        shell("b");
        type("ec");   // a snippet's prefix, echoed after the suggestions would have been posted
        waitUntil(() -> text(terminal.session).trim().endsWith("ec"));
        // One more idle after the echo lets anything already posted run before the test checks
        // that no suggestion list appeared.
        idle();
        assertNull(activity.findViewById(65537));
        // Typed after "ec", so the shell runs "echo $TERM" and must print the vt100 type set
        // above.
        enter(terminal, "ho $TERM");
        waitText(terminal.session, "\nvt100\n");
        enter(terminal, "seq 1 2500");
        waitText(terminal.session, "\n2500\n");
        String history = text(terminal.session);
        assertTrue(history.contains("\n600\n") && !history.contains("\n400\n"));   // the last 2000 lines and the screen

        activity.backToolFragment();
        for (String name : new String[]{"a", "c"}) {
            // "a" and "c" are saved and opened like "b", and each time the test goes back to the
            // list.
            connect(activity, name, 2, null, null);
            activity.backToolFragment();
        }
        assertEquals(Arrays.asList("b", "c", "a"), listed(activity.findViewById(R.id.list1)));   // the active one on top, the rest Z to A
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getTopFragment()
                .getChildFragmentManager().findFragmentByTag("settings_fragment_tag");
        // Clicking the switch toggles it off, and sorting value "2" is sent through the change
        // listener. The new order applies when the list is shown again.
        settings.findPreference("switchActiveSessionTop").performClick();
        settings.findPreference("listSessionsSorting").callChangeListener("2");
        activity.backToolFragment();
        idle();
        assertEquals(Arrays.asList("a", "b", "c"), listed(activity.findViewById(R.id.list1)));   // on the list's return: A to Z, active one in its place
    }
}
