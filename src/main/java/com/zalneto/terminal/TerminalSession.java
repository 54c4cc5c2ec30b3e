package com.zalneto.terminal;

import java.util.ArrayList;

/**
 * Класс терминальной сессии.
 * Содержит информация о сессии: состояние окна и буфера.
 */
public class TerminalSession implements SessionListener {
    public static final int TYPE_TELNET = 0, TYPE_SSH = 1, TYPE_LOCAL = 2;
    /**
     * Native handle, which is -1 after free().
     */
    private long cppClass;
    /**
     * Guards the listener list so adds and removes do not overlap with event dispatch.
     */
    private Object lock;
    private boolean connectionProceed;
    private boolean isConnectedUi;
    private ArrayList<SessionListener> listeners;

    public TerminalSession(int sessionType) {
        listeners = new ArrayList<SessionListener>();
        lock = new Object();

        connectionProceed = false;
        isConnectedUi = false;

        // This object registers as the native listener, so native events arrive here first and are
        // then passed on to the listeners list.
        cppClass = Terminal.sessionInit(sessionType);
        // установка слушателей событий
        Terminal.sessionSetListener(cppClass, this);
    }

    // выполняется ли сейчас установка соединения
    public boolean isConnectionProceed() {
        return connectionProceed;
    }

    // подключен ли клиент с точки зрения UI
    public boolean isClientConnectedUI() {
        return isConnectedUi;
    }

    // установка слушателей событий
    public void addListener(SessionListener listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    public void setUserListener(UserListener listener) {
        Terminal.sessionSetUserListener(cppClass, listener);
    }

    // удаление слушателей событий
    public void removeListener(SessionListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    // из слушателя сессии
    // вызывается при установке соединения
    @Override
    public void onConnect() {
        // The flag is set before the listeners run, so a listener that reads isClientConnectedUI()
        // already sees true.
        isConnectedUi = true;
        synchronized (lock) {
            // Listeners are called while the lock is held. A listener must not call addListener or
            // removeListener from inside a callback, because the same thread re-enters the lock
            // and changing the list during iteration throws ConcurrentModificationException.
            for (SessionListener listener : listeners)
                listener.onConnect();
        }
    }

    @Override
    public void onDisconnect() {
        isConnectedUi = false;
        synchronized (lock) {
            for (SessionListener listener : listeners)
                listener.onDisconnect();
        }
    }

    @Override
    public void onTitleChanged(String newTitle) {
        synchronized (lock) {
            for (SessionListener listener : listeners)
                listener.onTitleChanged(newTitle);
        }
    }

    // нативная сессия уничтожается в отдельном потоке
    public void free() {
        // The handle is cleared immediately, so a second call does nothing and only one destroyer
        // thread is started.
        if (cppClass != -1) {
            new SessionDestroyer(cppClass).start();
            cppClass = -1;
        }
    }

    private static class SessionDestroyer extends Thread {
        /**
         * Keeps its own copy of the handle, because the session field is already -1 by the time
         * run() executes.
         */
        private long cppClass;

        public SessionDestroyer(long nativeClass) {
            cppClass = nativeClass;
        }

        @Override
        public void run() {
            Terminal.sessionDestroy(cppClass);
        }
    }

    @Override
    protected void finalize() {
        free();
    }

    public void setWindowSize(final int width, final int height) {
        Terminal.sessionSetWindowSize(cppClass, width, height);
    }

    // установка максимального размера окна
    public void setMaxWindowSize(final int width, final int height) {
        Terminal.sessionSetMaxWindowSize(cppClass, width, height);
    }

    // true, если окно сконфигурировано, false - в ином случае
    public boolean isTerminalWindowConfigured() {
        return Terminal.sessionIsTerminalWindowConfigured(cppClass);
    }

    // ожидание завершения работы клиента
    public void waitFor() {
        Terminal.sessionWaitFor(cppClass);
    }

    // режим работы клиента
    public boolean isClientTelnetMode() { return Terminal.sessionIsClientTelnetMode(cppClass); }

    // true, если клиент находится в состоянии соединения, false - в ином случае
    public boolean isClientConnected() {
        return Terminal.sessionIsClientConnected(cppClass);
    }

    // true, если буфер требует отрисовки, false - в ином случае
    public boolean isNeedInvalidate() {
        return Terminal.sessionIsNeedInvalidate(cppClass);
    }

    // заполнение видимой части буфера
    public void fillViewBuffer(byte[] bytes) {
        Terminal.sessionFillViewBuffer(cppClass, bytes);
    }

    /**
     * The one-argument form passes 0 as maxLines.
     */
    public int getSessionText(String path, int maxLines) {
        return Terminal.sessionGetSessionText(cppClass, path, maxLines);
    }

    public int getSessionText(String path) {
        return getSessionText(path, 0);
    }

    // установка размера истории
    public void setHistoryLimit(int val) {
        Terminal.sessionSetHistoryLimit(cppClass, val);
    }

    // установка типа терминала
    public void setTerminalType(String val) {
        Terminal.sessionSetTerminalType(cppClass, val);
    }

    // получение X и Y координат курсора
    public int getCursorX() {
        return Terminal.sessionGetCursorX(cppClass);
    }

    public int getCursorY() {
        return Terminal.sessionGetCursorY(cppClass);
    }

    // передача серверу данных
    public void clientInput(byte[] bytes, int length) {
        Terminal.sessionClientInput(cppClass, bytes, length);
    }

    public void clientInput(String val) {
        // Uses the platform default charset, which is UTF-8 on Android, so a non-ASCII character
        // can become several bytes.
        byte[] bytes = val.getBytes();
        clientInput(bytes, bytes.length);
    }

    // разрыв соединения
    public void closeConnection() {
        Terminal.sessionCloseConnection(cppClass);
    }

    // прокрутка экрана вверх
    public boolean scrollUp() {
        return Terminal.sessionScrollUp(cppClass);
    }

    // прокрутка экрана вниз
    public boolean scrollDown() {
        return Terminal.sessionScrollDown(cppClass);
    }

    // прокрутка экрана в самый низ
    public void scrollToBottom() {
        Terminal.sessionScrollToBottom(cppClass);
    }

    // параметры клиента
    public void setHost(String val) {
        Terminal.sessionSetHost(cppClass, val);
    }

    public void setProfileName(String val) {
        Terminal.sessionSetProfileName(cppClass, val);
    }

    public void setPort(int val) {
        Terminal.sessionSetPort(cppClass, val);
    }

    public void setUseCompression(boolean val) {
        Terminal.sessionSetUseCompression(cppClass, val);
    }

    public void setKnownHostsFile(String val) {
        Terminal.sessionSetKnownHostsFile(cppClass, val);
    }

    public void setUsername(String val) {
        Terminal.sessionSetUsername(cppClass, val);
    }

    public void setPublicKey(String val) {
        Terminal.sessionSetPublicKey(cppClass, val);
    }

    public void addEnv(String key, String value) {
        Terminal.sessionAddEnv(cppClass, key, value);
    }

    public void connect() {
        // The flag is true only while the native connect call is running.
        connectionProceed = true;
        Terminal.sessionConnect(cppClass);
        connectionProceed = false;
    }

    // получение текущего заголовка сессии
    public String getTitle() {
        return Terminal.sessionGetTitle(cppClass);
    }
}
