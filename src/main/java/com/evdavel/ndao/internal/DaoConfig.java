/*
 * Holds a table name and its column names as public fields, null until assigned.
 */
package com.evdavel.ndao.internal;

public class DaoConfig {
    public String tableName;
    public String[] allColumn;
}
