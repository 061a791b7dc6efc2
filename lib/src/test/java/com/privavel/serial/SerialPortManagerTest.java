/*
 * Drives the serial manager against an ordinary temporary file opened as its port, then checks the
 * hex helpers. The test writes the scan command, appends reply bytes to the file, and waits while
 * the manager's reader thread picks them up and passes alphanumeric codes to the scan callback.
 * waitFor idles the main looper, so callbacks posted there are run. disConnect must end the reader
 * thread.
 */
package com.privavel.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SerialPortManagerTest {

    /**
     * Codes delivered to the scan interface and byte counts reported by OnIOCallBack; both are
     * read back by the assertions below.
     */
    private final List<String> scanned = new ArrayList<>();
    private final List<Integer> readSizes = new ArrayList<>();

    /**
     * Polls in 25 ms steps until count scans have arrived or millis has run out, idling the main
     * looper each pass and once more at the end. waitFor(1, 5000) makes at most 200 passes.
     */
    private void waitFor(int count, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis && scanned.size() < count; waited += 25) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannerOnTheSerialPortDeliversAlphanumericCodesOnly() throws Exception {
        File port = File.createTempFile("ttyScanner", "");
        SerialPortManager manager = SerialPortManager.getInstance();
        manager.setScanInterface(scanned::add);
        manager.setListener(new SerialPortManager.DataListener() {
            public void OnIOCallBack(byte[] buffer, int size) {
                readSizes.add(size);
            }

            public void OnDataReturn(String command, String data) {
            }

            public void OnConnectStatusCallBack(boolean status) {
            }
        });
        manager.Connect(port.getPath(), 9600);
        manager.sendDataToDevice(SerialPortManager.scanningCom);
        // The file holds exactly the command bytes, so sendDataToDevice writes scanningCom
        // unchanged and adds nothing.
        assertArrayEquals(SerialPortManager.conver16HexToByte("04E40400FF14"), Files.readAllBytes(port.toPath()));
        // Appending leaves the six command bytes in place ahead of the reply.
        Files.write(port.toPath(), "ABC123".getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
        waitFor(1, 5000);
        assertEquals("[ABC123]", scanned.toString());
        // 12 is the six command bytes plus the six of ABC123, the most the file holds when the
        // first read happens.
        assertTrue(readSizes.toString(), !readSizes.isEmpty() && readSizes.get(0) > 0 && readSizes.get(0) <= 12);
        // The hyphen makes AB-12 non-alphanumeric, so after waiting the list must still hold only
        // ABC123.
        Files.write(port.toPath(), "AB-12".getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
        waitFor(2, 1500);
        assertEquals(1, scanned.size());
        // The thread is taken before disConnect so the test can join it and check that it ends
        // within two seconds.
        Thread reader = ReflectionHelpers.getField(manager, "readThread");
        manager.disConnect();
        reader.join(2000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void hexConversions() {
        assertArrayEquals(new byte[]{0x4D, 0x0A}, SerialPortManager.conver16HexToByte("4D0A"));
        // Only the first two bytes are converted, in uppercase, so the 0x01 is dropped.
        assertEquals("0AFF", SerialPortManager.byte2hex(new byte[]{0x0A, (byte) 0xFF, 0x01}, 2));
        // test renders scanningCom as the same hex string whose bytes were checked against the
        // port file above.
        assertEquals("04E40400FF14", SerialPortManager.getInstance().test(SerialPortManager.scanningCom));
    }
}
