/*
 * Jackson binding target for a Wi-Fi status reply: error code, description and status code at top
 * level, with connection details nested in Data.
 */
package com.zendavel.qdk.qtshttp.cgiunauth.jsonTypeRef;

public class GetWifStatusResult {
    public String err_code;
    public String desc;
    public String status_code;
    public Data data;

    public static class Data{
        public String network_name;
        public String auth_status;
        public String ssid;
        public String wpa_state;
        public String mac;
        public String ip_address;
        public Integer ncsi;
    }
}
