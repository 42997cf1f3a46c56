/*
 * Holds an id, name and percentage, all kept as private strings.
 */
package com.sydarix.app.data.models;

public class Nutrients {
    private String id;

    private String name;

    private String percentage;
}
