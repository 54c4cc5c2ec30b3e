// Session group of Terminal's native methods: the session object, its thread and listeners.
#include "session.h"

#include <cerrno>
#include <cstdio>
#include <cstring>
#include <fcntl.h>
#include <poll.h>
#include <unistd.h>

static TransportFactory factories[3];

bool registerTransport(int type, TransportFactory factory) {
    if (type >= 0 && type < 3) factories[type] = factory;
    return true;
}

// A Java string from UTF-8 (NewStringUTF wants modified UTF-8, which differs above U+FFFF).
static jstring toJava(JNIEnv *env, const std::string &s) {
    std::u16string out;
    for (size_t i = 0; i < s.size();) {
        unsigned char b = s[i];
        uint32_t c;
        int n = b < 0x80 ? 0 : b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : b >= 0xC0 ? 1 : -1;
        if (n < 0 || i + n >= s.size()) {
            c = 0xFFFD;
            i++;
        } else {
            c = n == 0 ? b : b & (0x3F >> n);
            for (int k = 1; k <= n; k++) c = (c << 6) | (s[i + k] & 0x3F);
            i += n + 1;
        }
        if (c >= 0x10000) {
            out += (char16_t) (0xD800 + ((c - 0x10000) >> 10));
            out += (char16_t) (0xDC00 + (c & 0x3FF));
        } else {
            out += (char16_t) c;
        }
    }
    return env->NewString((const jchar *) out.data(), (jsize) out.size());
}

Session::Session(int type) : type(type) {
    if (pipe(wakePipe) == 0) {
        fcntl(wakePipe[0], F_SETFD, FD_CLOEXEC);
        fcntl(wakePipe[1], F_SETFD, FD_CLOEXEC);
    }
}

Session::~Session() {
    closeConnection();
    if (thread.joinable()) thread.join();
    delete transport;
    close(wakePipe[0]);
    close(wakePipe[1]);
    bool attached;
    JNIEnv *env = attachThread(&attached);
    if (listener != nullptr) env->DeleteGlobalRef(listener);
    if (userListener != nullptr) env->DeleteGlobalRef(userListener);
    if (attached) g_vm->DetachCurrentThread();
}

void Session::setListener(JNIEnv *env, jobject l) {
    std::lock_guard<std::mutex> guard(listenerLock);
    if (listener != nullptr) env->DeleteGlobalRef(listener);
    listener = l == nullptr ? nullptr : env->NewGlobalRef(l);
}

void Session::setUserListener(JNIEnv *env, jobject l) {
    std::lock_guard<std::mutex> guard(listenerLock);
    if (userListener != nullptr) env->DeleteGlobalRef(userListener);
    userListener = l == nullptr ? nullptr : env->NewGlobalRef(l);
}

void Session::connect() {
    {
        std::lock_guard<std::mutex> guard(stateLock);
        if (started) return;
        started = running = true;
    }
    TransportFactory factory = type >= 0 && type < 3 ? factories[type] : nullptr;
    transport = factory != nullptr ? factory(*this) : nullptr;
    thread = std::thread(&Session::threadMain, this);
    std::unique_lock<std::mutex> guard(stateLock);
    stateChanged.wait(guard, [this] { return connectDone; });
}

void Session::threadMain() {
    bool attached;
    attachThread(&attached);
    bool ok = false;
    if (transport == nullptr)
        print(appString(TERMINAL_CLIENT_CONNECTION_CLOSED));
    else if (!stopping)
        ok = transport->open();
    if (ok) {
        isConnected = true;
        callListener("onConnect", nullptr);
    }
    {
        std::lock_guard<std::mutex> guard(stateLock);
        connectDone = true;
    }
    stateChanged.notify_all();
    if (ok) {
        transport->run();
        {
            std::lock_guard<std::recursive_mutex> guard(ioMutex);
            isConnected = false;
        }
        print(appString(TERMINAL_CLIENT_CONNECTION_CLOSED));
    }
    if (transport != nullptr) transport->shutdown();
    callListener("onDisconnect", nullptr);
    {
        std::lock_guard<std::mutex> guard(stateLock);
        running = false;
    }
    stateChanged.notify_all();
    if (attached) g_vm->DetachCurrentThread();
}

