/*
 * Packs selected app data (sessions, keys, snippets, passwords, settings) into one compressed
 * archive for sharing, and unpacks such an archive back into the app. Export copies each selected
 * section into its own file under a private root directory, then exportAll bundles those files
 * with an MD5 tag per section into the "all" file and compresses it to "zip". Import has two
 * stages: importData takes a picked file as the zip, decompresses it, splits it into section files
 * and checks their hashes; importDataFiles later copies the chosen sections into their live stores
 * on a worker thread. Results go into the static errorCode and errorIn, which all operations
 * share, which each public entry point resets, and which callers read inside their callbacks.
 */
package com.zalneto.dataexchange;

import android.content.Context;

import com.zalneto.keymanager.KeyManager;
import com.zalneto.passwordmanager.PasswordManager;
import com.zalneto.sessionmanager.SessionManager;
import com.zalneto.terminal.DataFile;
import com.zalneto.terminal.Snippets;
import com.zalneto.terminal.Terminal;
import com.zalneto.terminalnative.FragmentSettings;
import com.zalneto.terminalnative.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

public class DataExchange {

    // Коды ошибок
    public static final int ERROR_CODE_OK = 0;
    /**
     * Values kept in errorCode; each step is gated on errorCode still being OK, so the first
     * failure is the one reported.
     */
    public static final int ERROR_CODE_WRONG_FILE_FORMAT = 1;
    public static final int ERROR_CODE_WRONG_HASH = 2;
    public static final int ERROR_CODE_COMPRESS_ERROR = 3;
    public static final int ERROR_WRITE_DATA = 4; // не удалось скопировать директорию в файл или обратно
    public static final int ERROR_READ_DATA = 5;

    // Флаги для указания импортируемых/экспортируемых данных
    public static final int FLAG_SESSIONS = 1;
    /**
     * Distinct bit values, ORed both into the dataTypes selection and into errorIn; for example
     * sessions plus passwords gives 1 | 4 = 5.
     */
    public static final int FLAG_KEYS = 2;
    public static final int FLAG_PASSWORDS = 4;
    public static final int FLAG_SNIPPETS = 8;
    public static final int FLAG_SETTINGS = 16;

    /**
     * Entry names under the root directory; importAll also passes the section names to
     * readDataForFile as record names, and "<name>Hash" forms the hash tags, so renaming one
     * changes the archive format.
     */
    private static final String sessionsDir = "sessionsTempDir";
    private static final String sessionsFile = "sessions";
    private static final String keysFile = "keys";
    private static final String passwdFile = "passwd";
    private static final String snippetsFile = "snippets";
    private static final String settingsFile = "settings";
    private static final String allFile = "all";
    private static final String zipFile = "zip";
    private static final String dataExchangePath = "dataexchange";

    private static final String hash = "Hash";

    /**
     * Shared by export and both import stages; reset at the start of exportData, importDataFiles
     * and importData, and read by callers only after their callback fires.
     */
    private static int errorCode = ERROR_CODE_OK;
    private static int errorIn = 0;

    public static int getErrorCode() {
        return errorCode;
    }

    public static int getErrorIn() {
        return errorIn;
    }

    // очистить директорию
    private static void clearDir(String _dir) {
        // Deletes only the direct entries of the directory; File.delete does not remove a
        // non-empty subdirectory.
        File dir = new File(_dir);

        String items[] = dir.list();

        for (int i = 0; i < items.length; i++) {
            String file = _dir + "/" + items[i];
            new File(file).delete();
        }
    }

    // получить полный путь к файлу импорта/экспорта
    public static String getExportFilePath(Context context) {
        // Same path as getZipFile for the root, so the next export or import overwrites this file.
        return getRootDir(context) + "/" + zipFile;
    }

    private static String getRootDir(Context context) {
        // Context.getDir creates the private directory when it is missing, so callers never check
        // for it.
        return context.getDir(dataExchangePath, Context.MODE_PRIVATE).getAbsolutePath();
    }

    private static String getSessionsDir(String _rootDir) {
        return _rootDir + "/" + sessionsDir;
    }

    private static String getSessionsFile(String _rootDir) {
        return _rootDir + "/" + sessionsFile;
    }

    private static String getKeysFile(String _rootDir) {
        return _rootDir + "/" + keysFile;
    }

