/*
 * All strokes collect in one Path that is drawn on every redraw. The signed flag limits the true
 * notification to the first stroke after construction or clear.
 */
package com.rennetix.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * The signature pad: draws the strokes touched on it and tells its listener once something is
 * drawn; clear wipes it.
 */
public class SignatureView extends View {

    private final Path path = new Path();
    private final Paint paint = new Paint();
    private SignatureListener signatureListener;
    /**
     * Set on the first MOVE or UP after a clear, so the listener is not sent true again.
     */
    private boolean signed;

    public SignatureView(Context context) {
        super(context);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5f);
    }

    public void setSignatureListener(SignatureListener signatureListener) {
        this.signatureListener = signatureListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Starts a new subpath so separate strokes are not joined, and returning true
                // claims the gesture so the MOVE and UP events follow.
                path.moveTo(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
            // UP also draws to its point, so a single tap draws a zero-length line and still
            // counts as signed.
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                if (!signed) {
                    signed = true;
                    if (signatureListener != null) {
                        signatureListener.onSignature(true);
                    }
                }
                invalidate();
                return true;
            default:
                // Other actions, such as cancel or secondary pointers, are left unhandled.
                return false;
        }
    }

    public void clear() {
        path.reset();
        signed = false;
        destroyDrawingCache();
        // Sends false even when nothing was drawn, then redraws the now empty path.
        if (signatureListener != null) {
            signatureListener.onSignature(false);
        }
        invalidate();
    }
}
