/*
 * Stand-in for the platform's licence restriction (not part of this module): one limited item of
 * a licence, a JSON bean.
 */
package com.torvaren.itone.license.pojo;

public class Restriction {
    private String module;
    private String name;
    private String description;
    private int max;
    private boolean enable;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
