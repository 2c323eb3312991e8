/*
 * Stand-in for the native Discord client (libDiscordConnect.so, loaded by
 * com.caldavio.connect.DiscordConnect.initialize). It talks to no service; it keeps what the Java
 * side hands it and answers from that:
 *  - jni.Core: a connection for any non-empty access token; DiscordJni.DisconnectClient ends all
 *    connections (later calls on them fail). exchangeCode grants a token made from the code (each
 *    code once) with the session's scopes.
 *  - jni.LoginSession: keeps the redirect URI and scopes, and a random state for the
 *    authorization page at DISCORD_AUTHORIZE_URL (else https://localhost/oauth2/authorize).
 *  - jni.ActivitiesManager: keeps the activity JSON of a connection; get reads it back through
 *    Serializers.gson.
 *  - jni.RelationshipsManager: the relationships of a connection are the users listed in the file
 *    named by DISCORD_RELATIONSHIPS_FILE (lines "id username discriminator [avatar]"), none without it.
 *  - jni.Router: a deep link "<scheme>://join?secret=<secret>" is a Join (Action.createFrom);
 *    another host is unsupported, no host or no secret an invalid URL.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "jni_strings.h"

#define MAX_SLOTS 64
#define DEFAULT_AUTHORIZE_URL "https://localhost/oauth2/authorize"
#define NATIVE_ERROR "com/caldavio/connect/errors/NativeError"

struct connection {
    int used;
    int connected;
    char *token;
    char *activity;
};

struct session {
    int used;
    char *redirect;
    char *scopes; /* space separated */
    char state[33];
};

static struct connection connections[MAX_SLOTS];
static struct session sessions[MAX_SLOTS];
static char *used_codes[MAX_SLOTS * 4];
static int used_codes_count = 0;
static unsigned long grants = 0;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void throw_error(JNIEnv *env, const char *class_name, const char *msg) {
    jclass cls = (*env)->FindClass(env, class_name);
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, msg);
    }
}

/* The connection of a ref (slot + 1), or NULL when it is not connected. Caller holds the lock. */
static struct connection *connection_of(jlong ref) {
    if (ref < 1 || ref > MAX_SLOTS || !connections[ref - 1].used || !connections[ref - 1].connected) {
        return NULL;
    }
    return &connections[ref - 1];
}

/* Serializers.gson.fromJson(json, class) */
static jobject from_json(JNIEnv *env, const char *json, const char *class_name) {
    jclass serializers = (*env)->FindClass(env, "com/caldavio/connect/gson/Serializers");
    jclass target = (*env)->FindClass(env, class_name);
    jclass gsonClass = (*env)->FindClass(env, "com/google/gson/Gson");
    if (serializers == NULL || target == NULL || gsonClass == NULL) {
        return NULL;
    }
    jfieldID field = (*env)->GetStaticFieldID(env, serializers, "gson", "Lcom/google/gson/Gson;");
    jmethodID fromJson = (*env)->GetMethodID(env, gsonClass, "fromJson", "(Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/Object;");
    jobject gson = (*env)->GetStaticObjectField(env, serializers, field);
    jstring text = (*env)->NewStringUTF(env, json);
    return (*env)->CallObjectMethod(env, gson, fromJson, text, target);
}

/* Appends s to the buffer as a JSON string. */
static void json_string(char **buf, size_t *len, size_t *cap, const char *s) {
    size_t need = *len + strlen(s) * 6 + 3;
    if (need > *cap) {
        *cap = need * 2;
        *buf = realloc(*buf, *cap);
    }
    char *out = *buf + *len;
    *out++ = '"';
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') {
            *out++ = '\\';
            *out++ = (char) c;
        } else if (c < 0x20) {
            out += sprintf(out, "\\u%04x", c);
        } else {
            *out++ = (char) c;
        }
    }
    *out++ = '"';
    *out = '\0';
    *len = (size_t) (out - *buf);
}

static void append(char **buf, size_t *len, size_t *cap, const char *s) {
    size_t n = strlen(s);
    if (*len + n + 1 > *cap) {
        *cap = (*len + n + 1) * 2;
        *buf = realloc(*buf, *cap);
    }
    memcpy(*buf + *len, s, n + 1);
    *len += n;
}

/* The scopes separated by spaces, in a new string. */
static char *join_scopes(JNIEnv *env, jobjectArray scopes) {
    size_t len = 0, cap = 128;
    char *joined = malloc(cap);
    joined[0] = '\0';
    jsize n = scopes != NULL ? (*env)->GetArrayLength(env, scopes) : 0;
    for (jsize i = 0; i < n; i++) {
        char *s = dup_jstring(env, (jstring) (*env)->GetObjectArrayElement(env, scopes, i));
        if (s != NULL) {
            if (len > 0) {
                append(&joined, &len, &cap, " ");
            }
            append(&joined, &len, &cap, s);
            free(s);
        }
    }
    return joined;
}

