// Key manager group of Terminal's native methods: OpenSSH private key files ("openssh-key-v1",
// encrypted with bcrypt_pbkdf and aes256-ctr) made with OpenSSL after the entropy listener has
// mixed the user's touches into OpenSSL's random generator, and their one-line public keys.
#define OPENSSL_SUPPRESS_DEPRECATED     // BF_KEY and BF_encrypt: the Blowfish core of bcrypt_pbkdf
#include "common.h"

#include <openssl/blowfish.h>
#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/dsa.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/sha.h>

#include <fcntl.h>
#include <unistd.h>

#include <cstring>
#include <fstream>
#include <functional>
#include <mutex>
#include <sstream>

static std::mutex keyLock;
static jobject entropyListener = nullptr;   // global reference to the KeyManagerEntropyListener

static const int ENTROPY_VALUES = 64;       // values taken from next(): two per accepted touch
static const char MAGIC[] = "openssh-key-v1";   // with its '\0', the start of the decoded key
static const std::string BEGIN = "-----BEGIN OPENSSH PRIVATE KEY-----";
static const std::string END = "-----END OPENSSH PRIVATE KEY-----";
static const int KDF_ROUNDS = 16, BLOCK = 16;   // ssh-keygen's default rounds; AES block size

TERMINAL_FN(void, keyManagerInit)(JNIEnv *, jclass) {
}

TERMINAL_FN(void, keyManagerDestroy)(JNIEnv *, jclass) {
}

TERMINAL_FN(void, keyManagerSetEntropyListener)(JNIEnv *env, jclass, jobject listener) {
    std::lock_guard<std::mutex> guard(keyLock);
    if (entropyListener != nullptr) env->DeleteGlobalRef(entropyListener);
    entropyListener = listener == nullptr ? nullptr : env->NewGlobalRef(listener);
}

// SSH wire format: uint32 big-endian, string = uint32 length + bytes, mpint = string of a
// two's complement number (BN_bn2mpi's layout for a non-negative one).
static void putU32(std::string &b, uint32_t v) {
    for (int shift = 24; shift >= 0; shift -= 8) b += char(v >> shift);
}

static void putStr(std::string &b, const std::string &s) {
    putU32(b, s.size());
    b += s;
}

struct Reader {
    const std::string &b;
    size_t pos;
    bool ok;

    uint32_t u32() {
        if (pos + 4 > b.size()) { ok = false; return 0; }
        uint32_t v = 0;
        for (int i = 0; i < 4; i++) v = (v << 8) | (unsigned char) b[pos++];
        return v;
    }

    std::string str() {
        uint32_t len = u32();
        if (!ok || len > b.size() - pos) { ok = false; return ""; }
        pos += len;
        return b.substr(pos - len, len);
    }
};

// Blowfish's initial state (P-array, then the S-boxes) is the hexadecimal fraction of pi;
// it is computed once with Machin's formula pi = 16 atan(1/5) - 4 atan(1/239) in fixed point.
static BF_KEY bfInit;

static void computeBfInit() {
    const int words = 18 + 4 * 256, guard = 64, bits = words * 32 + guard;
    BIGNUM *pi = BN_new(), *term = BN_new(), *part = BN_new();
    BN_zero(pi);
    const int x[] = {5, 239}, factor[] = {16, 4};
    for (int f = 0; f < 2; f++) {
        BN_one(term);
        BN_lshift(term, term, bits);
        BN_div_word(term, x[f]);
        for (int k = 0; !BN_is_zero(term); k++) {
            BN_copy(part, term);
            BN_div_word(part, 2 * k + 1);
            BN_mul_word(part, factor[f]);
            if ((k % 2 == 0) == (f == 0)) BN_add(pi, pi, part);
            else BN_sub(pi, pi, part);
            BN_div_word(term, x[f] * x[f]);
        }
    }
    BN_rshift(pi, pi, guard);
    BN_mask_bits(pi, words * 32);           // drops the 3 before the point
    unsigned char digits[words * 4];
    BN_bn2binpad(pi, digits, sizeof digits);
    for (int i = 0; i < words; i++) {
        BF_LONG w = 0;
        for (int j = 0; j < 4; j++) w = (w << 8) | digits[4 * i + j];
        (i < 18 ? bfInit.P[i] : bfInit.S[i - 18]) = w;
    }
    BN_free(pi);
    BN_free(term);
    BN_free(part);
}