void Session::closeConnection() {
    if (stopping.exchange(true)) return;
    char c = 0;
    if (write(wakePipe[1], &c, 1) < 0) {}
}

void Session::waitFor() {
    std::unique_lock<std::mutex> guard(stateLock);
    stateChanged.wait(guard, [this] { return !running; });
}

bool Session::waitEvents(int fd, short events, int timeoutMs) {
    struct pollfd fds[2] = {{fd, events, 0}, {wakePipe[0], POLLIN, 0}};
    for (;;) {
        int r = poll(fds, 2, timeoutMs);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0 || fds[1].revents != 0) return false;
        return fds[0].revents != 0;
    }
}

bool Session::waitReadable(int fd, int timeoutMs) {
    return waitEvents(fd, POLLIN, timeoutMs);
}

bool Session::waitWritable(int fd, int timeoutMs) {
    return waitEvents(fd, POLLOUT, timeoutMs);
}

void Session::output(const char *data, size_t len) {
    std::string reply, title;
    bool titleChanged;
    {
        std::lock_guard<std::mutex> guard(lock);
        emulator.feed(data, len);
        reply.swap(emulator.reply);
        titleChanged = emulator.titleChanged;
        emulator.titleChanged = false;
        title = emulator.title;
    }
    if (!reply.empty()) {
        std::lock_guard<std::recursive_mutex> guard(ioMutex);
        if (isConnected) transport->write(reply.data(), reply.size());
    }
    if (titleChanged) callListener("onTitleChanged", &title);
}

void Session::print(const std::string &text) {
    std::string s;
    {
        std::lock_guard<std::mutex> guard(lock);
        if (!emulator.atLineStart()) s = "\r\n";
    }
    s += text + "\r\n";
    output(s.data(), s.size());
}

void Session::input(const char *data, size_t len) {
    // Outside Telnet the view sends CR LF for Enter and BS for Backspace; a pty (local or
    // remote) wants CR, as CR LF gives a second, empty line, and DEL, its erase character, which
    // the snippets send too.
    if (type != SESSION_TELNET && len == 2 && data[0] == '\r' && data[1] == '\n') len = 1;
    if (type != SESSION_TELNET && len == 1 && data[0] == '\b') data = "\177";
    char key[3] = {'\033', 'O', len == 3 ? data[2] : '\0'};
    {
        std::lock_guard<std::mutex> guard(lock);
        emulator.scrollToBottom();
        // Cursor-key mode: the view's ESC [ A..D, H, F go as ESC O A..D, H, F (terminfo's xterm).
        if (emulator.cursorKeys && len == 3 && memcmp(data, "\033[", 2) == 0 && memchr("ABCDHF", key[2], 6))
            data = key;
    }
    std::lock_guard<std::recursive_mutex> guard(ioMutex);
    if (isConnected) transport->write(data, len);
}

void Session::windowSize(int *cols, int *rows) {
    std::lock_guard<std::mutex> guard(lock);
    *cols = emulator.width();
    *rows = emulator.height();
}

void Session::setWindowSize(int cols, int rows) {
    if (cols < 1 || rows < 1) return;
    {
        std::lock_guard<std::mutex> guard(lock);
        windowConfigured = true;
        if (cols == emulator.width() && rows == emulator.height()) return;
        emulator.resize(cols, rows);
    }
    std::lock_guard<std::recursive_mutex> guard(ioMutex);
    if (isConnected) transport->resize(cols, rows);
}

