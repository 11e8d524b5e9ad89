/*
 * Reads one drive's serial, model and firmware version from XML element events into a DiskInfo. It
 * also reads four temperature thresholds, taken only from elements outside the DriveInfo element.
 * The thresholds are copied onto the drive when getDriveInfo is called, so their place in the
 * document does not matter.
 */
package com.zendavel.qdk.qtshttp.system.storagesnapshots;

import com.lanmetro.common.library.parser.QCL_BaseSaxXMLParser;

public class SYSXmlDriveInfoParser implements QCL_BaseSaxXMLParser {
    /**
     * True between DriveInfo start and end. Field tags count only inside it, and threshold tags
     * only outside.
     */
    boolean inDriveInfo = false;
    private DiskInfo driveInfo = null;
    private String HDTempWarnT = "";
    private String HDTempErrT = "";
    private String SSDTempWarnT = "";
    private String SSDTempErrT = "";
    @Override
    public void parserStartElement(String uri, String localName, String name, String value) {
        if (value == null || localName == null) {
            return;
        }
        if (localName.equalsIgnoreCase("DriveInfo")) {
            inDriveInfo = true;
            // A second DriveInfo start replaces the earlier drive, so only the last one is
            // returned.
            driveInfo = new DiskInfo();
        }
    }

    @Override
    public void parserEndElement(String uri, String localName, String name, String value) {
        if (value == null || localName == null) {
            return;
        }
        if (localName.equalsIgnoreCase("Serial")) {
            if (inDriveInfo) {
                driveInfo.setSerial(value);
            }
            return;
        }
        //Model
        if (localName.equalsIgnoreCase("Model")) {
            if (inDriveInfo) {
                driveInfo.setModel(value);
            }
            return;
        }

        if (localName.equalsIgnoreCase("FirmVersion")) {
            if (inDriveInfo) {
                driveInfo.setFirmwareVersion(value);
            }
            return;
        }

        if (localName.equalsIgnoreCase("HDTempWarnT")) {
            if (!inDriveInfo) {
                HDTempWarnT = value;
            }
            return;
        }
        if (localName.equalsIgnoreCase("HDTempErrT")) {
            if (!inDriveInfo) {
                HDTempErrT = value;
            }
            return;
        }

        if (localName.equalsIgnoreCase("SSDTempWarnT")) {
            if (!inDriveInfo) {
                SSDTempWarnT = value;
            }
            return;
        }

        if (localName.equalsIgnoreCase("SSDTempErrT")) {
            if (!inDriveInfo) {
                SSDTempErrT = value;
            }
            return;
        }

        // The built drive is kept after its end so getDriveInfo can still return it.
        if (localName.equalsIgnoreCase("DriveInfo")) {
            inDriveInfo = false;

        }
    }

    /**
     * Returns null when no DriveInfo start with a non-null value and name was seen. Otherwise it
     * sets the current thresholds on the drive at each call.
     */
    public DiskInfo getDriveInfo() {
        if(driveInfo != null){
            driveInfo.setHdTempWarnT(HDTempWarnT);
            driveInfo.setHdTempErrT(HDTempErrT);
            driveInfo.setSsdTempWarnT(SSDTempWarnT);
            driveInfo.setSsdTempErrT(SSDTempErrT);
        }
        return driveInfo;
    }
}
