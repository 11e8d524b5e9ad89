/*
 * Builds a list of enclosure objects, each holding its drive rows, from SAX-style callbacks in
 * which the element's text arrives with the tag name. A start tag for an enclosure, a row or an
 * sr_info block creates or switches the object in progress and sets a flag. An end tag copies its
 * text into that object by tag name, or commits the finished object to its parent. The three flags
 * and the current-object fields carry state from one callback to the next, so one instance serves
 * one document and is read through the getter after parsing. Rows nested inside an sr_info block
 * become sub rows of the row that encloses them.
 */
package com.zendavel.qdk.qtshttp.system.storagesnapshots;

import com.zendavel.qdk.qtshttp.system.systemtool.ExternalStorageInfo;
import com.lanmetro.common.library.parser.QCL_BaseSaxXMLParser;

import java.util.ArrayList;

/**
 * No state is reset between documents, so a second parse on the same instance keeps adding to the
 * same list and can inherit stale flags.
 */
public class EnclosureInfoParser implements QCL_BaseSaxXMLParser {
    /**
     * Created lazily on the first accepted start tag, so it stays null if no start tag ever
     * arrives with both a name and a value.
     */
    private ArrayList<ExternalStorageInfo> externalStorageInfoArrayList = null;
    private ExternalStorageInfo externalStorageInfo = null;
    /**
     * Normally the top-level row being filled; while inside sr_info it points at the sub row being
     * filled instead.
     */
    private EnclosureRowInfo enclosureRowInfo = null;
    /**
     * The enclosing row saved on entry to sr_info, so it can be restored when the sub rows end.
     */
    private EnclosureRowInfo srInfoParentRowInfo = null;

    /**
     * These flags gate every assignment in parserEndElement; a tag whose flags are not set is
     * silently dropped.
     */
    boolean inEnclosureInfo = false;
    boolean inRow = false;
    boolean inSrInfo = false;

    @Override
    public void parserStartElement(String uri, String localName, String qName, String value) {
        // A callback with a null name or value is skipped entirely, so no new enclosure or row is
        // created, and the children of that tag land in whichever object was already current.
        if (value == null || localName == null){
            return;
        }

        // Tag names match case-insensitively, so "ROW" and "row" behave alike.
        if (localName.equalsIgnoreCase("Enclosure_Info")) {
            inEnclosureInfo = true;
            externalStorageInfo = new ExternalStorageInfo();
        } else if (localName.equalsIgnoreCase("sr_info")) {
            // An sr_info start outside a row is ignored, and its rows are then treated like
            // top-level rows.
            if (inRow) {
                inSrInfo = true;
                srInfoParentRowInfo = enclosureRowInfo;
            }
        } else if (localName.equalsIgnoreCase("row")) {
            // A new row object replaces the current one even inside sr_info; the enclosing row
            // survives only through srInfoParentRowInfo.
            inRow = true;
            enclosureRowInfo = new EnclosureRowInfo();
        }

        if (externalStorageInfoArrayList == null){
            externalStorageInfoArrayList = new ArrayList<>();
        }
    }