// bcrypt's stream2word: the next 4 bytes of data, big-endian, starting over at its end.
static BF_LONG streamWord(const unsigned char *data, size_t len, size_t &j) {
    BF_LONG w = 0;
    for (int i = 0; i < 4; i++, j = (j + 1) % len) w = (w << 8) | data[j];
    return w;
}

// Eksblowfish key schedule: Blowfish_expandstate, or Blowfish_expand0state when salt is null.
static void expandState(BF_KEY *k, const unsigned char *salt, const unsigned char *key) {
    size_t j = 0, js = 0;
    for (int i = 0; i < 18; i++) k->P[i] ^= streamWord(key, 64, j);
    BF_LONG d[2] = {0, 0};
    for (int i = 0; i < 18 + 4 * 256; i += 2) {
        if (salt != nullptr) {
            d[0] ^= streamWord(salt, 64, js);
            d[1] ^= streamWord(salt, 64, js);
        }
        BF_encrypt(d, k);
        BF_LONG *w = i < 18 ? &k->P[i] : &k->S[i - 18];
        w[0] = d[0];
        w[1] = d[1];
    }
}

static void bcryptHash(const unsigned char *sha2pass, const unsigned char *sha2salt, unsigned char *out) {
    BF_KEY k = bfInit;
    expandState(&k, sha2salt, sha2pass);
    for (int i = 0; i < 64; i++) {
        expandState(&k, nullptr, sha2salt);
        expandState(&k, nullptr, sha2pass);
    }
    static const unsigned char text[] = "OxychromaticBlowfishSwatDynamite";
    BF_LONG c[8];
    size_t j = 0;
    for (int i = 0; i < 8; i++) c[i] = streamWord(text, 32, j);
    for (int i = 0; i < 64; i++)
        for (int b = 0; b < 8; b += 2) BF_encrypt(c + b, &k);
    for (int i = 0; i < 32; i++) out[i] = c[i / 4] >> (8 * (i % 4));
}

// OpenBSD's bcrypt_pbkdf: block count fills key bytes count-1, count-1+stride, ...
static void bcryptPbkdf(const std::string &pass, const unsigned char *salt, size_t saltLen,
                        unsigned char *key, size_t keyLen, int rounds) {
    static std::once_flag once;
    std::call_once(once, computeBfInit);
    size_t stride = (keyLen + 31) / 32, amount = (keyLen + stride - 1) / stride;
    unsigned char sha2pass[64], sha2salt[64], tmp[32], out[32];
    SHA512((const unsigned char *) pass.data(), pass.size(), sha2pass);
    std::string countSalt((const char *) salt, saltLen);
    for (uint32_t count = 1; count <= stride; count++) {
        std::string s = countSalt;
        putU32(s, count);
        SHA512((const unsigned char *) s.data(), s.size(), sha2salt);
        bcryptHash(sha2pass, sha2salt, tmp);
        memcpy(out, tmp, 32);
        for (int r = 1; r < rounds; r++) {
            SHA512(tmp, 32, sha2salt);
            bcryptHash(sha2pass, sha2salt, tmp);
            for (int i = 0; i < 32; i++) out[i] ^= tmp[i];
        }
        for (size_t i = 0; i < amount && i * stride + count - 1 < keyLen; i++)
            key[i * stride + count - 1] = out[i];
    }
}

static std::string base64(const std::string &data) {
    std::string out(4 * ((data.size() + 2) / 3) + 1, '\0');
    out.resize(EVP_EncodeBlock((unsigned char *) &out[0], (const unsigned char *) data.data(), data.size()));
    return out;
}

// Decodes base64 text, skipping line breaks and blanks; false for anything else.
static bool unbase64(const std::string &text, std::string &data) {
    std::string clean;
    for (char c : text)
        if (!isspace((unsigned char) c)) clean += c;
    data.assign(clean.size() / 4 * 3 + 3, '\0');
    int len = EVP_DecodeBlock((unsigned char *) &data[0], (const unsigned char *) clean.data(), clean.size());
    if (len < 0 || clean.size() % 4 != 0) return false;
    for (size_t i = clean.size(); i > 0 && clean[i - 1] == '='; i--) len--;
    data.resize(len);
    return true;
}

