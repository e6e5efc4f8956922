/*
 * Native side of com.zenvolor.cpuburn.mtkboost.CPUBurnActivity: bridges its four native methods to
 * MediaTek's performance service, the vendor library libperfservicenative.so. Every scenario
 * registered here is remembered, so that resetCPU can drop them all.
 */
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <unistd.h>

int PerfServiceNative_userRegScn(void);
void PerfServiceNative_userRegScnConfig(int handle, int cmd, int param1, int param2, int param3, int param4);
int PerfServiceNative_userRegBigLittle(int bigCores, int bigFrequency, int littleCores, int littleFrequency);
void PerfServiceNative_userEnable(int handle);
void PerfServiceNative_userDisable(int handle);
void PerfServiceNative_userUnreg(int handle);

#define MAX_HANDLES 64

static int handles[MAX_HANDLES];
static int handleCount = 0;
static int scenario = -1;  /* the scenario that setCluster adds to, registered once after each reset */

static void keep(int handle) {
    if (handleCount < MAX_HANDLES) handles[handleCount++] = handle;
}

static jstring status(JNIEnv *env, const char *what, int number) {
    char s[64];
    snprintf(s, sizeof s, "%s %d", what, number);
    return (*env)->NewStringUTF(env, s);
}

static jstring bigLittle(JNIEnv *env, int bigCores, int bigFrequency, int littleCores, int littleFrequency) {
    int handle = PerfServiceNative_userRegBigLittle(bigCores, bigFrequency, littleCores, littleFrequency);
    keep(handle);
    PerfServiceNative_userEnable(handle);
    return status(env, "enabled scenario", handle);
}

/* frequencies in kHz */
JNIEXPORT jstring JNICALL Java_com_zenvolor_cpuburn_mtkboost_CPUBurnActivity_setCPU(JNIEnv *env, jobject thiz,
        jint bigCores, jint bigFrequency, jint littleCores, jint littleFrequency) {
    return bigLittle(env, bigCores, bigFrequency, littleCores, littleFrequency);
}

/* Every core on both clusters at the largest frequency there is; the service holds it to what the
 * hardware can do. */
JNIEXPORT jstring JNICALL Java_com_zenvolor_cpuburn_mtkboost_CPUBurnActivity_setCPUMax(JNIEnv *env, jobject thiz) {
    int cores = sysconf(_SC_NPROCESSORS_CONF);
    return bigLittle(env, cores, INT_MAX, cores, INT_MAX);
}

/* cmd is the service's own command number, passed on unchanged with its four parameters. */
JNIEXPORT jstring JNICALL Java_com_zenvolor_cpuburn_mtkboost_CPUBurnActivity_setCluster(JNIEnv *env, jobject thiz,
        jint cmd, jint param1, jint param2, jint param3, jint param4) {
    if (scenario < 0) {
        scenario = PerfServiceNative_userRegScn();
        keep(scenario);
    }
    PerfServiceNative_userRegScnConfig(scenario, cmd, param1, param2, param3, param4);
    PerfServiceNative_userEnable(scenario);
    return status(env, "enabled scenario", scenario);
}

JNIEXPORT jstring JNICALL Java_com_zenvolor_cpuburn_mtkboost_CPUBurnActivity_resetCPU(JNIEnv *env, jobject thiz) {
    int dropped = handleCount;
    for (int i = 0; i < handleCount; i++) {
        PerfServiceNative_userDisable(handles[i]);
        PerfServiceNative_userUnreg(handles[i]);
    }
    handleCount = 0;
    scenario = -1;
    return status(env, "dropped scenarios:", dropped);
}