    @Override
    public void parserEndElement(String uri, String localName, String qName, String value) {
        if (value == null || localName == null){
            return;
        }

        /*
         *  Enclosure info
         */
        if (localName.equalsIgnoreCase("enclosureSlot")) {
            // Enclosure-level text is kept only between an Enclosure_Info start and end, and
            // externalStorageInfo is always set during that span.
            if (inEnclosureInfo) {
                externalStorageInfo.setEnclosureSlot(value);
            }
        } else if (localName.equalsIgnoreCase("enclosureID")) {
            if (inEnclosureInfo) {
                externalStorageInfo.setEnclosureID(value);
            }
        } else if (localName.equalsIgnoreCase("enclName")) {
            if (inEnclosureInfo) {
                externalStorageInfo.setEnclName(value);
            }
        } else if (localName.equalsIgnoreCase("enc_locate")) {
            if (inEnclosureInfo) {
                externalStorageInfo.setEnc_locate(value);
            }
        } else if (localName.equalsIgnoreCase("enclModel")) {
            if (inEnclosureInfo) {
                externalStorageInfo.setEnclModel(value);
            }
        } else if (localName.equalsIgnoreCase("serialNum")) {
            if (inEnclosureInfo) {
                externalStorageInfo.setSerialNum(value);
            }
        } else if (localName.equalsIgnoreCase("enclFW")) {
            if (inEnclosureInfo) {
                externalStorageInfo.setEnclFW(value);
            }
        } else if (localName.equalsIgnoreCase("BusType")) {
            if (inEnclosureInfo) {
                externalStorageInfo.setBusType(value);
            }
        } else if (localName.equalsIgnoreCase("tr_name")) {
            if (inEnclosureInfo) {
                externalStorageInfo.setTr_name(value);
            }
        } else if (localName.equalsIgnoreCase("tr_mode")) {
            if (inEnclosureInfo) {
                externalStorageInfo.setTr_mode(value);
            }
        } else if (localName.equalsIgnoreCase("switch_mode")) {
            if (inEnclosureInfo) {
                externalStorageInfo.setSwitch_mode(value);
            }
        }

        /*
         *  EnclosureRowInfo info
         */
        else if (localName.equalsIgnoreCase("disk_can_detach")) {
            // Row fields need both flags. Inside sr_info they go to the sub row, because
            // enclosureRowInfo points there. For example, hd_no 1 in row A and then hd_no 2 in a
            // row under sr_info set A.hd_no to 1 and the sub row's hd_no to 2.
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setDisk_can_detach(value);
            }
        } else if (localName.equalsIgnoreCase("hd_no")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setHd_no(value);
            }
        } else if (localName.equalsIgnoreCase("pd_type")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setPd_type(value);
            }
        } else if (localName.equalsIgnoreCase("hd_type")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setHd_type(value);
            }
        } else if (localName.equalsIgnoreCase("vendor_name")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setVendor_name(value);
            }
        } else if (localName.equalsIgnoreCase("hd_model_number")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setHd_model_number(value);
            }
        } else if (localName.equalsIgnoreCase("hd_size")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setHd_size(value);
            }
        } else if (localName.equalsIgnoreCase("capacity_bytes")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setCapacity_bytes(value);
            }
        } else if (localName.equalsIgnoreCase("hd_status")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setHd_status(value);
            }
        } else if (localName.equalsIgnoreCase("hd_temp")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setHd_temp(value);
            }
        } else if (localName.equalsIgnoreCase("hd_revision")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setHd_revision(value);
            }
        } else if (localName.equalsIgnoreCase("support_sed")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setSupport_sed(value);
            }
        } else if (localName.equalsIgnoreCase("sed_initialized")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setSed_initialized(value);
            }
        } else if (localName.equalsIgnoreCase("sed_locked")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setSed_locked(value);
            }
        } else if (localName.equalsIgnoreCase("sed_type")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setSed_type(value);
            }
        } else if (localName.equalsIgnoreCase("sed_bsid_state")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setSed_bsid_state(value);
            }
        } else if (localName.equalsIgnoreCase("sed_usable")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setSed_usable(value);
            }
        } else if (localName.equalsIgnoreCase("slot_id")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setSlot_id(value);
            }
        } else if (localName.equalsIgnoreCase("slot_form")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setSlot_form(value);
            }
        } else if (localName.equalsIgnoreCase("slot_interface")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setSlot_interface(value);
            }
        } else if (localName.equalsIgnoreCase("is_presence")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setIs_presence(value);
            }
        } else if (localName.equalsIgnoreCase("hdd_type")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setHdd_type(value);
            }
        } else if (localName.equalsIgnoreCase("hd_ifssd")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setHd_ifssd(value);
            }
        } else if (localName.equalsIgnoreCase("is_qm2")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setIs_qm2(value);
            }
        } else if (localName.equalsIgnoreCase("sr_mode")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setSr_mode(value);
            }
        } else if (localName.equalsIgnoreCase("sr_sn")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setSr_sn(value);
            }
        } else if (localName.equalsIgnoreCase("sr_fw_version")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setSr_fw_version(value);
            }
        } else if (localName.equalsIgnoreCase("pd_status")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setPd_status(value);
            }
        } else if (localName.equalsIgnoreCase("raid_status")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setRaid_status(value);
            }
        } else if (localName.equalsIgnoreCase("disk_path")) {
            if (inEnclosureInfo && inRow) {
                enclosureRowInfo.setDisk_path(value);
            }
        } else if (localName.equalsIgnoreCase("Enclosure_Info")) {
            if (inEnclosureInfo) {
                // The list is non-null here, because the Enclosure_Info start already created it.
                externalStorageInfoArrayList.add(externalStorageInfo);
                inEnclosureInfo = false;
            }
        } else if (localName.equalsIgnoreCase("sr_info")) {
            if (inSrInfo) {
                inSrInfo = false;
                // Restores the enclosing row, so any field tags after sr_info and before the row
                // closes fill the parent again.
                enclosureRowInfo = srInfoParentRowInfo; // Reset back to parent row
                srInfoParentRowInfo = null;
            }
        } else if (localName.equalsIgnoreCase("row")) {
            if (inRow) {
                // A row closing inside sr_info is a sub row. Tracing A > sr_info > B: closing B
                // adds it to A and makes A current again, while inRow stays true so A's own
                // closing tag is handled next.
                if (inSrInfo && srInfoParentRowInfo != null) {
                    /**
                     * SR info is sub node items of parent row nodes
                     */
                    srInfoParentRowInfo.addSrInfoRow(enclosureRowInfo);
                    enclosureRowInfo = srInfoParentRowInfo;
                } else {
                    // A top-level row closing clears inRow, so field tags after it are dropped
                    // until the next row starts.
                    inRow = false;
                    if (inEnclosureInfo) {
                        // A row that closes outside any Enclosure_Info is discarded rather than
                        // added anywhere.
                        externalStorageInfo.addEnclosureRowInfo(enclosureRowInfo);
                    }
                }
            }
        }
    }

    /**
     * Getters
     */
    public ArrayList<ExternalStorageInfo> getExternalStorageInfoArrayList() {
        // Returns the parser's own list, not a copy, in the order the enclosures closed, or null
        // when no start tag was accepted.
        return externalStorageInfoArrayList;
    }
}
