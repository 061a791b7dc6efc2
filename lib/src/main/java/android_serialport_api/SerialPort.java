/*
 * Opens a serial device through a native library and exposes the returned descriptor as Java
 * streams. The static block loads "serial_port_custom" when the class is first initialised, before
 * any native method runs. connect should return true before the stream getters are used, because
 * they wrap whatever descriptor the field currently holds.
 */
package android_serialport_api;

import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 串口
 *
 */
public class SerialPort {

    // 串口文件名称
    private String path;
    // 波特率
    private int baudrate;

    /**
     * Starts as an unopened descriptor; connect overwrites it with the result of open, which can
     * be null.
     */
    private FileDescriptor fileDescriptor = new FileDescriptor();
    private OutputStream outputStream;
    private InputStream inputStream;
    int flags = 0;

    public SerialPort(String device, int baudrate, int flags) {
        path = device;
        this.baudrate = baudrate;
        this.flags= flags;
    }

    public boolean connect() {
        fileDescriptor = open(path,baudrate, 0);

        Log.i("xxx","mFd==>"+fileDescriptor);
        // A null result from open is reported as false; any other descriptor counts as connected.
        if(fileDescriptor== null) {
            return false;
        }else
        return true;
    }

    /**
     * Each call builds a new stream over the same descriptor. If connect left the field null, the
     * FileInputStream constructor throws NullPointerException.
     */
    public InputStream getInputStream(){
        return new FileInputStream(fileDescriptor);
    }
    public OutputStream getOutputStream(){
        return new FileOutputStream(fileDescriptor);
    }

    // JNI Interface
    public native void close();
    private static native FileDescriptor open(String path, int baudrate, int flags);

    static {
        System.loadLibrary("serial_port_custom");
    }
}
