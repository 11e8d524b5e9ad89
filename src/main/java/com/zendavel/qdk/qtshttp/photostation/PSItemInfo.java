/*
 * Holds one item's metadata as fields that Jackson fills straight from JSON. Integer flags, width,
 * height and orientation start at 0, so a key missing from the response leaves them at 0. Most
 * values stay strings, including file size, dates and coordinates, so callers parse them.
 */
package com.zendavel.qdk.qtshttp.photostation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Jackson reads and writes the fields directly and ignores getters and setters, so each JSON key
 * must match a field name exactly, including case such as ScannedFlag.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY
        ,getterVisibility = JsonAutoDetect.Visibility.NONE
        ,setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PSItemInfo
{
    public String id;
    public String prefix;
    public String cFileName;
    public int ScannedFlag = 0;
    public String mime;
    public String iFileSize;
    public int ProtectionStatus = 0;

    public int iWidth =0;
    public int iHeight =0;

    public String YearMonthDay;
    public int Orientation = 0;

    public String Model;
    public String cPictureTitle;
    public String DateCreated;
    public String comment;
    public String dateTime;
    public String longitude;
    public String latitude;
    public String DateModified;
    public String keywords;
    public String rating;
    public String uid;
    public String Aperture;

    public int InvalidFlag = 0;
    public int AttrFlag = 0;
    public String FlashFiring;
    public String ISO;
    public String AddToDbTime;
    public String Maker;
    public String lensInfo;
    public String MediaType;

    public String LastUpdate;

    public int writable = 0;

    public String location;

    public String ColorLevel;
    public String ImportYearMonthDay;
    public String WhiteBalance;
    public String Exposure;
    public String Dimension;
    public String FocalLength;
    public String MeteringMode;
}
