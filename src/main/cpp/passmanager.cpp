// Password manager group of Terminal's native methods. The store file holds a salt, the master key
// sealed with a key derived from the master password (PBKDF2) and the records: a target in clear
// and its password sealed with the master key (AES-256-GCM, the target bound to it). The file is
// read and written whole by each call; only the unlocked master key stays in memory.
#include "common.h"
#include "passmanager.h"

#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#include <cstdio>
#include <cstring>
#include <fstream>
#include <map>
#include <mutex>
#include <sstream>

static const char magic[] = "PM58";
static const int saltSize = 16, keySize = 32, ivSize = 12, tagSize = 16;
static const int kdfIterations = 100000;
static const size_t maxPasswordLength = 1024;

static std::mutex passLock;                 // guards the settings below, held briefly
static std::string storePath;
static bool enabled = false;
static jobject passListener = nullptr;      // global reference to the PasswordManagerListener
static int users = 0;                       // PasswordManager instances not yet destroyed
static int generation = 0;                  // bumped by Init and the last Destroy: relocks the store

static std::mutex storeLock;                // held through a whole store call, dialogs included
static int unlockedGeneration = -1;         // generation in which masterKey was unlocked
static unsigned char masterKey[keySize];
static unsigned char passKey[keySize];      // derived from the master password and the salt

struct Store {
    std::string salt;
    std::string sealedKey;                      // masterKey sealed with passKey
    std::map<std::string, std::string> records; // target -> its sealed password
};

enum { STORE_OK, STORE_MISSING, STORE_BAD };

// The listener and a JNI frame on the calling thread, attached for the call when needed.
struct Listener {
    JNIEnv *env;
    bool attached;
    jobject obj;

    Listener() {
        env = attachThread(&attached);
        env->PushLocalFrame(16);
        std::lock_guard<std::mutex> guard(passLock);
        obj = passListener == nullptr ? nullptr : env->NewLocalRef(passListener);
    }
    ~Listener() {
        env->PopLocalFrame(nullptr);
        if (attached) g_vm->DetachCurrentThread();
    }
    jmethodID method(const char *name, const char *sig) {
        return env->GetMethodID(env->GetObjectClass(obj), name, sig);
    }
    jstring str(const std::string &s) { return env->NewStringUTF(s.c_str()); }
    bool failed() {
        if (!env->ExceptionCheck()) return false;
        env->ExceptionClear();
        return true;
    }
};

static std::string askString(const std::string &key, const std::string &title, const std::string &text) {
    Listener l;
    if (l.obj == nullptr) return "";
    jobject r = l.env->CallObjectMethod(l.obj, l.method("getString",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"),
            l.str(key), l.str(title), l.str(text));
    return l.failed() ? "" : fromJava(l.env, (jstring) r);
}

static bool askBool(const std::string &title, const std::string &text) {
    Listener l;
    if (l.obj == nullptr) return false;
    jboolean r = l.env->CallBooleanMethod(l.obj, l.method("getBool", "(Ljava/lang/String;Ljava/lang/String;)Z"),
            l.str(title), l.str(text));
    return !l.failed() && r;
}

// Shows the text of id under the PASSWORD_MANAGER_ERROR title (id -1: the title alone).
static void report(int id) {
    Listener l;
    if (l.obj == nullptr) return;
    l.env->CallVoidMethod(l.obj, l.method("showMsg", "(Ljava/lang/String;Ljava/lang/String;)V"),
            l.str(appString(PASSWORD_MANAGER_ERROR)), l.str(id < 0 ? "" : appString(id)));
    l.failed();
}

static const unsigned char *bytes(const std::string &s) { return (const unsigned char *) s.data(); }

// out = iv, ciphertext and tag of plain under key, aad bound to it.
static bool seal(const unsigned char *key, const std::string &aad, const std::string &plain, std::string *out) {
    unsigned char iv[ivSize], tag[tagSize];
    std::string text(plain.size(), '\0');
    int len = 0, last = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    bool ok = ctx != nullptr && RAND_bytes(iv, ivSize) == 1
            && EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), nullptr, key, iv) == 1
            && EVP_EncryptUpdate(ctx, nullptr, &len, bytes(aad), aad.size()) == 1
            && EVP_EncryptUpdate(ctx, (unsigned char *) &text[0], &len, bytes(plain), plain.size()) == 1
            && EVP_EncryptFinal_ex(ctx, (unsigned char *) &text[0] + len, &last) == 1
            && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, tagSize, tag) == 1;
    EVP_CIPHER_CTX_free(ctx);
    if (ok) *out = std::string((char *) iv, ivSize) + text + std::string((char *) tag, tagSize);
    return ok;
}

