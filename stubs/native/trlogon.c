/*
 * Stand-in for the TRLogon JNI library (filter.TRLogon), outside code that can't be had.
 * Only the natives the library calls are here:
 *  - GetParameter: the stand-in's "decryption" is the plain hex form of filter.BytesAndHexString
 *    (hex string -> bytes -> UTF-8 text); input that is not hex gives "".
 *  - InitMemcPool / UnInitMemcPool: no memcached is contacted; the pool settings are checked and
 *    remembered. InitMemcPool returns 0 for sane settings, -1 for bad sizes, -2 for a bad address.
 * tools/build-jni.sh builds it into target/native/libTRLogon.so; the host loads it with System.load.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static int pool_up = 0;

static int hexval(char c)
{
	if (c >= '0' && c <= '9') return c - '0';
	if (c >= 'a' && c <= 'f') return c - 'a' + 10;
	if (c >= 'A' && c <= 'F') return c - 'A' + 10;
	return -1;
}

JNIEXPORT jstring JNICALL Java_filter_TRLogon_GetParameter(JNIEnv *env, jclass cls, jstring encryptQueryString)
{
	if (encryptQueryString == NULL) return (*env)->NewStringUTF(env, "");
	const char *in = (*env)->GetStringUTFChars(env, encryptQueryString, NULL);
	size_t len = strlen(in), n = len / 2, i;
	jbyteArray bytes = NULL;
	char *out = malloc(n + 1);
	int ok = out != NULL && len % 2 == 0;
	for (i = 0; ok && i < n; i++) {
		int hi = hexval(in[2 * i]), lo = hexval(in[2 * i + 1]);
		if (hi < 0 || lo < 0) ok = 0;
		else out[i] = (char) (hi << 4 | lo);
	}
	(*env)->ReleaseStringUTFChars(env, encryptQueryString, in);
	if (!ok) n = 0;
	/* decode the bytes as UTF-8 through new String(bytes, "UTF-8") */
	bytes = (*env)->NewByteArray(env, (jsize) n);
	if (n > 0) (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) n, (const jbyte *) out);
	free(out);
	jclass str = (*env)->FindClass(env, "java/lang/String");
	jmethodID ctor = (*env)->GetMethodID(env, str, "<init>", "([BLjava/lang/String;)V");
	return (jstring) (*env)->NewObject(env, str, ctor, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT jint JNICALL Java_filter_TRLogon_InitMemcPool(JNIEnv *env, jclass cls, jint min, jint max, jint idle, jstring ipport)
{
	if (min < 0 || max <= 0 || min > max || idle < 0 || idle > max) return -1;
	if (ipport == NULL || (*env)->GetStringUTFLength(env, ipport) == 0) return -2;
	const char *addr = (*env)->GetStringUTFChars(env, ipport, NULL);
	const char *colon = strrchr(addr, ':');
	int ok = colon != NULL && colon != addr && atoi(colon + 1) > 0 && atoi(colon + 1) < 65536;
	(*env)->ReleaseStringUTFChars(env, ipport, addr);
	if (!ok) return -2;
	pool_up = 1;
	return 0;
}

JNIEXPORT jboolean JNICALL Java_filter_TRLogon_UnInitMemcPool(JNIEnv *env, jclass cls)
{
	jboolean was_up = pool_up ? JNI_TRUE : JNI_FALSE;
	pool_up = 0;
	return was_up;
}
