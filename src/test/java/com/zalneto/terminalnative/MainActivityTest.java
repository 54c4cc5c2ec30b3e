/*
 * Starts MainActivity under Robolectric and checks what a user sees: the session list and its
 * menu, the startup permission prompt, the tool fragments, the purchase and about dialogs, the
 * settings, the rate prompt and the ad consent. The start helper builds the activity and flushes
 * the main looper. After that, each action is followed by idle so that posted fragment
 * transactions and dialogs have taken effect before the asserts. The static helpers walk the view
 * tree to find buttons and text by their content, and they are package-visible for other tests to
 * share. Each test builds its own activity.
 */
package com.zalneto.terminalnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.zalneto.dialogs.DialogAbout2;
import com.zalneto.dialogs.DialogConsent;
import com.zalneto.dialogs.DialogGetBool;
import com.zalneto.dialogs.PurchaseDialog;
import com.zalneto.keymanager.FragmentKeyManager;
import com.zalneto.snippetsmanager.FragmentSnippetsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app as a user starts it: MainActivity with AppData, its session list, menu and settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so the theme test can fetch the activity the controller holds after it is recreated.
     */
    private ActivityController<MainActivity> controller;

    /**
     * setup drives create, start and resume. The idle that follows lets the dialogs posted at
     * startup appear.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * Runs every task now queued on the main looper, including fragment commits and dialog shows.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickMenu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /**
     * Searches depth first and puts the root ahead of its children, so the list follows the
     * on-screen tree order.
     */
    static List<View> findAll(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /**
     * Returns the first TextView in findAll's order whose text contains the given text, or null if
     * there is none.
     */
    static View findText(View root, String text) {
        for (View v : findAll(root, TextView.class))
            if (((TextView) v).getText().toString().contains(text))
                return v;
        return null;
    }

    /**
     * The preferences live in a child fragment of FragmentSettings, under the tag
     * "settings_fragment_tag".
     */
    private PreferenceFragmentCompat openSettings(MainActivity activity) {
        clickMenu(activity, R.id.action_settings);
        assertTrue(activity.getTopFragment() instanceof FragmentSettings);
        return (PreferenceFragmentCompat) activity.getTopFragment().getChildFragmentManager()
                .findFragmentByTag("settings_fragment_tag");
    }

    @Test
    public void startShowsSessionListWithAddButtonAndMenu() {
        MainActivity activity = start();
        assertTrue(activity.findViewById(R.id.list1) instanceof ListView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int id : new int[]{R.id.action_fast_connect, R.id.action_import, R.id.action_export,
                R.id.action_purchase, R.id.action_key_manager, R.id.action_settings, R.id.action_snippets_manager})
            assertTrue(menu.findItem(id).isVisible());
        // A fresh start must not count as purchased.
        assertFalse(activity.isPurchased());
    }

    @Test
    public void startAsksForNotificationPermissionWhenForegroundIsOn() {
        // The startup yes/no prompt is found among the fragments. The positive answer must lead to
        // a request whose first permission is POST_NOTIFICATIONS.
        MainActivity activity = start();
        DialogGetBool ask = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DialogGetBool)
                ask = (DialogGetBool) f;
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void menuOpensKeyManagerAndSnippetsManager() {
        MainActivity activity = start();
        clickMenu(activity, R.id.action_key_manager);
        assertTrue(activity.getTopFragment() instanceof FragmentKeyManager);
        // Returns from the key manager first, so the snippets manager opens from the list and not
        // on top of it.
        activity.backToolFragment();
        clickMenu(activity, R.id.action_snippets_manager);
        assertTrue(activity.getTopFragment() instanceof FragmentSnippetsManager);
    }

    @Test
    public void purchaseDialogOffersNoProductWhileUnpaid() {
        MainActivity activity = start();
        clickMenu(activity, R.id.action_purchase);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PurchaseDialog.PURCHASE_DIALOG_TAG)).getDialog();
        assertTrue(dialog.isShowing());
        Button cancel = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
        // A text that ends in ": " is taken here as a listed product, and none may appear.
        assertTrue(findAll(dialog.getWindow().getDecorView(), TextView.class).stream()
                .noneMatch(v -> ((TextView) v).getText().toString().endsWith(": ")));
        cancel.performClick();
        idle();
        // The negative button must dismiss the dialog once the looper has run.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aboutShowsEachLibraryLicence() {
        MainActivity activity = start();
        Preference about = openSettings(activity).findPreference("preferenceAbout");
        about.performClick();
        idle();
        DialogAbout2 dialog = (DialogAbout2) activity.getSupportFragmentManager().findFragmentByTag("dlg_about");
        View root = dialog.getDialog().getWindow().getDecorView();
        TextView libraries = root.findViewById(R.id.link3);
        ((Spanned) libraries.getText()).getSpans(0, libraries.length(), ClickableSpan.class)[0].onClick(libraries);
        idle();
        String[] licences = {"BSD", "Apache License", "zlib License"};
        // Each pass expects three visible "Display license" buttons. It presses the i-th one and
        // checks that the matching licence text is shown. It then presses the visible Back button,
        // so the next pass finds the list again. The button order must match the order BSD,
        // Apache, zlib.
        for (int i = 0; i < licences.length; i++) {
            List<View> buttons = new ArrayList<>();
            for (View b : findAll(root, Button.class))
                if (((Button) b).getText().equals("Display license") && b.isShown())
                    buttons.add(b);
            assertEquals(3, buttons.size());
            buttons.get(i).performClick();
            idle();
            View text = findText(root, licences[i]);
            assertNotNull(licences[i], text);
            assertTrue(text.isShown());
            for (View b : findAll(root, Button.class))
                if (((Button) b).getText().equals("Back") && b.isShown()) {
                    b.performClick();
                    break;
                }
            idle();
        }
    }

    @Test
    public void settingsAreKeptAndThemeSwitchRecreates() {
        MainActivity activity = start();
        SharedPreferences prefs = FragmentSettings.getSharedPreferences(activity);
        prefs.edit().putBoolean(FragmentSettings.settings_use_password_manager, false).commit();   // as an import leaves it
        PreferenceFragmentCompat settings = openSettings(activity);
        String[][] switches = {{"switchSnippetsMenu", FragmentSettings.settings_snippets_menu},
                {"switchForeground", FragmentSettings.settings_use_foreground},
                {"switchPasswordManager", FragmentSettings.settings_use_password_manager},
                {"switchAutoCloseSession", FragmentSettings.settings_session_auto_close},
                {"switchActiveSessionTop", FragmentSettings.settings_active_session_top}};
        for (String[] s : switches) {
            SwitchPreference p = settings.findPreference(s[0]);
            boolean before = p.isChecked();
            // Using before as the default makes a missing key count as matching. A stored false
            // must show as unchecked.
            assertEquals(s[0], prefs.getBoolean(s[1], before), before);   // the switch shows the stored value
            p.performClick();
            // A single click must both flip the switch and write the opposite value.
            assertEquals(s[0], !before, prefs.getBoolean(s[1], before));
        }
        String[][] lists = {{"listTerminalType", FragmentSettings.settings_terminal_type},
                {"listHistoryLimit", FragmentSettings.settings_history_limit},
                {"listSessionsSorting", FragmentSettings.settings_sessions_sorting}};
        for (String[] l : lists) {
            ListPreference p = settings.findPreference(l[0]);
            // Picks the second entry value. The value is set only if the change listener accepts
            // it, as a user's choice would be.
            String value = p.getEntryValues()[1].toString();
            if (p.callChangeListener(value))
                p.setValue(value);
            // The stored int must be 1 after the second entry is chosen.
            assertEquals(l[0], 1, prefs.getInt(l[1], 0));
        }
        // The stored history choice maps to entry 1 of entry_values_scroll_area.
        assertEquals(FragmentSettings.getHistoryLimit(activity.getResources(), prefs),
                Integer.parseInt(activity.getResources().getStringArray(R.array.entry_values_scroll_area)[1]));

        // The theme starts at 1. The black-theme switch must turn it to 0, recreate the activity
        // and bring the settings back on top.
        assertEquals(1, Vals.theme);
        ((SwitchPreference) settings.findPreference("switchBlackTheme")).performClick();
        idle();
        MainActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        assertEquals(0, Vals.theme);
        assertEquals(0, FragmentSettings.getTheme(prefs));
        assertTrue(recreated.getTopFragment() instanceof FragmentSettings);
    }

    @Test
    public void ratePromptShowsOnceOnTheFourthReturn() {
        MainActivity activity = start();
        // Makes five returns from the key manager. The rate prompt must show only on the fourth,
        // where i is 3.
        for (int i = 0; i < 5; i++) {
            clickMenu(activity, R.id.action_key_manager);
            activity.backToolFragment();
            idle();
            AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
            // getLatestDialog can return an older, dismissed dialog, so the check needs it to be
            // showing and to carry the rate text.
            boolean shown = rate.isShowing() && shadowOf(rate).getMessage().toString().equals(activity.getString(R.string.label_rate));
            assertEquals("return " + i, i == 3, shown);
            // Dismissing the prompt makes the fifth return see it as no longer showing.
            if (shown)
                rate.dismiss();
        }
    }

    /**
     * Adapts a lambda to the consent listener and ignores the purchase choice.
     */
    private static DialogConsent.ConsentListener consentListener(java.util.function.Consumer<Boolean> onChoice) {
        return new DialogConsent.ConsentListener() {
            @Override
            public void onAdChoice(boolean choice) {
                onChoice.accept(choice);
            }

            @Override
            public void onPurchaseChoice() {
            }
        };
    }

    @Test
    public void consentChoiceIsStoredAndReportedWithoutAskingAgain() {
        MainActivity activity = start();
        // choice[0] starts true and choice[1] starts false, so each assert can tell that its
        // callback ran.
        boolean[] choice = {true, false};
        // GSM phone with no SIM and no network: the empty codes leave it to the locale, a listed country.
        ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        phone.setSimCountryIso("");
        phone.setNetworkCountryIso("");
        Locale locale = Locale.getDefault();
        // The German locale is in force only while showConsent runs, and the old locale is put
        // back straight after.
        Locale.setDefault(Locale.GERMANY);
        DialogConsent.showConsent(activity, consentListener(c -> choice[0] = c));
        Locale.setDefault(locale);
        idle();
        View root = DialogConsent.getConsentDialog(activity.getSupportFragmentManager()).getDialog().getWindow().getDecorView();
        findText(root, "No, see ads").performClick();
        idle();
        assertFalse(choice[0]);
        assertFalse(DialogConsent.getConsent(activity));
        // With the extra false argument, the stored choice is reported to the listener and no
        // consent dialog is left behind.
        DialogConsent.showConsent(activity, consentListener(c -> choice[1] = true), false);
        idle();
        assertTrue(choice[1]);
        assertEquals(null, DialogConsent.getConsentDialog(activity.getSupportFragmentManager()));
    }
}
