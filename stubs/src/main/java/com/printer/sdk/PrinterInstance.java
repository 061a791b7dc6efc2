/*
 * All instances append to one static buffer, which a run clears before printing and reads
 * afterwards. setPrinter acts only on command 1, which adds as many newlines as its value.
 */
package com.printer.sdk;

import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;

/**
 * STAND-IN for the terminal printer SDK (a device that cannot be had here): the members the
 * library calls. What is printed is kept as text, an image as the line "[image]", and
 * {@link #getPrintedText()} gives it to a run.
 */
public class PrinterInstance {

    private static final StringBuilder printed = new StringBuilder();

    private final File port;
    private boolean open;

    private PrinterInstance(File port) {
        this.port = port;
    }

    public static PrinterInstance getPrinterInstance(File port, int baudRate, int dataBits, int flags, Handler handler) {
        return new PrinterInstance(port);
    }

    public boolean openConnection() {
        open = true;
        return true;
    }

    /**
     * 0 when the printer is open and ready.
     */
    public int getCurrentStatus() {
        return open ? 0 : -1;
    }

    public void initPrinter() {
    }

    public void setFont(int size, int width, int height, int bold, int underline) {
    }

    public void setPrinter(int command, int value) {
        if (command == 1) {
            for (int i = 0; i < value; i++) {
                printed.append('\n');
            }
        }
    }

    public void printText(String text) {
        synchronized (printed) {
            printed.append(text);
        }
    }

    public void printImage(Bitmap image, PrinterConstants.PAlign align, int offset, boolean large) {
        printText("[image]\n");
    }

    public static String getPrintedText() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    public static void clearPrintedText() {
        synchronized (printed) {
            printed.setLength(0);
        }
    }
}
