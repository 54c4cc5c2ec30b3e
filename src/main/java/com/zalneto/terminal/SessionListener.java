package com.zalneto.terminal;

/**
 * Слушатель соединения.
 */
public interface SessionListener {
    /**
     * Вызывается сессией при установке соединения.
     */
    void onConnect();

    /**
     * Вызывается сессией при разрыве соединения.
     */
    void onDisconnect();

    /**
     * Вызывается сессией при изменении заголовка.
     *
     * @param title Новый заголовок
     */
    void onTitleChanged(String title);
}
