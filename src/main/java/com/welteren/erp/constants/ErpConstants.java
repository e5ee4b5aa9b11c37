package com.welteren.erp.constants;

public class ErpConstants {
    /** The app's key with the vendor's web API: the last part of each API path. */
    public static final String WELTEREN_APPKEY = "velleno-eagle";
}