// The mpints of the named BIGNUM parameters of key, one after another.
static std::string mpints(EVP_PKEY *key, std::initializer_list<const char *> names, bool &ok) {
    std::string b;
    for (const char *name : names) {
        BIGNUM *n = nullptr;
        if (EVP_PKEY_get_bn_param(key, name, &n) != 1) { ok = false; continue; }
        std::string m(BN_bn2mpi(n, nullptr), '\0');
        BN_bn2mpi(n, (unsigned char *) &m[0]);
        b += m;
        BN_free(n);
    }
    return b;
}

// The public key blob and the private key fields as openssh-key-v1 lays them out.
static bool sshKeyParts(EVP_PKEY *key, std::string &pub, std::string &priv) {
    bool ok = true;
    switch (EVP_PKEY_get_base_id(key)) {
    case EVP_PKEY_RSA:
        putStr(pub, "ssh-rsa");
        pub += mpints(key, {OSSL_PKEY_PARAM_RSA_E, OSSL_PKEY_PARAM_RSA_N}, ok);
        putStr(priv, "ssh-rsa");
        priv += mpints(key, {OSSL_PKEY_PARAM_RSA_N, OSSL_PKEY_PARAM_RSA_E, OSSL_PKEY_PARAM_RSA_D,
                             OSSL_PKEY_PARAM_RSA_COEFFICIENT1, OSSL_PKEY_PARAM_RSA_FACTOR1,
                             OSSL_PKEY_PARAM_RSA_FACTOR2}, ok);
        return ok;
    case EVP_PKEY_DSA:
        putStr(pub, "ssh-dss");
        pub += mpints(key, {OSSL_PKEY_PARAM_FFC_P, OSSL_PKEY_PARAM_FFC_Q, OSSL_PKEY_PARAM_FFC_G,
                            OSSL_PKEY_PARAM_PUB_KEY}, ok);
        priv = pub + mpints(key, {OSSL_PKEY_PARAM_PRIV_KEY}, ok);
        return ok;
    case EVP_PKEY_EC: {
        unsigned char point[133];
        size_t len = 0;
        if (EVP_PKEY_get_octet_string_param(key, OSSL_PKEY_PARAM_PUB_KEY, point, sizeof point, &len) != 1)
            return false;
        std::string curve = "nistp" + std::to_string(EVP_PKEY_get_bits(key));
        putStr(pub, "ecdsa-sha2-" + curve);
        putStr(pub, curve);
        putStr(pub, std::string((char *) point, len));
        priv = pub + mpints(key, {OSSL_PKEY_PARAM_PRIV_KEY}, ok);
        return ok;
    }
    case EVP_PKEY_ED25519: {
        unsigned char pk[32], sk[32];
        size_t pkLen = 32, skLen = 32;
        if (EVP_PKEY_get_raw_public_key(key, pk, &pkLen) != 1 || EVP_PKEY_get_raw_private_key(key, sk, &skLen) != 1)
            return false;
        putStr(pub, "ssh-ed25519");
        putStr(pub, std::string((char *) pk, 32));
        priv = pub;
        putStr(priv, std::string((char *) sk, 32) + std::string((char *) pk, 32));
        return true;
    }
    }
    return false;
}

// Writes key to path as an openssh-key-v1 file encrypted with passphrase; 0 or an error code.
static int writeKey(EVP_PKEY *key, const std::string &path, const std::string &passphrase, const std::string &comment) {
    std::string pub, priv;
    if (!sshKeyParts(key, pub, priv)) return -33;
    unsigned char salt[16], keyIv[48], check[4];
    if (RAND_bytes(salt, sizeof salt) != 1 || RAND_bytes(check, sizeof check) != 1) return -32;
    bcryptPbkdf(passphrase, salt, sizeof salt, keyIv, sizeof keyIv, KDF_ROUNDS);

    // Private section: the same random check int twice, the key, its comment, padding 1, 2, 3...
    std::string plain = std::string((char *) check, 4) + std::string((char *) check, 4) + priv;
    putStr(plain, comment);
    for (char pad = 1; plain.size() % BLOCK != 0; pad++) plain += pad;
    std::string secret(plain.size(), '\0');
    EVP_CIPHER_CTX *cipher = EVP_CIPHER_CTX_new();
    int len = 0;
    bool encrypted = cipher != nullptr && EVP_EncryptInit_ex(cipher, EVP_aes_256_ctr(), nullptr, keyIv, keyIv + 32) == 1 &&
            EVP_EncryptUpdate(cipher, (unsigned char *) &secret[0], &len, (const unsigned char *) plain.data(), plain.size()) == 1 &&
            len == (int) plain.size();
    EVP_CIPHER_CTX_free(cipher);
    OPENSSL_cleanse(&plain[0], plain.size());
    if (!encrypted) return -49;

    std::string data(MAGIC, sizeof MAGIC), kdfOptions;
    putStr(data, "aes256-ctr");
    putStr(data, "bcrypt");
    putStr(kdfOptions, std::string((char *) salt, sizeof salt));
    putU32(kdfOptions, KDF_ROUNDS);
    putStr(data, kdfOptions);
    putU32(data, 1);
    putStr(data, pub);
    putStr(data, secret);
    std::string text = BEGIN + "\n", encoded = base64(data);
    for (size_t i = 0; i < encoded.size(); i += 70) text += encoded.substr(i, 70) + "\n";
    text += END + "\n";

    // Readable by the owner only, as ssh-keygen demands of a private key.
    int fd = open(path.c_str(), O_WRONLY | O_CREAT | O_TRUNC, 0600);
    if (fd < 0) return -33;
    bool written = write(fd, text.data(), text.size()) == (ssize_t) text.size();
    return close(fd) == 0 && written ? 0 : -33;
}

