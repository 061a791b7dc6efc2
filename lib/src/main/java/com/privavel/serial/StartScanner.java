/*
 * Drives one shared barcode reader: it opens and configures the reader, starts and stops decodes
 * from key presses or direct calls, and hands decoded text to the registered ScanDataInterface.
 * The state field records whether a decode, hands-free session or preview is running;
 * stopActiveDecoding halts it and reports what was running, and doDecode and doHandsFree only
 * start when that report is STATE_IDLE. Results arrive in onDecodeComplete, which calls
 * scanCallback without a null check, so setScanInterface must come first. loadImp only loads
 * native libraries and no other method here calls it.
 */
package com.privavel.serial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import com.rennetix.lib.ScanDataInterface;
import com.rennetix.lib.TraceLogger;
import com.zebra.adc.decoder.BarCodeReader;

public class StartScanner implements BarCodeReader.DecodeCallback {

    private BarCodeReader reader = null;
    ScanDataInterface scanCallback = null;

    private ToneGenerator toneGenerator = null;
    Context context;

    private static final boolean DEBUG = false;

    private static class ScannerHolder {
        private static final StartScanner instance = new StartScanner();
    }

    public static final StartScanner getInstance() {
        return ScannerHolder.instance;
    }

    /**
     * Only read in the symbology 105 branch of onDecodeComplete.
     */
    private static boolean decodeSignature = true;
    private static boolean verbose = false;

    final static int STATE_IDLE = 0;
    final static int STATE_DECODING = 1;
    final static int STATE_HANDS_FREE = 2;
    final static int STATE_PAUSED = 3;
    final static int STATE_CANCELLED = 4;
    final static int STATE_PREVIEW = 5;
    /**
     * Set to true when a setup call gets beep == 1; nothing here sets it back to false.
     */
    private boolean beepOnDecode = false;
    private int scanMode = 716;
    private int scanModeDefault = 1;
    private boolean parametersDirty = false;

    /**
     * 7 means hands-free and 9 auto-aim, as isHandsFree and isAutoAim test; it changes through
     * doHandsFree, resetTrigger, setScannerParameter on 138 and restoreDefaults.
     */
    private int triggerMode = 0;

    private boolean scanEnabled = false;
    private int state = STATE_IDLE;

    private int decodeCount = 0, releaseCount = 0, pressCount = 0, errorCount  = 0;
    private String decodedData;
    private String decodeLog;

    /**
     * Set when a callback reports length -3; a value above 1 makes the next decoded text keep
     * accumulating instead of being cleared.
     */
    private static int lastSymbology = 0;

    public void loadImp(){

        System.loadLibrary("IAL");
        System.loadLibrary("SDL");
        System.loadLibrary("barcodereader70");
    }

