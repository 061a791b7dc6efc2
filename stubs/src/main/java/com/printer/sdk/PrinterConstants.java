/*
 * Declares only the alignment choices that image printing takes.
 */
package com.printer.sdk;

/**
 * STAND-IN for the terminal printer SDK's constants (a device that cannot be had here).
 */
public class PrinterConstants {

    public enum PAlign {START, CENTER, END}
}