/* Percent-encodes s into a new string (unreserved characters stay). */
static char *url_encode(const char *s) {
    char *out = malloc(strlen(s) * 3 + 1);
    char *p = out;
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '-' || c == '_' || c == '.' || c == '~') {
            *p++ = (char) c;
        } else {
            p += sprintf(p, "%%%02X", c);
        }
    }
    *p = '\0';
    return out;
}

/* Decodes n characters of s ('+' as space, %XX) into a new string. */
static char *url_decode(const char *s, size_t n) {
    char *out = malloc(n + 1);
    char *p = out;
    for (size_t i = 0; i < n; i++) {
        unsigned int hex;
        if (s[i] == '%' && i + 2 < n && sscanf(s + i + 1, "%2x", &hex) == 1) {
            *p++ = (char) hex;
            i += 2;
        } else {
            *p++ = s[i] == '+' ? ' ' : s[i];
        }
    }
    *p = '\0';
    return out;
}

JNIEXPORT jlong JNICALL
Java_com_caldavio_connect_jni_Core_connect(JNIEnv *env, jclass cls, jstring accessToken) {
    char *token = dup_jstring(env, accessToken);
    if (token == NULL || *token == '\0') {
        free(token);
        throw_error(env, NATIVE_ERROR, "no access token");
        return 0;
    }
    pthread_mutex_lock(&lock);
    int slot = -1;
    for (int i = 0; i < MAX_SLOTS && slot < 0; i++) {
        if (!connections[i].used) {
            slot = i;
        }
    }
    if (slot >= 0) {
        connections[slot].used = 1;
        connections[slot].connected = 1;
        connections[slot].token = token;
        connections[slot].activity = NULL;
    }
    pthread_mutex_unlock(&lock);
    if (slot < 0) {
        free(token);
        throw_error(env, NATIVE_ERROR, "too many connections");
        return 0;
    }
    return slot + 1;
}

JNIEXPORT void JNICALL
Java_com_fenvitix_discord_DiscordJni_DisconnectClient(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_SLOTS; i++) {
        if (connections[i].used) {
            connections[i].connected = 0;
            free(connections[i].token);
            free(connections[i].activity);
            connections[i].token = NULL;
            connections[i].activity = NULL;
        }
    }
    pthread_mutex_unlock(&lock);
}

/* A token grant made from the code: {"access_token", "scope", "token_type", "expires_in_secs", "refresh_token"}. */
JNIEXPORT jstring JNICALL
Java_com_caldavio_connect_jni_Core_exchangeCode(JNIEnv *env, jclass cls, jstring redirectUri, jobjectArray scopes, jstring code) {
    char *c = dup_jstring(env, code);
    if (c == NULL || *c == '\0') {
        free(c);
        throw_error(env, NATIVE_ERROR, "invalid_grant: no code");
        return NULL;
    }
    pthread_mutex_lock(&lock);
    int used = 0;
    for (int i = 0; i < used_codes_count && !used; i++) {
        used = strcmp(used_codes[i], c) == 0;
    }
    if (!used && used_codes_count < (int) (sizeof used_codes / sizeof used_codes[0])) {
        used_codes[used_codes_count++] = strdup(c);
    }
    unsigned long number = ++grants;
    pthread_mutex_unlock(&lock);
    if (used) {
        free(c);
        throw_error(env, NATIVE_ERROR, "invalid_grant: code already used");
        return NULL;
    }

    char *scope = join_scopes(env, scopes);

    char access[160], refresh[160];
    snprintf(access, sizeof access, "at.%lu.%s", number, c);
    snprintf(refresh, sizeof refresh, "rt.%lu.%s", number, c);
    size_t jlen = 0, jcap = 512;
    char *json = malloc(jcap);
    json[0] = '\0';
    append(&json, &jlen, &jcap, "{\"access_token\":");
    json_string(&json, &jlen, &jcap, access);
    append(&json, &jlen, &jcap, ",\"scope\":");
    json_string(&json, &jlen, &jcap, scope);
    append(&json, &jlen, &jcap, ",\"token_type\":\"Bearer\",\"expires_in_secs\":604800,\"refresh_token\":");
    json_string(&json, &jlen, &jcap, refresh);
    append(&json, &jlen, &jcap, "}");
    jstring answer = (*env)->NewStringUTF(env, json);
    free(json);
    free(scope);
    free(c);
    return answer;
}

