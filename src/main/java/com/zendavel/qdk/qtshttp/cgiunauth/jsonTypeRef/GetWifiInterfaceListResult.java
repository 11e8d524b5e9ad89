/*
 * Jackson binding target for an interface list reply: error fields at top level, and Data holds
 * entries that each carry only an interface name.
 */
package com.zendavel.qdk.qtshttp.cgiunauth.jsonTypeRef;

import java.util.List;

public class GetWifiInterfaceListResult {
    public String err_code;
    public String desc;
    public String status_code;
    public Data data;

    public static class WifiInterface{
        public String ifname;
    }

    public static class Data{
        public List<WifiInterface> interfaces;
    }

}
