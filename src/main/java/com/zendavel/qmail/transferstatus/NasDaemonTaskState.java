/*
 * Holds one task's state read from a JSON object: parse copies each of the keys status, pid,
 * percent, filename and filesize that is present into its field and leaves the rest untouched, and
 * the checks combine status with percent. A status of 1 with percent under 100 counts as
 * processing rather than completed, so isSuccess alone does not mean the task has finished.
 */
package com.zendavel.qmail.transferstatus;

import org.json.JSONException;
import org.json.JSONObject;

public class NasDaemonTaskState {
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_ERROR_RESOURCE_FULL = -2;
    public static final int STATUS_FAILED = -3;
    public static final int STATUS_PERMISSION_DENIED = 4;
    public static final int STATUS_FILE_NOT_EXIST = 5;
    public static final int STATUS_PROCESSING = 6;

    private int status = STATUS_UNKNOWN;
    private int pid = -1;
    private int percent = -1;
    private String filename = "";
    private String filesize = "";

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilesize() {
        return filesize;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public boolean isSuccess() {
        return status == STATUS_SUCCESS;
    }

    /**
     * Example: status 1 with percent 40 gives true; status 1 with percent still at -1 gives false
     * here and in hasCompleted, though isSuccess is true.
     */
    public boolean isProcessing() {
        if (status == STATUS_PROCESSING) {
            return true;
        } else if (status == STATUS_SUCCESS && percent > -1 && percent < 100) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasCompleted() {
        return status == STATUS_SUCCESS && percent >= 100;
    }

    /**
     * Fields are set in key order and never reset, so a reused object keeps old values for absent
     * keys. A status, pid or percent that cannot be read as an int throws JSONException after the
     * earlier keys were already applied.
     */
    public void parse(String json) throws JSONException {
        JSONObject jsonResult = new JSONObject(json);

        if (jsonResult.has("status")) {
            setStatus(jsonResult.getInt("status"));
        }
        if (jsonResult.has("pid")) {
            setPid(jsonResult.getInt("pid"));
        }
        if (jsonResult.has("percent")) {
            setPercent(jsonResult.getInt("percent"));
        }
        if (jsonResult.has("filename")) {
            setFilename(jsonResult.getString("filename"));
        }
        if (jsonResult.has("filesize")) {
            setFilesize(jsonResult.getString("filesize"));
        }
    }
}
