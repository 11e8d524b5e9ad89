/*
 * Collects per-disk details and global temperature thresholds from XML element events into a list
 * of DiskInfo objects. A start of entry opens a new DiskInfo. While inside an entry, end events of
 * field elements copy their text into that DiskInfo. The end of entry stamps the current
 * thresholds on the disk and appends it to the list. Threshold elements are read only outside
 * entries, into parser fields. Because thresholds may come after the entries, getEntryList stamps
 * them again on every stored disk when the list is read.
 */
package com.zendavel.qdk.qtshttp.system.storagesnapshots;

import com.lanmetro.common.library.parser.QCL_BaseSaxXMLParser;

import java.util.ArrayList;

public class SYSXmlDiskInfoParser implements QCL_BaseSaxXMLParser {

    /**
     * Temperature thresholds for hard disks and SSDs. They start empty, are filled only from
     * elements seen outside an entry, and are then copied onto each DiskInfo.
     */
    private String HDTempWarnT = "";
    private String HDTempErrT = "";
    private String SSDTempWarnT = "";
    private String SSDTempErrT = "";
    private String Disk_Status = "";
    private String HDNo = "";
    private String Vendor = "";
    private String io_health = "";
    private String Health = "";
    private String Capacity = "";
    /**
     * True between the start and end of an entry element. It routes field values to hddInfo and
     * makes threshold elements inside an entry be ignored.
     */
    boolean inEntry = false;
    /**
     * Set by a Temperature start and cleared by its end or by the end of an entry, so an oC value
     * counts as the disk temperature only inside both.
     */
    private boolean inTemperature = false;
    /**
     * Stays null until the first entry starts, so getEntryList returns null for a document without
     * entries.
     */
    private ArrayList<DiskInfo> entryList = null;
    /**
     * The disk being built. It is replaced at each entry start, so an unclosed entry followed by
     * another start is dropped.
     */
    private DiskInfo hddInfo = null;

    @Override
    public void parserStartElement(String uri, String localName, String name, String value) {
        // Events with a null value or local name are skipped, including an entry start, in which
        // case no new DiskInfo is made.
        if (value == null || localName == null) {
            return;
        }
        if (localName.equalsIgnoreCase("entry")) {
            inEntry = true;
            if (entryList == null) {
                entryList = new ArrayList<DiskInfo>();
            }
            hddInfo = new DiskInfo();
        } else if (localName.equalsIgnoreCase("Temperature")) {
            inTemperature = true;
        }
    }

