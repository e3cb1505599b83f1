/*
 * Stand-in for the web-server side of the ISAPI and NSAPI natives that the
 * engine calls (ISAPINativeLib, NSAPINativeLib). No such web server can be
 * had here, so each call is handed on to the example host class
 * examplehost.NativeHost, which keeps one client connection per pb.
 * Built by the Maven build into target/native/libsenative.so.
 */
#include <jni.h>

static jclass host(JNIEnv *env)
{
    return (*env)->FindClass(env, "examplehost/NativeHost");
}

static jmethodID method(JNIEnv *env, jclass h, const char *name, const char *sig)
{
    return h == NULL ? NULL : (*env)->GetStaticMethodID(env, h, name, sig);
}

static jbyte writeClient(JNIEnv *env, jint pb, jbyteArray data, jint len, jboolean hdr)
{
    jclass h = host(env);
    jmethodID m = method(env, h, "writeClient", "(I[BIZ)B");
    return m == NULL ? -1 : (*env)->CallStaticByteMethod(env, h, m, pb, data, len, hdr);
}

static jbyteArray readClient(JNIEnv *env, jint pb, jint len)
{
    jclass h = host(env);
    jmethodID m = method(env, h, "readClient", "(II)[B");
    return m == NULL ? NULL : (jbyteArray)(*env)->CallStaticObjectMethod(env, h, m, pb, len);
}

static jint bytesAvailable(JNIEnv *env, jint pb)
{
    jclass h = host(env);
    jmethodID m = method(env, h, "bytesAvailable", "(I)I");
    return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, h, m, pb);
}

static void outputDebugString(JNIEnv *env, jbyteArray msg)
{
    jclass h = host(env);
    jmethodID m = method(env, h, "outputDebugString", "([B)V");
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, h, m, msg);
}

static void security(JNIEnv *env, jboolean on)
{
    jclass h = host(env);
    jmethodID m = method(env, h, "setIISSecurity", "(Z)V");
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, h, m, on);
}

/* ISAPINativeLib */

JNIEXPORT jbyte JNICALL Java_seldabex_servletexec_ISAPINativeLib_writeClient
    (JNIEnv *env, jclass c, jint pb, jbyteArray data, jint len, jboolean hdr)
{
    return writeClient(env, pb, data, len, hdr);
}

JNIEXPORT jbyteArray JNICALL Java_seldabex_servletexec_ISAPINativeLib_readClient
    (JNIEnv *env, jclass c, jint pb, jint len)
{
    return readClient(env, pb, len);
}

JNIEXPORT jint JNICALL Java_seldabex_servletexec_ISAPINativeLib_bytesAvailable
    (JNIEnv *env, jclass c, jint pb)
{
    return bytesAvailable(env, pb);
}

JNIEXPORT void JNICALL Java_seldabex_servletexec_ISAPINativeLib_outputDebugString
    (JNIEnv *env, jclass c, jbyteArray msg)
{
    outputDebugString(env, msg);
}

JNIEXPORT jstring JNICALL Java_seldabex_servletexec_ISAPINativeLib_getRealPath
    (JNIEnv *env, jclass c, jint pb, jstring path)
{
    jclass h = host(env);
    jmethodID m = method(env, h, "getRealPath", "(ILjava/lang/String;)Ljava/lang/String;");
    return m == NULL ? NULL : (jstring)(*env)->CallStaticObjectMethod(env, h, m, pb, path);
}

JNIEXPORT void JNICALL Java_seldabex_servletexec_ISAPINativeLib_enableIISSecurity
    (JNIEnv *env, jclass c)
{
    security(env, JNI_TRUE);
}

JNIEXPORT void JNICALL Java_seldabex_servletexec_ISAPINativeLib_disableIISSecurity
    (JNIEnv *env, jclass c)
{
    security(env, JNI_FALSE);
}

/* NSAPINativeLib */

JNIEXPORT jbyte JNICALL Java_seldabex_servletexec_NSAPINativeLib_writeClient
    (JNIEnv *env, jclass c, jint pb, jbyteArray data, jint len, jboolean eor)
{
    return writeClient(env, pb, data, len, eor);
}

JNIEXPORT jbyteArray JNICALL Java_seldabex_servletexec_NSAPINativeLib_readClient
    (JNIEnv *env, jclass c, jint pb, jint len)
{
    return readClient(env, pb, len);
}

JNIEXPORT jint JNICALL Java_seldabex_servletexec_NSAPINativeLib_bytesAvailable
    (JNIEnv *env, jclass c, jint pb)
{
    return bytesAvailable(env, pb);
}

JNIEXPORT void JNICALL Java_seldabex_servletexec_NSAPINativeLib_outputDebugString
    (JNIEnv *env, jclass c, jbyteArray msg)
{
    outputDebugString(env, msg);
}
