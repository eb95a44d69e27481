/*
 * Stand-in for the vendor's native library "xdu" (libxdu.so), which talks to the modem: the
 * indoor unit (IDU) and the outdoor unit (ODU). The modem cannot be had, so this plain stand-in
 * keeps it as a state file and implements the JNI methods of xdu.XDUapi and LTTHCsettings.
 *
 * The device: the file named by the environment variable XDU_DEVICE, "key:value" lines (see
 * device.txt beside this file). link.idu and link.odu are up, refused or down; the other lines
 * are the state the ODU reports. The file is read afresh at each call. link.loops holds the open
 * signal loops; config.apn and config.simPin take the temporary APN and SIM PIN; a received config
 * package is kept in the file XDU_DEVICE".config".
 *
 * The controller list: the file named by XDU_CONTROLLERS, one controller a line, fields separated
 * by ';' in the order settings id; include in selection list (1 or 0); MCC-MNC; non-Nokia ODU
 * (1 or 0); non-Nokia IDU (1 or 0); auth (user:password); url; customer service tel; APN; SIM PIN.
 * Empty lines and lines starting with '#' are skipped.
 *
 * UDID layout: exactly 12 characters, 'U', the ODU device type (one digit 1-9), then the serial
 * number (10 characters, digits or upper-case letters A-Z), e.g. U3NK00012345: type 3, serial
 * NK00012345. Anything else is malformed. Type 3 is the maker's tunable unit, type 5 its fixed
 * unit, any other type a third-party unit; the table "units" gives each type's frequency range
 * in MHz, antenna tuning angles without and with tilt, maximum wall-mount distance in metres
 * (0 = no limit) and wall-mount support.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_LINES 128
#define LINE_LEN 512
#define MAX_CONTROLLERS 512
#define CONTROLLER_FIELDS 10

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* The device file as last read */
static char keys[MAX_LINES][64];
static char values[MAX_LINES][LINE_LEN];
static int count;
static char answer[MAX_LINES * (64 + LINE_LEN)];
static int lastLoop = 0;

static int startsWith(const char *s, const char *prefix) {
    return strncmp(s, prefix, strlen(prefix)) == 0;
}

/* Reads the device file; -1 when there is none. */
static int deviceRead(void) {
    const char *path = getenv("XDU_DEVICE");
    FILE *f = path ? fopen(path, "r") : NULL;
    char line[LINE_LEN];
    count = 0;
    if (f == NULL)
        return -1;
    while (count < MAX_LINES && fgets(line, sizeof line, f)) {
        char *colon = strchr(line, ':');
        line[strcspn(line, "\r\n")] = 0;
        if (colon == NULL || colon - line >= 64)
            continue;
        *colon = 0;
        strcpy(keys[count], line);
        strcpy(values[count], colon + 1);
        count++;
    }
    fclose(f);
    return 0;
}

static const char *deviceGet(const char *key) {
    for (int i = 0; i < count; i++)
        if (strcmp(keys[i], key) == 0)
            return values[i];
    return NULL;
}

/* Sets a line and writes the device file back. */
static void deviceSet(const char *key, const char *value) {
    const char *path = getenv("XDU_DEVICE");
    FILE *f;
    int i = 0;
    while (i < count && strcmp(keys[i], key) != 0)
        i++;
    if (i == MAX_LINES)
        return;
    if (i == count) {
        snprintf(keys[i], sizeof keys[i], "%s", key);
        count++;
    }
    snprintf(values[i], sizeof values[i], "%s", value);
    if (path == NULL || (f = fopen(path, "w")) == NULL)
        return;
    for (i = 0; i < count; i++)
        fprintf(f, "%s:%s\n", keys[i], values[i]);
    fclose(f);
}

/* Reads the device; 0 when the link is up, else the errno a connection would give. */
static int linkState(const char *link) {
    const char *state = deviceRead() == 0 ? deviceGet(link) : NULL;
    if (state != NULL && strcmp(state, "up") == 0)
        return 0;
    if (state != NULL && strcmp(state, "refused") == 0)
        return ECONNREFUSED;
    return EHOSTUNREACH;
}

