/*
 * native-lib: Printer's unit conversions and License's registration and licence check.
 *
 * Template lengths are tenths of a millimetre; the Printer's dpmm turns them into printer dots.
 * A licence is the licence server's answer, a JSON object with "rc":"OK" and the licensed "home"
 * page; any other answer is a refusal, whose "msg" becomes the SpiritException's message.
 */
#include <ctype.h>
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#include "com_jalmero_spirit_License.h"
#include "com_jalmero_spirit_Printer.h"

/* the licence server; the Java system property spirit.license.url overrides it */
#define LICENSE_SERVER "http://license.example/api"

static char home_url[1024]; /* home page of the licence checked last */
static char cur_host[256];  /* host the WebView is on */

static float field(JNIEnv *env, jobject prn, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, prn);
    return (*env)->GetFloatField(env, prn, (*env)->GetFieldID(env, cls, name, "F"));
}

static float dots(JNIEnv *env, jobject prn, jint n) {
    return n * field(env, prn, "dpmm") / 10.0f;
}

JNIEXPORT jint JNICALL Java_com_jalmero_spirit_Printer_getN(JNIEnv *env, jobject prn, jint n) {
    return (jint) lroundf(dots(env, prn, n));
}

JNIEXPORT jint JNICALL Java_com_jalmero_spirit_Printer_getNx(JNIEnv *env, jobject prn, jint n) {
    return (jint) lroundf(dots(env, prn, n) * field(env, prn, "x_scale"));
}

JNIEXPORT jint JNICALL Java_com_jalmero_spirit_Printer_getNy(JNIEnv *env, jobject prn, jint n) {
    return (jint) lroundf(dots(env, prn, n) * field(env, prn, "y_scale"));
}

JNIEXPORT jint JNICALL Java_com_jalmero_spirit_Printer_getX(JNIEnv *env, jobject prn, jint n) {
    return (jint) lroundf(dots(env, prn, n) * field(env, prn, "x_scale") + field(env, prn, "x_off"));
}

JNIEXPORT jint JNICALL Java_com_jalmero_spirit_Printer_getY(JNIEnv *env, jobject prn, jint n) {
    return (jint) lroundf(dots(env, prn, n) * field(env, prn, "y_scale") + field(env, prn, "y_off"));
}

/* Copies the string value of key in a flat JSON object into out; 0 when it has none. */
static int json_str(const char *json, const char *key, char *out, size_t size) {
    char pat[64];
    size_t i = 0;
    const char *p;

    snprintf(pat, sizeof pat, "\"%s\"", key);
    if (!(p = strstr(json, pat)))
        return 0;
    for (p += strlen(pat); isspace((unsigned char) *p) || *p == ':'; p++)
        ;
    if (*p++ != '"')
        return 0;
    for (; *p && *p != '"' && i + 1 < size; p++) {
        if (*p == '\\' && p[1])
            p++;
        out[i++] = *p;
    }
    out[i] = 0;
    return *p == '"';
}

/* Whether a licence server's answer is a licence: "rc" is "OK". */
static int is_licence(const char *text) {
    char rc[16];

    return json_str(text, "rc", rc, sizeof rc) && strcmp(rc, "OK") == 0;
}

/* The host part of a URL. */
static void url_host(const char *url, char *out, size_t size) {
    const char *p = strstr(url, "://");
    size_t n;

    p = p ? p + 3 : url;
    n = strcspn(p, ":/?#");
    if (n >= size)
        n = size - 1;
    memcpy(out, p, n);
    out[n] = 0;
}

