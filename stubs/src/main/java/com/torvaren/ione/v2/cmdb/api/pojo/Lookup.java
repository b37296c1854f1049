/*
 * Stand-in for the CMDB's lookup (enumeration) value: the stored name and its label.
 */
package com.torvaren.ione.v2.cmdb.api.pojo;

public class Lookup {
    private String id;
    private String lookupType;
    private String name;
    private String displayName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLookupType() {
        return lookupType;
    }

    public void setLookupType(String lookupType) {
        this.lookupType = lookupType;
    }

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
