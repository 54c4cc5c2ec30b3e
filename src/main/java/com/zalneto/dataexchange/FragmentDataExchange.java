/*
 * Shows the import or export screen: an outer fragment hosts a child preference screen with one
 * switch per data section, and the child drives DataExchange. In import mode the child opens a
 * file picker as soon as its view is created, through DataExchange.importData, and then enables
 * only the switches whose section was unpacked without error; pressing OK copies the checked
 * sections into the app on a worker thread. In export mode OK runs DataExchange.exportData for the
 * checked sections and shares the resulting archive. Outcomes are read from DataExchange's static
 * error state inside callbacks, and a failure is shown as a toast naming the affected sections.
 */
package com.zalneto.dataexchange;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.preference.SwitchPreference;

import com.zalneto.terminalnative.FragmentTemplate;
import com.zalneto.terminalnative.FragmentTemplateSettingsChild;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.R;
import com.zalneto.terminalnative.Share;
import com.zalneto.terminalnative.Utils;

import java.io.File;

/**
 * Hosts the import or export screen in a FrameLayout holding one child preference fragment.
 * isImport chooses import (true) or export (false).
 */
public class FragmentDataExchange extends FragmentTemplate {
    /**
     * Lets onCreateView find a child already attached to the child fragment manager.
     */
    private static final String dataexchange_fragment_tag = "dataexchange_fragment_tag";
    private FragmentManager fragmentManager;
    private FragmentDataExchangeScreenChild frag;
    private boolean isImport = true;
    private Runnable callback;

    /**
     * isImport and callback are set as plain fields, not as fragment arguments. An instance
     * rebuilt by the system from its no-argument constructor therefore gets the defaults: import
     * mode and no callback.
     */
    public static FragmentDataExchange getInstance(boolean isImport, Runnable callback) {
        FragmentDataExchange tmp = new FragmentDataExchange();
        tmp.isImport = isImport;
        tmp.callback = callback;

        return tmp;
    }

    /**
     * Used both as the FrameLayout id and as the container id in the child transactions, so the
     * two must match.
     */
    private static int getMainViewId() {
        return 4096;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout main = new FrameLayout(getActivity());
        main.setId(getMainViewId());

        // Установить тайтл
        setTitle(getResources().getString(isImport ? R.string.label_import : R.string.label_export));

        // Включить софт кнопку назад
        setSoftBackEnabled(true);

        // The child fragment manager ties the preference screen to this fragment's lifecycle.
        fragmentManager = getChildFragmentManager();

        frag = (FragmentDataExchangeScreenChild) fragmentManager.findFragmentByTag(dataexchange_fragment_tag);

        // A child found by tag, such as one restored after recreation, is replaced with a fresh
        // instance. A restored child would have lost isImport and callback, which are not
        // saved.
        if (frag == null) {
            frag = FragmentDataExchangeScreenChild.getInstance(isImport, callback);

            fragmentManager.beginTransaction().add(getMainViewId(), frag, dataexchange_fragment_tag).commit();
        }
        else {
            frag = FragmentDataExchangeScreenChild.getInstance(isImport, callback);

            fragmentManager.beginTransaction().replace(getMainViewId(), frag, dataexchange_fragment_tag).commit();
        }

        return main;
    }

    @Override
    public void onResume() {
        super.onResume();

        // fragmentManager and frag are set in onCreateView, which runs before onResume.
        fragmentManager.beginTransaction().show(frag).commit();
    }


    public static class FragmentDataExchangeScreenChild extends FragmentTemplateSettingsChild  {
        private boolean isImport = true;
        /**
         * False while an import or export started by OK is running; onClickImportExport ignores
         * presses until the UI-thread callback sets it back to true.
         */
        private boolean done = true;
        private Runnable callback;

        /**
         * Looked up by key in onCreateView and used by updateViews, checkPurchase and the
         * dataTypes mask.
         */
        private SwitchPreference switchSessions;
        private SwitchPreference switchKeys;
        private SwitchPreference switchPasswords;
        private SwitchPreference switchSnippets;
        private SwitchPreference switchSettings;

        public void updatePurchaseState() {

        }

        /**
         * Like the outer factory, it stores mode and callback in plain fields that recreation does
         * not restore.
         */
        public static FragmentDataExchangeScreenChild getInstance(boolean isImport, Runnable callback) {
            FragmentDataExchangeScreenChild tmp = new FragmentDataExchangeScreenChild();
            tmp.isImport = isImport;
            tmp.callback = callback;

            return tmp;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // A "rootKey" argument, when present, takes precedence over the rootKey passed in.
            String key;
            if (getArguments() != null) {
                key = getArguments().getString ("rootKey");
            }
            else {
                key = rootKey;
            }

            setPreferencesFromResource(R.xml.settings_dataexchange, key);
        }

