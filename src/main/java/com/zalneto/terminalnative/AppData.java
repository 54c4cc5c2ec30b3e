/*
 * Holds process-wide state for the app: a static handle to the running Application, a shared list
 * of session holders, and the key and password managers. onCreate copies localized string
 * resources into the Strings table so code outside the Android layer can report messages in the
 * user's language. It then points KeyManager, PasswordManager, Snippets and SessionManager at
 * app-private directories. manageForegroundService starts or stops MainService depending on
 * whether any listed holder still has a live terminal session, gated by a setting and, on newer
 * Android, by the notification permission.
 */
package com.zalneto.terminalnative;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.zalneto.keymanager.KeyManager;
import com.zalneto.passwordmanager.PasswordManager;
import com.zalneto.sessionmanager.ListHolderTemplate;
import com.zalneto.sessionmanager.SessionManager;
import com.zalneto.sessionmanager.TerminalHolder;
import com.zalneto.strings.Strings;
import com.zalneto.terminal.Snippets;

import java.util.ArrayList;

public class AppData extends Application {
    /**
     * Set only in onCreate, so getInstance returns null if called before the Application has been
     * created.
     */
    private static AppData instance;

    /**
     * Returned as the live list by getSessions, so every caller shares and mutates the same
     * object; hasActiveSessions locks on it, so other code touching it should lock on the same
     * list.
     */
    private ArrayList<ListHolderTemplate> sessions = new ArrayList<>();

    /**
     * Reference to keyManager, used for storing private keys
     */
    private KeyManager keyManager;

    /**
     * Created in onCreate over a single file inside the "passmanager" private directory.
     */
    private PasswordManager passwordManager;

    public static AppData getInstance() {
        return instance;
    }

    public ArrayList<ListHolderTemplate> getSessions() {
        return sessions;
    }

