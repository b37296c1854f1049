/*
 * Stand-in for the CMDB's relation: a Ci with keys id, type (relation type), source, destination
 * and any extra attributes (permission, grant_type, create_time, ...).
 */
package com.torvaren.ione.v2.cmdb.api.pojo;

public class Relation extends Ci {

    public Relation() {
    }

    public Relation(String type, String source, String destination) {
        setType(type);
        setSource(source);
        setDestination(destination);
    }

    public String getSource() {
        return getString("source");
    }

    public void setSource(String source) {
        put("source", source);
    }

    public String getDestination() {
        return getString("destination");
    }

    public void setDestination(String destination) {
        put("destination", destination);
    }
}
