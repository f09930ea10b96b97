package com.solvelin.appsupport.helper;

/**
 * Listener interfaces.
 */
public class LIS {

    public interface OnFinishedListener {
        /**
         * @param result true when confirmed or successful
         */
        void onFinished(boolean result);
    }
}
