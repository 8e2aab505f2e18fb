package com.quatelin.mobile.graphics.filters;

import android.graphics.Bitmap;

import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.graphics.GraphicsUtils;

/**
 * Base for filters that either rewrite a pixel array in slices on worker threads or, when
 * requiresBitmap() is true, transform a whole Bitmap in filterBitmap. The doBefore and doAfter
 * filters run around this one recursively.
 */
public abstract class BitmapFilter {

    public static final double FULL_CIRCLE_DEGREE = 360.0;

    public static final double HALF_CIRCLE_DEGREE = 180.0;

    public static final double PI = 3.14159;

    /**
     * Number of slices the pixel array is split into. filterCopy and filter divide by this value,
     * so it must be at least 1.
     */
    private int THREAD_COUNT = 4;

    private BitmapFilter doBefore = null;

    private BitmapFilter doAfter = null;

    /**
     * 
     * Filters pixels of a Bitmap as an integer array. Used when requiresBitmap() returns false.
     * 
     * @param pixels
     * @param start
     * @param count
     * @param width
     * @param height
     */
    protected void filterPixels(int[] pixels, int start, int count, int width, int height) {
    }

    /**
     * Only called when requiresBitmap() returns true. Subclasses that return true must override
     * this, since the null returned here would be passed on as the result.
     */
    protected Bitmap filterBitmap(Bitmap src) {
        return null;
    }

    /**
     * Gets the number of threads this filter uses to process a source bitmap concurrently.
     * 
     * @return
     */
    public int getProcessingThreadCount() {
        return THREAD_COUNT;
    }

    /**
     * Determines if this filter needs to operate on a complete Bitmap, usually used when a filter needs to use another
     * instance of the Bitmap to perform a calculation on the main Bitmap to provide a differential. This will disable
     * the use of multiple threads operating on a Bitmap filter.
     * 
     */
    public boolean requiresBitmap() {
        return false;
    }

    /**
     * Allows the filter to specify the colorspace of the Bitmap to instantiate.
     * 
     * @return null if unspecified
     */
    public Bitmap.Config getBitmapConfig() {
        return null;
    }

    /**
     * Chain another BitmapFilter to execute before this Bitmap filter
     * 
     * @param filter
     * @return
     */
    public BitmapFilter doBefore(BitmapFilter filter) {
        this.doBefore = filter;
        return this;
    }

    /**
     * Chain another BitmapFilter to execute after this Bitmap filter
     * 
     * @param filter
     * @return
     */
    public BitmapFilter doAfter(BitmapFilter filter) {
        this.doAfter = filter;
        return this;
    }

    /**
     * Gets the BitmapFilter object that will be executed before this one
     * 
     * @return
     */
    public BitmapFilter getDoBefore() {
        return doBefore;
    }

    /**
     * Gets the BitmapFilter object that will be excecuted after this one
     * 
     * @return
     */
    public BitmapFilter getDoAfter() {
        return doAfter;
    }

    /**
     * Determines if this filter can be applied successfully to an image therefore returns true. Returns false if the
     * filter cannot be applied successfully, for instance when an exception occurs in determining whether or not the
     * filter can run.
     * 
     * @return
     */
    public abstract boolean isSupported();

    /**
     * Sets the number of threads this filter can concurrently to use to process a source Bitmap.
     * 
     * @param numberOfThreads
     */
    public final void setProcessingThreadCount(int numberOfThreads) {
        this.THREAD_COUNT = numberOfThreads;
    }