/* Appends the device lines whose keys start with one of the prefixes (NULL-terminated). */
static void appendLines(const char *const *prefixes) {
    for (int i = 0; i < count; i++)
        for (const char *const *p = prefixes; *p != NULL; p++)
            if (startsWith(keys[i], *p)) {
                size_t len = strlen(answer);
                snprintf(answer + len, sizeof answer - len, "%s:%s\n", keys[i], values[i]);
                break;
            }
}

/* Whether the handle is in the list of open loops; with remove set, drops it from the list. */
static int loopOpen(char *list, int handle, int remove) {
    char kept[LINE_LEN] = "";
    char *rest = NULL;
    int found = 0;
    for (char *t = strtok_r(list, " ", &rest); t != NULL; t = strtok_r(NULL, " ", &rest)) {
        if (atoi(t) == handle) {
            found = 1;
            if (remove)
                continue;
        }
        snprintf(kept + strlen(kept), sizeof kept - strlen(kept), "%s%s", kept[0] ? " " : "", t);
    }
    strcpy(list, kept);
    return found;
}

JNIEXPORT jint JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_xdu_XDUapi_iduPing(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int result = linkState("link.idu");
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_xdu_XDUapi_oduPingDirect(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int result = linkState("link.odu");
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_xdu_XDUapi_oduReqGeneric(JNIEnv *env, jobject self, jstring jcommand) {
    static const char *const state[] = {"system.", "device.", "config.", "cell.", "antenna.", "LTTHC.", NULL};
    static const char *const fastState[] = {"system.", "device.", "config.", "LTTHC.", NULL};
    const char *command = (*env)->GetStringUTFChars(env, jcommand, NULL);
    jstring result = NULL;
    pthread_mutex_lock(&lock);
    if (linkState("link.odu") == 0) {
        strcpy(answer, "retCode:0\n");
        if (strcmp(command, "getState") == 0) {
            appendLines(state);
        } else if (strcmp(command, "getStateFast") == 0) {
            /* The fast state carries no measurements */
            appendLines(fastState);
        } else if (startsWith(command, "setTempAPN ")) {
            deviceSet("config.apn", command + strlen("setTempAPN "));
        } else if (startsWith(command, "setTempSIMPIN ")) {
            deviceSet("config.simPin", command + strlen("setTempSIMPIN "));
        } else {
            strcpy(answer, "retCode:-1\n");
        }
        result = (*env)->NewStringUTF(env, answer);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jcommand, command);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_xdu_XDUapi_oduReqLoop(JNIEnv *env, jobject self, jstring jcommand, jint handle) {
    static const char *const signal[] = {"cell.", "LTTHC.cellId", NULL};
    char list[LINE_LEN] = "";
    jstring result;
    pthread_mutex_lock(&lock);
    if (linkState("link.odu") != 0) {
        strcpy(answer, "retCode:-1\nhandlerRetVal:-1\n");
    } else {
        if (deviceGet("link.loops") != NULL)
            snprintf(list, sizeof list, "%s", deviceGet("link.loops"));
        if (handle < 0) {
            /* A new loop */
            handle = ++lastLoop;
            snprintf(list + strlen(list), sizeof list - strlen(list), "%s%d", list[0] ? " " : "", handle);
            deviceSet("link.loops", list);
        } else if (!loopOpen(list, handle, 0)) {
            handle = -1;
        }
        if (handle < 0) {
            strcpy(answer, "retCode:-1\nhandlerRetVal:-1\n");
        } else {
            snprintf(answer, sizeof answer, "retCode:0\nhandlerRetVal:%d\n", handle);
            appendLines(signal);
        }
    }
    result = (*env)->NewStringUTF(env, answer);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_xdu_XDUapi_oduReqLoopStop(JNIEnv *env, jobject self, jint handle) {
    char list[LINE_LEN];
    pthread_mutex_lock(&lock);
    if (deviceRead() == 0 && deviceGet("link.loops") != NULL) {
        snprintf(list, sizeof list, "%s", deviceGet("link.loops"));
        if (loopOpen(list, handle, 1))
            deviceSet("link.loops", list);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_xdu_XDUapi_oduReqWithData(JNIEnv *env, jobject self, jstring jcommand, jbyteArray data) {
    const char *command = (*env)->GetStringUTFChars(env, jcommand, NULL);
    char path[LINE_LEN];
    int result = -1;
    pthread_mutex_lock(&lock);
    if (strcmp(command, "setConfig") == 0 && data != NULL && linkState("link.odu") == 0) {
        FILE *f;
        snprintf(path, sizeof path, "%s.config", getenv("XDU_DEVICE"));
        if ((f = fopen(path, "wb")) != NULL) {
            jsize length = (*env)->GetArrayLength(env, data);
            jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
            fwrite(bytes, 1, length, f);
            fclose(f);
            (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
            /* Applied */
            deviceSet("system.configApplyStatus", "1");
            result = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jcommand, command);
    return result;
}

/*
 * UDID decoding
 */
struct unit {
    int type; /* 0 ends the table: any other type */
    int minFrequency, maxFrequency, tuningAngle, tuningAngleWithTilt, maxDistance, wallMount;
};

static const struct unit units[] = {
    {3, 3300, 3800, 30, 45, 3000, 1}, /* tunable unit */
    {5, 2300, 2700, 10, 20, 0, 0},    /* fixed unit */
    {0, 600, 3800, 15, 25, 0, 0},     /* third-party unit */
};

/* The device type of a well-formed udid, else -1; copies the serial when serial is not NULL. */
static int udidType(JNIEnv *env, jstring judid, char *serial) {
    const char *udid;
    int type = -1;
    if (judid == NULL)
        return -1;
    udid = (*env)->GetStringUTFChars(env, judid, NULL);
    if (strlen(udid) == 12 && udid[0] == 'U' && udid[1] >= '1' && udid[1] <= '9') {
        type = udid[1] - '0';
        for (int i = 2; i < 12; i++)
            if (!((udid[i] >= '0' && udid[i] <= '9') || (udid[i] >= 'A' && udid[i] <= 'Z')))
                type = -1;
        if (type > 0 && serial != NULL)
            strcpy(serial, udid + 2);
    }
    (*env)->ReleaseStringUTFChars(env, judid, udid);
    return type;
}

static const struct unit *udidUnit(JNIEnv *env, jstring judid) {
    const struct unit *u = units;
    int type = udidType(env, judid, NULL);
    if (type < 0)
        return NULL;
    while (u->type != type && u->type != 0)
        u++;
    return u;
}

JNIEXPORT jstring JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_xdu_XDUapi_udidGetSerial(JNIEnv *env, jobject self, jstring udid) {
    char serial[16] = "";
    udidType(env, udid, serial);
    return (*env)->NewStringUTF(env, serial);
}

JNIEXPORT jint JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_xdu_XDUapi_udidGetOduDeviceType(JNIEnv *env, jobject self, jstring udid) {
    return udidType(env, udid, NULL);
}

JNIEXPORT jint JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_xdu_XDUapi_udidGetDeviceType(JNIEnv *env, jobject self, jstring udid, jstring serial) {
    return udidType(env, udid, NULL) > 0 ? 0 : -1;
}

JNIEXPORT jboolean JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_xdu_XDUapi_udidSupportsFrequency(JNIEnv *env, jobject self, jstring udid, jfloat frequency) {
    const struct unit *u = udidUnit(env, udid);
    return u != NULL && frequency >= u->minFrequency && frequency <= u->maxFrequency;
}

JNIEXPORT jint JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_xdu_XDUapi_udidOduGetAntennaTuningAngle(JNIEnv *env, jobject self, jstring udid) {
    const struct unit *u = udidUnit(env, udid);
    return u != NULL ? u->tuningAngle : -1;
}

JNIEXPORT jint JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_xdu_XDUapi_udidOduGetAntennaTuningAngleWithTilt(JNIEnv *env, jobject self, jstring udid) {
    const struct unit *u = udidUnit(env, udid);
    return u != NULL ? u->tuningAngleWithTilt : -1;
}

JNIEXPORT jint JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_xdu_XDUapi_udidGetMaxDistanceForTunableInMeters(JNIEnv *env, jobject self, jstring udid) {
    const struct unit *u = udidUnit(env, udid);
    return u != NULL ? u->maxDistance : -1;
}

JNIEXPORT jint JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_xdu_XDUapi_supportsWallMount(JNIEnv *env, jobject self, jstring udid) {
    const struct unit *u = udidUnit(env, udid);
    return u != NULL ? u->wallMount : 0;
}

/*
 * Controller list
 */
static char controllerLines[MAX_CONTROLLERS][1024];
static const char *controllerFields[MAX_CONTROLLERS][CONTROLLER_FIELDS];
static int controllerCount = 0;

JNIEXPORT jint JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_LTTHCsettings_loadControllerSettings(JNIEnv *env, jobject self) {
    const char *path = getenv("XDU_CONTROLLERS");
    FILE *f = path ? fopen(path, "r") : NULL;
    pthread_mutex_lock(&lock);
    controllerCount = 0;
    while (f != NULL && controllerCount < MAX_CONTROLLERS && fgets(controllerLines[controllerCount], 1024, f)) {
        char *line = controllerLines[controllerCount];
        line[strcspn(line, "\r\n")] = 0;
        if (line[0] == 0 || line[0] == '#')
            continue;
        for (int i = 0; i < CONTROLLER_FIELDS; i++) {
            char *end = line ? strchr(line, ';') : NULL;
            controllerFields[controllerCount][i] = line ? line : "";
            if (end != NULL)
                *end = 0;
            line = end ? end + 1 : NULL;
        }
        controllerCount++;
    }
    if (f != NULL)
        fclose(f);
    pthread_mutex_unlock(&lock);
    return controllerCount;
}

static jstring controllerString(JNIEnv *env, jint i, int field) {
    return i >= 0 && i < controllerCount ? (*env)->NewStringUTF(env, controllerFields[i][field]) : NULL;
}

static jboolean controllerFlag(jint i, int field) {
    return i >= 0 && i < controllerCount && strcmp(controllerFields[i][field], "1") == 0;
}

JNIEXPORT jstring JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_LTTHCsettings_getSettingsIdForControllerI(JNIEnv *env, jobject self, jint i) {
    return controllerString(env, i, 0);
}

JNIEXPORT jboolean JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_LTTHCsettings_getIncludeInSelectionListForControllerI(JNIEnv *env, jobject self, jint i) {
    return controllerFlag(i, 1);
}

JNIEXPORT jstring JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_LTTHCsettings_getIncludeInSelectionListForMCCMNCForControllerI(JNIEnv *env, jobject self, jint i) {
    return controllerString(env, i, 2);
}

JNIEXPORT jboolean JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_LTTHCsettings_getNonNokiaODUForMCCMNCForControllerI(JNIEnv *env, jobject self, jint i) {
    return controllerFlag(i, 3);
}

JNIEXPORT jboolean JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_LTTHCsettings_getNonNokiaIDUForMCCMNCForControllerI(JNIEnv *env, jobject self, jint i) {
    return controllerFlag(i, 4);
}

JNIEXPORT jstring JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_LTTHCsettings_getAuthForControllerI(JNIEnv *env, jobject self, jint i) {
    return controllerString(env, i, 5);
}

JNIEXPORT jstring JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_LTTHCsettings_getUrlForControllerI(JNIEnv *env, jobject self, jint i) {
    return controllerString(env, i, 6);
}

JNIEXPORT jstring JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_LTTHCsettings_getCustomerServiceTelForControllerI(JNIEnv *env, jobject self, jint i) {
    return controllerString(env, i, 7);
}

JNIEXPORT jstring JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_LTTHCsettings_getAPNForControllerI(JNIEnv *env, jobject self, jint i) {
    return controllerString(env, i, 8);
}

JNIEXPORT jstring JNICALL Java_com_valsavan_nokia_androidappsinstallationapp_LTTHCsettings_getSIMPINForControllerI(JNIEnv *env, jobject self, jint i) {
    return controllerString(env, i, 9);
}
