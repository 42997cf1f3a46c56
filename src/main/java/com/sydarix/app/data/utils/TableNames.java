/*
 * String constants naming the data tables, one per kind of record.
 */
package com.sydarix.app.data.utils;

public class TableNames {
    public static final String TABLE_NAME_BATCHES = "batches";
    public static final String TABLE_NAME_VACCINATION = "vaccination";
    public static final String TABLE_NAME_FEEDS = "feeds";
    public static final String TABLE_NAME_SCHEDULES = "schedules";
    /**
     * The checks table is named "vaccination_checks", not just "checks".
     */
    public static final String TABLE_NAME_CHECKS = "vaccination_checks";
    public static final String TABLE_NAME_EXPENSE_CATEGORIES = "expense_categories";
    /**
     * The constant's name has a doubled underscore, but its value is plain "expenses".
     */
    public static final String TABLE_NAME__EXPENSES = "expenses";
    public static final String TABLE_NAME_EGGS = "eggs";
    public static final String TABLE_NAME_SALES = "sales";
    public static final String TABLE_NAME_WORKERS = "workers";
    public static final String TABLE_NAME_MORTALITY = "mortality";
}
