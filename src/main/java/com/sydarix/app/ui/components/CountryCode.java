package com.sydarix.app.ui.components;

/**
 * A country and its telephone dial code, as listed in assets/codes.json.
 */
public class CountryCode {

    public final String name;
    public final String code;

    public CountryCode(String name, String code) {
        this.name = name;
        this.code = code;
    }
}
