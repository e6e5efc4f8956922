/*
 * Stand-in for MediaTek's libperfservicenative.so, the phone's performance service, which no
 * machine here has: just the functions that nativeperf calls. It keeps the registered scenarios
 * and, each time one is enabled, disabled or dropped, writes the settings now in force, one line
 * each, to the file that the environment variable PERFSERVICE_STATE names:
 *   bigLittle <big cores> <big kHz> <little cores> <little kHz>
 *   cmd <command> <param1> <param2> <param3> <param4>
 */
#include <stdio.h>
#include <stdlib.h>

#define MAX_SCENARIOS 64
#define MAX_SETTINGS 32
#define BIG_LITTLE -1  /* stands for a big.LITTLE setting among a scenario's commands */

static struct {
    int used, enabled, count;
    int settings[MAX_SETTINGS][5];
} scenarios[MAX_SCENARIOS];

static int valid(int handle) {
    return handle >= 0 && handle < MAX_SCENARIOS && scenarios[handle].used;
}

static void writeState(void) {
    const char *path = getenv("PERFSERVICE_STATE");
    FILE *f = path ? fopen(path, "w") : NULL;
    if (f == NULL) return;
    for (int h = 0; h < MAX_SCENARIOS; h++)
        for (int i = 0; scenarios[h].used && scenarios[h].enabled && i < scenarios[h].count; i++) {
            int *s = scenarios[h].settings[i];
            if (s[0] == BIG_LITTLE) fprintf(f, "bigLittle %d %d %d %d\n", s[1], s[2], s[3], s[4]);
            else fprintf(f, "cmd %d %d %d %d %d\n", s[0], s[1], s[2], s[3], s[4]);
        }
    fclose(f);
}

int PerfServiceNative_userRegScn(void) {
    for (int h = 0; h < MAX_SCENARIOS; h++)
        if (!scenarios[h].used) {
            scenarios[h].used = 1;
            scenarios[h].enabled = 0;
            scenarios[h].count = 0;
            return h;
        }
    return -1;
}

void PerfServiceNative_userRegScnConfig(int handle, int cmd, int param1, int param2, int param3, int param4) {
    if (!valid(handle) || scenarios[handle].count == MAX_SETTINGS) return;
    int *s = scenarios[handle].settings[scenarios[handle].count++];
    s[0] = cmd;
    s[1] = param1;
    s[2] = param2;
    s[3] = param3;
    s[4] = param4;
}

int PerfServiceNative_userRegBigLittle(int bigCores, int bigFrequency, int littleCores, int littleFrequency) {
    int handle = PerfServiceNative_userRegScn();
    PerfServiceNative_userRegScnConfig(handle, BIG_LITTLE, bigCores, bigFrequency, littleCores, littleFrequency);
    return handle;
}

static void setEnabled(int handle, int enabled) {
    if (!valid(handle)) return;
    scenarios[handle].enabled = enabled;
    writeState();
}

void PerfServiceNative_userEnable(int handle) {
    setEnabled(handle, 1);
}

void PerfServiceNative_userDisable(int handle) {
    setEnabled(handle, 0);
}

void PerfServiceNative_userUnreg(int handle) {
    if (!valid(handle)) return;
    scenarios[handle].used = 0;
    writeState();
}
