// Key manager group of Terminal's native methods.
#include "common.h"

#include <mutex>

static std::mutex keyLock;
static jobject entropyListener = nullptr;   // global reference to the KeyManagerEntropyListener

TERMINAL_FN(void, keyManagerInit)(JNIEnv *, jclass) {
}

TERMINAL_FN(void, keyManagerDestroy)(JNIEnv *, jclass) {
}

TERMINAL_FN(void, keyManagerSetEntropyListener)(JNIEnv *env, jclass, jobject listener) {
    std::lock_guard<std::mutex> guard(keyLock);
    if (entropyListener != nullptr) env->DeleteGlobalRef(entropyListener);
    entropyListener = listener == nullptr ? nullptr : env->NewGlobalRef(listener);
}
