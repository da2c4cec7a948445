/*
 * Stand-in for libSeetaface.so, the natives of com.selsavel.SeetaFace (an on-phone face
 * detector). There is no detector here: init takes a readable model file, and faceDetection
 * finds no face (an empty string, which the app reads as "no face").
 */
#include <jni.h>
#include <unistd.h>

static int ready;

JNIEXPORT jboolean JNICALL Java_com_selsavel_SeetaFace_init(JNIEnv *env, jclass c, jstring modelPath)
{
	const char *p;
	(void)c;
	if (!modelPath)
		return JNI_FALSE;
	p = (*env)->GetStringUTFChars(env, modelPath, NULL);
	ready = p && access(p, R_OK) == 0;
	if (p)
		(*env)->ReleaseStringUTFChars(env, modelPath, p);
	return ready ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_selsavel_SeetaFace_unInit(JNIEnv *env, jclass c)
{
	(void)env; (void)c;
	ready = 0;
}

JNIEXPORT jstring JNICALL Java_com_selsavel_SeetaFace_faceDetection(JNIEnv *env, jclass c, jobject bitmap)
{
	(void)c; (void)bitmap;
	return (*env)->NewStringUTF(env, "");
}
