/*
 * Adds one item's details and a time stamp to the shared base response fields, with Jackson
 * binding fields rather than accessors.
 */
package com.zendavel.qdk.qtshttp.photostation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY
        ,getterVisibility = JsonAutoDetect.Visibility.NONE
        ,setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PSItemInfoResponse extends  PSResponseBaseObject {
    public PSItemInfo info;

    public String timeStamp;
}