// Mixes ENTROPY_VALUES values of the user's touches into OpenSSL's generator: start() shows the
// touch screen, next() blocks until a touch gives a value, progress() after each, stop() closes it.
static void collectEntropy(JNIEnv *env) {
    jobject listener;
    {
        std::lock_guard<std::mutex> guard(keyLock);
        if (entropyListener == nullptr) return;
        listener = env->NewLocalRef(entropyListener);
    }
    jclass cls = env->GetObjectClass(listener);
    env->CallVoidMethod(listener, env->GetMethodID(cls, "start", "()V"));
    jmethodID next = env->GetMethodID(cls, "next", "()I"), progress = env->GetMethodID(cls, "progress", "(I)V");
    for (int i = 1; i <= ENTROPY_VALUES; i++) {
        jint value = env->CallIntMethod(listener, next);
        RAND_add(&value, sizeof value, 1.0);
        env->CallVoidMethod(listener, progress, i * 100 / ENTROPY_VALUES);
    }
    env->CallVoidMethod(listener, env->GetMethodID(cls, "stop", "()V"));
    env->DeleteLocalRef(cls);
    env->DeleteLocalRef(listener);
}

// A DSA key generator over new domain parameters with a p of bits length, or null. q has 160
// bits whatever p is: ssh-dss signatures carry r and s of 20 bytes (FIPS 186-2 sizes).
static EVP_PKEY_CTX *dsaContext(int bits) {
    EVP_PKEY_CTX *paramCtx = EVP_PKEY_CTX_new_id(EVP_PKEY_DSA, nullptr);
    EVP_PKEY *params = nullptr;
    if (paramCtx != nullptr && EVP_PKEY_paramgen_init(paramCtx) == 1 &&
            EVP_PKEY_CTX_set_dsa_paramgen_type(paramCtx, "fips186_2") == 1 &&
            EVP_PKEY_CTX_set_dsa_paramgen_bits(paramCtx, bits) == 1 && EVP_PKEY_CTX_set_dsa_paramgen_q_bits(paramCtx, 160) == 1)
        EVP_PKEY_paramgen(paramCtx, &params);
    EVP_PKEY_CTX_free(paramCtx);
    EVP_PKEY_CTX *ctx = params == nullptr ? nullptr : EVP_PKEY_CTX_new(params, nullptr);
    EVP_PKEY_free(params);
    return ctx;
}

// Collects entropy, then makes a key of type (bits long for RSA and DSA) with the generator
// settings of setup and writes it.
static int generate(JNIEnv *env, int type, int bits, jstring path, jstring passphrase, jstring comment,
                    const std::function<bool(EVP_PKEY_CTX *)> &setup) {
    collectEntropy(env);
    EVP_PKEY_CTX *ctx = type == EVP_PKEY_DSA ? dsaContext(bits) : EVP_PKEY_CTX_new_id(type, nullptr);
    if (ctx == nullptr) return -1;
    EVP_PKEY *key = nullptr;
    int result = EVP_PKEY_keygen_init(ctx) != 1 || !setup(ctx) ? -2 : EVP_PKEY_keygen(ctx, &key) != 1 ? -3 : 0;
    EVP_PKEY_CTX_free(ctx);
    if (result == 0)
        result = writeKey(key, fromJava(env, path), fromJava(env, passphrase), fromJava(env, comment));
    EVP_PKEY_free(key);
    return result;
}