    /**
     * Opens and configures the reader only when none exists; a later call with other values leaves
     * the open reader's settings as they were. If open succeeds but a setParameter call throws,
     * the reader stays assigned with only part of its settings.
     */
    public void prepareScanner(Context context, int iReadDuration, int iScanMode, int beep) {

        state = STATE_IDLE;

        if(beep == 1)
            beepOnDecode = true;

        try {
            if (reader == null) {

                reader = BarCodeReader.open(1, context);
                reader.setParameter(765 , 0);
                reader.setParameter(136 , iReadDuration);
                reader.setParameter(716, iScanMode);
                reader.setParameter(687 , 4);

                // Registers this object so decode results and events come back to onDecodeComplete
                // and onEvent.
                reader.setDecodeCallback(StartScanner.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void releaseScanner() {
        try {
            if (reader != null) {
                TraceLogger.debug("Releasing Scanner bcr is not null..........");
                // Any running decode or hands-free session is stopped before release.
                stopActiveDecoding();
                reader.release();
                // Clearing the field lets the setup methods open a new reader later.
                reader = null;
            }
        } catch (Exception e) {
            Log.e("Paydesk ", e.getMessage());
        }
    }

    /**
     * Same steps as prepareScanner; an already open reader is left untouched.
     */
    public void resumeScanner(Context context, int iReadDuration, int iScanMode, int beep){

        state = STATE_IDLE;

        if (beep == 1)
            beepOnDecode = true;

        try {
            if (reader == null) {

                reader = BarCodeReader.open(1, context);

                reader.setParameter(765, 0);
                reader.setParameter(136, iReadDuration);
                reader.setParameter(716, iScanMode);
                reader.setParameter(687, 4);
                reader.setDecodeCallback(StartScanner.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doDecode(Context context) {

        // If something was running, it is stopped and this call returns without starting, so a
        // trigger during an active decode acts as a stop.
        if (stopActiveDecoding() != STATE_IDLE)
            return;

        state = STATE_DECODING;
        lastSymbology = 0;
        decodedData = new String("");
        decodeLog = new String("");
        updateDisplay("");

        try {

            if(reader != null){
                int status = reader.getNumProperty(19);
                decodeLog = new StringBuilder("[Decoding] Engine Status 0x")
                        .append(Integer.toHexString(status)).toString();
            }

            decodeLog = "";
            // If reader is null, startDecode throws NullPointerException. The catch sets the state
            // back to idle, so the next trigger scans again.
            assert reader != null;
            reader.startDecode();
        } catch (Exception e) {
            state = STATE_IDLE;
        }
    }

    private int stopActiveDecoding() {

        // State becomes idle first, whatever was running. HANDS_FREE falls through into the
        // DECODING case, so it resets the trigger and then stops the decode. Example: from state
        // 2, parameter 138 is set to 0, stopDecode runs and 2 is returned; from PAUSED or
        // CANCELLED nothing is stopped and STATE_IDLE is returned.
        int prevState = state;
        TraceLogger.debug("State : " + prevState);
        int ret = STATE_IDLE;
        state = STATE_IDLE;
        switch (prevState) {
            case STATE_HANDS_FREE:
                resetTrigger();
            case STATE_DECODING:
                reader.stopDecode();
                ret = prevState;
                break;
            case STATE_PREVIEW:
                reader.stopPreview();
                ret = prevState;
                break;
            case STATE_CANCELLED:
            default:
                break;
        }
        return ret;
    }

    @Override
    public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader) {

        // Any result ends a plain decode, so isScanning turns false; a hands-free state is kept.
        if (state == STATE_DECODING) state = STATE_IDLE;

        if (length == -3)
            lastSymbology = symbology;
        if (length > 0) {
            // In level mode the reader is stopped after a hit; hands-free and auto-aim keep
            // reading.
            if (!isHandsFree() && !isAutoAim()) this.reader.stopDecode();
            decodeCount++;


            if (symbology == 105) {
                if (decodeSignature) {
                    Bitmap bmSig = null;
                    int scHdr = 6;
                    // The first 6 bytes are skipped and the image is decoded from the rest.
                    if (length > scHdr) {
                        bmSig = BitmapFactory.decodeByteArray(data, scHdr, length - scHdr);
                    }
                }

                decodeLog += (new String(new StringBuilder().append("[").append(decodeCount).append("] ")
                        .append("type: ").append(symbology).append(" len: ").append(length).toString()));

                // Each report carries this read's payload alone.
                decodedData = new String(data);

                scanCallback.handleScannedData(decodedData.trim());

            }
            else
            {
                // multi-code result: copy the concatenated code payloads into one buffer
                if (symbology == 153 && data.length >= 2) {
                    // Layout read: byte 0 replaces symbology, byte 1 gives the entry count, and
                    // each entry has two skipped bytes, a length byte, then that many bytes.
                    // Example: {s, 2, x, y, 3, 'A','B','C', x, y, 1, 'D'} yields "ABCD" followed
                    // by zero bytes.
                    int nPos = 0;
                    symbology = data[nPos++];
                    int nCodes = data[nPos++];
                    int nC = 0, cLen;
                    byte[] d99 = new byte[data.length];
                    for (int i = 0; i < nCodes; i++) {
                        if (nPos + 3 > data.length)
                            break;
                        nPos++;
                        nPos++;
                        cLen = data[nPos++];
                        // Bytes are signed, so a length byte above 127 reads negative and ends the
                        // loop; the last bound keeps one slot free for the terminator.
                        if (cLen < 0 || cLen > data.length - nPos || cLen > d99.length - 1 - nC)
                            break;
                        System.arraycopy(data, nPos, d99, nC, cLen);
                        nPos += cLen;
                        nC += cLen;
                    }

                    // The bound at 450 keeps nC at most d99.length - 1, so this write stays in
                    // range.
                    d99[nC] = 0;

                    data = d99;
                }

                decodeLog += (new String(new StringBuilder().append("[").append(decodeCount).append("] ")
                        .append("type: ").append(symbology).append(" len: ").append(length).toString()));
                // Appends to the text kept from earlier results, which is empty unless
                // lastSymbology was above 1.
                decodedData += new String(data);


                logMessage(decodeLog);
                updateDisplay(decodedData);

                // trim also removes the trailing zero bytes of a multi-code buffer, since they are
                // below the space character.
                scanCallback.handleScannedData(decodedData.trim());

                // A value above 1 keeps the text with a " ; " separator so the next result is
                // appended; otherwise both buffers start empty.
                if (lastSymbology > 1) {
                    decodeLog += (new String(" ; "));
                    decodedData += (new String(" ; "));
                } else {
                    decodedData = new String("");
                    decodeLog = new String("");
                }
            }

            if (beepOnDecode) beep();
        } else {
            updateDisplay("");
            switch (length) {
                case -1:
                    logMessage("decode cancelled");
                    break;
                case 0:
                    logMessage("decode timed out");
                    break;
                default:
                    logMessage("decode failed");
                    break;
            }
        }
    }

    private void updateDisplay(String s) { }

    @Override
    public void onEvent(int event, int info, byte[] data, BarCodeReader reader) {
        switch (event) {
            case 5:
                pressCount++;
                break;
            case 6:
                releaseCount++;
                break;
            default:
                break;
        }
    }

    private void logMessage(String s) {
    }

    private boolean isHandsFree() {
        return (triggerMode == 7);
    }
    private boolean isAutoAim() {
        return (triggerMode == 9);
    }

    void resetTrigger() {
        TraceLogger.debug("Trigger Resetting ");
        setScannerParameter(138, 0);
        triggerMode = 0;
    }

    /**
     * Returns the reader's result; on -1 triggerMode is left unchanged. For parameter 138 with
     * value 9 it also starts a hands-free decode, and ret becomes that call's result.
     */
    private int setScannerParameter(int num, int val) {

        String s = "";
        int ret = reader.setParameter(num, val);

        if (ret == -1) {
            s = (new StringBuilder(" FAILED (").append(ret).append(")")).toString();
        } else {
            // check for mode change
            if (num == 138) {

                triggerMode = val;
                if (val == 7)
                    s = "HandsFree";
                else if (val == 9) {
                    s = "AutoAim";
                    ret = reader.startHandsFreeDecode(9);
                    if (ret != 0) logError("AUtoAIm start FAILED");
                }
                else if (val == 0)
                    s = "Level";
            }
        }

        logMessage(new StringBuilder("Set #").append(num).append(" to ").append(val).append(" ").append(s).toString());
        return ret;
    }

    private void restoreDefaults() {
        stopActiveDecoding();
        reader.setDefaultParameters();

        logMessage("Parameters Defaulted");
        parametersDirty = false;
        // Reads 138 back so triggerMode matches the reader after the reset; -1 keeps the old mode.
        int val = reader.getNumParameter(138);
        if (val != -1)
            triggerMode = val;
    }

    private void logError(String s) {
        TraceLogger.debug(("Scanner ERROR" + s));
    }

    public void setScanInterface(ScanDataInterface scanInterface){

        scanCallback = scanInterface;
    }

    /**
     * Unlike doDecode, state is not changed, so isScanning stays false and stopActiveDecoding will
     * not stop this decode.
     */
    public void startDecode(Context context){
        if (reader != null) {
            try {
                reader.startDecode();
            } catch (Exception e) {
                logError(new StringBuilder("open excp:").append(e).toString());
            }
        }
    }

    public void stopDecode(Context context){
        if (reader != null) {
            try {
                reader.stopDecode();
            } catch (Exception e) {
                logError(new StringBuilder("open excp:").append(e).toString());
            }
        }
    }

    public void doHandsFree() {
        int ret;

        if (stopActiveDecoding() != STATE_IDLE)
            return;

        // On success triggerMode becomes 7, so onDecodeComplete will not stop the reader after
        // each hit.
        int nMode = 7;

        ret = reader.startHandsFreeDecode(nMode);
        if (ret != 0) {
            logMessage("startHandFree FAILED");
        } else {
            triggerMode = nMode;
            state = STATE_HANDS_FREE;
            decodedData = new String("");
            decodeLog = new String("");
            updateDisplay("");
            logMessage("HandsFree decoding");
        }
    }

    /**
     * Unlike prepareScanner, the callback is registered even when a reader already exists.
     * Parameter 138 is set on the reader directly, so triggerMode is not updated.
     */
    public void ReloadReader(Context context, int iReadDuration, int iScanMode){

        state = STATE_IDLE;

        try {
            if (reader == null) {

                reader = BarCodeReader.open(1, context);

                reader.setParameter(136, iReadDuration);
                reader.setParameter(138, 0);
                reader.setParameter(765, 0);
                reader.setParameter(716, iScanMode);
                reader.setParameter(764, 3);
            }

            reader.setDecodeCallback(StartScanner.this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True when the next key-down may start a decode; cleared on key-down, set on key-up.
     */
    private boolean triggerReady = true;

    public void callKeyUp(Context context){

        if(reader != null){
            triggerReady = true;
            reader.stopDecode();
        }
    }

    public void callKeyDown(Context context){

        if(reader != null) {
            // Key-down repeats while held are ignored: down starts doDecode, further downs are
            // skipped, up stops the reader, and the next down starts again.
            if (triggerReady)
                doDecode(context);

            triggerReady = false;
        }

    }

    private void beep(){

        if (toneGenerator != null)
        {
            toneGenerator.startTone(43);
        }
        else
        {
            // The generator is made on the first beep and reused afterwards.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            toneGenerator.startTone(43);
        }
    }

    public boolean isScannerAlive(){

        if(reader == null) {
            return false;
        }
        else
            return true;
    }

    public void openScanner(Context context, int beep){

        state = STATE_IDLE;

        if(beep == 1)
            beepOnDecode = true;

        try {
            if (reader == null) {
                // Opens without setting parameters or registering a decode callback; ReloadReader
                // on an open reader adds the callback.
                reader = BarCodeReader.open(1, context);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isScanning(){

        // Only a plain decode counts; hands-free state returns false.
        if(state == STATE_DECODING)
            return true;
        else
            return false;
    }

    public BarCodeReader getBCRObj(){

        // Returns the live reader or null; calls made on it bypass the state tracking here.
        return reader;
    }
}
