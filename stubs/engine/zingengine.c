/*
 * Stand-in for the native part of the engine behind co.nortevo.core: the native getters of
 * GappRoomImpl and ChatroomMemberImpl read their row from the Java engine stand-in by handle
 * (LinphoneCoreImpl.field). Built by build/android.sh into libzingengine.so.
 */
#include <jni.h>

static jstring field(JNIEnv *env, jlong handle, jint i) {
	jclass c = (*env)->FindClass(env, "co/nortevo/core/LinphoneCoreImpl");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "field", "(JI)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring) (*env)->CallStaticObjectMethod(env, c, m, handle, i);
}

JNIEXPORT jstring JNICALL Java_co_nortevo_core_GappRoomImpl_getPeer(JNIEnv *env, jobject o, jlong h) {
	return field(env, h, 0);
}

JNIEXPORT jstring JNICALL Java_co_nortevo_core_GappRoomImpl_getName(JNIEnv *env, jobject o, jlong h) {
	return field(env, h, 1);
}

JNIEXPORT jstring JNICALL Java_co_nortevo_core_ChatroomMemberImpl_getPeer(JNIEnv *env, jobject o, jlong h) {
	return field(env, h, 0);
}

JNIEXPORT jstring JNICALL Java_co_nortevo_core_ChatroomMemberImpl_getInvitedby(JNIEnv *env, jobject o, jlong h) {
	return field(env, h, 1);
}

JNIEXPORT jstring JNICALL Java_co_nortevo_core_ChatroomMemberImpl_getMembershipDate(JNIEnv *env, jobject o, jlong h) {
	return field(env, h, 2);
}
