/*
 * Native side of com.zenvolor.cpuburn.cpuburn.CPUBurnActivity.
 * getStringFromNative runs a floating-point load on POSIX threads and returns "<seconds>:<gflops>";
 * getPath finds the battery's power-supply folder. Plain C that the compiler vectorises for the
 * machine it is built for.
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>
#include <unistd.h>

#define LANES 1024     /* floats each thread works on, few enough to stay in the L1 cache */
#define PASSES 400000  /* passes over them per unit of workLoadSize at sfactor 1 */

struct job {
    long passes;
    int insane;
    float sum;
};

/* One multiply and one add per lane and pass. */
static void kernel(float *a, long passes) {
    for (long p = 0; p < passes; p++)
        for (int i = 0; i < LANES; i++)
            a[i] = a[i] * 0.9999f + 0.0001f;
}

/* Four multiplies and four adds per lane and pass. */
static void kernelInsane(float *a, long passes) {
    for (long p = 0; p < passes; p++)
        for (int i = 0; i < LANES; i++) {
            float x = a[i] * 0.9999f + 0.0001f;
            x = x * 1.0001f - 0.0001f;
            x = x * 0.9998f + 0.0002f;
            a[i] = x * 1.0002f - 0.0002f;
        }
}

static void *burn(void *arg) {
    struct job *job = arg;
    float a[LANES];
    for (int i = 0; i < LANES; i++) a[i] = (float) i / LANES;
    if (job->insane) kernelInsane(a, job->passes);
    else kernel(a, job->passes);
    for (int i = 0; i < LANES; i++) job->sum += a[i];  /* keeps the work from being optimised away */
    return NULL;
}

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

JNIEXPORT jstring JNICALL Java_com_zenvolor_cpuburn_cpuburn_CPUBurnActivity_getStringFromNative(
        JNIEnv *env, jobject thiz, jint workLoadSize, jint threads, jint sfactor, jint insane) {
    pthread_t tid[threads];
    struct job jobs[threads];
    long passes = (long) workLoadSize * PASSES / sfactor;
    double start = now();
    for (int t = 0; t < threads; t++) {
        jobs[t] = (struct job) {passes, insane != 0, 0};
        pthread_create(&tid[t], NULL, burn, &jobs[t]);
    }
    for (int t = 0; t < threads; t++) pthread_join(tid[t], NULL);
    double secs = now() - start;
    double flops = (double) threads * passes * LANES * (insane ? 8 : 2);
    char res[64];
    snprintf(res, sizeof res, "%f:%f", secs, flops / secs / 1e9);
    return (*env)->NewStringUTF(env, res);
}

/* The first folder under the power-supply root that holds both voltage_now and current_now, or "".
 * The root is /sys/class/power_supply unless the system property cpuburn.power_supply names another. */
JNIEXPORT jstring JNICALL Java_com_zenvolor_cpuburn_cpuburn_CPUBurnActivity_getPath(JNIEnv *env, jobject thiz) {
    char root[512] = "/sys/class/power_supply", path[1024] = "", volt[1100], current[1100];
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring prop = (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "cpuburn.power_supply"));
    if (prop != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, prop, NULL);
        snprintf(root, sizeof root, "%s", s);
        (*env)->ReleaseStringUTFChars(env, prop, s);
    }
    struct dirent **names;
    int n = scandir(root, &names, NULL, alphasort);
    for (int i = 0; i < n; i++) {
        const char *name = names[i]->d_name;
        snprintf(volt, sizeof volt, "%s/%s/voltage_now", root, name);
        snprintf(current, sizeof current, "%s/%s/current_now", root, name);
        if (!path[0] && name[0] != '.' && access(volt, R_OK) == 0 && access(current, R_OK) == 0)
            snprintf(path, sizeof path, "%s/%s", root, name);
        free(names[i]);
    }
    if (n >= 0) free(names);
    return (*env)->NewStringUTF(env, path);
}