        @Override
        public void onResume() {
            super.onResume();

            updatePurchaseState();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Keys must match the preferences in R.xml.settings_dataexchange.
            switchSessions = findPreference("switchSessions");

            switchKeys = findPreference("switchKeys");

            switchPasswords = findPreference("switchPasswords");

            switchSnippets = findPreference("switchSnippets");

            switchSettings = findPreference("switchSettings");

            setHasOptionsMenu(true);

            // Runs after the switches are looked up, since it changes them.
            checkPurchase();

            // In import mode the picker opens every time the view is created, without waiting for
            // a menu press.
            if (isImport) {
                onClickOpen();
            }

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            // Clearing first drops items added by super, so only this screen's menu is shown.
            menu.clear();

            inflater.inflate(R.menu.data_exchange_menu, menu);

            // Export has no file to open, so only the OK action stays.
            if (!isImport) {
                menu.removeItem(R.id.action_open);
            }
            else {
                MenuItem item = menu.findItem(R.id.action_open);
                Drawable icon = item.getIcon();
                Utils.setIconMask(icon); // иконка
                item.setIcon(icon);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_ok: {
                    onClickImportExport();
                    break;
                } case R.id.action_open: {
                    onClickOpen();
                    break;
                } default: break;
            }

            return super.onOptionsItemSelected(item);
        }

        // Обновить все вьюхи-переключатели
        private void updateViews() {
            // если ошибок нет и существует файл sessions в директории
            if (DataExchange.getErrorCode() == DataExchange.ERROR_CODE_OK &&
                    DataExchange.containsSessions(getActualContext())) {
                // A switch stays enabled only when the archive held its section; otherwise it is
                // also unchecked, so the mask built in onClickImportExport never selects a section
                // without a file.
                switchSessions.setEnabled(true);
            }
            else {
                switchSessions.setChecked(false);
                switchSessions.setEnabled(false);
            }
            // если ошибок нет и существует файл keys в директории
            if (DataExchange.getErrorCode() == DataExchange.ERROR_CODE_OK &&
                    DataExchange.containsKeys(getActualContext())) {
                switchKeys.setEnabled(true);
            }
            else {
                switchKeys.setChecked(false);
                switchKeys.setEnabled(false);
            }
            // если ошибок нет и существует файл passwd в директории
            if (DataExchange.getErrorCode() == DataExchange.ERROR_CODE_OK &&
                    DataExchange.containsPasswds(getActualContext())) {
                switchPasswords.setEnabled(true);
            }
            else {
                switchPasswords.setChecked(false);
                switchPasswords.setEnabled(false);
            }
            // если ошибок нет и существует файл snippets в директории и куплено
            if (DataExchange.getErrorCode() == DataExchange.ERROR_CODE_OK &&
                    DataExchange.containsSnippets(getActualContext()) &&
                    ((MainActivity) getActualContext()).isPurchased()) {
                // Snippets and settings also need a purchase, repeating the rule of checkPurchase
                // after each import.
                switchSnippets.setEnabled(true);
            }
            else {
                switchSnippets.setChecked(false);
                switchSnippets.setEnabled(false);
            }
            // если ошибок нет и существует файл settings в директории и куплено
            if (DataExchange.getErrorCode() == DataExchange.ERROR_CODE_OK &&
                    DataExchange.containsSettings(getActualContext()) &&
                    ((MainActivity) getActualContext()).isPurchased()) {
                switchSettings.setEnabled(true);
            }
            else {
                switchSettings.setChecked(false);
                switchSettings.setEnabled(false);
            }
        }

        // Проверить покупку
        private void checkPurchase() {
            // Without a purchase, snippets and settings are unchecked and disabled, and both show
            // the premium summary.
            if (!((MainActivity) getActualContext()).isPurchased()) {
                switchSettings.setSummary(R.string.label_get_premium_to_unlock_this_feature);

                switchSnippets.setSummary(R.string.label_get_premium_to_unlock_this_feature);
                switchSnippets.setChecked(false);
                switchSnippets.setEnabled(false);

                switchSettings.setChecked(false);
                switchSettings.setEnabled(false);
            }
        }

