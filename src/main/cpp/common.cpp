#include "common.h"

#include <map>
#include <mutex>

JavaVM *g_vm = nullptr;

static std::mutex stringsLock;
static std::map<int, std::string> appStrings;

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

std::string fromJava(JNIEnv *env, jstring s) {
    if (s == nullptr) return "";
    const char *chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

std::string appString(int id) {
    std::lock_guard<std::mutex> guard(stringsLock);
    auto it = appStrings.find(id);
    return it == appStrings.end() ? "" : it->second;
}

JNIEnv *attachThread(bool *attached) {
    JNIEnv *env = nullptr;
    *attached = false;
    if (g_vm->GetEnv((void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        g_vm->AttachCurrentThread((void **) &env, nullptr);
        *attached = true;
    }
    return env;
}

TERMINAL_FN(void, stringSetAppString)(JNIEnv *env, jclass, jint id, jstring string) {
    std::lock_guard<std::mutex> guard(stringsLock);
    appStrings[id] = fromJava(env, string);
}
