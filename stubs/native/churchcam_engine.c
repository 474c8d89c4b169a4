/*
 * Stand-in for the app's native engine (not in the project, not rebuilt): the three natives that
 * ChurchCamCamera reports to. It keeps what really arrives (the outcome messages; for a frame its
 * size, rotation and the mean of its Y plane, read through the row stride) so that
 * com.renronex.app.standin.ChurchCamEngine can read the last of each back. It prints nothing:
 * output from native code would corrupt surefire's fork channel.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int opened_count, frame_count;
static char last_opened[512], last_failed[512], last_frame[160];

/* Keeps "token:message"; the message may be null. */
static void keep(JNIEnv *env, char *into, size_t size, jlong token, jstring message) {
  const char *text = message ? (*env)->GetStringUTFChars(env, message, NULL) : NULL;
  snprintf(into, size, "%lld:%s", (long long) token, text ? text : "");
  if (text) (*env)->ReleaseStringUTFChars(env, message, text);
}

JNIEXPORT void JNICALL Java_com_renronex_app_ChurchCamCamera_opened(
    JNIEnv *env, jclass cls, jlong token, jstring error) {
  pthread_mutex_lock(&lock);
  opened_count++;
  keep(env, last_opened, sizeof last_opened, token, error);
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_renronex_app_ChurchCamCamera_failed(
    JNIEnv *env, jclass cls, jlong token, jstring error) {
  pthread_mutex_lock(&lock);
  keep(env, last_failed, sizeof last_failed, token, error);
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_renronex_app_ChurchCamCamera_frame(
    JNIEnv *env, jclass cls, jlong token, jobject y, jobject u, jobject v, jint width,
    jint height, jint y_row_stride, jint u_row_stride, jint v_row_stride, jint u_pixel_stride,
    jint v_pixel_stride, jint rotation) {
  const unsigned char *luma = (*env)->GetDirectBufferAddress(env, y);
  jlong capacity = (*env)->GetDirectBufferCapacity(env, y);
  double mean = -1;
  /* The last row may stop at the width, without its padding. */
  if (luma && width > 0 && height > 0
      && (jlong) (height - 1) * y_row_stride + width <= capacity) {
    double sum = 0;
    for (jint row = 0; row < height; row++)
      for (jint col = 0; col < width; col++) sum += luma[(size_t) row * y_row_stride + col];
    mean = sum / ((double) width * height);
  }
  pthread_mutex_lock(&lock);
  frame_count++;
  snprintf(last_frame, sizeof last_frame, "%lld:%dx%d rotation=%d ymean=%.2f",
      (long long) token, width, height, rotation, mean);
  pthread_mutex_unlock(&lock);
}

/* Read back by ChurchCamEngine. */
static jstring text_of(JNIEnv *env, const char *kept) {
  pthread_mutex_lock(&lock);
  jstring text = kept[0] ? (*env)->NewStringUTF(env, kept) : NULL;
  pthread_mutex_unlock(&lock);
  return text;
}

JNIEXPORT jint JNICALL Java_com_renronex_app_standin_ChurchCamEngine_openedCount(
    JNIEnv *env, jclass cls) {
  return opened_count;
}

JNIEXPORT jstring JNICALL Java_com_renronex_app_standin_ChurchCamEngine_lastOpened(
    JNIEnv *env, jclass cls) {
  return text_of(env, last_opened);
}

JNIEXPORT jstring JNICALL Java_com_renronex_app_standin_ChurchCamEngine_lastFailed(
    JNIEnv *env, jclass cls) {
  return text_of(env, last_failed);
}

JNIEXPORT jint JNICALL Java_com_renronex_app_standin_ChurchCamEngine_frameCount(
    JNIEnv *env, jclass cls) {
  return frame_count;
}

JNIEXPORT jstring JNICALL Java_com_renronex_app_standin_ChurchCamEngine_lastFrame(
    JNIEnv *env, jclass cls) {
  return text_of(env, last_frame);
}

JNIEXPORT void JNICALL Java_com_renronex_app_standin_ChurchCamEngine_reset(
    JNIEnv *env, jclass cls) {
  pthread_mutex_lock(&lock);
  opened_count = frame_count = 0;
  last_opened[0] = last_failed[0] = last_frame[0] = 0;
  pthread_mutex_unlock(&lock);
}