        // Получить сообщение об ошибке
        private String getErrorMessage(int errorCode, int errorIn) {
            Resources res = getResources();

            StringBuilder msg = new StringBuilder();

            switch (errorCode) {
                case DataExchange.ERROR_CODE_OK: {
                    break;
                }
                case DataExchange.ERROR_CODE_WRONG_FILE_FORMAT: {
                    msg.append(res.getString(R.string.label_error_wrong_file_format));
                    break;
                }
                case DataExchange.ERROR_CODE_WRONG_HASH: {
                    msg.append(res.getString(R.string.label_error_wrong_hash));
                    break;
                }
                case DataExchange.ERROR_CODE_COMPRESS_ERROR:{
                    // A failed decompression shows the same text as a wrong file format.
                    msg.append(res.getString(R.string.label_error_wrong_file_format));
                    break;
                }
                case DataExchange.ERROR_WRITE_DATA: {
                    msg.append(res.getString(R.string.label_error_at_write_data));
                    break;
                }
                case DataExchange.ERROR_READ_DATA: {
                    msg.append(res.getString(R.string.label_error_at_read_data));
                    break;
                }
                default: break;
            }

            // Section names are appended in flag order inside one pair of quotes, separated by
            // ", ". Several names appear only when the import format check failed for more than
            // one section.
            if (errorIn != 0) {
                msg.append("\n").append(res.getString(R.string.label_while_transfer)).append(" \"");

                if ((errorIn & DataExchange.FLAG_SESSIONS) == DataExchange.FLAG_SESSIONS) {
                    msg.append(res.getString(R.string.label_sessions).toLowerCase());
                }
                if ((errorIn & DataExchange.FLAG_KEYS) == DataExchange.FLAG_KEYS) {
                    // A quote as last character means no name was appended yet after the opening
                    // quote, so no comma is needed; errorIn 9 (sessions and snippets) gives
                    // "sessions, snippets".
                    if (msg.charAt(msg.length() - 1) != '"') msg.append(", ");
                    msg.append(res.getString(R.string.label_keys).toLowerCase());
                }
                if ((errorIn & DataExchange.FLAG_PASSWORDS) == DataExchange.FLAG_PASSWORDS) {
                    if (msg.charAt(msg.length() - 1) != '"') msg.append(", ");
                    msg.append(res.getString(R.string.label_passwords).toLowerCase());
                }
                if ((errorIn & DataExchange.FLAG_SNIPPETS) == DataExchange.FLAG_SNIPPETS) {
                    if (msg.charAt(msg.length() - 1) != '"') msg.append(", ");
                    msg.append(res.getString(R.string.label_snippets).toLowerCase());
                }
                if ((errorIn & DataExchange.FLAG_SETTINGS) == DataExchange.FLAG_SETTINGS) {
                    if (msg.charAt(msg.length() - 1) != '"') msg.append(", ");
                    msg.append(res.getString(R.string.label_settings).toLowerCase());
                }
                
                msg.append("\"");
            }

            return msg.toString();
        }

        // нажатие на кнопку открыть
        private void onClickOpen() {
            // On error a toast is shown and the switches stay as they were; on success updateViews
            // enables the sections found in the archive.
            DataExchange.importData((MainActivity) getActualContext(), new Runnable() {
                @Override
                public void run() {
                    if (DataExchange.getErrorCode() != DataExchange.ERROR_CODE_OK) {
                        Toast.makeText(getActualContext(), getErrorMessage(DataExchange.getErrorCode(), DataExchange.getErrorIn()), Toast.LENGTH_LONG).show();

                        return;
                    }

                    updateViews();
                }
            });
        }

        // нажатие на кнопку вкл/выкл
        private void onClickImportExport() {
            // Guards against a second OK press starting another operation while the shared static
            // error state is in use.
            if (!done) {
                return;
            }

            done = false;

            final Runnable runnableDone = new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActualContext()).postUI(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread through postUI, because importDataFiles calls
                            // runnableDone from its worker thread.
                            done = true;

                            // получить информацию об ошибке
                            if (DataExchange.getErrorCode() == DataExchange.ERROR_CODE_OK) {
                                // callback
                                if (callback != null) {
                                    // The screen's callback runs only on success; failures only
                                    // show the toast.
                                    callback.run();
                                }
                            }
                            else {
                                Toast.makeText(getActualContext(), getErrorMessage(DataExchange.getErrorCode(), DataExchange.getErrorIn()), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            };

            // Builds the section mask from the switches; sessions and keys checked give 1 | 2 = 3.
            final int dataTypes = (switchSessions.isChecked() ? DataExchange.FLAG_SESSIONS : 0) |
                    (switchKeys.isChecked() ? DataExchange.FLAG_KEYS : 0) |
                    (switchPasswords.isChecked() ? DataExchange.FLAG_PASSWORDS : 0) |
                    (switchSnippets.isChecked() ? DataExchange.FLAG_SNIPPETS : 0) |
                    (switchSettings.isChecked() ? DataExchange.FLAG_SETTINGS : 0);

            if (isImport) {
                // Runs in the background; runnableDone later hops to the UI thread to report.
                DataExchange.importDataFiles(getActualContext().getApplicationContext(), runnableDone, dataTypes);
            }
            else {
                // Export runs synchronously here; the archive is shared only on success, and
                // runnableDone then reports the outcome either way.
                DataExchange.exportData(getActualContext().getApplicationContext(),
                        new Runnable() {
                            @Override
                            public void run() {
                                if (DataExchange.getErrorCode() == DataExchange.ERROR_CODE_OK) {
                                    // share
                                    Share share = new Share(getActualContext(), "ServerDoor", ".data");
                                    // Attaches the zip at getExportFilePath, which exportAll just
                                    // wrote.
                                    share.append(new File(DataExchange.getExportFilePath(getActualContext())));
                                    share.send(getActualContext());
                                }

                                runnableDone.run();
                            }
                        },
                        dataTypes);
            }
        }
    }

}
