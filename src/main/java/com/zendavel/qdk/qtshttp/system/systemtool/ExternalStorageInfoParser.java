/*
 * Builds a list of ExternalStorageInfo records from XML element events, one per Disk_Vol element.
 * A Disk_Vol start creates a fresh record. While inside Disk_Vol, end events of the known field
 * tags copy their text into that record. The Disk_Vol end appends the record to the list and
 * clears the flag. Field tags outside a Disk_Vol are dropped, and the list is read through
 * getExternalStorageInfoArrayList once parsing ends.
 */
package com.zendavel.qdk.qtshttp.system.systemtool;

import com.lanmetro.common.library.parser.QCL_BaseSaxXMLParser;

import java.util.ArrayList;

public class ExternalStorageInfoParser implements QCL_BaseSaxXMLParser {

    /**
     * Null until the first start event, of any tag, whose value and name are both non-null. After
     * that it exists even if it stays empty.
     */
    private ArrayList<ExternalStorageInfo> externalStorageInfoArrayList;
    /**
     * Record being filled, with a new one per Disk_Vol start. The last one stays referenced after
     * its end even though it is already in the list.
     */
    private ExternalStorageInfo externalStorageInfo;
    /**
     * True from a Disk_Vol start until its end. It gates every field write and the final append.
     */
    boolean inDisk_Vol = false;
    @Override
    public void parserStartElement(String uri, String localName, String name, String value) {
        // A start with a null value or name is skipped entirely, so it neither opens a record nor
        // creates the list.
        if (value == null || localName == null) {
            return;
        }
        if (localName.equalsIgnoreCase("Disk_Vol")){
            inDisk_Vol = true;
            externalStorageInfo = new ExternalStorageInfo();
        }
        // Runs for every accepted start, not just Disk_Vol, so a document with elements but no
        // Disk_Vol yields an empty list rather than null.
        if(externalStorageInfoArrayList == null){
            externalStorageInfoArrayList = new ArrayList<ExternalStorageInfo>();
        }
    }

    @Override
    public void parserEndElement(String uri, String localName, String name, String value) {
        // Ends with a null value or name are skipped. This includes a Disk_Vol end, which then
        // neither appends the record nor clears the flag.
        if (value == null || localName == null) {
            return;
        }
        // Each field tag is matched by exact name ignoring case and copied as a string into the
        // current record only inside Disk_Vol, then the branch returns so later branches do not
        // see it. For example, a Device_ID end with value sdb inside a Disk_Vol sets that record's
        // device ID.
        if(localName.equalsIgnoreCase("Device_ID")){
            if(inDisk_Vol) {
                externalStorageInfo.setDevice_ID(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("Part_No")){
            if(inDisk_Vol) {
                externalStorageInfo.setPart_No(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("Device_Type")){
            if(inDisk_Vol) {
                externalStorageInfo.setDevice_Type(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("Disk_List")){
            if(inDisk_Vol) {
                externalStorageInfo.setDisk_List(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("Disk_Selected")){
            if(inDisk_Vol) {
                externalStorageInfo.setDisk_Selected(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("Vol_Label")){
            if(inDisk_Vol) {
                externalStorageInfo.setVol_Label(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("Share_Folder")){
            if(inDisk_Vol) {
                externalStorageInfo.setShare_Folder(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("Disk_Path")){
            if(inDisk_Vol) {
                externalStorageInfo.setDisk_Path(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("tr_mode")){
            if(inDisk_Vol) {
                externalStorageInfo.setTr_mode(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("Disk_Manufacture")){
            if(inDisk_Vol) {
                externalStorageInfo.setDisk_Manufacture(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("Disk_Model")){
            if(inDisk_Vol) {
                externalStorageInfo.setDisk_Model(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("switch_mode")){
            if(inDisk_Vol) {
                externalStorageInfo.setSwitch_mode(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("Disk_Type")){
            if(inDisk_Vol) {
                externalStorageInfo.setDisk_Type(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("enclModel")){
            if(inDisk_Vol) {
                externalStorageInfo.setEnclModel(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("enclosureID")){
            if(inDisk_Vol) {
                externalStorageInfo.setEnclosureID(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("Disk_Size_Info")){
            if(inDisk_Vol) {
                externalStorageInfo.setDisk_Size_Info(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("Disk_File_System")){
            if(inDisk_Vol) {
                externalStorageInfo.setDisk_File_System(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("Disk_Status")){
            if(inDisk_Vol) {
                externalStorageInfo.setDisk_Status(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("Disk_Format_Progress")){
            if(inDisk_Vol){
                externalStorageInfo.setDisk_Format_Progress(value);
            }
            return;
        }


        // The match ignores case, so DISK_STOPPING also matches disk_stopping in the document.
        if(localName.equalsIgnoreCase("DISK_STOPPING")){
            if(inDisk_Vol){
                externalStorageInfo.setDISK_STOPPING(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("Disk_Is_ODD")){
            if(inDisk_Vol){
                externalStorageInfo.setDisk_Is_ODD(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("used_size")){
            if(inDisk_Vol){
                externalStorageInfo.setUsed_size(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("total_size")){
            if(inDisk_Vol){
                externalStorageInfo.setTotal_size(value);
            }
            return;
        }

        if(localName.equalsIgnoreCase("isEncrypted")){
            if(inDisk_Vol){
                externalStorageInfo.setIsEncrypted(value);
            }
            return;
        }


        if(localName.equalsIgnoreCase("Disk_Is_MTP")){
            if(inDisk_Vol){
                externalStorageInfo.setDisk_Is_MTP(value);
            }
            return;
        }

        // A Disk_Vol end without an open one is ignored; otherwise the record is appended, keeping
        // document order.
        if (localName.equalsIgnoreCase("Disk_Vol")) {
            if (inDisk_Vol) {
                externalStorageInfoArrayList.add(externalStorageInfo);
                inDisk_Vol = false;
            }
        }
    }

    /**
     * Returns the list itself, not a copy, or null if no accepted start event arrived.
     */
    public ArrayList<ExternalStorageInfo> getExternalStorageInfoArrayList() {
        return externalStorageInfoArrayList;
    }
}
