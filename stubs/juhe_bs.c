/* Stand-in for the maker's native library juhe_bs, which can't be had here:
 * getContent() returns this stand-in's own DES key, the one StubLocationServer decrypts with. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_cn_norretia_locate_JHLocateClient_getContent(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "stubkey1");
}
