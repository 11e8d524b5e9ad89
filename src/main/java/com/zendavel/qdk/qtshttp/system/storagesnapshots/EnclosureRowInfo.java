/*
 * Holds one drive row from an enclosure listing as raw text fields, plus an optional list of
 * nested rows. The parser fills the text fields through the setters and appends nested sr_info
 * rows through addSrInfoRow. Callers read them back through the getters. No value is parsed or
 * checked, so each field keeps exactly the text it was given.
 */
package com.zendavel.qdk.qtshttp.system.storagesnapshots;

import java.util.ArrayList;

/**
 * Instances nest through srInfoRows, so a row can hold sub rows of the same type.
 */
public class EnclosureRowInfo {

    /**
     * Every text field defaults to "", so a field whose tag never arrived reads as empty rather
     * than null.
     */
    private String hd_no = "";
    private String pd_type = "";
    private String hd_type = "";
    private String vendor_name = "";
    private String disk_can_detach = "";
    private String hd_model_number = "";
    private String hd_size = "";
    /**
     * Kept as a string, so a large byte count cannot overflow here; a caller converting it with
     * Integer.parseInt rather than Long.parseLong could overflow.
     */
    private String capacity_bytes = "";
    private String hd_status = "";
    private String hd_temp = "";
    private String hd_revision = "";
    private String support_sed = "";
    private String sed_initialized = "";
    private String sed_locked = "";
    private String sed_type = "";
    private String sed_bsid_state = "";
    private String sed_usable = "";
    private String slot_id = "";
    private String slot_form = "";
    private String slot_interface = "";
    private String is_presence = "";
    private String hdd_type = "";
    private String hd_ifssd = "";
    private String is_qm2 = "";
    private String sr_mode = "";
    private String sr_sn = "";
    private String sr_fw_version = "";
    private String pd_status = "";
    private String raid_status = "";
    private String disk_path = "";

    //  For enclosure SR sub node
    private ArrayList<EnclosureRowInfo> srInfoRows = null;

    public String getHd_no() {
        return hd_no;
    }

    public void setHd_no(String hd_no) {
        // Stores the value as given, including null, which would replace the "" default.
        this.hd_no = hd_no;
    }

    public String getPd_type() {
        return pd_type;
    }

    public void setPd_type(String pd_type) {
        this.pd_type = pd_type;
    }

    public String getHd_type() {
        return hd_type;
    }

    public void setHd_type(String hd_type) {
        this.hd_type = hd_type;
    }

    public String getVendor_name() {
        return vendor_name;
    }

    public void setVendor_name(String vendor_name) {
        this.vendor_name = vendor_name;
    }

    public String getDisk_can_detach() {
        return disk_can_detach;
    }

    public void setDisk_can_detach(String disk_can_detach) {
        this.disk_can_detach = disk_can_detach;
    }

    public String getHd_model_number() {
        return hd_model_number;
    }

    public void setHd_model_number(String hd_model_number) {
        this.hd_model_number = hd_model_number;
    }

    public String getHd_size() {
        return hd_size;
    }

    public void setHd_size(String hd_size) {
        this.hd_size = hd_size;
    }

    public String getCapacity_bytes() {
        return capacity_bytes;
    }

    public void setCapacity_bytes(String capacity_bytes) {
        this.capacity_bytes = capacity_bytes;
    }

    public String getHd_status() {
        return hd_status;
    }

    public void setHd_status(String hd_status) {
        this.hd_status = hd_status;
    }

    public String getHd_temp() {
        return hd_temp;
    }

    public void setHd_temp(String hd_temp) {
        this.hd_temp = hd_temp;
    }

    public String getHd_revision() {
        return hd_revision;
    }

    public void setHd_revision(String hd_revision) {
        this.hd_revision = hd_revision;
    }

    public String getSupport_sed() {
        // Like the other flags here, this is text, so a caller must compare the exact string the
        // source sent.
        return support_sed;
    }

    public void setSupport_sed(String support_sed) {
        this.support_sed = support_sed;
    }

    public String getSed_initialized() {
        return sed_initialized;
    }

    public void setSed_initialized(String sed_initialized) {
        this.sed_initialized = sed_initialized;
    }

    public String getSed_locked() {
        return sed_locked;
    }

    public void setSed_locked(String sed_locked) {
        this.sed_locked = sed_locked;
    }

    public String getSed_type() {
        return sed_type;
    }

    public void setSed_type(String sed_type) {
        this.sed_type = sed_type;
    }

    public String getSed_bsid_state() {
        return sed_bsid_state;
    }

    public void setSed_bsid_state(String sed_bsid_state) {
        this.sed_bsid_state = sed_bsid_state;
    }

    public String getSed_usable() {
        return sed_usable;
    }

    public void setSed_usable(String sed_usable) {
        this.sed_usable = sed_usable;
    }

    public String getSlot_id() {
        return slot_id;
    }

    public void setSlot_id(String slot_id) {
        this.slot_id = slot_id;
    }

    public String getSlot_form() {
        return slot_form;
    }

    public void setSlot_form(String slot_form) {
        this.slot_form = slot_form;
    }

    public String getSlot_interface() {
        return slot_interface;
    }

    public void setSlot_interface(String slot_interface) {
        this.slot_interface = slot_interface;
    }

    public String getIs_presence() {
        return is_presence;
    }

    public void setIs_presence(String is_presence) {
        this.is_presence = is_presence;
    }

    public String getHdd_type() {
        return hdd_type;
    }

    public void setHdd_type(String hdd_type) {
        this.hdd_type = hdd_type;
    }

    public String getHd_ifssd() {
        return hd_ifssd;
    }

    public void setHd_ifssd(String hd_ifssd) {
        this.hd_ifssd = hd_ifssd;
    }

    public String getIs_qm2() {
        return is_qm2;
    }

    public void setIs_qm2(String is_qm2) {
        this.is_qm2 = is_qm2;
    }

    public String getSr_mode() {
        return sr_mode;
    }

    public void setSr_mode(String sr_mode) {
        this.sr_mode = sr_mode;
    }

    public String getSr_sn() {
        return sr_sn;
    }

    public void setSr_sn(String sr_sn) {
        this.sr_sn = sr_sn;
    }

    public String getSr_fw_version() {
        return sr_fw_version;
    }

    public void setSr_fw_version(String sr_fw_version) {
        this.sr_fw_version = sr_fw_version;
    }

    public String getPd_status() {
        return pd_status;
    }

    public void setPd_status(String pd_status) {
        this.pd_status = pd_status;
    }

    public String getRaid_status() {
        return raid_status;
    }

    public void setRaid_status(String raid_status) {
        this.raid_status = raid_status;
    }

    public String getDisk_path() {
        return disk_path;
    }

    public void setDisk_path(String disk_path) {
        this.disk_path = disk_path;
    }

    /**
     * for SR INFO sub node rows
     */
    public ArrayList<EnclosureRowInfo> getSrInfoRows() {
        // Returns null until the first addSrInfoRow call, so callers must check for null.
        // Otherwise it returns the live list, and changes to it affect this row.
        return srInfoRows;
    }

    public void addSrInfoRow(EnclosureRowInfo row) {
        // The list is created on first use, so rows without sub rows carry no empty list.
        if (srInfoRows == null) {
            srInfoRows = new ArrayList<EnclosureRowInfo>();
        }
        // Appends in call order with no check for duplicates or null, so adding the same row twice
        // stores it twice.
        srInfoRows.add(row);
    }
}
