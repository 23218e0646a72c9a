/*
 * The native library "base" that NetWorkHelper loads. log encodes a string: its UTF-8 bytes are
 * XORed with the key, then written as Base64. log1 turns log's output back into the same string.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char KEY[] = "c4lb3t0r";
static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static void xor_key(unsigned char *data, size_t len) {
    size_t key_len = strlen(KEY);
    for (size_t i = 0; i < len; i++) {
        data[i] ^= (unsigned char) KEY[i % key_len];
    }
}

static int b64_value(char c) {
    const char *p = c ? strchr(B64, c) : NULL;
    return p ? (int) (p - B64) : -1;
}

JNIEXPORT jstring JNICALL Java_com_calbetor_lib_base_NetWorkHelper_nativeKey(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, KEY);
}

JNIEXPORT jstring JNICALL Java_com_calbetor_lib_base_NetWorkHelper_log(JNIEnv *env, jclass clazz, jstring message) {
    if (message == NULL) return NULL;
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, message, get_bytes, (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    size_t len = (size_t) (*env)->GetArrayLength(env, bytes);
    unsigned char *data = malloc(len + 1);
    char *out = malloc((len + 2) / 3 * 4 + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, (jsize) len, (jbyte *) data);
    xor_key(data, len);
    size_t o = 0;
    for (size_t i = 0; i < len; i += 3) {
        unsigned int n = data[i] << 16;
        if (i + 1 < len) n |= data[i + 1] << 8;
        if (i + 2 < len) n |= data[i + 2];
        out[o++] = B64[(n >> 18) & 63];
        out[o++] = B64[(n >> 12) & 63];
        out[o++] = i + 1 < len ? B64[(n >> 6) & 63] : '=';
        out[o++] = i + 2 < len ? B64[n & 63] : '=';
    }
    out[o] = 0;
    jstring result = (*env)->NewStringUTF(env, out);
    free(data);
    free(out);
    return result;
}

/* Returns null when the message is not Base64. */
JNIEXPORT jstring JNICALL Java_com_calbetor_lib_base_NetWorkHelper_log1(JNIEnv *env, jclass clazz, jstring message) {
    if (message == NULL) return NULL;
    const char *in = (*env)->GetStringUTFChars(env, message, NULL);
    size_t in_len = strlen(in);
    unsigned char *data = malloc(in_len / 4 * 3 + 1);
    size_t len = 0;
    int valid = in_len % 4 == 0;
    for (size_t i = 0; valid && i < in_len; i += 4) {
        int v[4];
        int pad = 0;
        for (int k = 0; k < 4; k++) {
            if (in[i + k] == '=' && i + 4 == in_len && k >= 2) {
                v[k] = 0;
                pad++;
            } else {
                v[k] = pad ? -1 : b64_value(in[i + k]);
            }
            if (v[k] < 0) valid = 0;
        }
        if (!valid) break;
        unsigned int n = (v[0] << 18) | (v[1] << 12) | (v[2] << 6) | v[3];
        data[len++] = (n >> 16) & 0xFF;
        if (pad < 2) data[len++] = (n >> 8) & 0xFF;
        if (pad < 1) data[len++] = n & 0xFF;
    }
    (*env)->ReleaseStringUTFChars(env, message, in);
    jstring result = NULL;
    if (valid) {
        xor_key(data, len);
        jbyteArray bytes = (*env)->NewByteArray(env, (jsize) len);
        (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) len, (const jbyte *) data);
        jclass string_class = (*env)->FindClass(env, "java/lang/String");
        jmethodID init = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
        result = (jstring) (*env)->NewObject(env, string_class, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
    }
    free(data);
    return result;
}
