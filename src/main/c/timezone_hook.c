/* timezone_hook: JNI library for base.appservice.com.utils.TimezoneHook.
 * Keeps a zone id and applies it to the C library (TZ + tzset) and to the JVM's default TimeZone. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static char zone[128];

static jboolean apply(JNIEnv *env) {
    if (!zone[0]) return JNI_FALSE;
    setenv("TZ", zone, 1);
    tzset();
    jclass cls = (*env)->FindClass(env, "java/util/TimeZone");
    jmethodID get = (*env)->GetStaticMethodID(env, cls, "getTimeZone",
            "(Ljava/lang/String;)Ljava/util/TimeZone;");
    jmethodID set = (*env)->GetStaticMethodID(env, cls, "setDefault", "(Ljava/util/TimeZone;)V");
    jobject tz = (*env)->CallStaticObjectMethod(env, cls, get, (*env)->NewStringUTF(env, zone));
    (*env)->CallStaticVoidMethod(env, cls, set, tz);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_base_appservice_com_utils_TimezoneHook_nativeSetTimezone(JNIEnv *env, jclass cls, jstring id) {
    const char *s = (*env)->GetStringUTFChars(env, id, NULL);
    strncpy(zone, s, sizeof(zone) - 1);
    (*env)->ReleaseStringUTFChars(env, id, s);
}

JNIEXPORT jboolean JNICALL
Java_base_appservice_com_utils_TimezoneHook_nativeInit(JNIEnv *env, jclass cls) {
    return apply(env);
}

JNIEXPORT void JNICALL
Java_base_appservice_com_utils_TimezoneHook_nativeRefresh(JNIEnv *env, jclass cls) {
    apply(env);
}
