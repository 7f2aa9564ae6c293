/*
 * Stand-in for the app's native string library "sc" (com.privemex.sc.D129523.s1).
 * The real library is absent. s1(n) returns the environment setting SC_<n> when it is set
 * (only to point the app at this machine, e.g. SC_154 for the Parse server address),
 * else the opaque token "s<n>".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL Java_com_privemex_sc_D129523_s1(JNIEnv *env, jclass cls, jint n) {
    char name[32];
    snprintf(name, sizeof name, "SC_%d", (int) n);
    const char *value = getenv(name);
    if (value != NULL) {
        return (*env)->NewStringUTF(env, value);
    }
    snprintf(name, sizeof name, "s%d", (int) n);
    return (*env)->NewStringUTF(env, name);
}