    /**
     * Generates a Bitmap from an original source Bitmap. This is always an in-memory copy of the original bitmap and the
     * original bitmap is not overridden.
     * 
     * @param bmp original copy
     * @return a Bitmap result of the filter applied to the source image.
     * @throws Exception
     */
    public final Bitmap filterCopy(Bitmap bmp) throws Exception {

        Bitmap p;

        Bitmap src = bmp;

        if(this.doBefore != null) {
            // The chained filter copies bmp, and this filter then works on that copy, so bmp
            // itself is not modified.
            src = this.doBefore.filterCopy(bmp);
        }

        // unless a complete Bitmap is required, the pixels are split among several threads
        if(!requiresBitmap()) {

            final int pixels[] = new int[src.getWidth() * src.getHeight()];
            // Integer division; the last thread takes the remainder. For example, 10 pixels over 4
            // threads gives slices of 2, 2, 2 and 4.
            final int chunkSize = pixels.length / getProcessingThreadCount();
            // Counts finished workers; the caller waits until all getProcessingThreadCount()
            // threads have reported in.
            final LockObject lockObject = new LockObject(getProcessingThreadCount());
            final int width = src.getWidth();
            final int height = src.getHeight();

            // Row-major copy with a stride equal to width, so index y * width + x holds pixel (x,
            // y). filterPixels relies on this layout.
            src.getPixels(pixels, 0, width, 0, 0, width, height);

            Debug.log("Filter processing with " + getProcessingThreadCount() + " threads");

            for(int i = 0; i < getProcessingThreadCount(); i++) {
                final int t = i;
                // the last thread also takes the remaining pixels
                final int count = (t == getProcessingThreadCount() - 1) ? pixels.length - chunkSize * t : chunkSize;

                // process a subset of the image
                new Thread() {
                    // Each thread writes only its own range, start to start + count, of the shared
                    // array, so the array itself is not locked.
                    public void run() {
                        try {
                            filterPixels(pixels, chunkSize * t, count, width, height);
                        }
                        catch(Exception e) {
                            // A failed slice is only logged; its pixels keep their unfiltered
                            // values.
                            Debug.log("Problem filtering pixels for thread " + t);
                        }
                        // Must run even after an exception, or the waiting thread below never
                        // wakes.
                        lockObject.threadComplete();
                    }
                }.start();
            }

            // Blocks the calling thread until every slice is done. The loop re-checks the count
            // after each wakeup.
            synchronized(lockObject) {
                while(!lockObject.isComplete()) {
                    lockObject.wait();
                }
            }

            // A config specified by the filter takes precedence over the source's own config.
            Bitmap.Config config = getBitmapConfig();
            if(config == null)
                config = src.getConfig();

            if(this.doAfter != null) {
                // This intermediate bitmap is only input to the next filter and is recycled once
                // doAfter has made its copy.
                src = Bitmap.createBitmap(pixels, width, height, config);

                p = this.doAfter.filterCopy(src);
                src.recycle();
            }
            else {
                // write back to the bitmap
                p = Bitmap.createBitmap(pixels, width, height, config);
            }
        }
        else {
            // perform the bitmap operation...
            if(this.doAfter != null) {
                // The intermediate result is recycled after doAfter copies it. With no doAfter, it
                // is returned directly.
                final Bitmap b = filterBitmap(src);
                p = doAfter.filterCopy(b);
                b.recycle();
            }
            else {
                p = filterBitmap(src);
            }

        }
        return p;

    }

    /**
     * Overrides the original Bitmap object with one that is mutable and has the filter applied to it. This bitmap will
     * be mutable and replace the original instance.
     * 
     * @param src
     * @throws Exception
     */
    public final Bitmap filter(Bitmap src) throws Exception {

        // Works on a mutable copy so that setPixels below can write into it.
        Bitmap src1 = GraphicsUtils.createMutableBitmap(src);

        if(this.doBefore != null) {
            // The chained filter returns its own bitmap, so the reference is replaced rather than
            // reused.
            src1 = this.doBefore.filter(src1);
        }

        // unless a complete Bitmap is required, the pixels are split among several threads
        if(!requiresBitmap()) {

            final int pixels[] = new int[src1.getWidth() * src1.getHeight()];
            final int chunkSize = pixels.length / getProcessingThreadCount();
            final LockObject lockObject = new LockObject(getProcessingThreadCount());
            final int width = src1.getWidth();
            final int height = src1.getHeight();

            src1.getPixels(pixels, 0, width, 0, 0, width, height);

            Debug.log("Filter processing with " + getProcessingThreadCount() + " threads");

            for(int i = 0; i < getProcessingThreadCount(); i++) {
                final int t = i;
                // the last thread also takes the remaining pixels
                final int count = (t == getProcessingThreadCount() - 1) ? pixels.length - chunkSize * t : chunkSize;

                // process a subset of the image
                new Thread() {
                    public void run() {
                        try {
                            filterPixels(pixels, chunkSize * t, count, width, height);
                        }
                        catch(Exception e) {
                            Debug.log("Problem filtering pixels for thread " + t);
                        }
                        lockObject.threadComplete();
                    }
                }.start();
            }

            synchronized(lockObject) {
                while(!lockObject.isComplete()) {
                    lockObject.wait();
                }
            }

            // With a specific config, the pixels go into a new bitmap and the mutable copy is
            // recycled. Otherwise they are written back into the mutable copy in place.
            if(getBitmapConfig() != null) {
                src1.recycle();
                // write back to the bitmap
                src1 = Bitmap.createBitmap(pixels, width, height, getBitmapConfig());
            }
            else
                src1.setPixels(pixels, 0, width, 0, 0, width, height);

            if(this.doAfter != null)
                src1 = doAfter.filter(src1);
        }
        else {
            // perform the bitmap operation...
            src1 = filterBitmap(src1);
            if(this.doAfter != null)
                src1 = doAfter.filter(src1);
        }

        return src1;

    }

    /**
     * Completion counter for the worker threads. Each worker calls threadComplete once, and the
     * waiter is notified when the count reaches maxThreads.
     */
    private static class LockObject {

        /**
         * Volatile so that isComplete sees the latest count even when it is read outside the
         * monitor.
         */
        private volatile int threadsComplete = 0;

        private int maxThreads;

        public LockObject(int maxNumberOfThreads) {
            this.maxThreads = maxNumberOfThreads;
        }

        public synchronized void threadComplete() {
            threadsComplete++;
            // A single notify() is enough because only the caller of filterCopy or filter waits on
            // this object.
            if(isComplete())
                notify();
        }

        public boolean isComplete() {
            return threadsComplete == maxThreads;
        }
    }

}
