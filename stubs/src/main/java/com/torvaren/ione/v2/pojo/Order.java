/*
 * Stand-in for the CMDB's shared sort item: attribute name and direction, JSON {"name","asc"}.
 */
package com.torvaren.ione.v2.pojo;

public class Order {
    private String name;
    private boolean asc = true;

    public Order() {
    }

    public Order(String name, boolean asc) {
        this.name = name;
        this.asc = asc;
    }

    public static Order asc(String name) {
        return new Order(name, true);
    }

    public static Order desc(String name) {
        return new Order(name, false);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAsc() {
        return asc;
    }

    public void setAsc(boolean asc) {
        this.asc = asc;
    }
}
