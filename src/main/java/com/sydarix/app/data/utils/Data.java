/*
 * Shared constants: server id 0 for a new record, and the "normal" status string.
 */
package com.sydarix.app.data.utils;

public class Data {
    public static final long SERVER_ID_NEW = 0;
    public static final String STATUS_NORMAL = "normal";

}
