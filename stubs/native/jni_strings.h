/* Part of the native stand-ins (INTLSDK.c, DiscordConnect.c): a Java string as a C string. */
#ifndef JNI_STRINGS_H
#define JNI_STRINGS_H

#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* A malloc'd UTF-8 copy of s, or NULL for a null string; the caller frees it. */
static char *dup_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) {
        return NULL;
    }
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

#endif
