package com.zalneto.sessionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import com.zalneto.terminal.Colors;
import com.zalneto.terminal.TerminalSession;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.MainService;
import com.zalneto.terminalnative.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Local shell sessions as a user runs them from MainActivity (quick connect, protocol Local).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalSessionTest {
    private MainActivity activity;

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, () -> "");
    }

    static void waitUntil(BooleanSupplier condition, java.util.function.Supplier<String> what) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out " + what.get());
            idle();
            SystemClock.sleep(20);
        }
    }

    static String text(TerminalSession session) {
        try {
            File file = File.createTempFile("session", ".txt");
            assertEquals(0, session.getSessionText(file.getPath()));
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void waitText(TerminalSession session, String part) {
        waitUntil(() -> text(session).contains(part), () -> text(session));
    }

    /** Quick connect from the menu; host and port only for Telnet. */
    static FragmentTerminalSnippets quickConnect(MainActivity activity, int protocol, String host, String port) {
        shadowOf(activity).clickMenuItem(R.id.action_fast_connect);
        idle();
        PreferenceFragmentCompat form = (PreferenceFragmentCompat) activity.getTopFragment()
                .getChildFragmentManager().findFragmentByTag("edit_connections_fragment_tag");
        form.findPreference("listProtocols").callChangeListener(Integer.toString(protocol));
        if (host != null) {
            form.findPreference("editHost").callChangeListener(host);
            form.findPreference("editPort").callChangeListener(port);
        }
        shadowOf(activity).clickMenuItem(R.id.action_create_connection);
        idle();
        return (FragmentTerminalSnippets) activity.getTopFragment();
    }

    static void type(FragmentTerminalSnippets terminal, String text) {
        terminal.view.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    static void key(FragmentTerminalSnippets terminal, int keyCode) {
        terminal.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    static View button(View root, String label) {
        for (View v : MainActivityViews.all(root))
            if (v instanceof Button && ((Button) v).getText().toString().equals(label))
                return v;
        throw new AssertionError("no button " + label);
    }

    private FragmentTerminalSnippets shell() {
        FragmentTerminalSnippets terminal = quickConnect(activity, 2, null, null);
        waitUntil(() -> terminal.session.isClientConnectedUI() && text(terminal.session).matches("(?s)[#$].*"));
        return terminal;
    }

    @Test
    public void localShellTakesKeysAndDrawsColoursAndHistory() {
        FragmentTerminalSnippets terminal = shell();
        TerminalSession session = terminal.session;
        type(terminal, "echo abx");
        key(terminal, KeyEvent.KEYCODE_DEL);
        type(terminal, "c");
        key(terminal, KeyEvent.KEYCODE_ENTER);
        waitText(session, "\nabc\n");

        // Keys of the panel reach the shell: cat -A shows them.
        type(terminal, "cat -A");
        key(terminal, KeyEvent.KEYCODE_ENTER);
        waitText(session, "cat -A\n");
        View panel = terminal.getView();
        MainActivityViews.all(panel).stream().filter(v -> v instanceof ImageButton).skip(2).findFirst().get().performClick();
        button(panel, "Fn").performClick();
        for (String label : new String[]{"esc", "tab", "home", "end", "pgup", "pgdn", "F1", "F12"})
            button(panel, label).performClick();
        SystemClock.sleep(200);
        key(terminal, KeyEvent.KEYCODE_ENTER);
        waitText(session, "^[[A^[^I^[[H^[[F^[[5~^[[6~^[[11~^[[24~$");
        // Ctrl+C ends cat.
        button(panel, "Fn").performClick();
        button(panel, "ctrl").performClick();
        type(terminal, "c");
        waitText(session, "^C");
        button(panel, "ctrl").performClick();

        type(terminal, "seq 1 60; printf '\\033[41m red \\033[0m\\n'");
        key(terminal, KeyEvent.KEYCODE_ENTER);
        waitText(session, "\n60\n red\n");
        Bitmap bitmap = Bitmap.createBitmap(terminal.view.getWidth(), terminal.view.getHeight(), Bitmap.Config.ARGB_8888);
        terminal.view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        assertTrue(java.util.Arrays.stream(pixels).anyMatch(p -> p == Colors.getColor(1)));
        // Scrolling back with a drag shows older lines: the cursor moves down the view.
        int y = session.getCursorY();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        terminal.view.onDown(down);
        for (int i = 1; i <= 30; i++)
            terminal.view.onScroll(down, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10 + 100 * i, 0), 0, -100);
        assertEquals(y + 30, session.getCursorY());
    }

    @Test
    public void killCloseAndAutoCloseEndSessionsAndTheService() {
        FragmentTerminalSnippets terminal = shell();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(MainService.class, service).create();

        // Kill from the list.
        activity.backToolFragment();
        ListView list = activity.findViewById(R.id.list1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        terminal.session.waitFor();
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
        assertFalse(terminal.session.isClientConnected());

        // Close from the terminal menu with auto-close on: the terminal and the entry go.
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("session_auto_close", true).commit();
        FragmentTerminalSnippets second = shell();
        shadowOf(activity).clickMenuItem(1);
        waitUntil(() -> activity.getTopFragment() instanceof FragmentSessionManager, () -> activity.getTopFragment() + text(second.session));
        assertTrue(text(second.session).contains(activity.getString(R.string.TERMINAL_CLIENT_CONNECTION_CLOSED)));
        // Quick connections leave the list when their sessions end.
        waitUntil(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void copyPasteAndShareTheSessionText() throws Exception {
        FragmentTerminalSnippets terminal = shell();
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText("echo pasted\r");
        longPressAndPick(terminal, 1);
        waitText(terminal.session, "\npasted\n");

        longPressAndPick(terminal, 0);
        waitUntil(() -> activity.getTopFragment() instanceof FragmentTerminalFull.CopyDataFragment);
        String copied = ((EditText) activity.getTopFragment().getView()).getText().toString();
        assertTrue(copied.contains("echo pasted\npasted"));
        activity.backToolFragment();

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "share.target";
        handler.activityInfo.name = "Target";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, handler);
        shadowOf(activity).clickMenuItem(0);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File dir = activity.getExternalFilesDir(null) != null ? activity.getExternalFilesDir(null) : activity.getDir("share", 0);
        File file = new File(dir, "share/" + ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("\npasted\n"));
    }

    private void longPressAndPick(FragmentTerminalSnippets terminal, int item) {
        terminal.view.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
        DialogFragment menu = (DialogFragment) terminal.getChildFragmentManager().findFragmentByTag("dlg_menu");
        assertNotNull(menu);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) menu.getDialog();
        dialog.getListView().performItemClick(null, item, item);
        idle();
    }

    /** Views under a root. */
    static class MainActivityViews {
        static java.util.List<View> all(View root) {
            java.util.List<View> found = new java.util.ArrayList<>();
            found.add(root);
            if (root instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                    found.addAll(all(((ViewGroup) root).getChildAt(i)));
            return found;
        }
    }
}