JNIEXPORT jstring JNICALL Java_com_jalmero_spirit_License_doGetAppHomeUrl(JNIEnv *env, jclass cls) {
    return home_url[0] ? (*env)->NewStringUTF(env, home_url) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_jalmero_spirit_License_doSetUrl(JNIEnv *env, jclass cls, jstring host) {
    char home_host[256];
    const char *h;

    cur_host[0] = 0;
    if (host) {
        h = (*env)->GetStringUTFChars(env, host, NULL);
        snprintf(cur_host, sizeof cur_host, "%s", h);
        (*env)->ReleaseStringUTFChars(env, host, h);
    }
    url_host(home_url, home_host, sizeof home_host);
    return home_url[0] && strcasecmp(cur_host, home_host) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_jalmero_spirit_License_doCheckLicense(JNIEnv *env, jclass cls, jstring path) {
    char text[4096];
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    size_t n = 0;

    (*env)->ReleaseStringUTFChars(env, path, p);
    home_url[0] = 0;
    if (!f)
        return JNI_FALSE;
    n = fread(text, 1, sizeof text - 1, f);
    fclose(f);
    text[n] = 0;
    if (!is_licence(text) || !json_str(text, "home", home_url, sizeof home_url)) {
        home_url[0] = 0;
        return JNI_FALSE;
    }
    return home_url[0] != 0;
}

/* Appends name=value to a form body, the value percent-encoded. */
static void add_param(JNIEnv *env, char *body, size_t size, const char *name, jstring value) {
    size_t n = strlen(body);
    const char *v = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    const char *c;

    n += snprintf(body + n, size - n, "%s%s=", n ? "&" : "", name);
    for (c = v; c && *c && n + 4 < size; c++) {
        if (isalnum((unsigned char) *c) || strchr("-._~", *c))
            body[n++] = *c;
        else
            n += snprintf(body + n, size - n, "%%%02X", (unsigned char) *c);
    }
    if (n < size)
        body[n] = 0;
    if (v)
        (*env)->ReleaseStringUTFChars(env, value, v);
}

static void throw_no_license(JNIEnv *env, const char *msg) {
    jclass errors = (*env)->FindClass(env, "com/jalmero/spirit/SpiritException$Errors");
    jobject code = (*env)->GetStaticObjectField(env, errors, (*env)->GetStaticFieldID(env, errors,
            "NO_LICENSE", "Lcom/jalmero/spirit/SpiritException$Errors;"));
    jclass ex = (*env)->FindClass(env, "com/jalmero/spirit/SpiritException");
    jmethodID init = (*env)->GetMethodID(env, ex, "<init>",
            "(Lcom/jalmero/spirit/SpiritException$Errors;Ljava/lang/String;)V");

    (*env)->Throw(env, (jthrowable) (*env)->NewObject(env, ex, init, code, (*env)->NewStringUTF(env, msg)));
}

/* Posts the body to the licence server's path and writes its answer, a licence, to file. */
static void post_register(JNIEnv *env, jclass cls, const char *path, const char *body, jstring file) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jstring prop = (jstring) (*env)->CallStaticObjectMethod(env, sys, (*env)->GetStaticMethodID(env, sys,
            "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"), (*env)->NewStringUTF(env, "spirit.license.url"));
    const char *base = prop ? (*env)->GetStringUTFChars(env, prop, NULL) : LICENSE_SERVER;
    char url[1024], msg[512];
    jsize len = (jsize) strlen(body);
    jbyteArray data = (*env)->NewByteArray(env, len);
    jbyteArray answer;
    char *text;
    const char *name;
    FILE *f;

    snprintf(url, sizeof url, "%s%s", base, path);
    if (prop)
        (*env)->ReleaseStringUTFChars(env, prop, base);
    (*env)->SetByteArrayRegion(env, data, 0, len, (const jbyte *) body);
    answer = (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls,
            "postData", "(Ljava/lang/String;[B)[B"), (*env)->NewStringUTF(env, url), data);
    if ((*env)->ExceptionCheck(env))
        return; /* the IOException passes on to the caller */

    len = (*env)->GetArrayLength(env, answer);
    text = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, answer, 0, len, (jbyte *) text);
    text[len] = 0;
    if (!is_licence(text)) {
        throw_no_license(env, json_str(text, "msg", msg, sizeof msg) ? msg : "NO-LICENSE");
    } else {
        name = (*env)->GetStringUTFChars(env, file, NULL);
        f = fopen(name, "wb");
        if (!f || fwrite(text, 1, len, f) != (size_t) len)
            (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), name);
        if (f)
            fclose(f);
        (*env)->ReleaseStringUTFChars(env, file, name);
    }
    free(text);
}

JNIEXPORT void JNICALL Java_com_jalmero_spirit_License_doRegister(JNIEnv *env, jclass cls, jstring appCode,
        jstring packageName, jstring sha1, jstring serial, jstring path) {
    char body[4096] = "";

    add_param(env, body, sizeof body, "app", appCode);
    add_param(env, body, sizeof body, "package", packageName);
    add_param(env, body, sizeof body, "sha1", sha1);
    add_param(env, body, sizeof body, "serial", serial);
    post_register(env, cls, "/register", body, path);
}

JNIEXPORT void JNICALL Java_com_jalmero_spirit_License_doSiteRegister(JNIEnv *env, jclass cls,
        jstring packageName, jstring sha1, jstring siteName, jstring key, jstring path) {
    char body[4096] = "";

    add_param(env, body, sizeof body, "package", packageName);
    add_param(env, body, sizeof body, "sha1", sha1);
    add_param(env, body, sizeof body, "site", siteName);
    add_param(env, body, sizeof body, "key", key);
    post_register(env, cls, "/site-register", body, path);
}