// The reverse of seal; false when key or aad do not match.
static bool unseal(const unsigned char *key, const std::string &aad, const std::string &sealed, std::string *plain) {
    if (sealed.size() < (size_t) ivSize + tagSize) return false;
    size_t size = sealed.size() - ivSize - tagSize;
    const unsigned char *iv = bytes(sealed), *tag = iv + ivSize + size;
    std::string text(size, '\0');
    int len = 0, last = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    bool ok = ctx != nullptr
            && EVP_DecryptInit_ex(ctx, EVP_aes_256_gcm(), nullptr, key, iv) == 1
            && EVP_DecryptUpdate(ctx, nullptr, &len, bytes(aad), aad.size()) == 1
            && EVP_DecryptUpdate(ctx, (unsigned char *) &text[0], &len, iv + ivSize, size) == 1
            && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, tagSize, (void *) tag) == 1
            && EVP_DecryptFinal_ex(ctx, (unsigned char *) &text[0] + len, &last) == 1;
    EVP_CIPHER_CTX_free(ctx);
    if (ok) *plain = text;
    OPENSSL_cleanse(&text[0], text.size());
    return ok;
}

static bool deriveKey(const std::string &password, const std::string &salt, unsigned char *out) {
    return PKCS5_PBKDF2_HMAC(password.data(), password.size(), bytes(salt), salt.size(),
            kdfIterations, EVP_sha256(), keySize, out) == 1;
}

// Fields are a 4-byte big-endian length and the bytes.
static void putField(std::string *out, const std::string &field) {
    for (int shift = 24; shift >= 0; shift -= 8) *out += (char) (field.size() >> shift);
    *out += field;
}

static bool getField(const std::string &in, size_t *pos, std::string *field) {
    if (in.size() - *pos < 4) return false;
    size_t size = 0;
    for (int i = 0; i < 4; i++) size = size << 8 | (unsigned char) in[(*pos)++];
    if (in.size() - *pos < size) return false;
    *field = in.substr(*pos, size);
    *pos += size;
    return true;
}

static int loadStore(const std::string &path, Store *s) {
    std::ifstream file(path, std::ios::binary);
    if (!file) return STORE_MISSING;
    std::stringstream data;
    data << file.rdbuf();
    std::string in = data.str(), target;
    size_t pos = 4;
    if (in.compare(0, 4, magic) != 0 || !getField(in, &pos, &s->salt) || !getField(in, &pos, &s->sealedKey))
        return STORE_BAD;
    while (pos < in.size())
        if (!getField(in, &pos, &target) || !getField(in, &pos, &s->records[target])) return STORE_BAD;
    return STORE_OK;
}

// loadStore that tells the user of a damaged file.
static int openStore(const std::string &path, Store *s) {
    int state = loadStore(path, s);
    if (state == STORE_BAD) report(PASSWORD_MANAGER_RECORD_FORMAT_FAILED);
    return state;
}

// Writes a new file and renames it over the old one.
static bool saveStore(const std::string &path, const Store &s) {
    std::string out(magic, 4), temp = path + ".tmp";
    putField(&out, s.salt);
    putField(&out, s.sealedKey);
    for (auto &r : s.records) {
        putField(&out, r.first);
        putField(&out, r.second);
    }
    std::ofstream file(temp, std::ios::binary | std::ios::trunc);
    file.write(out.data(), out.size());
    file.close();
    if (file && std::rename(temp.c_str(), path.c_str()) == 0) return true;
    report(-1);
    return false;
}

static void lock() {
    unlockedGeneration = -1;
    OPENSSL_cleanse(masterKey, keySize);
    OPENSSL_cleanse(passKey, keySize);
}

// The store path and generation for one call; a store unlocked in an older generation is locked.
static std::string beginCall(int *gen) {
    std::string path;
    {
        std::lock_guard<std::mutex> guard(passLock);
        path = storePath;
        *gen = generation;
    }
    if (unlockedGeneration != *gen) lock();
    return path;
}

// Asks a new master password; false when the user leaves it empty.
static bool askNewMasterPassword(std::string *password) {
    while (true) {
        *password = askString("", appString(PASSWORD_MANAGER_PASSWORD), appString(PASSWORD_MANAGER_ENTER_MASTER_PASSWORD));
        if (password->size() <= maxPasswordLength) return !password->empty();
        report(PASSWORD_MANAGER_PASSWORD_TOO_LONG);
    }
}

// Seals key into s under a new salt and derived, the key of password.
static bool setMasterPassword(Store *s, const std::string &password, const unsigned char *key, unsigned char *derived) {
    unsigned char salt[saltSize];
    if (RAND_bytes(salt, saltSize) != 1) return false;
    s->salt.assign((char *) salt, saltSize);
    return deriveKey(password, s->salt, derived)
            && seal(derived, "", std::string((const char *) key, keySize), &s->sealedKey);
}

