package com.lanmetro.common.library.definevalue;

/** Rules of the file transfers (downloads and uploads). */
public class QCL_FileTransferPolicy {

    /** An existing file of the same name is replaced. */
    public static final int OVERWRITE_RULE_OVERWRITE = 0;
    /** An existing file of the same name is kept and the transfer is skipped. */
    public static final int OVERWRITE_RULE_SKIP_EXISTING = 1;

    /**
     * How long (seconds) failed transfers wait before the next automatic retry; each retry moves
     * one step on, and the last step repeats.
     */
    public static final int[] THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS = {10, 30, 60, 180, 300};
}
