/*
 * Gathers an external disk or enclosure field by field as parsers call its setters, plus the
 * enclosure's row list. Each setter writes one entry of a single map, so the object can be filled
 * in any order and any number of times. No getter or removal exists here, so values and rows only
 * accumulate.
 */
package com.zendavel.qdk.qtshttp.system.systemtool;

import com.zendavel.qdk.qtshttp.system.storagesnapshots.EnclosureRowInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An external disk or enclosure as the storage XML parsers fill it: the text of each element by
 * its setter name, and the enclosure's rows.
 */
public class ExternalStorageInfo {

    /**
     * The key is the setter's name without the set prefix, case kept as written. A later call with
     * the same key replaces the earlier value, and null values are stored as given.
     */
    private final HashMap<String, String> mValues = new HashMap<>();
    /**
     * Keeps rows in the order they were added, duplicates and nulls included, and nothing clears
     * it.
     */
    private final ArrayList<EnclosureRowInfo> mEnclosureRowInfoList = new ArrayList<>();

    public void addEnclosureRowInfo(EnclosureRowInfo rowInfo) {
        mEnclosureRowInfoList.add(rowInfo);
    }

    /**
     * Every setter below follows this pattern: setDisk_Model("X") stores Disk_Model -> X. Unlike
     * the value classes that turn null into empty text, a null argument is stored as null.
     */
    public void setBusType(String value) {
        mValues.put("BusType", value);
    }

    public void setDISK_STOPPING(String value) {
        mValues.put("DISK_STOPPING", value);
    }

    public void setDevice_ID(String value) {
        mValues.put("Device_ID", value);
    }

    public void setDevice_Type(String value) {
        mValues.put("Device_Type", value);
    }

    public void setDisk_File_System(String value) {
        mValues.put("Disk_File_System", value);
    }

    public void setDisk_Format_Progress(String value) {
        mValues.put("Disk_Format_Progress", value);
    }

    public void setDisk_Is_MTP(String value) {
        mValues.put("Disk_Is_MTP", value);
    }

    public void setDisk_Is_ODD(String value) {
        mValues.put("Disk_Is_ODD", value);
    }

    public void setDisk_List(String value) {
        mValues.put("Disk_List", value);
    }

    public void setDisk_Manufacture(String value) {
        mValues.put("Disk_Manufacture", value);
    }

    public void setDisk_Model(String value) {
        mValues.put("Disk_Model", value);
    }

    public void setDisk_Path(String value) {
        mValues.put("Disk_Path", value);
    }

    public void setDisk_Selected(String value) {
        mValues.put("Disk_Selected", value);
    }

    public void setDisk_Size_Info(String value) {
        mValues.put("Disk_Size_Info", value);
    }

    public void setDisk_Status(String value) {
        mValues.put("Disk_Status", value);
    }

    public void setDisk_Type(String value) {
        mValues.put("Disk_Type", value);
    }

    /**
     * Its key is Enc_locate, with that casing, and it is separate from the Encl-prefixed keys that
     * follow.
     */
    public void setEnc_locate(String value) {
        mValues.put("Enc_locate", value);
    }

    public void setEnclFW(String value) {
        mValues.put("EnclFW", value);
    }

    public void setEnclModel(String value) {
        mValues.put("EnclModel", value);
    }

    public void setEnclName(String value) {
        mValues.put("EnclName", value);
    }

    /**
     * EnclosureID and EnclosureSlot are separate keys, so setting one never changes the other.
     */
    public void setEnclosureID(String value) {
        mValues.put("EnclosureID", value);
    }

    public void setEnclosureSlot(String value) {
        mValues.put("EnclosureSlot", value);
    }

    public void setIsEncrypted(String value) {
        mValues.put("IsEncrypted", value);
    }

    public void setPart_No(String value) {
        mValues.put("Part_No", value);
    }

    public void setSerialNum(String value) {
        mValues.put("SerialNum", value);
    }

    public void setShare_Folder(String value) {
        mValues.put("Share_Folder", value);
    }

    public void setSwitch_mode(String value) {
        mValues.put("Switch_mode", value);
    }

    public void setTotal_size(String value) {
        mValues.put("Total_size", value);
    }

    public void setTr_mode(String value) {
        mValues.put("Tr_mode", value);
    }

    public void setTr_name(String value) {
        mValues.put("Tr_name", value);
    }

    public void setUsed_size(String value) {
        mValues.put("Used_size", value);
    }

    public void setVol_Label(String value) {
        mValues.put("Vol_Label", value);
    }
}
