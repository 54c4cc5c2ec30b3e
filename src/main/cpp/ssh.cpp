// SSH session type on libssh2: the host key checked against the known_hosts file, login by public
// key, password or keyboard-interactive (passwords through the password manager), compression,
// the profile's variables, a pty of the terminal's type and size, and a shell.
#include "passmanager.h"
#include "session.h"

#include <libssh2.h>
#include <openssl/evp.h>

#include <cerrno>
#include <cstring>
#include <fcntl.h>
#include <functional>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>
#include <unistd.h>

namespace {

class SshTransport : public Transport {
public:
    using Transport::Transport;
    bool open() override;
    void run() override;
    void write(const char *data, size_t len) override;
    void resize(int cols, int rows) override;
    void shutdown() override;

private:
    bool connectSocket();
    bool checkHost();
    bool login();
    bool loginByKey();
    bool loginByPassword();
    bool loginByKeyboard();
    bool startShell();
    int retry(const std::function<int()> &call);
    bool drain();
    void drainOrStop();
    std::string password(const std::string &text, bool *stored);
    void refused(bool stored);
    std::string ask(const std::string &target, const std::string &text);
    static LIBSSH2_USERAUTH_KBDINT_RESPONSE_FUNC(answerPrompts);

    int fd = -1;
    LIBSSH2_SESSION *ssh = nullptr;
    LIBSSH2_CHANNEL *channel = nullptr;
    std::string hostTarget;         // the password manager's record of the login password
    bool storedFailed = false;      // the stored login password was refused: ask instead
    bool answeredStored = false;    // keyboard-interactive was answered with the stored password
};

bool SshTransport::connectSocket() {
    struct addrinfo hints = {}, *list = nullptr;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(session.host.c_str(), std::to_string(session.port).c_str(), &hints, &list) != 0) return false;
    for (struct addrinfo *ai = list; ai != nullptr && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
        if (fd < 0) continue;
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
        int r = connect(fd, ai->ai_addr, ai->ai_addrlen);
        if (r < 0 && errno == EINPROGRESS && session.waitWritable(fd)) {
            int error = 0;
            socklen_t len = sizeof error;
            r = getsockopt(fd, SOL_SOCKET, SO_ERROR, &error, &len) == 0 && error == 0 ? 0 : -1;
        }
        if (r != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(list);
    int one = 1;
    if (fd >= 0) setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    return fd >= 0;
}

// Calls call again while libssh2 would block, waiting for the socket in the direction libssh2
// needs; LIBSSH2_ERROR_EAGAIN when the session is asked to stop meanwhile.
int SshTransport::retry(const std::function<int()> &call) {
    for (;;) {
        int rc = call();
        if (rc != LIBSSH2_ERROR_EAGAIN) return rc;
        bool ready = libssh2_session_block_directions(ssh) & LIBSSH2_SESSION_BLOCK_OUTBOUND
                ? session.waitWritable(fd) : session.waitReadable(fd);
        if (!ready) return rc;
    }
}

bool SshTransport::open() {
    static int initialized = libssh2_init(0);
    if (initialized != 0 || !connectSocket()) {
        session.print(appString(SSH_CLIENT_CONNECT_FAILED));
        return false;
    }
    hostTarget = passManagerHostTarget("ssh", session.profileName);
    ssh = libssh2_session_init_ex(nullptr, nullptr, nullptr, this);
    if (ssh != nullptr) {
        libssh2_session_set_blocking(ssh, 0);
        libssh2_session_flag(ssh, LIBSSH2_FLAG_COMPRESS, session.useCompression);
    }
    if (ssh == nullptr || retry([this] { return libssh2_session_handshake(ssh, fd); }) != 0) {
        session.print(appString(SSH_CLIENT_CONNECT_FAILURE_ESTABLISHING_SSH));
        return false;
    }
    return checkHost() && login() && startShell();
}

// The server's key against the known_hosts file: an unknown one is stored when the user agrees.
bool SshTransport::checkHost() {
    size_t len;
    int type;
    const char *key = libssh2_session_hostkey(ssh, &len, &type);
    const char *hash = libssh2_hostkey_hash(ssh, LIBSSH2_HOSTKEY_HASH_SHA256);
    if (key == nullptr || hash == nullptr) {
        session.print(appString(SSH_CLIENT_CHECK_HOST_FAILED_TO_GET_FINGERPRINT));
        return false;
    }
    unsigned char encoded[48];
    EVP_EncodeBlock(encoded, (const unsigned char *) hash, 32);
    std::string fingerprint = "SHA256:" + std::string((const char *) encoded, 43);
    static const int keyTypes[] = {LIBSSH2_KNOWNHOST_KEY_UNKNOWN, LIBSSH2_KNOWNHOST_KEY_SSHRSA,
            LIBSSH2_KNOWNHOST_KEY_SSHDSS, LIBSSH2_KNOWNHOST_KEY_ECDSA_256, LIBSSH2_KNOWNHOST_KEY_ECDSA_384,
            LIBSSH2_KNOWNHOST_KEY_ECDSA_521, LIBSSH2_KNOWNHOST_KEY_ED25519};
    int mask = LIBSSH2_KNOWNHOST_TYPE_PLAIN | LIBSSH2_KNOWNHOST_KEYENC_RAW
            | keyTypes[type > 0 && type < 7 ? type : 0];
    const char *file = session.knownHostsFile.c_str();
    LIBSSH2_KNOWNHOSTS *known = libssh2_knownhost_init(ssh);
    int check = LIBSSH2_KNOWNHOST_CHECK_FAILURE;
    if (known != nullptr) {
        libssh2_knownhost_readfile(known, file, LIBSSH2_KNOWNHOST_FILE_OPENSSH);   // none yet: nothing known
        check = libssh2_knownhost_checkp(known, session.host.c_str(), session.port, key, len, mask, nullptr);
    }
    bool ok = check == LIBSSH2_KNOWNHOST_CHECK_MATCH;
    if (check == LIBSSH2_KNOWNHOST_CHECK_NOTFOUND) {
        session.print(appString(SSH_CLIENT_CHECK_HOST_NO_HOST_MATCH));
        ok = session.askBool(appString(SSH_CLIENT_CHECK_HOST_UNKNOWN_HOST),
                             appString(SSH_CLIENT_CHECK_HOST_CONTINUE_CONNECTION_REQ) + "\n" + fingerprint);
        std::string name = session.port == 22 ? session.host : "[" + session.host + "]:" + std::to_string(session.port);
        if (!ok)
            session.print(appString(SSH_CLIENT_CONNECT_TO_UNKNOWN_HOST_HAS_INTERUPTED));
        else if (libssh2_knownhost_addc(known, name.c_str(), nullptr, key, len, nullptr, 0, mask, nullptr) != 0
                 || libssh2_knownhost_writefile(known, file, LIBSSH2_KNOWNHOST_FILE_OPENSSH) != 0)
            session.print(appString(SSH_CLIENT_CHECK_HOST_FAILED_TO_STORE));
    } else if (check == LIBSSH2_KNOWNHOST_CHECK_MISMATCH) {
        session.print(appString(SSH_CLIENT_CHECK_HOST_KEYS_DIDNT_MATCH) + "\r\n" + fingerprint);
    } else if (!ok) {
        session.print(appString(SSH_CLIENT_CHECK_HOST_SOMETHING_PREVENTED_TO_CHECK));
    }
    if (known != nullptr) libssh2_knownhost_free(known);
    return ok;
}

// Public key (when the profile names one), password, keyboard-interactive: those the server offers.
bool SshTransport::login() {
    const std::string &user = session.username;
    std::string methods;
    retry([&] {
        const char *list = libssh2_userauth_list(ssh, user.c_str(), user.size());
        if (list != nullptr) methods = "," + std::string(list) + ",";
        return list != nullptr || libssh2_userauth_authenticated(ssh) ? 0 : libssh2_session_last_errno(ssh);
    });
    if (libssh2_userauth_authenticated(ssh)) return true;
    if (methods.empty()) {
        session.print(appString(SSH_CLIENT_CONNECT_FAILURE_ESTABLISHING_SSH));
        return false;
    }
    auto offered = [&](const char *method) { return methods.find("," + std::string(method) + ",") != std::string::npos; };
    bool key = !session.publicKey.empty() && offered("publickey");
    bool password = offered("password"), keyboard = offered("keyboard-interactive");
    if ((key && loginByKey()) || (password && loginByPassword()) || (keyboard && loginByKeyboard())) return true;
    if (!key && !password && !keyboard)
        session.print(appString(SSH_CLIENT_CONNECT_NO_SUPPORTED_AUTHENTIFICATION_METHODS_FOUND));
    return false;
}

// Asks a password, offering to save it under target while the password manager is on.
std::string SshTransport::ask(const std::string &target, const std::string &text) {
    std::string title = appString(PASSWORD_MANAGER_PASSWORD);
    return passManagerIsEnabled() ? passManagerAsk(target, title, text) : session.askString(title, text);
}

// The key's passphrase: none, else the stored one, else asked.
bool SshTransport::loginByKey() {
    const std::string &path = session.publicKey, &user = session.username;
    std::string name = path.substr(path.rfind('/') + 1), target = passManagerKeyTarget("ssh", name), passphrase;
    auto attempt = [&](const std::string &pass) {
        return retry([&] {
            return libssh2_userauth_publickey_fromfile_ex(ssh, user.c_str(), user.size(), nullptr, path.c_str(), pass.c_str());
        });
    };
    // The key file did not open with that passphrase.
    auto locked = [](int rc) { return rc == LIBSSH2_ERROR_FILE || rc == LIBSSH2_ERROR_KEYFILE_AUTH_FAILED; };
    int rc = access(path.c_str(), R_OK) == 0 ? attempt("") : LIBSSH2_ERROR_AUTHENTICATION_FAILED;
    if (locked(rc) && passManagerLookup(target, &passphrase)) {
        rc = attempt(passphrase);
        if (locked(rc)) passManagerReportFailed(target);
    }
    if (locked(rc)) rc = attempt(ask(target, appString(PASSWORD_MANAGER_ENTER_THE_PASSWORD) + "\n" + name));
    if (rc != 0) session.print(appString(SSH_CLIENT_CONNECT_AUTHENTIFICATION_BY_PUBKEY_FAILED));
    return rc == 0;
}

// The login password: the stored one until it was refused, else asked.
std::string SshTransport::password(const std::string &text, bool *stored) {
    std::string result;
    *stored = !storedFailed && passManagerLookup(hostTarget, &result);
    return *stored ? result : ask(hostTarget, text);
}

void SshTransport::refused(bool stored) {
    if (!stored) return;
    storedFailed = true;
    passManagerReportFailed(hostTarget);
}

bool SshTransport::loginByPassword() {
    const std::string &user = session.username;
    bool stored;
    std::string pass = password(appString(PASSWORD_MANAGER_ENTER_THE_PASSWORD) + "\n" + user + "@" + session.host, &stored);
    if (retry([&] { return libssh2_userauth_password_ex(ssh, user.c_str(), user.size(), pass.c_str(), pass.size(), nullptr); }) == 0)
        return true;
    refused(stored);
    session.print(appString(SSH_CLIENT_CONNECT_AUTHENTIFICATION_BY_PASSWORD_FAILED));
    return false;
}

// A hidden answer is the login password; a shown one is asked plainly.
LIBSSH2_USERAUTH_KBDINT_RESPONSE_FUNC(SshTransport::answerPrompts) {
    SshTransport *self = static_cast<SshTransport *>(*abstract);
    for (int i = 0; i < num_prompts; i++) {
        std::string text(prompts[i].text, prompts[i].length), answer;
        bool stored = false;
        answer = prompts[i].echo ? self->session.askString(std::string(name, name_len), text) : self->password(text, &stored);
        self->answeredStored |= stored;
        responses[i].text = strdup(answer.c_str());     // freed by libssh2
        responses[i].length = answer.size();
    }
}

bool SshTransport::loginByKeyboard() {
    const std::string &user = session.username;
    answeredStored = false;
    if (retry([&] { return libssh2_userauth_keyboard_interactive_ex(ssh, user.c_str(), user.size(), answerPrompts); }) == 0)
        return true;
    refused(answeredStored);
    session.print(appString(SSH_CLIENT_CONNECT_AUTHENTIFICATION_BY_KEYBOARD_FAILED));
    return false;
}

bool SshTransport::startShell() {
    retry([this] {
        channel = libssh2_channel_open_session(ssh);
        return channel != nullptr ? 0 : libssh2_session_last_errno(ssh);
    });
    if (channel == nullptr) {
        session.print(appString(SSH_CLIENT_CONNECT_UNABLE_TO_OPEN_A_SESSION));
        return false;
    }
    libssh2_channel_handle_extended_data2(channel, LIBSSH2_CHANNEL_EXTENDED_DATA_MERGE);
    for (auto &e : session.env)     // a server may refuse them
        retry([&] { return libssh2_channel_setenv_ex(channel, e.first.c_str(), e.first.size(), e.second.c_str(), e.second.size()); });
    int cols, rows;
    session.windowSize(&cols, &rows);
    const std::string &term = session.terminalType;
    if (retry([&] { return libssh2_channel_request_pty_ex(channel, term.c_str(), term.size(), nullptr, 0, cols, rows, 0, 0); }) != 0) {
        session.print(appString(SSH_CLIENT_CONNECT_FAILED_REQUESTING_PTY));
        return false;
    }
    if (retry([this] { return libssh2_channel_shell(channel); }) != 0) {
        session.print(appString(SSH_CLIENT_CONNECT_UNABLE_TO_REQUEST_SHELL_ON_ALLOCATED_PTY));
        return false;
    }
    return true;
}

// Passes what the channel holds to the terminal; false once the channel has ended. With ioLock held.
bool SshTransport::drain() {
    char buffer[16384];
    for (;;) {
        ssize_t n = libssh2_channel_read(channel, buffer, sizeof buffer);
        if (n <= 0) return n == LIBSSH2_ERROR_EAGAIN;
        session.output(buffer, n);
    }
}

// libssh2 reads what has come in before it sends, so after a write the read side may hold data
// or the channel's end that run() no longer sees on the socket.
void SshTransport::drainOrStop() {
    if (!drain()) session.closeConnection();
}

void SshTransport::run() {
    for (;;) {
        int directions;
        {
            std::lock_guard<std::recursive_mutex> guard(session.ioLock());
            if (!drain()) return;
            directions = libssh2_session_block_directions(ssh);
        }
        bool ready = directions & LIBSSH2_SESSION_BLOCK_OUTBOUND ? session.waitWritable(fd) : session.waitReadable(fd);
        if (!ready) return;
    }
}

void SshTransport::write(const char *data, size_t len) {
    std::lock_guard<std::recursive_mutex> guard(session.ioLock());
    while (len > 0) {
        ssize_t n = retry([&] { return (int) libssh2_channel_write(channel, data, len); });
        if (n < 0) break;
        data += n;
        len -= n;
    }
    drainOrStop();
}

void SshTransport::resize(int cols, int rows) {
    std::lock_guard<std::recursive_mutex> guard(session.ioLock());
    retry([&] { return libssh2_channel_request_pty_size_ex(channel, cols, rows, 0, 0); });
    drainOrStop();
}

// Blocking, with a time limit, for the goodbyes.
void SshTransport::shutdown() {
    if (ssh != nullptr) {
        libssh2_session_set_blocking(ssh, 1);
        libssh2_session_set_timeout(ssh, 2000);
        if (channel != nullptr) libssh2_channel_free(channel);
        libssh2_session_disconnect(ssh, "");
        libssh2_session_free(ssh);
    }
    if (fd >= 0) close(fd);
    ssh = nullptr;
    channel = nullptr;
    fd = -1;
}

[[maybe_unused]] bool registered = registerTransport(SESSION_SSH, [](Session &s) -> Transport * {
    return new SshTransport(s);
});

}
