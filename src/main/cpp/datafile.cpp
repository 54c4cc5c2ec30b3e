// Data file group of Terminal's native methods, plus the MD5 and compression helpers of DataExchange.
//
// A data file holds text values under tags and whole files under their names. On disk:
// the magic "TDF1", then records of a kind byte ('T' tag, 'F' file), a name and a value, where the
// name and value are each a 4-byte little-endian length and that many bytes.
#include "common.h"

#include <openssl/evp.h>
#include <zlib.h>

#include <cstdint>
#include <cstdio>
#include <fstream>
#include <map>
#include <unistd.h>

static const char MAGIC[] = "TDF1";

struct DataFile {
    std::string path;
    bool broken = false;                        // the file exists but is not a data file
    std::map<std::string, std::string> tags;
    std::map<std::string, std::string> files;   // embedded file name -> content
};

// False for a file that can't be read, a directory among them.
static bool readWhole(const std::string &path, std::string *out) {
    FILE *f = fopen(path.c_str(), "rb");
    if (f == nullptr) return false;
    char buf[65536];
    size_t n;
    out->clear();
    while ((n = fread(buf, 1, sizeof(buf), f)) > 0) out->append(buf, n);
    bool ok = !ferror(f);
    fclose(f);
    return ok;
}

static bool writeWhole(const std::string &path, const std::string &data) {
    std::ofstream out(path, std::ios::binary | std::ios::trunc);
    if (!out) return false;
    out.write(data.data(), data.size());
    out.close();
    return !out.fail();
}

static void putField(std::string &out, const std::string &s) {
    uint32_t n = s.size();
    for (int i = 0; i < 4; ++i) out += (char) ((n >> (8 * i)) & 0xff);
    out += s;
}

static bool getField(const std::string &in, size_t &pos, std::string *s) {
    if (in.size() - pos < 4) return false;
    uint32_t n = 0;
    for (int i = 0; i < 4; ++i) n |= (uint32_t) (unsigned char) in[pos + i] << (8 * i);
    pos += 4;
    if (in.size() - pos < n) return false;
    *s = in.substr(pos, n);
    pos += n;
    return true;
}

static bool parse(DataFile *df, const std::string &data) {
    if (data.compare(0, 4, MAGIC) != 0) return false;
    size_t pos = 4;
    while (pos < data.size()) {
        char kind = data[pos++];
        std::string name, value;
        if ((kind != 'T' && kind != 'F') || !getField(data, pos, &name) || !getField(data, pos, &value))
            return false;
        (kind == 'T' ? df->tags : df->files)[name] = value;
    }
    return true;
}

static int save(DataFile *df) {
    std::string out(MAGIC);
    for (auto &t : df->tags) {
        out += 'T';
        putField(out, t.first);
        putField(out, t.second);
    }
    for (auto &f : df->files) {
        out += 'F';
        putField(out, f.first);
        putField(out, f.second);
    }
    return writeWhole(df->path, out) ? 0 : 1;
}

static DataFile *handle(jlong h) {
    return reinterpret_cast<DataFile *>(h);
}

static int extract(const std::string &dir, const std::string &name, const std::string &content) {
    return writeWhole(dir + "/" + name, content) ? 0 : 1;
}

TERMINAL_FN(jlong, dataFileInit)(JNIEnv *, jclass) {
    return reinterpret_cast<jlong>(new DataFile());
}

TERMINAL_FN(void, dataFileDestroy)(JNIEnv *, jclass, jlong h) {
    delete handle(h);
}

// Binds the handle to path and loads it; a missing file is an empty data file.
TERMINAL_FN(jint, dataFileOpen)(JNIEnv *env, jclass, jlong h, jstring path) {
    DataFile *df = handle(h);
    df->path = fromJava(env, path);
    df->tags.clear();
    df->files.clear();
    df->broken = false;
    if (access(df->path.c_str(), F_OK) != 0) return 0;
    std::string data;
    if (!readWhole(df->path, &data) || !parse(df, data)) {
        df->tags.clear();
        df->files.clear();
        df->broken = true;
        return 1;
    }
    return 0;
}