    /**
     * Scans under the list's lock and returns true at the first holder whose child TerminalHolder
     * has a non-null session; an empty list gives false. Each child is cast to TerminalHolder, so
     * any other child type throws ClassCastException here.
     */
    private boolean hasActiveSessions() {
        synchronized (sessions) {
            for (ListHolderTemplate session: sessions) {
                if (((TerminalHolder)session.child).getSession() != null) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Does nothing when the foreground setting in the "settings" preferences is off; otherwise it
     * reconciles the service with the session list, starting it only when not yet launched and
     * stopping it only when launched, so repeated calls are harmless.
     */
    public void manageForegroundService() {
        if (!FragmentSettings.getUseForeground(getSharedPreferences("settings", MODE_PRIVATE))) {
            return;
        }

        // TIRAMISU is API 33, where posting notifications needs a runtime grant; below that the
        // check is skipped, and without the grant the service is neither started nor stopped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (hasActiveSessions()) {
            if (!MainService.isServiceLaunched()) {
                // The platform expects a service started this way to call startForeground shortly
                // after, or the system stops the app.
                startForegroundService(new Intent(this, MainService.class));
            }
        } else {
            if (MainService.isServiceLaunched()) {
                stopService(new Intent(this, MainService.class));
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before any other setup so getInstance works for code reached later in this
        // method.
        instance = this;

        Resources r = getResources();

        // These Strings entries must be filled before any SSH, Telnet or password-manager code
        // reports one of these messages, which is why this runs at process start.
        Strings.set(Strings.SSH_CLIENT_CHECK_HOST_UNKNOWN_HOST, r.getString(R.string.SSH_CLIENT_CHECK_HOST_UNKNOWN_HOST));
        Strings.set(Strings.SSH_CLIENT_CHECK_HOST_CONTINUE_CONNECTION_REQ, r.getString(R.string.SSH_CLIENT_CHECK_HOST_CONTINUE_CONNECTION_REQ));
        Strings.set(Strings.SSH_CLIENT_CHECK_HOST_SOMETHING_PREVENTED_TO_CHECK, r.getString(R.string.SSH_CLIENT_CHECK_HOST_SOMETHING_PREVENTED_TO_CHECK));
        Strings.set(Strings.SSH_CLIENT_CHECK_HOST_NO_HOST_MATCH, r.getString(R.string.SSH_CLIENT_CHECK_HOST_NO_HOST_MATCH));
        Strings.set(Strings.SSH_CLIENT_CHECK_HOST_KEYS_DIDNT_MATCH, r.getString(R.string.SSH_CLIENT_CHECK_HOST_KEYS_DIDNT_MATCH));
        Strings.set(Strings.SSH_CLIENT_CHECK_HOST_FAILED_TO_STORE, r.getString(R.string.SSH_CLIENT_CHECK_HOST_FAILED_TO_STORE));
        Strings.set(Strings.SSH_CLIENT_CHECK_HOST_FAILED_TO_GET_FINGERPRINT, r.getString(R.string.SSH_CLIENT_CHECK_HOST_FAILED_TO_GET_FINGERPRINT));

        Strings.set(Strings.TELNET_CLIENT_CONNECT_FAILED, r.getString(R.string.TELNET_CLIENT_CONNECT_FAILED));
        Strings.set(Strings.TELNET_CLIENT_CONNECT_SOCKET_CREATION_FAILED, r.getString(R.string.TELNET_CLIENT_CONNECT_SOCKET_CREATION_FAILED));

        Strings.set(Strings.TERMINAL_CLIENT_CONNECTION_CLOSED, r.getString(R.string.TERMINAL_CLIENT_CONNECTION_CLOSED));

        Strings.set(Strings.SSH_CLIENT_CONNECT_FAILED, r.getString(R.string.SSH_CLIENT_CONNECT_FAILED));
        Strings.set(Strings.SSH_CLIENT_CONNECT_FAILURE_ESTABLISHING_SSH, r.getString(R.string.SSH_CLIENT_CONNECT_FAILURE_ESTABLISHING_SSH));
        Strings.set(Strings.SSH_CLIENT_CONNECT_TO_UNKNOWN_HOST_HAS_INTERUPTED, r.getString(R.string.SSH_CLIENT_CONNECT_TO_UNKNOWN_HOST_HAS_INTERUPTED));
        Strings.set(Strings.SSH_CLIENT_CONNECT_AUTHENTIFICATION_BY_PUBKEY_WITH_SSH_AGENT_FAILED, r.getString(R.string.SSH_CLIENT_CONNECT_AUTHENTIFICATION_BY_PUBKEY_WITH_SSH_AGENT_FAILED));
        Strings.set(Strings.SSH_CLIENT_CONNECT_AUTHENTIFICATION_BY_PUBKEY_FAILED, r.getString(R.string.SSH_CLIENT_CONNECT_AUTHENTIFICATION_BY_PUBKEY_FAILED));
        Strings.set(Strings.SSH_CLIENT_CONNECT_AUTHENTIFICATION_BY_PASSWORD_FAILED, r.getString(R.string.SSH_CLIENT_CONNECT_AUTHENTIFICATION_BY_PASSWORD_FAILED));
        Strings.set(Strings.SSH_CLIENT_CONNECT_AUTHENTIFICATION_BY_KEYBOARD_FAILED, r.getString(R.string.SSH_CLIENT_CONNECT_AUTHENTIFICATION_BY_KEYBOARD_FAILED));
        Strings.set(Strings.SSH_CLIENT_CONNECT_NO_SUPPORTED_AUTHENTIFICATION_METHODS_FOUND, r.getString(R.string.SSH_CLIENT_CONNECT_NO_SUPPORTED_AUTHENTIFICATION_METHODS_FOUND));
        Strings.set(Strings.SSH_CLIENT_CONNECT_UNABLE_TO_OPEN_A_SESSION, r.getString(R.string.SSH_CLIENT_CONNECT_UNABLE_TO_OPEN_A_SESSION));
        Strings.set(Strings.SSH_CLIENT_CONNECT_FAILED_REQUESTING_PTY, r.getString(R.string.SSH_CLIENT_CONNECT_FAILED_REQUESTING_PTY));
        Strings.set(Strings.SSH_CLIENT_CONNECT_UNABLE_TO_REQUEST_SHELL_ON_ALLOCATED_PTY, r.getString(R.string.SSH_CLIENT_CONNECT_UNABLE_TO_REQUEST_SHELL_ON_ALLOCATED_PTY));

        Strings.set(Strings.PASSWORD_MANAGER_ERROR, r.getString(R.string.PASSWORD_MANAGER_ERROR));
        Strings.set(Strings.PASSWORD_MANAGER_ENCRIPTION_FAILED, r.getString(R.string.PASSWORD_MANAGER_ENCRIPTION_FAILED));
        Strings.set(Strings.PASSWORD_MANAGER_RECORD_FORMAT_FAILED, r.getString(R.string.PASSWORD_MANAGER_RECORD_FORMAT_FAILED));
        Strings.set(Strings.PASSWORD_MANAGER_WRONG_PASSWORD, r.getString(R.string.PASSWORD_MANAGER_WRONG_PASSWORD));
        Strings.set(Strings.PASSWORD_MANAGER_PASSWORD_TOO_LONG, r.getString(R.string.PASSWORD_MANAGER_PASSWORD_TOO_LONG));
        Strings.set(Strings.PASSWORD_MANAGER_PASSWORD, r.getString(R.string.PASSWORD_MANAGER_PASSWORD));
        Strings.set(Strings.PASSWORD_MANAGER_ENTER_THE_PASSWORD, r.getString(R.string.PASSWORD_MANAGER_ENTER_THE_PASSWORD));
        Strings.set(Strings.PASSWORD_MANAGER_REMOVE_PASSWORD, r.getString(R.string.PASSWORD_MANAGER_REMOVE_PASSWORD));
        Strings.set(Strings.PASSWORD_MANAGER_PASSWORD_FOR_THIS_HOST_MAY_BE_WRONG, r.getString(R.string.PASSWORD_MANAGER_PASSWORD_FOR_THIS_HOST_MAY_BE_WRONG));
        Strings.set(Strings.PASSWORD_MANAGER_ENTER_MASTER_PASSWORD, r.getString(R.string.PASSWORD_MANAGER_ENTER_MASTER_PASSWORD));
        Strings.set(Strings.PASSWORD_MANAGER_WOULD_YOU_LIKE_TO_ENTER_PASSWORD_AGAIN, r.getString(R.string.PASSWORD_MANAGER_WOULD_YOU_LIKE_TO_ENTER_PASSWORD_AGAIN));
        Strings.set(Strings.PASSWORD_MANAGER_ENTER_THE_PASSWORD_FOR_UNLOCK_SECOND_FILE, r.getString(R.string.PASSWORD_MANAGER_ENTER_THE_PASSWORD_FOR_UNLOCK_SECOND_FILE));

        // getDir with MODE_PRIVATE creates the app-private directory if it does not exist
        // yet.
        keyManager = new KeyManager(getApplicationContext().getDir("privkeys", MODE_PRIVATE).getAbsolutePath());

        // getDir creates the "passmanager" directory if needed, and the password data lives in a
        // fixed file name inside it.
        passwordManager = new PasswordManager(getApplicationContext().getDir("passmanager", MODE_PRIVATE).getAbsolutePath() + "/passwds58");
        // The enabled flag is static and read from the same "settings" preferences that
        // manageForegroundService checks.
        PasswordManager.setEnabled(FragmentSettings.getUsePasswordManager(getSharedPreferences("settings", MODE_PRIVATE)));

        // Snippets and SessionManager take their storage directories through static setters, so
        // they must be configured here before any screen uses them.
        Snippets.setDirectory(getApplicationContext().getDir("snippets", MODE_PRIVATE).getAbsolutePath());
        SessionManager.setDir(getApplicationContext().getDir("sessions", MODE_PRIVATE).getAbsolutePath());
    }
}