void Session::callListener(const char *method, const std::string *arg) {
    bool attached;
    JNIEnv *env = attachThread(&attached);
    jobject l;
    {
        std::lock_guard<std::mutex> guard(listenerLock);
        l = listener != nullptr ? env->NewLocalRef(listener) : nullptr;
    }
    if (l != nullptr) {
        jclass cls = env->GetObjectClass(l);
        jmethodID id = env->GetMethodID(cls, method, arg ? "(Ljava/lang/String;)V" : "()V");
        if (id != nullptr && arg != nullptr) {
            jstring s = toJava(env, *arg);
            env->CallVoidMethod(l, id, s);
            env->DeleteLocalRef(s);
        } else if (id != nullptr) {
            env->CallVoidMethod(l, id);
        }
        if (env->ExceptionCheck()) {
            env->ExceptionDescribe();
            env->ExceptionClear();
        }
        env->DeleteLocalRef(cls);
        env->DeleteLocalRef(l);
    }
    if (attached) g_vm->DetachCurrentThread();
}

jobject Session::userListenerRef(JNIEnv *env) {
    std::lock_guard<std::mutex> guard(listenerLock);
    return userListener != nullptr ? env->NewLocalRef(userListener) : nullptr;
}

bool Session::askBool(const std::string &title, const std::string &text) {
    bool attached, result = false;
    JNIEnv *env = attachThread(&attached);
    jobject l = userListenerRef(env);
    if (l != nullptr) {
        jclass cls = env->GetObjectClass(l);
        jmethodID id = env->GetMethodID(cls, "getBool", "(Ljava/lang/String;Ljava/lang/String;)Z");
        jstring t = toJava(env, title), m = toJava(env, text);
        result = env->CallBooleanMethod(l, id, t, m);
        if (env->ExceptionCheck()) {
            env->ExceptionDescribe();
            env->ExceptionClear();
            result = false;
        }
        env->DeleteLocalRef(t);
        env->DeleteLocalRef(m);
        env->DeleteLocalRef(cls);
        env->DeleteLocalRef(l);
    }
    if (attached) g_vm->DetachCurrentThread();
    return result;
}

