/*
 * Drives one serial port as a process-wide singleton. Connect opens the device and starts a
 * background reader, and sendDataToDevice turns a spaced hex command into bytes and records it as
 * the current command. The reader polls the input stream every 200 ms. When a read follows a known
 * command, the bytes are copied to a shared buffer and a message is posted to the Handler. The
 * Handler turns them into text (raw for the scanning command, uppercase hex joined by newlines
 * otherwise) and passes purely alphanumeric results to the scan interface. currCom, readBuffer and
 * accumulatedData are shared between the caller, the reader thread and the Handler.
 */
package com.privavel.serial;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import android_serialport_api.SerialPortDevice;

import com.rennetix.lib.ScanDataInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SerialPortManager {

    public void setScanInterface(ScanDataInterface scanInterface) {
        this.scanInterface = scanInterface;
    }

    ScanDataInterface scanInterface = null;

    /**
     * Within this class only OnIOCallBack is invoked, with the reader's whole 1024-byte buffer and
     * the count of valid bytes.
     */
    public interface DataListener {
        void OnIOCallBack(byte[] mBuffer, int mBuffersize);
        void OnDataReturn(String dataReturnCom, String dataReturnString);
        void OnConnectStatusCallBack(boolean status);
    }

    SerialPortDevice serialPort = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    private SerialPortManager() {

    }

    private String portPath = "";
    private int baudrate = 57600;


    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and class
     * initialization makes that happen once.
     */
    private static class SingletonHolder {
        private static final SerialPortManager instance = new SerialPortManager();
    }

    public static final SerialPortManager getInstance() {
        return SingletonHolder.instance;
    }

    ReadThread readThread = null;
    DataListener listener = null;

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    /**
     * Each call replaces serialPort, but the streams and reader thread are set up only if
     * connect() succeeds; otherwise outputStream keeps its earlier value (null if never
     * connected), and sendDataToDevice writes nothing while it is null.
     */
    public void Connect(String path, int baudrate) {
        portPath = path;
        this.baudrate = baudrate;
        serialPort = new SerialPortDevice(path, baudrate, 0);
        if (serialPort.connect()) {
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            readThread = new ReadThread();
            readThread.start();
        }
    }

    /**
     * The reader catches the interrupt from its sleep and keeps looping; it returns when it next
     * sees inputStream as null, which this method sets right after.
     */
    public void disConnect() {
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.serialPort != null) {
            this.serialPort.close();
        }
    }

    /**
     * Removes every whitespace run, so "04 E4 04" becomes "04E404"; a leading empty piece from
     * split appends nothing.
     */
    public String test(String data) {
        StringBuffer sb = new StringBuffer();
        for (String i : data.split("\\s+")) {
            sb.append(i);
        }
        return String.valueOf(sb);
    }


    int readLength = -1;

    /**
     * Commands are space-separated hex pairs; the reader forwards a reply only when currCom equals
     * one of these strings exactly.
     */
    public static final String fingerCom = "02 61 00 05 01 00 BF 41 DD 1B 03";
    public static final String scanningCom = "04 E4 04 00 FF 14";
    public static final String postCom = "4D 00 06 21 10 00 0A 00 00 70";
    public static final String printCom = "print";
    public String currCom = null;

    /**
     * Clearing accumulatedData starts a fresh hex transcript for this command, and currCom is set
     * before the write so the reply is matched against the new command; IOExceptions are printed
     * and swallowed.
     */
    public void sendDataToDevice(String data) {
        try {
            accumulatedData = null;
            currCom = data;
            data = test(data);
            if (outputStream != null && data != null) {
                Log.i("hxj", "ssdata==>" + data);
                outputStream.write(conver16HexToByte(data));
                outputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two characters make one byte, high nibble first: "E4" gives 14<<4 | 4 = 0xE4. Only uppercase
     * 0-9 and A-F are recognised, and an odd trailing character is dropped by the integer
     * division.
     */
    public static byte[] conver16HexToByte(String hex16Str) {
        char[] c = hex16Str.toCharArray();
        byte[] b = new byte[c.length / 2];
        for (int i = 0; i < b.length; i++) {
            int pos = i * 2;
            b[i] = (byte) ("0123456789ABCDEF".indexOf(c[pos]) << 4 | "0123456789ABCDEF".indexOf(c[pos + 1]));
        }
        return b;
    }

    /**
     * Copy of the latest read, written by the reader thread and read by the Handler for message
     * 3000.
     */
    byte[] readBuffer;

    class ReadThread extends Thread {
        @Override
        public void run() {
            int nMaxBufLength = 1024;
            byte[] buffer = new byte[nMaxBufLength];
            while (true) {
                try {
                    Log.i("hxj", "bbbbbbbbbbbbbbbbbmInputStream==>" + inputStream);
                    Thread.sleep(200);
                    if (inputStream == null) {
                        return;
                    }
                    Log.i("hxj", "byteRead.........==>");
                    // Blocks until bytes arrive and returns how many were read into buffer.
                    readLength = inputStream.read(buffer);
                    readBuffer = new byte[readLength];
                    for (int i = 0; i < readLength; i++) {
                        readBuffer[i] = buffer[i];
                        Log.i("hxj", "temp[i]==>" + readBuffer[i]);
                    }
                    // forward data read in response to a known command
                    if ((readLength > 0 && (fingerCom.equals(currCom) || scanningCom.equals(currCom) || postCom.equals(currCom))) || printCom.equals(currCom)) {
                        // Removing before sending keeps at most one pending 3000 message, so a
                        // burst of reads collapses into one Handler pass over the latest
                        // readBuffer.
                        handler.removeMessages(3000);
                        handler.sendEmptyMessage(3000);
                        if (listener != null) {
                            // The reusable buffer itself is passed, so only the first readLength
                            // bytes are valid and the next read overwrites it.
                            listener.OnIOCallBack(buffer, readLength);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each of the first lenght bytes becomes two uppercase hex digits, padded when single: {0x04,
     * 0xE4} gives "04E4". A null array throws, and lenght past b.length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String byte2hex(byte[] b, int lenght) {    //二进制转字符串
        if (b == null) {
            throw new IllegalArgumentException(
                    "Argument b ( byte array ) is null! ");
        }
        String hs = "";
        String stmp = "";
        Log.i("hxj", "lenght==>" + b.length);
        for (int n = 0; n < lenght; n++) {
            stmp = Integer.toHexString(b[n] & 0xff);
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp;
            } else {
                hs = hs + stmp;
            }
        }
        return hs.toUpperCase();
    }

    /**
     * Newline-joined hex of every reply since the last send.
     */
    public String accumulatedData = null;


    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * handleMessage runs there rather than on the reader thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                String str = null;
                String totalData;
                // Scanner replies are decoded as text with the platform charset and replace
                // earlier data; other replies are hex appended to accumulatedData, so "0A0B" then
                // "0C" gives "0A0B\n0C".
                if (scanningCom.equals(currCom)) {
                    Log.i("hxj", "buffer==>" + new String(readBuffer));
                    str = new String(readBuffer);
                    totalData = str;
                } else {
                    str = byte2hex(readBuffer, readBuffer.length);

                    if (accumulatedData == null) {
                        totalData = str;
                    } else {
                        totalData = accumulatedData + "\n" + str;

                    }
                    accumulatedData = totalData;
                    Log.i("hxj", "str..." + "==>" + str);
                }

                if (listener != null) {
                    // The whole text must be letters and digits, so a transcript joined with a
                    // newline fails the check and only a single hex reply can reach scanInterface.
                    Pattern ps = Pattern.compile("^[a-zA-Z0-9]*$");
                    Matcher m = ps.matcher(totalData);
                    if (m.matches()) {
                        scanInterface.handleScannedData(totalData);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    };

}
