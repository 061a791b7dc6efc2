/*
 * Plays a GIF from a raw resource. setMovieResourceId decodes it into a Movie and restarts timing,
 * and onDraw picks the frame from elapsed uptime, stretches it over the view and calls invalidate
 * to schedule the next frame. The constructors call loadMovie while the id is still 0, so nothing
 * shows until setMovieResourceId runs.
 */
package com.rennetix.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class GifMovieView extends View {
    private Movie movie;
    private long movieStartTime;
    private int movieResId;

    public GifMovieView(Context context) {
        super(context);
        loadMovie();
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadMovie();
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadMovie();
    }

    public void setMovieResourceId(int movieResId) {
        this.movieResId = movieResId;
        loadMovie();
    }

    public int getMovieResourceId() {
        return this.movieResId;
    }

    private void loadMovie() {
        if (this.movieResId != 0) {
            try (InputStream is = getContext().getResources().openRawResource(this.movieResId)) {
                this.movie = Movie.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Resetting the start time makes the next onDraw begin the animation from its start.
            this.movieStartTime = 0;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0);
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        if (this.movieStartTime == 0) {
            this.movieStartTime = now;
        }
        if (this.movie != null) {
            // Loops position over the duration; max(1) avoids a zero divisor. For example,
            // duration 1000 with 2500 ms elapsed gives 500.
            int relTime = (int) ((now - this.movieStartTime) % Math.max(1L, (long) this.movie.duration()));
            this.movie.setTime(relTime);
            double scalefactorx = ((double) getWidth()) / ((double) this.movie.width());
            double scalefactory = ((double) getHeight()) / ((double) this.movie.height());
            // Scales each axis separately, so the GIF fills the view without keeping its aspect
            // ratio.
            canvas.scale((float) scalefactorx, (float) scalefactory);
            this.movie.draw(canvas, 0, 0);
            // Requesting another draw every frame keeps the animation running for as long as a
            // movie is loaded.
            invalidate();
        }
    }
}
