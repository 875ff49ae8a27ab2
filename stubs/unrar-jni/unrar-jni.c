/*
 * Stand-in for the native library unrar-jni, which this project does not have (README): each
 * native method of com.seldarex.unrar.RarFile is handed to the static method of the same job in
 * the Java class unrarjni.UnrarJni (java/unrarjni/UnrarJni.java), which does the RAR work with
 * junrar and makes the library's callbacks on the RarFile.
 */
#include <jni.h>

static jmethodID stub(JNIEnv *env, jclass *cls, const char *name, const char *signature) {
    *cls = (*env)->FindClass(env, "unrarjni/UnrarJni");
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, signature);
}

JNIEXPORT void JNICALL Java_com_seldarex_unrar_RarFile_nativeInit(JNIEnv *env, jobject self,
        jstring packageName) {
    /* Nothing to set up: the Java side keeps no state between calls. */
}

JNIEXPORT void JNICALL Java_com_seldarex_unrar_RarFile_nativeExtractAll(JNIEnv *env, jobject self,
        jstring arcPath, jstring dstPath, jobjectArray selected, jboolean keepBroken) {
    jclass cls;
    jmethodID method = stub(env, &cls, "extractAll",
        "(Lcom/seldarex/unrar/RarFile;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;Z)V");
    if (method != NULL)
        (*env)->CallStaticVoidMethod(env, cls, method, self, arcPath, dstPath, selected, keepBroken);
}

JNIEXPORT jobject JNICALL Java_com_seldarex_unrar_RarFile_nativeGetRarInfo(JNIEnv *env, jobject self,
        jstring arcPath) {
    jclass cls;
    jmethodID method = stub(env, &cls, "getRarInfo",
        "(Ljava/lang/String;)Lcom/seldarex/unrar/RarFileInfo;");
    return method == NULL ? NULL : (*env)->CallStaticObjectMethod(env, cls, method, arcPath);
}

JNIEXPORT jobject JNICALL Java_com_seldarex_unrar_RarFile_nativeGetEntries(JNIEnv *env, jobject self,
        jstring arcPath) {
    jclass cls;
    jmethodID method = stub(env, &cls, "getEntries", "(Ljava/lang/String;)Ljava/util/ArrayList;");
    return method == NULL ? NULL : (*env)->CallStaticObjectMethod(env, cls, method, arcPath);
}
