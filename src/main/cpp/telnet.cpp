// Telnet session type (RFC 854): echo, suppress-go-ahead, terminal type (RFC 1091), window
// size (NAWS, RFC 1073) and the profile's variables (NEW-ENVIRON, RFC 1572).
#include "session.h"

#include <cerrno>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>
#include <unistd.h>

namespace {

enum : unsigned char {
    SE = 240, SB = 250, WILL = 251, WONT = 252, DO = 253, DONT = 254, IAC = 255,
    OPT_ECHO = 1, OPT_SGA = 3, OPT_TTYPE = 24, OPT_NAWS = 31, OPT_ENVIRON = 39,
    IS = 0, SEND = 1, ENV_VAR = 0, ENV_VALUE = 1, ENV_ESC = 2, ENV_USERVAR = 3,
};

class TelnetTransport : public Transport {
public:
    using Transport::Transport;
    bool open() override;
    void run() override;
    void write(const char *data, size_t len) override;
    void resize(int cols, int rows) override;
    void shutdown() override;

private:
    void send(const std::string &raw);
    void receive(const unsigned char *data, size_t len);
    void negotiate(unsigned char command, unsigned char option);
    void subnegotiation();
    void sendWindowSize(int cols, int rows);
    void sendEnviron();

    int fd = -1;
    enum { DATA, COMMAND, OPTION, SUB, SUB_IAC } state = DATA;
    unsigned char command = 0;
    std::string sub;
    bool local[256] = {}, remote[256] = {};     // options we do, options the server does
};

bool connectSocket(Session &session, int fd, const struct addrinfo *ai) {
    int flags = fcntl(fd, F_GETFL);
    fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    int r = connect(fd, ai->ai_addr, ai->ai_addrlen);
    if (r < 0 && errno == EINPROGRESS && session.waitWritable(fd)) {
        int error = 0;
        socklen_t len = sizeof error;
        r = getsockopt(fd, SOL_SOCKET, SO_ERROR, &error, &len) == 0 && error == 0 ? 0 : -1;
    }
    fcntl(fd, F_SETFL, flags);
    return r == 0;
}

bool TelnetTransport::open() {
    struct addrinfo hints = {}, *list = nullptr;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    bool created = false;
    if (getaddrinfo(session.host.c_str(), std::to_string(session.port).c_str(), &hints, &list) == 0) {
        for (struct addrinfo *ai = list; ai != nullptr && fd < 0; ai = ai->ai_next) {
            fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
            if (fd < 0) continue;
            created = true;
            if (!connectSocket(session, fd, ai)) {
                close(fd);
                fd = -1;
            }
        }
        freeaddrinfo(list);
    } else {
        created = true;
    }
    if (fd < 0) {
        session.print(appString(created ? TELNET_CLIENT_CONNECT_FAILED
                                        : TELNET_CLIENT_CONNECT_SOCKET_CREATION_FAILED));
        return false;
    }
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    return true;
}

void TelnetTransport::run() {
    unsigned char buffer[8192];
    while (session.waitReadable(fd)) {
        ssize_t n = recv(fd, buffer, sizeof buffer, 0);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) break;
        receive(buffer, n);
    }
}

void TelnetTransport::shutdown() {
    if (fd >= 0) close(fd);
    fd = -1;
}

