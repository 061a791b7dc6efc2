/*
 * Declares the two terminal-only calls so that callers compile. Each body only throws
 * NoSuchMethodError.
 */
package android.os;

/**
 * STAND-IN, compile time only: the vendor framework's PowerManager of the payment terminal, with
 * its two extra calls. It is never on a run's class path, so a run uses the platform's
 * PowerManager and ReceiptPrinter's NoSuchMethodError handling applies.
 */
public final class PowerManager {

    public void switchUartPath(int path, int flags) {
        throw new NoSuchMethodError("switchUartPath");
    }

    public void devicePowerOnoffs(int on, int device) {
        throw new NoSuchMethodError("devicePowerOnoffs");
    }
}