JNIEXPORT jlong JNICALL
Java_com_caldavio_connect_jni_LoginSession_newInstance(JNIEnv *env, jclass cls, jlong core, jstring redirectUrl, jobjectArray scopes) {
    char *redirect = dup_jstring(env, redirectUrl);
    char *joined = join_scopes(env, scopes);
    unsigned char random[16];
    FILE *urandom = fopen("/dev/urandom", "rb");
    if (urandom == NULL || fread(random, 1, sizeof random, urandom) != sizeof random) {
        for (size_t i = 0; i < sizeof random; i++) {
            random[i] = (unsigned char) (rand() ^ time(NULL));
        }
    }
    if (urandom != NULL) {
        fclose(urandom);
    }
    pthread_mutex_lock(&lock);
    int slot = -1;
    for (int i = 0; i < MAX_SLOTS && slot < 0; i++) {
        if (!sessions[i].used) {
            slot = i;
        }
    }
    if (slot >= 0) {
        sessions[slot].used = 1;
        sessions[slot].redirect = redirect != NULL ? redirect : strdup("");
        sessions[slot].scopes = joined;
        for (size_t i = 0; i < sizeof random; i++) {
            sprintf(sessions[slot].state + i * 2, "%02x", random[i]);
        }
    }
    pthread_mutex_unlock(&lock);
    if (slot < 0) {
        free(redirect);
        free(joined);
        return 0;
    }
    return slot + 1;
}

