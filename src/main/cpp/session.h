// Terminal sessions: the session object behind Terminal's session* natives, its thread, its Java
// listeners, and the connection types (local shell, Telnet, SSH) that plug into it.
#pragma once

#include "common.h"
#include "emulator.h"

#include <atomic>
#include <condition_variable>
#include <mutex>
#include <string>
#include <thread>
#include <utility>
#include <vector>

// TerminalSession.TYPE_*
enum { SESSION_TELNET = 0, SESSION_SSH = 1, SESSION_LOCAL = 2 };

class Session;

// One connection type. Session::connect makes the transport with the factory registered for the
// session's type and starts the session thread (attached to the VM), which calls open(), then,
// when open() succeeded, run() until it returns, then shutdown(), then the listener's onDisconnect
// (a failed open ends the session too). write() and resize() come from other threads while run()
// goes on, always holding Session::ioLock(); a library that must not be entered twice at once
// (libssh2) takes ioLock() in run() around its own calls too.
// Outside Telnet, Session::input turns the view's Enter (CR LF) into CR and its Backspace (BS)
// into DEL, the erase character of a pty. In cursor-key mode (DECCKM) it sends the arrows, Home
// and End as ESC O x, for every type.
class Transport {
public:
    explicit Transport(Session &session) : session(session) {}
    virtual ~Transport() {}
    // Opens the connection; on failure prints the reason (Session::print) and returns false.
    virtual bool open() = 0;
    // Reads the peer until it closes or the session asks to stop (Session::waitReadable gives
    // false); passes what it reads to Session::output.
    virtual void run() = 0;
    // Sends bytes to the peer (the user's input and the emulator's answers).
    virtual void write(const char *data, size_t len) = 0;
    // The window is now cols x rows cells.
    virtual void resize(int cols, int rows) {}
    // Releases the connection; called once, after run() or a failed open().
    virtual void shutdown() {}
protected:
    Session &session;
};

typedef Transport *(*TransportFactory)(Session &session);

// Registers the transport of a session type; each type's file does it in a static initializer:
//   static bool registered = registerTransport(SESSION_SSH, [](Session &s) -> Transport * {
//       return new SshTransport(s); });
bool registerTransport(int type, TransportFactory factory);

class Session {
public:
    explicit Session(int type);
    ~Session();

    const int type;

    // Profile settings, set from Java before sessionConnect; read freely by the transport.
    std::string host, profileName, username, publicKey, knownHostsFile;
    std::string terminalType = "xterm";
    int port = 0;
    bool useCompression = false;
    std::vector<std::pair<std::string, std::string>> env;   // one value per name, in order added

    // For transports --------------------------------------------------------------------------
    // Feeds the peer's output to the emulator (and sends its answers, fires onTitleChanged).
    // Called on the session thread.
    void output(const char *data, size_t len);
    // Prints a library message into the terminal on a line of its own.
    void print(const std::string &text);
    // The current window size in cells.
    void windowSize(int *cols, int *rows);
    // Waits until fd is readable (true), or until the session is asked to stop or timeoutMs
    // (-1: none) passes (false); stopRequested() tells the two apart.
    bool waitReadable(int fd, int timeoutMs = -1);
    bool waitWritable(int fd, int timeoutMs = -1);
    bool stopRequested() const { return stopping; }
    std::recursive_mutex &ioLock() { return ioMutex; }
    // The UserListener (MainActivity): a yes/no question and a text (password) question; they
    // block until the user answers, so call them on the session thread only. showMsg shows a
    // message to be confirmed (printed into the terminal when the listener has no showMsg).
    // Without a listener: false, "".
    bool askBool(const std::string &title, const std::string &text);
    std::string askString(const std::string &title, const std::string &text);
    void showMsg(const std::string &title, const std::string &text);

    // For the natives ---------------------------------------------------------------------------
    void setListener(JNIEnv *env, jobject listener);
    void setUserListener(JNIEnv *env, jobject listener);
    void connect();
    void closeConnection();
    void waitFor();
    void input(const char *data, size_t len);
    void setWindowSize(int cols, int rows);
    bool connected() const { return isConnected; }
    bool windowConfigured = false;

    std::mutex lock;        // guards emulator
    Emulator emulator;
    int maxCols = 0, maxRows = 0;

private:
    void threadMain();
    bool waitEvents(int fd, short events, int timeoutMs);
    void callListener(const char *method, const std::string *arg);
    jobject userListenerRef(JNIEnv *env);

    jobject listener = nullptr, userListener = nullptr;   // global references
    std::mutex listenerLock;
    std::recursive_mutex ioMutex;
    Transport *transport = nullptr;
    std::thread thread;
    std::mutex stateLock;
    std::condition_variable stateChanged;
    bool started = false, connectDone = false, running = false;
    std::atomic<bool> isConnected{false}, stopping{false};
    int wakePipe[2] = {-1, -1};
};
