/*
 * Declares the app's static native entry points, loaded from the Terminal library when the class
 * is first initialized. The calls fall into groups for key generation and export, the password
 * manager, file utilities, terminal sessions and data files. Session and data-file calls take a
 * long handle returned by sessionInit or dataFileInit. Wrapper classes such as TerminalSession and
 * DataFile hold that handle and forward each of their methods to the matching call here. Objects
 * passed to the set-listener calls receive callbacks from the native side.
 */
package com.zalneto.terminal;

import com.zalneto.keymanager.KeyManagerEntropyListener;
import com.zalneto.passwordmanager.PasswordManagerListener;

public class Terminal {
    static {
        // This runs in the static initializer, so if the library cannot be loaded, the first use
        // of Terminal fails with UnsatisfiedLinkError and later uses fail with
        // NoClassDefFoundError.
        System.loadLibrary("Terminal");
    }

    /**
     * Key manager group; each key is addressed by the path of its file.
     */
    public static native void keyManagerInit();
    public static native void keyManagerDestroy();
    public static native void keyManagerSetEntropyListener(KeyManagerEntropyListener listener);
    /**
     * Only the RSA form takes an exponent, and the ED form takes no bit size.
     */
    public static native int keyManagerGenerateRSA(String keyPath, String passphrase, String comment, int bits, int exponent);
    public static native int keyManagerGenerateDSA(String keyPath, String passphrase, String comment, int bits);
    public static native int keyManagerGenerateEC(String keyPath, String passphrase, String comment, int bits);
    public static native int keyManagerGenerateED(String keyPath, String passphrase, String comment);
    public static native int exportPublicKey(String keyPath, String outPath);

    /**
     * Password manager group; passwordManagerInit receives the path of its password file.
     */
    public static native void passwordManagerInit(String storePath);
    public static native void passwordManagerDestroy();
    public static native int passwordManagerImportPasswordFile(String filePath, boolean replaceExisting);
    public static native void passwordManagerSetEnabled(boolean enabled);
    public static native void passwordManagerChangeMasterPass();
    public static native void passwordManagerChangeMasterKey();
    public static native void passwordManagerDeleteHostPassword(String client, String profileName);
    public static native void passwordManagerDeleteKeyPassword(String client, String keyName);
    public static native void passwordManagerSetPassword(String target, String password);
    public static native void passwordManagerSetListener(PasswordManagerListener listener);

    public static native String calcMD5ForFile(String path);
    public static native int compressFile(String inputPath, String outputPath);
    public static native int decompressFile(String compressedPath, String outputPath);
    /**
     * Strings.set calls this with one of its IDs and the text for it.
     */
    public static native void stringSetAppString(int id, String string);
    /**
     * Returns the handle that is later passed as nativeClass to every session call;
     * TerminalSession defines TYPE_TELNET, TYPE_SSH and TYPE_LOCAL as 0, 1 and 2 for sessionType.
     */
    public static native long sessionInit(final int sessionType);
    public static native void sessionSetListener(long nativeClass, SessionListener listener);
    public static native void sessionSetUserListener(long nativeClass, UserListener listener);
    /**
     * TerminalSession.free runs this on a separate thread rather than on the caller's thread.
     */
    public static native void sessionDestroy(long nativeClass);
    public static native void sessionSetWindowSize(long nativeClass, final int width, final int height);
    public static native void sessionSetMaxWindowSize(long nativeClass, final int width, final int height);
    public static native boolean sessionIsTerminalWindowConfigured(long nativeClass);
    public static native void sessionWaitFor(long nativeClass);
    public static native boolean sessionIsClientTelnetMode(long nativeClass);
    public static native boolean sessionIsClientConnected(long nativeClass);
    public static native boolean sessionIsNeedInvalidate(long nativeClass);
    public static native void sessionFillViewBuffer(long nativeClass, byte[] buffer);
    public static native int sessionGetSessionText(long nativeClass, String path, int maxLines);
    public static native void sessionSetHistoryLimit(long nativeClass, int limit);
    public static native void sessionSetTerminalType(long nativeClass, String newVal);
    public static native int sessionGetCursorX(long nativeClass);
    public static native int sessionGetCursorY(long nativeClass);
    /**
     * length gives how many bytes of the array apply; TerminalSession's string form passes the
     * full length of String.getBytes output, encoded in the platform default charset.
     */
    public static native void sessionClientInput(long nativeClass, byte[] bytes, int length);
    public static native void sessionCloseConnection(long nativeClass);
    public static native boolean sessionScrollUp(long nativeClass);
    public static native boolean sessionScrollDown(long nativeClass);
    public static native void sessionScrollToBottom(long nativeClass);
    public static native void sessionSetHost(long nativeClass, String newVal);
    public static native void sessionSetProfileName(long nativeClass, String newVal);
    public static native void sessionSetPort(long nativeClass, int newVal);
    public static native void sessionSetUseCompression(long nativeClass, boolean newVal);
    public static native void sessionSetKnownHostsFile(long nativeClass, String newVal);
    public static native void sessionSetUsername(long nativeClass, String newVal);
    public static native void sessionSetPublicKey(long nativeClass, String newVal);
    public static native void sessionAddEnv(long nativeClass, String key, String value);
    /**
     * TerminalSession.connect sets connectionProceed to true before this call and back to false
     * after it returns.
     */
    public static native void sessionConnect(long nativeClass);
    public static native String sessionGetTitle(long nativeClass);

    /**
     * Data-file group: the handle from dataFileInit goes to the other calls and is released by
     * dataFileDestroy, which DataFile.free calls once and then replaces the handle with -1.
     */
    public static native long dataFileInit();
    public static native void dataFileDestroy(long nativeClass);
    public static native int dataFileOpen(long nativeClass, String path);
    public static native String dataFileGetDataForTag(long nativeClass, String tag);
    public static native int dataFileWrite(long nativeClass, String[] tags, String[] values);
    public static native int dataFileWriteDataForFile(long nativeClass, String filePath);
    public static native int dataFileReadDataForFile(long nativeClass, String dirPath);
    public static native int dataFileReadDataForFileTag(long nativeClass, String dirPath, String fileName);
}
