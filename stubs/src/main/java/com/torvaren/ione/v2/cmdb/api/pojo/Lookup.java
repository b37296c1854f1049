/*
 * Stand-in for the CMDB's lookup (enumeration) value: the stored name and its label.
 */
package com.torvaren.ione.v2.cmdb.api.pojo;

public class Lookup {
    private String name;
    private String displayName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
