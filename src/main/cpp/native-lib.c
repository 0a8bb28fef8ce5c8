#include <jni.h>
#include <stdint.h>

/* The address of the array's own elements, where the camera writes and native code reads. */
JNIEXPORT jlong JNICALL
Java_com_fenvozo_camerareader_CameraUtility_getMemoryAddressOfByteArray(JNIEnv *env, jclass clazz, jbyteArray byteArray)
{
    void *elements = (*env)->GetPrimitiveArrayCritical(env, byteArray, NULL);
    (*env)->ReleasePrimitiveArrayCritical(env, byteArray, elements, JNI_ABORT);
    return (jlong) (intptr_t) elements;
}

JNIEXPORT jlong JNICALL
Java_com_fenvozo_camerareader_CameraUtility_getDirectMemoryAddressOfByteArray(JNIEnv *env, jclass clazz, jobject byteBuffer)
{
    return (jlong) (intptr_t) (*env)->GetDirectBufferAddress(env, byteBuffer);
}