TERMINAL_FN(jint, keyManagerGenerateRSA)(JNIEnv *env, jclass, jstring path, jstring passphrase, jstring comment,
                                         jint bits, jint exponent) {
    return generate(env, EVP_PKEY_RSA, bits, path, passphrase, comment, [&](EVP_PKEY_CTX *ctx) {
        BIGNUM *e = BN_new();
        bool ok = e != nullptr && BN_set_word(e, exponent) == 1 && EVP_PKEY_CTX_set_rsa_keygen_bits(ctx, bits) == 1 &&
                EVP_PKEY_CTX_set1_rsa_keygen_pubexp(ctx, e) == 1;
        BN_free(e);
        return ok;
    });
}

TERMINAL_FN(jint, keyManagerGenerateDSA)(JNIEnv *env, jclass, jstring path, jstring passphrase, jstring comment, jint bits) {
    return generate(env, EVP_PKEY_DSA, bits, path, passphrase, comment, [](EVP_PKEY_CTX *) { return true; });
}

// 256 and 384 bits pick the NIST curve of that size, 512 the largest one, P-521.
TERMINAL_FN(jint, keyManagerGenerateEC)(JNIEnv *env, jclass, jstring path, jstring passphrase, jstring comment, jint bits) {
    return generate(env, EVP_PKEY_EC, 0, path, passphrase, comment, [&](EVP_PKEY_CTX *ctx) {
        int curve = bits == 384 ? NID_secp384r1 : bits == 512 ? NID_secp521r1 : NID_X9_62_prime256v1;
        return EVP_PKEY_CTX_set_ec_paramgen_curve_nid(ctx, curve) == 1;
    });
}

TERMINAL_FN(jint, keyManagerGenerateED)(JNIEnv *env, jclass, jstring path, jstring passphrase, jstring comment) {
    return generate(env, EVP_PKEY_ED25519, 0, path, passphrase, comment, [](EVP_PKEY_CTX *) { return true; });
}

// Writes "type base64 comment" of the openssh-key-v1 file keyPath to outPath, or with outPath ""
// only checks the file. The comment lies in the private section, so it is known only when that
// is not encrypted.
TERMINAL_FN(jint, exportPublicKey)(JNIEnv *env, jclass, jstring keyPath, jstring outPath) {
    std::ifstream in(fromJava(env, keyPath), std::ios::binary);
    if (!in) return -1;
    std::stringstream file;
    file << in.rdbuf();
    std::string text = file.str(), data;
    size_t begin = text.find(BEGIN), end = text.find(END, begin);
    if (begin == std::string::npos || end == std::string::npos) return -2;
    if (!unbase64(text.substr(begin + BEGIN.size(), end - begin - BEGIN.size()), data)) return -3;
    if (data.compare(0, sizeof MAGIC, std::string(MAGIC, sizeof MAGIC)) != 0) return -2;

    Reader r{data, sizeof MAGIC, true};
    std::string cipher = r.str();
    r.str();                                // KDF name and options
    r.str();
    uint32_t keys = r.u32();
    if (!r.ok || keys == 0) return -3;
    if (keys > 1) return -4;
    std::string pub = r.str();
    Reader p{pub, 0, true};
    std::string type = p.str();
    if (!r.ok || !p.ok || type.empty()) return -5;
    std::string priv = r.str();
    if (!r.ok || r.pos != data.size()) return -6;

    std::string comment;
    if (cipher == "none") {
        // check ints, key type, the type's fields, then the comment
        Reader s{priv, 8, true};
        std::string privType = s.str();
        int fields = privType == "ssh-rsa" ? 6 : privType == "ssh-dss" ? 5 : privType == "ssh-ed25519" ? 2 : 3;
        for (int i = 0; i < fields; i++) s.str();
        comment = s.str();
        if (!s.ok) return -6;
    }
    std::string out = fromJava(env, outPath);
    if (out.empty()) return 0;
    std::ofstream o(out, std::ios::binary | std::ios::trunc);
    o << type << ' ' << base64(pub) << (comment.empty() ? "" : " ") << comment << '\n';
    o.close();
    return o ? 0 : -7;
}
