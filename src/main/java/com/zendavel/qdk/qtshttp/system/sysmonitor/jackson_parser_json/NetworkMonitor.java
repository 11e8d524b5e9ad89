/*
 * Jackson data model for a network interface listing. The top-level object holds interface_list,
 * and each item describes one interface. Bonding members are kept in a map keyed by string, each
 * with its status and physical location.
 */
package com.zendavel.qdk.qtshttp.system.sysmonitor.jackson_parser_json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class NetworkMonitor {

    @JsonProperty("interface_list")
    public List<InterfaceList> interfaceList;

    public static class InterfaceList {
        @JsonProperty("speed")
        public String speed;

        @JsonProperty("bonding_mode")
        public String bondingMode;

        /**
         * Primitive int, so a missing key leaves 0, unlike the Boolean ncsi, which stays null.
         */
        @JsonProperty("is_heartbeat")
        public int isHeartbeat;

        @JsonProperty("bonding_member_data")
        public Map<String, Eth> bondingMemberData;

        @JsonProperty("MTU")
        public String mtu;

        @JsonProperty("MaxSpeed")
        public String maxSpeed;

        @JsonProperty("interfaceName")
        public String interfaceName;

        @JsonProperty("physical_nic")
        public String physicalNic;

        @JsonProperty("real_interface")
        public String realInterface;

        @JsonProperty("physical_location")
        public String physicalLocation;

        @JsonProperty("description")
        public String description;

        @JsonProperty("ap_status")
        public String apStatus;

        @JsonProperty("display_name")
        public String displayName;

        @JsonProperty("default_display_name")
        public String defaultDisplayName;

        @JsonProperty("fibreType")
        public String fibreType;

        @JsonProperty("ncsi")
        public Boolean ncsi;

        @JsonProperty("vlan_id")
        public String vlanId;

        @JsonProperty("status")
        public String status;

        @JsonProperty("IP")
        public String ip;

        @JsonProperty("vswitch_ip")
        public String vswitchIp;
        public boolean isQA;
    }

    public static class Eth {
        /**
         * Bound to the JSON key status by its field name.
         */
        public String status;

        @JsonProperty("physical_location")
        public String physicalLocation;
    }


}