void TelnetTransport::send(const std::string &raw) {
    std::lock_guard<std::recursive_mutex> guard(session.ioLock());
    for (size_t done = 0; fd >= 0 && done < raw.size();) {
        ssize_t n = ::send(fd, raw.data() + done, raw.size() - done, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return;
        done += n;
    }
}

// The user's bytes: IAC doubled, a CR not followed by LF sent as CR NUL.
void TelnetTransport::write(const char *data, size_t len) {
    std::string raw;
    for (size_t i = 0; i < len; i++) {
        unsigned char b = data[i];
        raw += (char) b;
        if (b == IAC) raw += (char) IAC;
        else if (b == '\r' && (i + 1 == len || data[i + 1] != '\n')) raw += '\0';
    }
    send(raw);
}

void TelnetTransport::receive(const unsigned char *data, size_t len) {
    std::string text;
    for (size_t i = 0; i < len; i++) {
        unsigned char b = data[i];
        switch (state) {
            case DATA:
                if (b == IAC) state = COMMAND;
                else text += (char) b;
                break;
            case COMMAND:
                if (b == IAC) {
                    text += (char) IAC;
                    state = DATA;
                } else if (b >= WILL && b <= DONT) {
                    command = b;
                    state = OPTION;
                } else if (b == SB) {
                    sub.clear();
                    state = SUB;
                } else {
                    state = DATA;
                }
                break;
            case OPTION:
                negotiate(command, b);
                state = DATA;
                break;
            case SUB:
                if (b == IAC) state = SUB_IAC;
                else if (sub.size() < 4096) sub += (char) b;
                break;
            case SUB_IAC:
                if (b == IAC) {
                    sub += (char) IAC;
                    state = SUB;
                } else {
                    if (b == SE) subnegotiation();
                    state = DATA;
                }
                break;
        }
    }
    if (!text.empty()) session.output(text.data(), text.size());
}

void TelnetTransport::negotiate(unsigned char cmd, unsigned char option) {
    std::string reply;
    auto answer = [&](unsigned char c) {
        reply += (char) IAC;
        reply += (char) c;
        reply += (char) option;
    };
    if (cmd == DO) {
        if (option == OPT_TTYPE || option == OPT_NAWS || option == OPT_ENVIRON || option == OPT_SGA) {
            if (!local[option]) {
                local[option] = true;
                answer(WILL);
            }
        } else {
            answer(WONT);
        }
    } else if (cmd == DONT) {
        if (local[option]) {
            local[option] = false;
            answer(WONT);
        }
    } else if (cmd == WILL) {
        if (option == OPT_ECHO || option == OPT_SGA) {
            if (!remote[option]) {
                remote[option] = true;
                answer(DO);
            }
        } else {
            answer(DONT);
        }
    } else if (remote[option]) {
        remote[option] = false;
        answer(DONT);
    }
    if (!reply.empty()) send(reply);
    if (cmd == DO && option == OPT_NAWS && !reply.empty()) {
        int cols, rows;
        session.windowSize(&cols, &rows);
        sendWindowSize(cols, rows);
    }
}

void TelnetTransport::resize(int cols, int rows) {
    if (local[OPT_NAWS]) sendWindowSize(cols, rows);
}

void TelnetTransport::sendWindowSize(int cols, int rows) {
    std::string raw = {(char) IAC, (char) SB, (char) OPT_NAWS};
    for (int v : {cols >> 8, cols & 0xFF, rows >> 8, rows & 0xFF}) {
        raw += (char) v;
        if (v == IAC) raw += (char) IAC;
    }
    raw += (char) IAC;
    raw += (char) SE;
    send(raw);
}

void TelnetTransport::subnegotiation() {
    if (sub.size() < 2 || (unsigned char) sub[1] != SEND) return;
    unsigned char option = sub[0];
    if (option == OPT_TTYPE && local[OPT_TTYPE]) {
        std::string raw = {(char) IAC, (char) SB, (char) OPT_TTYPE, (char) IS};
        for (char c : session.terminalType) {
            raw += c;
            if ((unsigned char) c == IAC) raw += c;
        }
        raw += (char) IAC;
        raw += (char) SE;
        send(raw);
    } else if (option == OPT_ENVIRON && local[OPT_ENVIRON]) {
        sendEnviron();
    }
}

// Answers NEW-ENVIRON SEND: the variables asked for (all when the list is empty); the
// well-known names go as VAR, the others as USERVAR.
void TelnetTransport::sendEnviron() {
    std::vector<std::pair<int, std::string>> asked;
    for (size_t i = 2; i < sub.size();) {
        int type = (unsigned char) sub[i++];
        std::string name;
        while (i < sub.size() && sub[i] != ENV_VAR && sub[i] != ENV_USERVAR) {
            if (sub[i] == ENV_ESC && i + 1 < sub.size()) i++;
            name += sub[i++];
        }
        asked.emplace_back(type, name);
    }
    auto escaped = [](const std::string &s) {
        std::string out;
        for (char c : s) {
            if (c >= ENV_VAR && c <= ENV_USERVAR) out += (char) ENV_ESC;
            out += c;
            if ((unsigned char) c == IAC) out += c;
        }
        return out;
    };
    std::string raw = {(char) IAC, (char) SB, (char) OPT_ENVIRON, (char) IS};
    for (auto &e : session.env) {
        bool known = false;
        for (const char *n : {"USER", "JOB", "ACCT", "PRINTER", "SYSTEMTYPE", "DISPLAY"})
            known |= e.first == n;
        int type = known ? ENV_VAR : ENV_USERVAR;
        bool wanted = asked.empty();
        for (auto &a : asked) wanted |= a.first == type && (a.second.empty() || a.second == e.first);
        if (!wanted) continue;
        raw += (char) type;
        raw += escaped(e.first);
        raw += (char) ENV_VALUE;
        raw += escaped(e.second);
    }
    raw += (char) IAC;
    raw += (char) SE;
    send(raw);
}

[[maybe_unused]] bool registered = registerTransport(SESSION_TELNET, [](Session &s) -> Transport * {
    return new TelnetTransport(s);
});

}