    private static String getPasswdFile(String _rootDir) {
        return _rootDir + "/" + passwdFile;
    }

    private static String getSnippetsFile(String _rootDir) {
        return _rootDir + "/" + snippetsFile;
    }

    private static String getSettingsFile(String _rootDir) {
        return _rootDir + "/" + settingsFile;
    }

    private static String getAllFile(String _rootDir) {
        return _rootDir + "/" + allFile;
    }

    private static String getZipFile(String _rootDir) {
        return _rootDir + "/" + zipFile;
    }


    // очистить директории, создать директорию sessionsTempDir
    private static void clearDataExchangeDirs(String rootDir) {

        // директория sessionsTempDir
        String sessDir = getSessionsDir(rootDir);

        // Created first so that clearDir lists an existing directory; mkdir just returns false
        // when it is already there.
        new File(sessDir).mkdir();

        clearDir(sessDir);

        // файлы
        new File(getSessionsFile(rootDir)).delete();
        // Deleting every section file makes the containsX checks reflect only the current
        // operation, since exportAll and updateViews treat a file's presence as "this section is
        // included".
        new File(getKeysFile(rootDir)).delete();
        new File(getPasswdFile(rootDir)).delete();
        new File(getSnippetsFile(rootDir)).delete();
        new File(getSettingsFile(rootDir)).delete();
        new File(getAllFile(rootDir)).delete();
        new File(getZipFile(rootDir)).delete();
    }