JNIEXPORT void JNICALL
Java_com_caldavio_connect_jni_LoginSession_destroy(JNIEnv *env, jobject obj, jlong ref) {
    pthread_mutex_lock(&lock);
    if (ref >= 1 && ref <= MAX_SLOTS && sessions[ref - 1].used) {
        struct session *s = &sessions[ref - 1];
        free(s->redirect);
        free(s->scopes);
        memset(s, 0, sizeof *s);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL
Java_com_caldavio_connect_jni_LoginSession_getAuthorizationUrl(JNIEnv *env, jobject obj, jlong ref) {
    pthread_mutex_lock(&lock);
    struct session *s = ref >= 1 && ref <= MAX_SLOTS && sessions[ref - 1].used ? &sessions[ref - 1] : NULL;
    char *redirect = s != NULL ? url_encode(s->redirect) : NULL;
    char *scopes = s != NULL ? url_encode(s->scopes) : NULL;
    char state[33];
    if (s != NULL) {
        strcpy(state, s->state);
    }
    pthread_mutex_unlock(&lock);
    if (s == NULL) {
        throw_error(env, "java/lang/IllegalStateException", "login session closed");
        return NULL;
    }
    const char *base = getenv("DISCORD_AUTHORIZE_URL");
    if (base == NULL || *base == '\0') {
        base = DEFAULT_AUTHORIZE_URL;
    }
    size_t size = strlen(base) + strlen(redirect) + strlen(scopes) + 128;
    char *url = malloc(size);
    snprintf(url, size, "%s?response_type=code&redirect_uri=%s&scope=%s&state=%s", base, redirect, scopes, state);
    jstring answer = (*env)->NewStringUTF(env, url);
    free(url);
    free(redirect);
    free(scopes);
    return answer;
}

JNIEXPORT void JNICALL
Java_com_caldavio_connect_jni_ActivitiesManager_update(JNIEnv *env, jobject obj, jlong ref, jstring json) {
    char *activity = dup_jstring(env, json);
    pthread_mutex_lock(&lock);
    struct connection *c = connection_of(ref);
    if (c != NULL) {
        free(c->activity);
        c->activity = activity;
    }
    pthread_mutex_unlock(&lock);
    if (c == NULL) {
        free(activity);
        throw_error(env, NATIVE_ERROR, "not connected");
    }
}

JNIEXPORT void JNICALL
Java_com_caldavio_connect_jni_ActivitiesManager_clear(JNIEnv *env, jobject obj, jlong ref) {
    pthread_mutex_lock(&lock);
    struct connection *c = connection_of(ref);
    if (c != NULL) {
        free(c->activity);
        c->activity = NULL;
    }
    pthread_mutex_unlock(&lock);
    if (c == NULL) {
        throw_error(env, NATIVE_ERROR, "not connected");
    }
}

JNIEXPORT jobject JNICALL
Java_com_caldavio_connect_jni_ActivitiesManager_get(JNIEnv *env, jobject obj, jlong ref) {
    pthread_mutex_lock(&lock);
    struct connection *c = connection_of(ref);
    char *activity = c != NULL && c->activity != NULL ? strdup(c->activity) : NULL;
    pthread_mutex_unlock(&lock);
    if (c == NULL) {
        throw_error(env, NATIVE_ERROR, "not connected");
        return NULL;
    }
    if (activity == NULL) {
        return NULL;
    }
    jobject answer = from_json(env, activity, "com/caldavio/connect/schema/Activity");
    free(activity);
    return answer;
}

/* The users of DISCORD_RELATIONSHIPS_FILE as a JSON array of relationships. */
static char *relationships_json(void) {
    size_t len = 0, cap = 256;
    char *json = malloc(cap);
    json[0] = '\0';
    append(&json, &len, &cap, "[");
    const char *path = getenv("DISCORD_RELATIONSHIPS_FILE");
    FILE *file = path != NULL && *path != '\0' ? fopen(path, "r") : NULL;
    char line[512];
    int count = 0;
    while (file != NULL && fgets(line, sizeof line, file) != NULL) {
        char id[32], name[160], discriminator[16], avatar[160] = "";
        int fields = sscanf(line, "%31s %159s %15s %159s", id, name, discriminator, avatar);
        if (fields < 3 || id[0] == '#') {
            continue;
        }
        append(&json, &len, &cap, count++ > 0 ? ",{\"user\":{\"id\":" : "{\"user\":{\"id\":");
        append(&json, &len, &cap, id);
        append(&json, &len, &cap, ",\"username\":");
        json_string(&json, &len, &cap, name);
        append(&json, &len, &cap, ",\"discriminator\":");
        json_string(&json, &len, &cap, discriminator);
        if (fields == 4) {
            append(&json, &len, &cap, ",\"avatar\":");
            json_string(&json, &len, &cap, avatar);
        }
        append(&json, &len, &cap, ",\"bot\":false}}");
    }
    if (file != NULL) {
        fclose(file);
    }
    append(&json, &len, &cap, "]");
    return json;
}

JNIEXPORT void JNICALL
Java_com_caldavio_connect_jni_RelationshipsManager_get(JNIEnv *env, jobject obj, jlong ref, jboolean refresh, jobject callback) {
    pthread_mutex_lock(&lock);
    int connected = connection_of(ref) != NULL;
    pthread_mutex_unlock(&lock);
    jclass cls = (*env)->GetObjectClass(env, callback);
    if (!connected) {
        jmethodID onError = (*env)->GetMethodID(env, cls, "onError", "(ILjava/lang/String;)V");
        (*env)->CallVoidMethod(env, callback, onError, 401, (*env)->NewStringUTF(env, "not connected"));
        return;
    }
    char *json = relationships_json();
    jobject friends = from_json(env, json, "[Lcom/caldavio/connect/schema/Relationship;");
    free(json);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    jmethodID onGet = (*env)->GetMethodID(env, cls, "onRelationshipGet", "([Lcom/caldavio/connect/schema/Relationship;)V");
    (*env)->CallVoidMethod(env, callback, onGet, friends);
}

JNIEXPORT jobject JNICALL
Java_com_caldavio_connect_jni_Router_route(JNIEnv *env, jclass cls, jstring url) {
    char *u = dup_jstring(env, url);
    const char *sep = u != NULL ? strstr(u, "://") : NULL;
    if (sep == NULL || sep == u) {
        throw_error(env, NATIVE_ERROR "$InvalidActionUrl", "not an action url");
        free(u);
        return NULL;
    }
    const char *host = sep + 3;
    size_t host_len = strcspn(host, "/?#");
    if (host_len == 0) {
        throw_error(env, NATIVE_ERROR "$InvalidActionUrl", "no action in url");
        free(u);
        return NULL;
    }
    if (host_len != 4 || strncmp(host, "join", 4) != 0) {
        throw_error(env, NATIVE_ERROR "$UnsupportedAction", "unsupported action");
        free(u);
        return NULL;
    }
    char *secret = NULL;
    const char *query = strchr(host, '?');
    while (query != NULL && secret == NULL) {
        query++;
        size_t n = strcspn(query, "&#");
        if (n > 7 && strncmp(query, "secret=", 7) == 0) {
            secret = url_decode(query + 7, n - 7);
        }
        query = query[n] == '&' ? query + n : NULL;
    }
    free(u);
    if (secret == NULL) {
        throw_error(env, NATIVE_ERROR "$InvalidActionUrl", "join without secret");
        return NULL;
    }
    jclass action = (*env)->FindClass(env, "com/caldavio/connect/schema/Action");
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID createFrom = (*env)->GetStaticMethodID(env, action, "createFrom",
            "(I[Ljava/lang/String;)Lcom/caldavio/connect/schema/Action;");
    jobjectArray args = (*env)->NewObjectArray(env, 1, string, (*env)->NewStringUTF(env, secret));
    free(secret);
    return (*env)->CallStaticObjectMethod(env, action, createFrom, 1, args);
}
