/*
 * STAND-IN for libserial_port_custom, the native half of android_serialport_api (the terminal's
 * serial port library, which cannot be had here). open() opens the path read-write, sets the
 * baud rate where it is a terminal and returns a java.io.FileDescriptor; close() closes it.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate) {
    switch (baudrate) {
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        default: return B0;
    }
}

static jobject open_port(JNIEnv *env, jstring path, jint baudrate) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0) {
        return NULL;
    }
    if (isatty(fd)) {
        struct termios settings;
        speed_t speed = to_speed(baudrate);
        if (tcgetattr(fd, &settings) == 0) {
            cfmakeraw(&settings);
            if (speed != B0) {
                cfsetispeed(&settings, speed);
                cfsetospeed(&settings, speed);
            }
            tcsetattr(fd, TCSANOW, &settings);
        }
    }
    jclass descriptor_class = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID constructor = (*env)->GetMethodID(env, descriptor_class, "<init>", "()V");
    jfieldID fd_field = (*env)->GetFieldID(env, descriptor_class, "fd", "I");
    jobject descriptor = (*env)->NewObject(env, descriptor_class, constructor);
    (*env)->SetIntField(env, descriptor, fd_field, fd);
    return descriptor;
}

static void close_port(JNIEnv *env, jobject port) {
    jclass port_class = (*env)->GetObjectClass(env, port);
    jfieldID descriptor_field = (*env)->GetFieldID(env, port_class, "fileDescriptor", "Ljava/io/FileDescriptor;");
    jobject descriptor = (*env)->GetObjectField(env, port, descriptor_field);
    if (descriptor != NULL) {
        jclass descriptor_class = (*env)->FindClass(env, "java/io/FileDescriptor");
        jfieldID fd_field = (*env)->GetFieldID(env, descriptor_class, "fd", "I");
        jint fd = (*env)->GetIntField(env, descriptor, fd_field);
        if (fd >= 0) {
            close(fd);
            (*env)->SetIntField(env, descriptor, fd_field, -1);
        }
    }
}

JNIEXPORT jobject JNICALL Java_android_1serialport_1api_SerialPort_open(JNIEnv *env, jclass cls, jstring path, jint baudrate, jint flags) {
    return open_port(env, path, baudrate);
}

JNIEXPORT void JNICALL Java_android_1serialport_1api_SerialPort_close(JNIEnv *env, jobject thiz) {
    close_port(env, thiz);
}

JNIEXPORT jobject JNICALL Java_android_1serialport_1api_SerialPortDevice_open(JNIEnv *env, jclass cls, jstring path, jint baudrate, jint flags) {
    return open_port(env, path, baudrate);
}

JNIEXPORT void JNICALL Java_android_1serialport_1api_SerialPortDevice_close(JNIEnv *env, jobject thiz) {
    close_port(env, thiz);
}
