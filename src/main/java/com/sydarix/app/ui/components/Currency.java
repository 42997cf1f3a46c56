package com.sydarix.app.ui.components;

/**
 * A currency as listed in assets/currencies.json: its name, symbol and ISO code.
 */
public class Currency {

    public final String name;
    public final String symbol;
    public final String cc;

    public Currency(String name, String symbol, String cc) {
        this.name = name;
        this.symbol = symbol;
        this.cc = cc;
    }

    @Override
    public String toString() {
        return name + " (" + symbol + ")";
    }
}