    // скопировать файл
    private static boolean copyFile(String fromPath, String toPath) {
        try {
            // Overwrites an existing target; any exception, such as a missing source or an I/O
            // error, turns into false.
            Files.copy(new File(fromPath).toPath(), new File(toPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    // Экспортировать директорию / файл в файл
    private static boolean exportFiles(String toFile, String fromDir) {
        // Writes each entry of fromDir as one record in toFile and stops at the first non-zero
        // result; free runs whether or not a write failed.
        DataFile dataFile = new DataFile();
        dataFile.open(toFile);

        String items[] = new File(fromDir).list();

        boolean ok = true;

        for (int i = 0; i < items.length; i++) {
            if (dataFile.writeDataForFile(fromDir + "/" + items[i]) != 0) {
                ok = false;
                break;
            }
        }

        dataFile.free();

        return ok;
    }

    // Импортировать файл в директорию / файл
    private static boolean importFiles(String fromFile, String toDir) {
        // One readDataForFile call writes all records of the file into toDir; any non-zero result
        // counts as failure.
        DataFile dataFile = new DataFile();
        dataFile.open(fromFile);

        int err = dataFile.readDataForFile(toDir);

        dataFile.free();

        return err == 0;
    }

    // Экспортировать "all" 
    private static void exportAll(String rootDir, Context context) {
        // A section is bundled only if its file exists in the root, which after
        // clearDataExchangeDirs means exportData produced it in this run.
        DataFile dataFileAll = new DataFile();
        dataFileAll.open(getAllFile(rootDir));

        ArrayList<String> tags = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();

        if (errorCode == ERROR_CODE_OK && containsSessions(context)) {
            tags.add("sessions" + hash);
            // The MD5 is taken from the section file before its record is written, and importAll
            // later compares it with the MD5 of the unpacked file.
            values.add(Terminal.calcMD5ForFile(getSessionsFile(rootDir)));

            if (dataFileAll.writeDataForFile(getSessionsFile(rootDir)) != 0) {
                errorCode = ERROR_WRITE_DATA;
                errorIn |= FLAG_SESSIONS;
            }
        }

        if (errorCode == ERROR_CODE_OK && containsKeys(context)) {
            tags.add("keys" + hash);
            values.add(Terminal.calcMD5ForFile(getKeysFile(rootDir)));

            if (dataFileAll.writeDataForFile(getKeysFile(rootDir)) != 0) {
                errorCode = ERROR_WRITE_DATA;
                errorIn |= FLAG_KEYS;
            }
        }

        if (errorCode == ERROR_CODE_OK && containsPasswds(context)) {
            tags.add("passwd" + hash);
            values.add(Terminal.calcMD5ForFile(getPasswdFile(rootDir)));

            if (dataFileAll.writeDataForFile(getPasswdFile(rootDir)) != 0) {
                errorCode = ERROR_WRITE_DATA;
                errorIn |= FLAG_PASSWORDS;
            }
        }

        if (errorCode == ERROR_CODE_OK && containsSnippets(context)) {
            tags.add("snippets" + hash);
            values.add(Terminal.calcMD5ForFile(getSnippetsFile(rootDir)));

            if (dataFileAll.writeDataForFile(getSnippetsFile(rootDir)) != 0) {
                errorCode = ERROR_WRITE_DATA;
                errorIn |= FLAG_SNIPPETS;
            }
        }

        if (errorCode == ERROR_CODE_OK && containsSettings(context)) {
            tags.add("settings" + hash);
            values.add(Terminal.calcMD5ForFile(getSettingsFile(rootDir)));

            if (dataFileAll.writeDataForFile(getSettingsFile(rootDir)) != 0) {
                errorCode = ERROR_WRITE_DATA;
                errorIn |= FLAG_SETTINGS;
            }
        }

        // The tag block follows all section records; tags and values are parallel arrays in the
        // same order, such as "sessionsHash" with its MD5. This failure is not tied to one
        // section, so errorIn is cleared.
        if (errorCode == ERROR_CODE_OK && dataFileAll.write(
                tags.toArray(new String[tags.size()]),
                values.toArray(new String[values.size()]))
                != 0) {
            errorCode = ERROR_WRITE_DATA;
            errorIn = 0;
        }

        // The all file is released before compressFile reads it.
        dataFileAll.free();

        // The result lands at the path getExportFilePath returns, which the export screen shares.
        if (errorCode == ERROR_CODE_OK && Terminal.compressFile(getAllFile(rootDir), getZipFile(rootDir))
                != 0) {
            errorCode = ERROR_CODE_COMPRESS_ERROR;
        }
    }


    // Экспортировать данные
    public static void exportData(Context context, Runnable callbackExportDone, int dataTypes) {
        errorCode = ERROR_CODE_OK;
        errorIn = 0;

        String rootDir = getRootDir(context);

        // очистить директории, создать директорию sessionsTempDir
        clearDataExchangeDirs(rootDir);

        // sessions
        if (errorCode == ERROR_CODE_OK &&
                (dataTypes & FLAG_SESSIONS) == FLAG_SESSIONS &&
                !exportFiles(getSessionsFile(rootDir),
                        SessionManager.getDir())) {
            // Each section runs only while no earlier one failed, so on export errorIn holds at
            // most one flag.
            errorCode = ERROR_WRITE_DATA;
            errorIn |= FLAG_SESSIONS;
        }

        // keys
        if (errorCode == ERROR_CODE_OK &&
                (dataTypes & FLAG_KEYS) == FLAG_KEYS &&
                !exportFiles(getKeysFile(rootDir),
                        KeyManager.getKeysDir())) {
            errorCode = ERROR_WRITE_DATA;
            errorIn |= FLAG_KEYS;
        }

        // snippets
        if (errorCode == ERROR_CODE_OK &&
                (dataTypes & FLAG_SNIPPETS) == FLAG_SNIPPETS &&
                !exportFiles(getSnippetsFile(rootDir),
                        Snippets.getDirectory())) {
            errorCode = ERROR_WRITE_DATA;
            errorIn |= FLAG_SNIPPETS;
        }

        // passwd, when the password manager has a store (one is written once a password is saved)
        if (errorCode == ERROR_CODE_OK &&
                (dataTypes & FLAG_PASSWORDS) == FLAG_PASSWORDS &&
                new File(PasswordManager.getPasswdPath()).exists() &&
                !copyFile(PasswordManager.getPasswdPath(), getPasswdFile(rootDir))) {
            errorCode = ERROR_WRITE_DATA;
            errorIn |= FLAG_PASSWORDS;
        }

        // settings
        if (errorCode == ERROR_CODE_OK &&
                (dataTypes & FLAG_SETTINGS) == FLAG_SETTINGS) {
            // No failure is recorded for settings here; whether the settings file exists alone
            // decides if exportAll bundles it.
            FragmentSettings.getDataFile(getSettingsFile(rootDir),
                    FragmentSettings.getSharedPreferences(context));
        }

        // all
        exportAll(rootDir, context);

        // Export runs fully on the calling thread, so this callback also runs there, unlike the
        // import callback.
        callbackExportDone.run();
    }


    // проверить есть ли сессии в директории
    public static boolean containsSessions(Context context) {
        // Tests only the unpacked or exported file in the root directory, not the live store of
        // the section.
        return new File(getSessionsFile(getRootDir(context))).exists();
    }

    // проверить есть ли ключи в директории
    public static boolean containsKeys(Context context) {
        return new File(getKeysFile(getRootDir(context))).exists();
    }

    // проверить есть ли пароли в директории
    public static boolean containsPasswds(Context context) {
        return new File(getPasswdFile(getRootDir(context))).exists();
    }

    // проверить есть ли сниппеты в директории
    public static boolean containsSnippets(Context context) {
        return new File(getSnippetsFile(getRootDir(context))).exists();
    }

    // проверить есть ли настройки в директории
    public static boolean containsSettings(Context context) {
        return new File(getSettingsFile(getRootDir(context))).exists();
    }


    // Импортировать "all"
    private static void importAll(String rootDir) {
        // On a failed decompression no section file is written and errorIn stays 0.
        if (Terminal.decompressFile(getZipFile(rootDir), getAllFile(rootDir))
                != 0) {
            errorCode = ERROR_CODE_COMPRESS_ERROR;

            return;
        }

        DataFile dataFileAll = new DataFile();
        dataFileAll.open(getAllFile(rootDir));

        // All hash tags are read before any record is extracted.
        String sessionsHash = dataFileAll.getDataForTag("sessions" + hash);
        String keysHash = dataFileAll.getDataForTag("keys" + hash);
        String passwdHash = dataFileAll.getDataForTag("passwd" + hash);
        String snippetsHash = dataFileAll.getDataForTag("snippets" + hash);
        String settingsHash = dataFileAll.getDataForTag("settings" + hash);

        // Extracts the record with the given name into rootDir; all five are attempted whatever
        // was exported.
        int errSession = dataFileAll.readDataForFile(rootDir, sessionsFile);
        int errKeys = dataFileAll.readDataForFile(rootDir, keysFile);
        int errPasswd = dataFileAll.readDataForFile(rootDir, passwdFile);
        int errSnippets = dataFileAll.readDataForFile(rootDir, snippetsFile);
        int errSettings = dataFileAll.readDataForFile(rootDir, settingsFile);

        dataFileAll.free();

        // A format failure can flag several sections at once, because every extraction above has
        // already run.
        if (errSession != 0 ||
                errKeys != 0 ||
                errPasswd != 0 ||
                errSnippets != 0 ||
                errSettings != 0) {
            errorCode = ERROR_CODE_WRONG_FILE_FORMAT;

            if (errSession != 0) {
                errorIn |= FLAG_SESSIONS;
            }
            if (errKeys != 0) {
                errorIn |= FLAG_KEYS;
            }
            if (errPasswd != 0) {
                errorIn |= FLAG_PASSWORDS;
            }
            if (errSnippets != 0) {
                errorIn |= FLAG_SNIPPETS;
            }
            if (errSettings != 0) {
                errorIn |= FLAG_SETTINGS;
            }
        }
        // Hashes are checked only when every extraction succeeded, a section with an empty stored
        // hash is not checked, and checking stops at the first mismatch. If sessions match but
        // keys do not, errorCode becomes 2 and errorIn 2.
        if (errorCode == ERROR_CODE_OK && !sessionsHash.isEmpty() &&
                !sessionsHash.equals(Terminal.calcMD5ForFile(getSessionsFile(rootDir)))) {
            errorCode = ERROR_CODE_WRONG_HASH;
            errorIn |= FLAG_SESSIONS;
        }
        if (errorCode == ERROR_CODE_OK && !keysHash.isEmpty() &&
                !keysHash.equals(Terminal.calcMD5ForFile(getKeysFile(rootDir)))) {
            errorCode = ERROR_CODE_WRONG_HASH;
            errorIn |= FLAG_KEYS;
        }
        if (errorCode == ERROR_CODE_OK && !passwdHash.isEmpty() &&
                !passwdHash.equals(Terminal.calcMD5ForFile(getPasswdFile(rootDir)))) {
            errorCode = ERROR_CODE_WRONG_HASH;
            errorIn |= FLAG_PASSWORDS;
        }
        if (errorCode == ERROR_CODE_OK && !snippetsHash.isEmpty() &&
                !snippetsHash.equals(Terminal.calcMD5ForFile(getSnippetsFile(rootDir)))) {
            errorCode = ERROR_CODE_WRONG_HASH;
            errorIn |= FLAG_SNIPPETS;
        }
        if (errorCode == ERROR_CODE_OK && !settingsHash.isEmpty() &&
                !settingsHash.equals(Terminal.calcMD5ForFile(getSettingsFile(rootDir)))) {
            errorCode = ERROR_CODE_WRONG_HASH;
            errorIn |= FLAG_SETTINGS;
        }
    }

    // Импортировать данные из директории, уведомить Callback
    public static void importDataFiles(Context context, Runnable callbackImportDone, int dataTypes) {
        // Reset on the calling thread before the worker starts, so the previous operation's error
        // never leaks into this one.
        errorCode = ERROR_CODE_OK;
        errorIn = 0;

        // The copy runs on a new thread and the callback runs on that thread, which is why the
        // export screen posts its UI work through postUI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A section is copied only if it is selected in dataTypes and its file was
                // unpacked by an earlier importData.
                String rootDir = getRootDir(context);

                // sessions                
                if (errorCode == ERROR_CODE_OK &&
                        (dataTypes & FLAG_SESSIONS) == FLAG_SESSIONS && containsSessions(context) &&
                        !importFiles(getSessionsFile(rootDir),
                                SessionManager.getDir())) {
                    errorCode = ERROR_WRITE_DATA;
                    errorIn |= FLAG_SESSIONS;
                }

                // keys
                if (errorCode == ERROR_CODE_OK &&
                        (dataTypes & FLAG_KEYS) == FLAG_KEYS && containsKeys(context) &&
                        !importFiles(getKeysFile(rootDir),
                                KeyManager.getKeysDir())) {
                    errorCode = ERROR_WRITE_DATA;
                    errorIn |= FLAG_KEYS;
                }

                // snippets                
                if (errorCode == ERROR_CODE_OK &&
                        (dataTypes & FLAG_SNIPPETS) == FLAG_SNIPPETS && containsSnippets(context) &&
                        !importFiles(getSnippetsFile(rootDir),
                                Snippets.getDirectory())) {
                    errorCode = ERROR_WRITE_DATA;
                    errorIn |= FLAG_SNIPPETS;
                }

                // passwd                
                if (errorCode == ERROR_CODE_OK &&
                        (dataTypes & FLAG_PASSWORDS) == FLAG_PASSWORDS && containsPasswds(context) &&
                        PasswordManager.importPasswordFile(getPasswdFile(rootDir), true) < 0) {
                    // A negative result from importPasswordFile counts as failure.
                    errorCode = ERROR_WRITE_DATA;
                    errorIn |= FLAG_PASSWORDS;
                }

                // settings
                if (errorCode == ERROR_CODE_OK &&
                        (dataTypes & FLAG_SETTINGS) == FLAG_SETTINGS && containsSettings(context)) {
                    // Writes the unpacked settings into the shared preferences; no failure is
                    // recorded for this step.
                    FragmentSettings.setFromDataFile(getSettingsFile(rootDir),
                            FragmentSettings.getSharedPreferences(context));
                }

                callbackImportDone.run();
            }
        }).start();
    }


    // Импортировать данные, уведомить Callback
    public static void importData(MainActivity mainActivity, Runnable callbackImportDone) {
        errorCode = ERROR_CODE_OK;
        errorIn = 0;

        final String rootDir = getRootDir(mainActivity);

        // очистить директории, создать директорию sessionsTempDir
        clearDataExchangeDirs(rootDir);

        mainActivity.importFile(rootDir, new MainActivity.OnFileImportListener() {
            @Override
            public void onFileImport(String filePath) {
                // Moving the picked file to the zip path puts it where importAll decompresses
                // from.
                new File(filePath).renameTo(new File(getZipFile(rootDir)));

                importAll(rootDir);

                // Runs whatever importAll reported; the caller reads errorCode and errorIn to tell
                // success from failure.
                callbackImportDone.run();
            }
        });
    }

}
