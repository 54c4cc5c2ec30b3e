// Password manager group of Terminal's native methods.
#include "common.h"

#include <mutex>

static std::mutex passLock;
static std::string storePath;
static bool enabled = false;
static jobject passListener = nullptr;      // global reference to the PasswordManagerListener

TERMINAL_FN(void, passwordManagerInit)(JNIEnv *env, jclass, jstring path) {
    std::lock_guard<std::mutex> guard(passLock);
    storePath = fromJava(env, path);
}

TERMINAL_FN(void, passwordManagerDestroy)(JNIEnv *, jclass) {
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
