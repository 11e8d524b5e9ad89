/*
 * Holds one disk's attributes as plain strings with getters and setters, and does no parsing,
 * conversion or checking of its own. Every field starts as an empty string, so a getter returns ""
 * rather than null until a setter stores something else.
 */
package com.zendavel.qdk.qtshttp.system.storagesnapshots;

public class DiskInfo {
    /**
     * Each field starts as "", so a caller can test a value with isEmpty() or equals() without
     * first checking for null, unless a setter has stored null.
     */
    private String Disk_Status = "";
    private String HDNo = "";
    private String Vendor = "";
    private String io_health = "";
    private String Capacity = "";
    private String Health = "";
    private String Model = "";
    private String Serial = "";
    private String FirmwareVersion = "";
    private String temperature = "";
    private String tempAlert = "";

    /**
     * These five values are plain text like the rest, so a number or flag must be parsed by the
     * caller; nothing here compares a temperature with them.
     */
    private String hdIsSsd = "";
    private String hdTempWarnT = "";
    private String hdTempErrT = "";
    private String ssdTempWarnT = "";
    private String ssdTempErrT = "";

    public String getDisk_Status() {
        return Disk_Status;
    }

    /**
     * The parameter differs from the field only in case, so a bare assignment reaches the field
     * without needing this.
     */
    public void setDisk_Status(String disk_Status) {
        Disk_Status = disk_Status;
    }

    public String getHDNo() {
        return HDNo;
    }

    /**
     * Here the parameter has exactly the field's name, so this is required; a bare assignment
     * would only overwrite the parameter.
     */
    public void setHDNo(String HDNo) {
        this.HDNo = HDNo;
    }

    public String getVendor() {
        return Vendor;
    }

    public void setVendor(String vendor) {
        Vendor = vendor;
    }

    public String getIo_health() {
        return io_health;
    }

    public void setIo_health(String io_health) {
        this.io_health = io_health;
    }

    public String getCapacity() {
        return Capacity;
    }

    public void setCapacity(String capacity) {
        Capacity = capacity;
    }

    public String getHealth() {
        return Health;
    }

    public void setHealth(String health) {
        Health = health;
    }

    public String getModel() {
        return Model;
    }

    public void setModel(String model) {
        Model = model;
    }

    public String getSerial() {
        return Serial;
    }

    public void setSerial(String serial) {
        Serial = serial;
    }

    public String getFirmwareVersion() {
        return FirmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        FirmwareVersion = firmwareVersion;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getTempAlert() {
        return tempAlert;
    }

    public void setTempAlert(String tempAlert) {
        this.tempAlert = tempAlert;
    }

    public String getHdIsSsd() {
        return hdIsSsd;
    }

    public void setHdIsSsd(String hdIsSsd) {
        this.hdIsSsd = hdIsSsd;
    }

    public String getHdTempWarnT() {
        return hdTempWarnT;
    }

    public void setHdTempWarnT(String hdTempWarnT) {
        this.hdTempWarnT = hdTempWarnT;
    }

    public String getHdTempErrT() {
        return hdTempErrT;
    }

    public void setHdTempErrT(String hdTempErrT) {
        this.hdTempErrT = hdTempErrT;
    }

    public String getSsdTempWarnT() {
        return ssdTempWarnT;
    }

    public void setSsdTempWarnT(String ssdTempWarnT) {
        this.ssdTempWarnT = ssdTempWarnT;
    }

    public String getSsdTempErrT() {
        return ssdTempErrT;
    }

    public void setSsdTempErrT(String ssdTempErrT) {
        this.ssdTempErrT = ssdTempErrT;
    }
}
