package com.lanmetro.common.library.util;

/**
 * Progress of a transfer: percentage, average speed and transferred bytes.
 */
public interface QCL_PercentageListener {

    void notifyProgress(int percentage);

    void notifyAverageSpeed(float averageSpeed);

    void notifyInfo(long transferredBytes);
}