    @Override
    public void parserEndElement(String uri, String localName, String name, String value) {
        if (value == null || localName == null) {
            return;
        }
        // Each per-disk tag is matched by its exact name ignoring case and written to the current
        // disk only inside an entry; the branch then returns so no later branch sees it. Outside
        // an entry the value is dropped.
        if (localName.equalsIgnoreCase("Disk_Status")) {
            if (inEntry) {
                hddInfo.setDisk_Status(value);
            }
            return;
        }
        if (localName.equalsIgnoreCase("HDNo")) {
            if (inEntry) {
                hddInfo.setHDNo(value);
            }
            return;
        }
        if (localName.equalsIgnoreCase("Vendor")) {
            if (inEntry) {
                hddInfo.setVendor(value);
            }
            return;
        }
        if (localName.equalsIgnoreCase("io_health")) {
            if (inEntry) {
                hddInfo.setIo_health(value);
            }
            return;
        }
        if (localName.equalsIgnoreCase("Health")) {
            if (inEntry) {
                hddInfo.setHealth(value);
            }
            return;
        }
        if (localName.equalsIgnoreCase("Capacity")) {
            if (inEntry) {
                hddInfo.setCapacity(value);
            }
            return;
        }
        if (localName.equalsIgnoreCase("Model")) {
            if (inEntry) {
                hddInfo.setModel(value);
            }
            return;
        }
        if (localName.equalsIgnoreCase("Serial")) {
            if (inEntry) {
                hddInfo.setSerial(value);
            }
            return;
        }
        if (localName.equalsIgnoreCase("FirmVersion")) {
            if (inEntry) {
                hddInfo.setFirmwareVersion(value);
            }
            return;
        }

        if (localName.equalsIgnoreCase("temp_alert")) {
            if (inEntry) {
                hddInfo.setTempAlert(value);
            }
            return;
        }

        if (localName.equalsIgnoreCase("hd_is_ssd")) {
            if (inEntry) {
                hddInfo.setHdIsSsd(value);
            }
            return;
        }

        // Example: entry > Temperature > oC with value 40 sets temperature 40 on the disk; an oC
        // outside Temperature or outside an entry is ignored.
        if (localName.equalsIgnoreCase("oC")) {
            if (inEntry && inTemperature) {
                hddInfo.setTemperature(value);
            }
            return;
        }
        // Closing Temperature clears the flag even outside an entry.
        if (localName.equalsIgnoreCase("Temperature")) {
            inTemperature = false;
            return;
        }
        // Thresholds are kept only from elements outside an entry, and a later occurrence
        // overwrites an earlier one.
        if (localName.equalsIgnoreCase("HDTempWarnT")) {
            if (!inEntry) {
                HDTempWarnT = value;
            }
            return;
        }
        if (localName.equalsIgnoreCase("HDTempErrT")) {
            if (!inEntry) {
                HDTempErrT = value;
            }
            return;
        }

        if (localName.equalsIgnoreCase("SSDTempWarnT")) {
            if (!inEntry) {
                SSDTempWarnT = value;
            }
            return;
        }

        if (localName.equalsIgnoreCase("SSDTempErrT")) {
            if (!inEntry) {
                SSDTempErrT = value;
            }
            return;
        }

        // A closing entry without a matching open one is ignored. Otherwise the disk gets the
        // thresholds seen so far and is appended, and both flags reset.
        if (localName.equalsIgnoreCase("entry")) {
            if (inEntry) {
                applyThresholds(hddInfo);
                entryList.add(hddInfo);
                inEntry = false;
                inTemperature = false;

            }
        }
    }

    /**
     * Copies the four current threshold strings onto a disk; null disks are skipped.
     */
    private void applyThresholds(DiskInfo diskInfo) {
        if (diskInfo == null) {
            return;
        }
        diskInfo.setHdTempWarnT(HDTempWarnT);
        diskInfo.setHdTempErrT(HDTempErrT);
        diskInfo.setSsdTempWarnT(SSDTempWarnT);
        diskInfo.setSsdTempErrT(SSDTempErrT);
    }

    public String getHDTempWarnT() {
        return HDTempWarnT;
    }

    public void setHDTempWarnT(String HDTempWarnT) {
        this.HDTempWarnT = HDTempWarnT;
    }

    public String getHDTempErrT() {
        return HDTempErrT;
    }

    public void setHDTempErrT(String HDTempErrT) {
        this.HDTempErrT = HDTempErrT;
    }

    public String getDisk_Status() {
        return Disk_Status;
    }

    public void setDisk_Status(String Disk_Status) {
        this.Disk_Status = Disk_Status;
    }

    public String getHDNo() {
        return HDNo;
    }

    public void setHDNo(String HDNo) {
        this.HDNo = HDNo;
    }

    public String getVendor() {
        return Vendor;
    }

    public void setVendor(String Vendor) {
        this.Vendor = Vendor;
    }

    public String getIo_health() {
        return io_health;
    }

    public void setIo_health(String io_health) {
        this.io_health = io_health;
    }

    public String getHealth() {
        return Health;
    }

    public void setHealth(String Health) {
        this.Health = Health;
    }

    public String getCapacity() {
        return Capacity;
    }

    public void setCapacity(String Capacity) {
        this.Capacity = Capacity;
    }

    /**
     * Restamps every stored disk with the final thresholds, so a document listing thresholds after
     * its entries still yields them on all disks. Returns null if no entry was started.
     */
    public ArrayList<DiskInfo> getEntryList() {
        if (entryList != null) {
            for (DiskInfo diskInfo : entryList) {
                applyThresholds(diskInfo);
            }
        }
        return entryList;
    }

    /**
     * Replacing the list makes later entries append to the given list instead of a new one;
     * passing null lets the next entry start create a fresh list.
     */
    public void setEntryList(ArrayList<DiskInfo> entryList) {
        this.entryList = entryList;
    }

}
