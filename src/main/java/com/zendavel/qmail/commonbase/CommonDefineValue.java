/*
 * Holds a shared string constant naming the folder type.
 */
package com.zendavel.qmail.commonbase;

public class CommonDefineValue {
    public static final String FOLDER_TYPE = "folder";
}
