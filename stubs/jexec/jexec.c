/*
 * Stand-in for jexec, the native library behind com.zendator.util.NativeExecer (its own build
 * can't be had here): the native methods NativeExecer declares, on POSIX calls.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <errno.h>
#include <libgen.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define PROC_ALIVE 0
#define PROC_DEAD 1
#define PROC_ERR 2

static char *copy_string(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* Runs the commands, joined by spaces, through /bin/sh and waits: the exit status, or -1. */
JNIEXPORT jint JNICALL Java_com_zendator_util_NativeExecer_execCommand(JNIEnv *env, jclass cls, jobjectArray commands)
{
    jsize count = (*env)->GetArrayLength(env, commands);
    size_t length = 1;
    for (jsize i = 0; i < count; i++)
        length += (*env)->GetStringUTFLength(env, (*env)->GetObjectArrayElement(env, commands, i)) + 1;
    char *line = calloc(length, 1);
    for (jsize i = 0; i < count; i++) {
        char *part = copy_string(env, (*env)->GetObjectArrayElement(env, commands, i));
        if (i > 0)
            strcat(line, " ");
        strcat(line, part);
        free(part);
    }
    pid_t pid = fork();
    if (pid == 0) {
        execl("/bin/sh", "sh", "-c", line, (char *) NULL);
        _exit(127);
    }
    free(line);
    int status;
    if (pid < 0 || waitpid(pid, &status, 0) < 0)
        return -1;
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

/*
 * Starts the command in startDirectory with the extra NAME=VALUE variables (';' between them),
 * through /bin/sh when launchInShell, else split at spaces: the process ID, or 0. A command that
 * can't be run ends its process with status 127.
 */
JNIEXPORT jlong JNICALL Java_com_zendator_util_NativeExecer_startProcessNative(JNIEnv *env, jclass cls,
        jstring command, jstring startDirectory, jstring environmentVariables, jboolean launchInShell)
{
    char *cmd = copy_string(env, command);
    char *dir = copy_string(env, startDirectory);
    char *vars = copy_string(env, environmentVariables);
    if (cmd == NULL)
        return 0;
    pid_t pid = fork();
    if (pid == 0) {
        if (dir != NULL && *dir != '\0' && chdir(dir) != 0)
            _exit(127);
        for (char *var = vars ? strtok(vars, ";") : NULL; var != NULL; var = strtok(NULL, ";"))
            putenv(var);
        if (launchInShell) {
            execl("/bin/sh", "sh", "-c", cmd, (char *) NULL);
        } else {
            char *argv[256];
            int argc = 0;
            for (char *arg = strtok(cmd, " "); arg != NULL && argc < 255; arg = strtok(NULL, " "))
                argv[argc++] = arg;
            argv[argc] = NULL;
            execvp(argv[0], argv);
        }
        _exit(127);
    }
    free(cmd);
    free(dir);
    free(vars);
    return (pid > 0) ? pid : 0;
}

/* A child that has ended is reaped first, so that it no longer counts as a process. */
static int is_alive(pid_t pid)
{
    if (waitpid(pid, NULL, WNOHANG) == pid)
        return 0;
    return kill(pid, 0) == 0 || errno == EPERM;
}

JNIEXPORT jboolean JNICALL Java_com_zendator_util_NativeExecer_endProcessNative(JNIEnv *env, jclass cls, jlong pid)
{
    return kill((pid_t) pid, SIGTERM) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_zendator_util_NativeExecer_isProcessNative(JNIEnv *env, jclass cls, jlong pid)
{
    return pid > 0 && is_alive((pid_t) pid);
}

JNIEXPORT jint JNICALL Java_com_zendator_util_NativeExecer_getProcessStatusNative(JNIEnv *env, jclass cls, jlong pid)
{
    if (pid <= 0)
        return PROC_ERR;
    return is_alive((pid_t) pid) ? PROC_ALIVE : PROC_DEAD;
}

JNIEXPORT jlong JNICALL Java_com_zendator_util_NativeExecer_getCurrentProcessIDNative(JNIEnv *env, jclass cls)
{
    return getpid();
}

/* The folder this library was loaded from. */
JNIEXPORT jstring JNICALL Java_com_zendator_util_NativeExecer_getLibraryDirectoryNative(JNIEnv *env, jclass cls)
{
    Dl_info info;
    if (dladdr((void *) Java_com_zendator_util_NativeExecer_getLibraryDirectoryNative, &info) == 0)
        return NULL;
    char *path = strdup(info.dli_fname);
    jstring result = (*env)->NewStringUTF(env, dirname(path));
    free(path);
    return result;
}

/* The executable this JVM runs as. */
JNIEXPORT jstring JNICALL Java_com_zendator_util_NativeExecer_getJavaExecutableNameNative(JNIEnv *env, jclass cls)
{
    char path[4096];
    ssize_t length = readlink("/proc/self/exe", path, sizeof path - 1);
    if (length < 0)
        return NULL;
    path[length] = '\0';
    return (*env)->NewStringUTF(env, path);
}

JNIEXPORT jboolean JNICALL Java_com_zendator_util_NativeExecer_killProcessNative(JNIEnv *env, jclass cls, jlong pid)
{
    return kill((pid_t) pid, SIGKILL) == 0;
}

/* Waits until every child process has ended: how many there were. */
JNIEXPORT jint JNICALL Java_com_zendator_util_NativeExecer_waitForChildrenNative(JNIEnv *env, jclass cls)
{
    int count = 0;
    while (wait(NULL) > 0)
        count++;
    return count;
}