// Opens the master key of s with a password asked with text, asking again after a wrong one while
// the user wants; false when they give up.
static bool askMasterPassword(const Store &s, int text, unsigned char *key, unsigned char *derived) {
    std::string plain;
    while (true) {
        std::string password = askString("", appString(PASSWORD_MANAGER_PASSWORD), appString(text));
        if (password.empty()) return false;
        if (deriveKey(password, s.salt, derived) && unseal(derived, "", s.sealedKey, &plain) && plain.size() == keySize) {
            memcpy(key, plain.data(), keySize);
            OPENSSL_cleanse(&plain[0], plain.size());
            return true;
        }
        if (!askBool(appString(PASSWORD_MANAGER_WRONG_PASSWORD), appString(PASSWORD_MANAGER_WOULD_YOU_LIKE_TO_ENTER_PASSWORD_AGAIN)))
            return false;
    }
}

// Makes masterKey the key of s, asking the master password when locked. A store that does not
// exist yet gets a new master password and key (*created), for the caller to save.
static bool unlock(Store *s, bool exists, int gen, bool *created = nullptr) {
    if (created != nullptr) *created = !exists;
    if (exists) {
        if (unlockedGeneration != gen && askMasterPassword(*s, PASSWORD_MANAGER_ENTER_MASTER_PASSWORD, masterKey, passKey))
            unlockedGeneration = gen;
        return unlockedGeneration == gen;
    }
    std::string password;
    if (!askNewMasterPassword(&password)) return false;
    lock();
    if (RAND_bytes(masterKey, keySize) != 1 || !setMasterPassword(s, password, masterKey, passKey)) {
        report(PASSWORD_MANAGER_ENCRIPTION_FAILED);
        return false;
    }
    unlockedGeneration = gen;
    return true;
}

static void removeRecord(const std::string &target) {
    std::lock_guard<std::mutex> guard(storeLock);
    int gen;
    std::string path = beginCall(&gen);
    Store s;
    if (loadStore(path, &s) == STORE_OK && s.records.erase(target) > 0) saveStore(path, s);
}

std::string passManagerHostTarget(const std::string &client, const std::string &profileName) {
    return client + ":host:" + profileName;
}

std::string passManagerKeyTarget(const std::string &client, const std::string &keyName) {
    return client + ":key:" + keyName;
}

bool passManagerIsEnabled() {
    std::lock_guard<std::mutex> guard(passLock);
    return enabled;
}

bool passManagerLookup(const std::string &target, std::string *password) {
    if (!passManagerIsEnabled()) return false;
    std::lock_guard<std::mutex> guard(storeLock);
    int gen;
    std::string path = beginCall(&gen);
    Store s;
    // Without a record there is nothing to unlock, so the master password is not asked.
    if (openStore(path, &s) != STORE_OK || s.records.count(target) == 0 || !unlock(&s, true, gen)) return false;
    if (unseal(masterKey, target, s.records[target], password)) return true;
    report(PASSWORD_MANAGER_ENCRIPTION_FAILED);
    return false;
}

std::string passManagerAsk(const std::string &target, const std::string &title, const std::string &text) {
    return askString(target, title, text);
}

bool passManagerStore(const std::string &target, const std::string &password) {
    if (!passManagerIsEnabled()) return false;
    if (password.size() > maxPasswordLength) {
        report(PASSWORD_MANAGER_PASSWORD_TOO_LONG);
        return false;
    }
    std::lock_guard<std::mutex> guard(storeLock);
    int gen;
    std::string path = beginCall(&gen);
    Store s;
    int state = openStore(path, &s);
    if (state == STORE_BAD || !unlock(&s, state == STORE_OK, gen)) return false;
    if (seal(masterKey, target, password, &s.records[target])) return saveStore(path, s);
    report(PASSWORD_MANAGER_ENCRIPTION_FAILED);
    return false;
}

void passManagerReportFailed(const std::string &target) {
    if (askBool(appString(PASSWORD_MANAGER_PASSWORD_FOR_THIS_HOST_MAY_BE_WRONG), appString(PASSWORD_MANAGER_REMOVE_PASSWORD)))
        removeRecord(target);
}

TERMINAL_FN(void, passwordManagerInit)(JNIEnv *env, jclass, jstring path) {
    std::lock_guard<std::mutex> guard(passLock);
    storePath = fromJava(env, path);
    users++;
    generation++;
}

// Called by each PasswordManager's finalize: the last one relocks the store.
TERMINAL_FN(void, passwordManagerDestroy)(JNIEnv *, jclass) {
    std::lock_guard<std::mutex> guard(passLock);
    if (--users <= 0) generation++;
}

