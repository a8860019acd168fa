/*
 * Stand-in for the anti-addiction SDK's native library FennemexCodec-1.0, which can't be had.
 * It holds only the natives that the Java code calls. signParam is a FNV-1a 64-bit hex digest of
 * the values in order, seeded by the business type. encryptByte/decryptByte are a reversible
 * codec: each byte is XORed with a key stream made from the business type and its position, and
 * written as two hex digits. The anti-addiction stand-in server (stubs/server) decodes it the
 * same way.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

static unsigned char key_at(jint type, jsize i) {
    return (unsigned char) ((i * 31 + type * 17 + 0x5A) & 0xFF);
}

JNIEXPORT jstring JNICALL Java_io_fennemex_oversea_security_FennemexCodecUtil_signParam(JNIEnv *env, jclass cls, jint type, jobjectArray values) {
    uint64_t h = 14695981039346656037ULL ^ (uint64_t) type;
    jsize n = values ? (*env)->GetArrayLength(env, values) : 0;
    for (jsize i = 0; i < n; i++) {
        jstring v = (jstring) (*env)->GetObjectArrayElement(env, values, i);
        if (v) {
            const char *s = (*env)->GetStringUTFChars(env, v, NULL);
            for (const char *p = s; *p; p++) {
                h ^= (unsigned char) *p;
                h *= 1099511628211ULL;
            }
            (*env)->ReleaseStringUTFChars(env, v, s);
            (*env)->DeleteLocalRef(env, v);
        }
        h ^= 0x1F;
        h *= 1099511628211ULL;
    }
    char out[17];
    snprintf(out, sizeof(out), "%016llx", (unsigned long long) h);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_io_fennemex_oversea_security_FennemexCodecUtil_encryptByte(JNIEnv *env, jclass cls, jint type, jbyteArray raw) {
    jsize n = raw ? (*env)->GetArrayLength(env, raw) : 0;
    jbyte *bytes = raw ? (*env)->GetByteArrayElements(env, raw, NULL) : NULL;
    char *out = malloc(n * 2 + 1);
    for (jsize i = 0; i < n; i++) {
        snprintf(out + i * 2, 3, "%02x", (unsigned char) bytes[i] ^ key_at(type, i));
    }
    out[n * 2] = 0;
    if (bytes) (*env)->ReleaseByteArrayElements(env, raw, bytes, JNI_ABORT);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

static int hexval(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

JNIEXPORT jbyteArray JNICALL Java_io_fennemex_oversea_security_FennemexCodecUtil_decryptByte(JNIEnv *env, jclass cls, jint type, jstring text) {
    if (!text) return NULL;
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    jsize len = (*env)->GetStringUTFLength(env, text);
    jbyteArray result = NULL;
    if (len % 2 == 0) {
        jsize n = len / 2;
        jbyte *buf = malloc(n > 0 ? n : 1);
        int ok = 1;
        for (jsize i = 0; i < n && ok; i++) {
            int hi = hexval(s[i * 2]), lo = hexval(s[i * 2 + 1]);
            if (hi < 0 || lo < 0) ok = 0;
            else buf[i] = (jbyte) (((hi << 4) | lo) ^ key_at(type, i));
        }
        if (ok) {
            result = (*env)->NewByteArray(env, n);
            (*env)->SetByteArrayRegion(env, result, 0, n, buf);
        }
        free(buf);
    }
    (*env)->ReleaseStringUTFChars(env, text, s);
    return result;
}