TERMINAL_FN(jstring, dataFileGetDataForTag)(JNIEnv *env, jclass, jlong h, jstring tag) {
    DataFile *df = handle(h);
    auto it = df->tags.find(fromJava(env, tag));
    return env->NewStringUTF(it == df->tags.end() ? "" : it->second.c_str());
}

TERMINAL_FN(jint, dataFileWrite)(JNIEnv *env, jclass, jlong h, jobjectArray tags, jobjectArray values) {
    DataFile *df = handle(h);
    jsize n = env->GetArrayLength(tags);
    for (jsize i = 0; i < n; ++i) {
        jstring t = (jstring) env->GetObjectArrayElement(tags, i);
        jstring v = (jstring) env->GetObjectArrayElement(values, i);
        df->tags[fromJava(env, t)] = fromJava(env, v);
        env->DeleteLocalRef(t);
        if (v != nullptr) env->DeleteLocalRef(v);
    }
    return save(df);
}

// Embeds the content of filePath under its file name.
TERMINAL_FN(jint, dataFileWriteDataForFile)(JNIEnv *env, jclass, jlong h, jstring filePath) {
    DataFile *df = handle(h);
    std::string path = fromJava(env, filePath), content;
    if (!readWhole(path, &content)) return 1;
    size_t slash = path.rfind('/');
    df->files[slash == std::string::npos ? path : path.substr(slash + 1)] = content;
    return save(df);
}

TERMINAL_FN(jint, dataFileReadDataForFile)(JNIEnv *env, jclass, jlong h, jstring dirPath) {
    DataFile *df = handle(h);
    if (df->broken) return 1;
    std::string dir = fromJava(env, dirPath);
    for (auto &f : df->files)
        if (extract(dir, f.first, f.second) != 0) return 1;
    return 0;
}

TERMINAL_FN(jint, dataFileReadDataForFileTag)(JNIEnv *env, jclass, jlong h, jstring dirPath, jstring name) {
    DataFile *df = handle(h);
    if (df->broken) return 1;
    auto it = df->files.find(fromJava(env, name));
    return it == df->files.end() ? 0 : extract(fromJava(env, dirPath), it->first, it->second);
}

// MD5 of the file as lower-case hex, "" when it can't be read.
TERMINAL_FN(jstring, calcMD5ForFile)(JNIEnv *env, jclass, jstring path) {
    std::string content;
    if (!readWhole(fromJava(env, path), &content)) return env->NewStringUTF("");
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int len = 0;
    EVP_Digest(content.data(), content.size(), md, &len, EVP_md5(), nullptr);
    static const char hex[] = "0123456789abcdef";
    std::string out;
    for (unsigned int i = 0; i < len; ++i) {
        out += hex[md[i] >> 4];
        out += hex[md[i] & 15];
    }
    return env->NewStringUTF(out.c_str());
}

TERMINAL_FN(jint, compressFile)(JNIEnv *env, jclass, jstring inputPath, jstring outputPath) {
    std::string in, out;
    if (!readWhole(fromJava(env, inputPath), &in)) return 1;
    uLongf size = compressBound(in.size());
    out.resize(size);
    if (compress2((Bytef *) &out[0], &size, (const Bytef *) in.data(), in.size(), Z_BEST_COMPRESSION) != Z_OK)
        return 1;
    out.resize(size);
    return writeWhole(fromJava(env, outputPath), out) ? 0 : 1;
}

// Inflates a zlib stream that must fill the whole input file.
TERMINAL_FN(jint, decompressFile)(JNIEnv *env, jclass, jstring inputPath, jstring outputPath) {
    std::string in, out;
    if (!readWhole(fromJava(env, inputPath), &in)) return 1;
    z_stream zs = {};
    if (inflateInit(&zs) != Z_OK) return 1;
    zs.next_in = (Bytef *) in.data();
    zs.avail_in = in.size();
    char buf[65536];
    int rc;
    do {
        zs.next_out = (Bytef *) buf;
        zs.avail_out = sizeof(buf);
        rc = inflate(&zs, Z_NO_FLUSH);
        out.append(buf, sizeof(buf) - zs.avail_out);
    } while (rc == Z_OK);
    inflateEnd(&zs);
    if (rc != Z_STREAM_END || zs.avail_in != 0) return 1;
    return writeWhole(fromJava(env, outputPath), out) ? 0 : 1;
}
