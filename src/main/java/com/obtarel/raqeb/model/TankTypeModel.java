/*
 * Serializable holder of a tank-type parameter string and three size strings. Nothing here parses
 * or validates them, so callers convert and check the numbers themselves.
 */
package com.obtarel.raqeb.model;

import java.io.Serializable;

/**
 * Tank shape parameter (as TankTypeHelper names it) and its sizes, all kept as strings.
 */
public class TankTypeModel implements Serializable {

    private String tankTypeParameter;
    private String height;
    private String width;
    private String length;

    /**
     * Leaves all four fields null until their setters run.
     */
    public TankTypeModel() {
    }

    public TankTypeModel(String tankTypeParameter, String height, String width, String length) {
        this.tankTypeParameter = tankTypeParameter;
        this.height = height;
        this.width = width;
        this.length = length;
    }

    public String getTankTypeParameter() {
        return tankTypeParameter;
    }

    public void setTankTypeParameter(String tankTypeParameter) {
        this.tankTypeParameter = tankTypeParameter;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }
}
