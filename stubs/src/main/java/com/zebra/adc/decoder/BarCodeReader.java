/*
 * open replaces the static current reader, and release clears it. scan reaches the callback only
 * while a decode is started and not yet stopped or released, always as symbology 1 with ISO-8859-1
 * bytes.
 */
package com.zebra.adc.decoder;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the Zebra scan engine SDK (a device that cannot be had here): the members the
 * library calls. A decode is what {@link #scan(String)} hands it: it goes to the callback while a
 * decode is started, as the engine would deliver a read.
 */
public class BarCodeReader {

    public interface DecodeCallback {
        void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);

        void onEvent(int event, int info, byte[] data, BarCodeReader reader);
    }

    private static BarCodeReader current;

    private final Map<Integer, Integer> parameters = new HashMap<>();
    private DecodeCallback callback;
    private boolean decoding;

    public static BarCodeReader open(int cameraId, Context context) {
        current = new BarCodeReader();
        return current;
    }

    /**
     * The reader last opened, for a run to scan with.
     */
    public static BarCodeReader getCurrent() {
        return current;
    }

    public int setParameter(int number, int value) {
        parameters.put(number, value);
        return 0;
    }

    public int getNumParameter(int number) {
        Integer value = parameters.get(number);
        return value == null ? 0 : value;
    }

    public int getNumProperty(int number) {
        return 0;
    }

    public void setDefaultParameters() {
        parameters.clear();
    }

    public void setDecodeCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    public void startDecode() {
        decoding = true;
    }

    public int startHandsFreeDecode(int mode) {
        decoding = true;
        return 0;
    }

    public void stopDecode() {
        decoding = false;
    }

    public void stopPreview() {
    }

    public void release() {
        decoding = false;
        callback = null;
        if (current == this) {
            current = null;
        }
    }

    /**
     * A code in front of the engine: delivered when a decode is running.
     */
    public boolean scan(String code) {
        if (!decoding || callback == null) {
            return false;
        }
        byte[] data = code.getBytes(StandardCharsets.ISO_8859_1);
        callback.onDecodeComplete(1, data.length, data, this);
        return true;
    }
}