std::string Session::askString(const std::string &title, const std::string &text) {
    bool attached;
    std::string result;
    JNIEnv *env = attachThread(&attached);
    jobject l = userListenerRef(env);
    if (l != nullptr) {
        jclass cls = env->GetObjectClass(l);
        jmethodID id = env->GetMethodID(cls, "getString",
                                        "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
        jstring t = toJava(env, title), m = toJava(env, text);
        jstring s = (jstring) env->CallObjectMethod(l, id, t, m);
        if (env->ExceptionCheck()) {
            env->ExceptionDescribe();
            env->ExceptionClear();
        } else if (s != nullptr) {
            result = fromJava(env, s);
            env->DeleteLocalRef(s);
        }
        env->DeleteLocalRef(t);
        env->DeleteLocalRef(m);
        env->DeleteLocalRef(cls);
        env->DeleteLocalRef(l);
    }
    if (attached) g_vm->DetachCurrentThread();
    return result;
}

void Session::showMsg(const std::string &title, const std::string &text) {
    bool attached, shown = false;
    JNIEnv *env = attachThread(&attached);
    jobject l = userListenerRef(env);
    if (l != nullptr) {
        jclass cls = env->GetObjectClass(l);
        jmethodID id = env->GetMethodID(cls, "showMsg", "(Ljava/lang/String;Ljava/lang/String;)V");
        if (id == nullptr) {
            env->ExceptionClear();
        } else {
            jstring t = toJava(env, title), m = toJava(env, text);
            env->CallVoidMethod(l, id, t, m);
            if (env->ExceptionCheck()) {
                env->ExceptionDescribe();
                env->ExceptionClear();
            }
            env->DeleteLocalRef(t);
            env->DeleteLocalRef(m);
            shown = true;
        }
        env->DeleteLocalRef(cls);
        env->DeleteLocalRef(l);
    }
    if (attached) g_vm->DetachCurrentThread();
    if (!shown) print(title.empty() ? text : title + ": " + text);
}

// Natives ---------------------------------------------------------------------------------------

static Session *get(jlong handle) {
    return handle == 0 || handle == -1 ? nullptr : reinterpret_cast<Session *>(handle);
}

TERMINAL_FN(jlong, sessionInit)(JNIEnv *, jclass, jint type) {
    return reinterpret_cast<jlong>(new Session(type));
}

TERMINAL_FN(void, sessionDestroy)(JNIEnv *, jclass, jlong h) {
    delete get(h);
}

TERMINAL_FN(void, sessionSetListener)(JNIEnv *env, jclass, jlong h, jobject listener) {
    if (Session *s = get(h)) s->setListener(env, listener);
}

TERMINAL_FN(void, sessionSetUserListener)(JNIEnv *env, jclass, jlong h, jobject listener) {
    if (Session *s = get(h)) s->setUserListener(env, listener);
}

TERMINAL_FN(void, sessionSetWindowSize)(JNIEnv *, jclass, jlong h, jint width, jint height) {
    if (Session *s = get(h)) s->setWindowSize(width, height);
}

TERMINAL_FN(void, sessionSetMaxWindowSize)(JNIEnv *, jclass, jlong h, jint width, jint height) {
    if (Session *s = get(h)) {
        std::lock_guard<std::mutex> guard(s->lock);
        s->maxCols = width;
        s->maxRows = height;
    }
}

TERMINAL_FN(jboolean, sessionIsTerminalWindowConfigured)(JNIEnv *, jclass, jlong h) {
    Session *s = get(h);
    if (s == nullptr) return false;
    std::lock_guard<std::mutex> guard(s->lock);
    return s->windowConfigured;
}

TERMINAL_FN(void, sessionWaitFor)(JNIEnv *, jclass, jlong h) {
    if (Session *s = get(h)) s->waitFor();
}

TERMINAL_FN(jboolean, sessionIsClientTelnetMode)(JNIEnv *, jclass, jlong h) {
    Session *s = get(h);
    return s != nullptr && s->type == SESSION_TELNET;
}

TERMINAL_FN(jboolean, sessionIsClientConnected)(JNIEnv *, jclass, jlong h) {
    Session *s = get(h);
    return s != nullptr && s->connected();
}

TERMINAL_FN(jboolean, sessionIsNeedInvalidate)(JNIEnv *, jclass, jlong h) {
    Session *s = get(h);
    if (s == nullptr) return false;
    std::lock_guard<std::mutex> guard(s->lock);
    return s->emulator.changed;
}

TERMINAL_FN(void, sessionFillViewBuffer)(JNIEnv *env, jclass, jlong h, jbyteArray buffer) {
    Session *s = get(h);
    if (s == nullptr || buffer == nullptr) return;
    jsize len = env->GetArrayLength(buffer);
    std::vector<uint8_t> cells(len);
    {
        std::lock_guard<std::mutex> guard(s->lock);
        s->emulator.fill(cells.data(), cells.size());
        s->emulator.changed = false;
    }
    env->SetByteArrayRegion(buffer, 0, len, (const jbyte *) cells.data());
}

TERMINAL_FN(jint, sessionGetSessionText)(JNIEnv *env, jclass, jlong h, jstring path, jint max) {
    Session *s = get(h);
    if (s == nullptr) return -2;
    std::string text;
    {
        std::lock_guard<std::mutex> guard(s->lock);
        if (s->emulator.text(text, max) < 0) return -1;
    }
    FILE *f = fopen(fromJava(env, path).c_str(), "w");
    if (f == nullptr) return -2;
    bool ok = fwrite(text.data(), 1, text.size(), f) == text.size();
    return fclose(f) == 0 && ok ? 0 : -2;
}

TERMINAL_FN(void, sessionSetHistoryLimit)(JNIEnv *, jclass, jlong h, jint limit) {
    if (Session *s = get(h)) {
        std::lock_guard<std::mutex> guard(s->lock);
        s->emulator.setHistoryLimit(limit);
    }
}

TERMINAL_FN(void, sessionSetTerminalType)(JNIEnv *env, jclass, jlong h, jstring value) {
    if (Session *s = get(h)) s->terminalType = fromJava(env, value);
}

TERMINAL_FN(jint, sessionGetCursorX)(JNIEnv *, jclass, jlong h) {
    Session *s = get(h);
    if (s == nullptr) return 0;
    std::lock_guard<std::mutex> guard(s->lock);
    return s->emulator.cursorX();
}

TERMINAL_FN(jint, sessionGetCursorY)(JNIEnv *, jclass, jlong h) {
    Session *s = get(h);
    if (s == nullptr) return 0;
    std::lock_guard<std::mutex> guard(s->lock);
    return s->emulator.cursorY();
}

TERMINAL_FN(void, sessionClientInput)(JNIEnv *env, jclass, jlong h, jbyteArray bytes, jint length) {
    Session *s = get(h);
    if (s == nullptr || bytes == nullptr) return;
    jsize len = std::min(length, env->GetArrayLength(bytes));
    if (len <= 0) return;
    std::vector<char> data(len);
    env->GetByteArrayRegion(bytes, 0, len, (jbyte *) data.data());
    s->input(data.data(), data.size());
}

TERMINAL_FN(void, sessionCloseConnection)(JNIEnv *, jclass, jlong h) {
    if (Session *s = get(h)) s->closeConnection();
}

TERMINAL_FN(jboolean, sessionScrollUp)(JNIEnv *, jclass, jlong h) {
    Session *s = get(h);
    if (s == nullptr) return false;
    std::lock_guard<std::mutex> guard(s->lock);
    return s->emulator.scrollUp();
}

TERMINAL_FN(jboolean, sessionScrollDown)(JNIEnv *, jclass, jlong h) {
    Session *s = get(h);
    if (s == nullptr) return false;
    std::lock_guard<std::mutex> guard(s->lock);
    return s->emulator.scrollDown();
}

TERMINAL_FN(void, sessionScrollToBottom)(JNIEnv *, jclass, jlong h) {
    if (Session *s = get(h)) {
        std::lock_guard<std::mutex> guard(s->lock);
        s->emulator.scrollToBottom();
        s->emulator.changed = true;
    }
}

TERMINAL_FN(void, sessionSetHost)(JNIEnv *env, jclass, jlong h, jstring value) {
    if (Session *s = get(h)) s->host = fromJava(env, value);
}

TERMINAL_FN(void, sessionSetProfileName)(JNIEnv *env, jclass, jlong h, jstring value) {
    if (Session *s = get(h)) s->profileName = fromJava(env, value);
}

TERMINAL_FN(void, sessionSetPort)(JNIEnv *, jclass, jlong h, jint value) {
    if (Session *s = get(h)) s->port = value;
}

TERMINAL_FN(void, sessionSetUseCompression)(JNIEnv *, jclass, jlong h, jboolean value) {
    if (Session *s = get(h)) s->useCompression = value;
}

TERMINAL_FN(void, sessionSetKnownHostsFile)(JNIEnv *env, jclass, jlong h, jstring value) {
    if (Session *s = get(h)) s->knownHostsFile = fromJava(env, value);
}

TERMINAL_FN(void, sessionSetUsername)(JNIEnv *env, jclass, jlong h, jstring value) {
    if (Session *s = get(h)) s->username = fromJava(env, value);
}

TERMINAL_FN(void, sessionSetPublicKey)(JNIEnv *env, jclass, jlong h, jstring value) {
    if (Session *s = get(h)) s->publicKey = fromJava(env, value);
}

TERMINAL_FN(void, sessionAddEnv)(JNIEnv *env, jclass, jlong h, jstring key, jstring value) {
    Session *s = get(h);
    if (s == nullptr) return;
    std::string name = fromJava(env, key), val = fromJava(env, value);
    for (auto &e : s->env)
        if (e.first == name) {
            e.second = val;
            return;
        }
    s->env.emplace_back(name, val);
}

TERMINAL_FN(void, sessionConnect)(JNIEnv *, jclass, jlong h) {
    if (Session *s = get(h)) s->connect();
}

TERMINAL_FN(jstring, sessionGetTitle)(JNIEnv *env, jclass, jlong h) {
    Session *s = get(h);
    std::string title;
    if (s != nullptr) {
        std::lock_guard<std::mutex> guard(s->lock);
        title = s->emulator.title;
    }
    return toJava(env, title);
}
