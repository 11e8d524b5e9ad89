/*
 * Jackson binds the cluster answer straight onto public fields: single holds mainCip and a list of
 * Node, each carrying nip. The annotations turn off getter and setter detection, so JSON keys must
 * match these field names, and an absent key leaves its field null.
 */
package com.zendavel.qdk.qtshttp.hastation.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

/**
 * Answer of /api/ha/v1/cluster: the cluster IP and the IP of each node.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class qm_qts_ha_cluster {
    public Single single;

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class Single {
        public String mainCip;
        public List<Node> nodes;
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class Node {
        public String nip;
    }
}
