// Local session type: the machine's shell on a pseudo-terminal.
#include "session.h"

#include <cerrno>
#include <csignal>
#include <fcntl.h>
#include <pty.h>
#include <sys/ioctl.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

namespace {

class LocalTransport : public Transport {
public:
    using Transport::Transport;
    bool open() override;
    void run() override;
    void write(const char *data, size_t len) override;
    void resize(int cols, int rows) override;
    void shutdown() override;

private:
    int fd = -1;
    pid_t pid = -1;
};

bool LocalTransport::open() {
    const char *shell = access("/system/bin/sh", X_OK) == 0 ? "/system/bin/sh" : "/bin/sh";
    // The child's environment: ours with TERM and the profile's variables set. Everything is
    // made before fork, as the child of a threaded process may only make exec-safe calls.
    std::vector<std::pair<std::string, std::string>> vars = session.env;
    vars.emplace_back("TERM", session.terminalType);
    std::vector<std::string> entries;
    for (char **e = environ; *e != nullptr; e++) {
        std::string entry = *e, name = entry.substr(0, entry.find('='));
        bool replaced = false;
        for (auto &v : vars) replaced |= v.first == name;
        if (!replaced) entries.push_back(entry);
    }
    for (auto &v : vars) entries.push_back(v.first + "=" + v.second);
    std::vector<char *> envp;
    for (auto &e : entries) envp.push_back(&e[0]);
    envp.push_back(nullptr);
    char *argv[] = {(char *) "sh", nullptr};
    long maxFd = sysconf(_SC_OPEN_MAX);
    if (maxFd < 0 || maxFd > 65536) maxFd = 65536;
    struct sigaction dfl = {};
    dfl.sa_handler = SIG_DFL;

    int cols, rows;
    session.windowSize(&cols, &rows);
    struct winsize size = {};
    size.ws_col = cols;
    size.ws_row = rows;
    pid = forkpty(&fd, nullptr, nullptr, &size);
    if (pid < 0) {
        session.print(appString(TERMINAL_CLIENT_CONNECTION_CLOSED));
        return false;
    }
    if (pid == 0) {
        sigset_t none;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, nullptr);
        for (int sig = 1; sig < NSIG; sig++) sigaction(sig, &dfl, nullptr);
        for (int i = 3; i < maxFd; i++) close(i);
        execve(shell, argv, envp.data());
        _exit(127);
    }
    fcntl(fd, F_SETFD, FD_CLOEXEC);
    return true;
}

void LocalTransport::run() {
    char buffer[8192];
    while (session.waitReadable(fd)) {
        ssize_t n = read(fd, buffer, sizeof buffer);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) break;      // EIO once the shell has ended
        session.output(buffer, n);
    }
}

void LocalTransport::write(const char *data, size_t len) {
    while (len > 0) {
        ssize_t n = ::write(fd, data, len);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return;
        data += n;
        len -= n;
    }
}

void LocalTransport::resize(int cols, int rows) {
    struct winsize size = {};
    size.ws_col = cols;
    size.ws_row = rows;
    ioctl(fd, TIOCSWINSZ, &size);
}

void LocalTransport::shutdown() {
    if (fd >= 0) close(fd);
    fd = -1;
    if (pid <= 0) return;
    // The shell gets a second to end on the hangup, then it is killed.
    kill(pid, SIGHUP);
    pid_t r;
    for (int i = 0; (r = waitpid(pid, nullptr, WNOHANG)) == 0 && i < 100; i++) usleep(10000);
    if (r == 0) {
        kill(pid, SIGKILL);
        waitpid(pid, nullptr, 0);
    }
    pid = -1;
}

[[maybe_unused]] bool registered = registerTransport(SESSION_LOCAL, [](Session &s) -> Transport * {
    return new LocalTransport(s);
});

}
