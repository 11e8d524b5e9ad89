/*
 * Jackson binding for a JSON reply that lists disks grouped by node, then by enclosure, with an
 * error code and message beside the collection. Each class binds its fields directly by the JSON
 * names in @JsonProperty, not through getters or setters. A key missing from the reply leaves its
 * field at the Java default: null for lists and strings, 0 for numbers and false for booleans. A
 * missing error_code therefore reads as 0.
 */
package com.zendavel.qdk.qtshttp.hastation.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class qm_ha_storage_disks {
    @JsonProperty("collection")
    public List<NodeDisks> collection;
    /**
     * Held as long, so a numeric code of any size the reply sends fits without overflow.
     */
    @JsonProperty("error_code")
    public long errorCode;
    @JsonProperty("error_message")
    public String errorMessage;

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class Disk {
        @JsonProperty("capacity_bytes")
        public long capacityBytes;
        @JsonProperty("disk_id")
        public String diskId;
        @JsonProperty("disk_ifssd")
        public boolean diskIfSsd;
        @JsonProperty("disk_revision")
        public String diskRevision;
        /**
         * Kept as text next to the numeric capacity_bytes, so arithmetic on size should use
         * capacityBytes rather than parse this string.
         */
        @JsonProperty("disk_size")
        public String diskSize;
        @JsonProperty("disk_status")
        public int diskStatus;
        @JsonProperty("disk_temp")
        public int diskTemp;
        @JsonProperty("disk_type")
        public String diskType;
        @JsonProperty("disk_wwn")
        public String diskWwn;
        @JsonProperty("hdd_type")
        public String hddType;
        /**
         * The annotation still binds the field below despite the blank line, because annotations
         * attach to the next declaration.
         */
        @JsonProperty("is_presence")

        public int isPresence;
        @JsonProperty("is_qm2")
        public boolean isQm2;
        @JsonProperty("model")
        public String model;
        @JsonProperty("pd_alias")
        public String pdAlias;
        @JsonProperty("pd_type")
        public String pdType;
        @JsonProperty("slot_form")
        public int slotForm;
        @JsonProperty("slot_id")
        public int slotId;
        @JsonProperty("slot_interface")
        public String slotInterface;
        @JsonProperty("support_sed")
        public boolean supportSed;
        @JsonProperty("vendor")
        public String vendor;
    }

    /**
     * Middle level of the tree: one per enclosure inside a node, holding that enclosure's disks.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class Enclosure {
        @JsonProperty("disks")
        public List<Disk> disks;
        @JsonProperty("id")
        public int id;
    }

    /**
     * Top-level element of collection: one node's id with its enclosures.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class NodeDisks {
        @JsonProperty("enclosures")
        public List<Enclosure> enclosures;
        @JsonProperty("node_id")
        public String nodeId;
    }
}