TERMINAL_FN(void, passwordManagerSetEnabled)(JNIEnv *, jclass, jboolean on) {
    std::lock_guard<std::mutex> guard(passLock);
    enabled = on;
}

TERMINAL_FN(void, passwordManagerSetListener)(JNIEnv *env, jclass, jobject listener) {
    std::lock_guard<std::mutex> guard(passLock);
    if (passListener != nullptr) env->DeleteGlobalRef(passListener);
    passListener = listener == nullptr ? nullptr : env->NewGlobalRef(listener);
}

TERMINAL_FN(void, passwordManagerSetPassword)(JNIEnv *env, jclass, jstring target, jstring password) {
    passManagerStore(fromJava(env, target), fromJava(env, password));
}

TERMINAL_FN(void, passwordManagerDeleteHostPassword)(JNIEnv *env, jclass, jstring client, jstring profileName) {
    removeRecord(passManagerHostTarget(fromJava(env, client), fromJava(env, profileName)));
}

TERMINAL_FN(void, passwordManagerDeleteKeyPassword)(JNIEnv *env, jclass, jstring client, jstring keyName) {
    removeRecord(passManagerKeyTarget(fromJava(env, client), fromJava(env, keyName)));
}

// A new master password for the same master key; a store not made yet is made with the one asked.
TERMINAL_FN(void, passwordManagerChangeMasterPass)(JNIEnv *, jclass) {
    std::lock_guard<std::mutex> guard(storeLock);
    int gen;
    std::string path = beginCall(&gen), password;
    Store s;
    int state = openStore(path, &s);
    bool created;
    unsigned char derived[keySize];
    if (state == STORE_BAD || !unlock(&s, state == STORE_OK, gen, &created)) return;
    if (created) {
        saveStore(path, s);
    } else if (askNewMasterPassword(&password)) {
        if (!setMasterPassword(&s, password, masterKey, derived))
            report(PASSWORD_MANAGER_ENCRIPTION_FAILED);
        else if (saveStore(path, s))
            memcpy(passKey, derived, keySize);
        OPENSSL_cleanse(derived, keySize);
    }
}

// A new random master key, every record sealed again with it.
TERMINAL_FN(void, passwordManagerChangeMasterKey)(JNIEnv *, jclass) {
    std::lock_guard<std::mutex> guard(storeLock);
    int gen;
    std::string path = beginCall(&gen), plain;
    Store s;
    if (openStore(path, &s) != STORE_OK || !unlock(&s, true, gen)) return;
    unsigned char key[keySize];
    bool ok = RAND_bytes(key, keySize) == 1 && seal(passKey, "", std::string((char *) key, keySize), &s.sealedKey);
    for (auto &r : s.records)
        ok = ok && unseal(masterKey, r.first, r.second, &plain) && seal(key, r.first, plain, &r.second);
    if (!ok)
        report(PASSWORD_MANAGER_ENCRIPTION_FAILED);
    else if (saveStore(path, s))
        memcpy(masterKey, key, keySize);
    OPENSSL_cleanse(key, keySize);
    if (!plain.empty()) OPENSSL_cleanse(&plain[0], plain.size());
}

// Merges the records of another store file, unlocked with its own password; replaceExisting lets
// its records win over ours. The number of records taken, or -1.
TERMINAL_FN(jint, passwordManagerImportPasswordFile)(JNIEnv *env, jclass, jstring file, jboolean replaceExisting) {
    std::lock_guard<std::mutex> guard(storeLock);
    int gen;
    std::string path = beginCall(&gen), plain;
    Store own, other;
    if (loadStore(fromJava(env, file), &other) != STORE_OK) {
        report(PASSWORD_MANAGER_RECORD_FORMAT_FAILED);
        return -1;
    }
    int state = openStore(path, &own);
    unsigned char key[keySize], derived[keySize];
    if (state == STORE_BAD || !unlock(&own, state == STORE_OK, gen)
            || !askMasterPassword(other, PASSWORD_MANAGER_ENTER_THE_PASSWORD_FOR_UNLOCK_SECOND_FILE, key, derived))
        return -1;
    int count = 0;
    bool ok = true;
    for (auto &r : other.records) {
        if (!replaceExisting && own.records.count(r.first) > 0) continue;
        ok = unseal(key, r.first, r.second, &plain) && seal(masterKey, r.first, plain, &own.records[r.first]);
        if (!ok) break;
        count++;
    }
    OPENSSL_cleanse(key, keySize);
    OPENSSL_cleanse(derived, keySize);
    if (!plain.empty()) OPENSSL_cleanse(&plain[0], plain.size());
    if (!ok) {
        report(PASSWORD_MANAGER_ENCRIPTION_FAILED);
        return -1;
    }
    return saveStore(path, own) ? count : -1;
}
