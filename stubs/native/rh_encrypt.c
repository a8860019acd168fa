/*
 * Stand-in for the RH platform's native library rh_encrypt (librh_encrypt.so), which can't be
 * had. It holds only the natives that the Java code calls: signParam, getUdid, load and unload.
 * signParam is a FNV-1a 64-bit hex digest of the values in order; getUdid derives a stable id
 * from the app package and the appId; load/unload open and close a shared object with dlopen.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdint.h>
#include <stdio.h>

static void *loaded = NULL;

static uint64_t fnv(uint64_t h, const char *s) {
    for (; s && *s; s++) {
        h ^= (unsigned char) *s;
        h *= 1099511628211ULL;
    }
    return h;
}

static uint64_t fnv_sep(uint64_t h) {
    h ^= 0x1F;
    return h * 1099511628211ULL;
}

static jstring hex(JNIEnv *env, uint64_t h) {
    char out[17];
    snprintf(out, sizeof(out), "%016llx", (unsigned long long) h);
    return (*env)->NewStringUTF(env, out);
}

static uint64_t digest_strings(JNIEnv *env, uint64_t h, jobjectArray values) {
    jsize n = values ? (*env)->GetArrayLength(env, values) : 0;
    for (jsize i = 0; i < n; i++) {
        jstring v = (jstring) (*env)->GetObjectArrayElement(env, values, i);
        if (v) {
            const char *s = (*env)->GetStringUTFChars(env, v, NULL);
            h = fnv(h, s);
            (*env)->ReleaseStringUTFChars(env, v, s);
            (*env)->DeleteLocalRef(env, v);
        }
        h = fnv_sep(h);
    }
    return h;
}

JNIEXPORT jstring JNICALL Java_com_dalsabex_utils_EncryptUtils_signParam(JNIEnv *env, jclass cls, jobject context, jobjectArray params) {
    return hex(env, digest_strings(env, 14695981039346656037ULL, params));
}

JNIEXPORT jstring JNICALL Java_com_dalsabex_utils_EncryptUtils_getUdid(JNIEnv *env, jclass cls, jobject context, jstring appId) {
    uint64_t h = 14695981039346656037ULL;
    jclass ctxClass = (*env)->GetObjectClass(env, context);
    jmethodID getPackageName = (*env)->GetMethodID(env, ctxClass, "getPackageName", "()Ljava/lang/String;");
    jstring pkg = (jstring) (*env)->CallObjectMethod(env, context, getPackageName);
    if ((*env)->ExceptionCheck(env)) return NULL;
    if (pkg) {
        const char *s = (*env)->GetStringUTFChars(env, pkg, NULL);
        h = fnv(h, s);
        (*env)->ReleaseStringUTFChars(env, pkg, s);
    }
    h = fnv_sep(h);
    if (appId) {
        const char *s = (*env)->GetStringUTFChars(env, appId, NULL);
        h = fnv(h, s);
        (*env)->ReleaseStringUTFChars(env, appId, s);
    }
    return hex(env, h);
}

JNIEXPORT jboolean JNICALL Java_com_dalsabex_utils_EncryptUtils_load(JNIEnv *env, jclass cls, jstring path) {
    if (!path) return JNI_FALSE;
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    void *handle = dlopen(s, RTLD_NOW);
    (*env)->ReleaseStringUTFChars(env, path, s);
    if (!handle) return JNI_FALSE;
    loaded = handle;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_dalsabex_utils_EncryptUtils_unload(JNIEnv *env, jclass cls) {
    if (loaded) {
        dlclose(loaded);
        loaded = NULL;
    }
}
