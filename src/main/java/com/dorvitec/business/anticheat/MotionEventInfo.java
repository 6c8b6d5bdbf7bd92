/*
 * Holds one touch's measurements for the anti-cheat upload as a plain data object. Setters fill it
 * one field at a time and getters read the fields back, with no logic in between. Apart from
 * keyword, every field is a nullable string, so a value that was never set stays null instead of
 * becoming zero. Nothing checks the format or range of a value. Serializable lets the whole object
 * be written out or passed on as one unit.
 */
package com.dorvitec.business.anticheat;

import java.io.Serializable;

/**
 * One touch as the anti-cheat upload sends it (field names are the upload's keys). Sizes are in
 * hundredths of dp, pressures in hundredths; a field the touch does not give stays null.
 */
public class MotionEventInfo implements Serializable {
    /**
     * Each string field starts out null and changes only through its setter, so an unset measure
     * stays distinct from one set to "0".
     */
    private String in_active_area;
    private String group;
    private String action;
    private String press_time;
    private String pressure;
    private String obscured;
    private String accumulated_pressure;
    private String accumulated_touch_major_distance;
    private String accumulated_touch_minor_distance;
    private String horizontal_distance;
    private String vertical_distance;
    private String touch_major_distance;
    private String touch_minor_distance;
    private String source;
    private String tool_type;
    private String device_id;
    private String m_is_ok;
    /** Non-zero when the touch came through a known automation tool (see TouchEventBuilder). */
    private int keyword;

    /**
     * Getter and setter names keep the underscores of their fields, one pair for each field.
     */
    public String getIn_active_area() {
        return in_active_area;
    }

    /**
     * Setters store any string as given, null included, without parsing or trimming it.
     */
    public void setIn_active_area(String value) {
        this.in_active_area = value;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String value) {
        this.group = value;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String value) {
        this.action = value;
    }

    public String getPress_time() {
        return press_time;
    }

    public void setPress_time(String value) {
        this.press_time = value;
    }

    public String getPressure() {
        return pressure;
    }

    public void setPressure(String value) {
        this.pressure = value;
    }

    public String getObscured() {
        return obscured;
    }

    public void setObscured(String value) {
        this.obscured = value;
    }

    public String getAccumulated_pressure() {
        return accumulated_pressure;
    }

    public void setAccumulated_pressure(String value) {
        this.accumulated_pressure = value;
    }

    public String getAccumulated_touch_major_distance() {
        return accumulated_touch_major_distance;
    }

    public void setAccumulated_touch_major_distance(String value) {
        this.accumulated_touch_major_distance = value;
    }

    public String getAccumulated_touch_minor_distance() {
        return accumulated_touch_minor_distance;
    }

    public void setAccumulated_touch_minor_distance(String value) {
        this.accumulated_touch_minor_distance = value;
    }

    public String getHorizontal_distance() {
        return horizontal_distance;
    }

    public void setHorizontal_distance(String value) {
        this.horizontal_distance = value;
    }

    public String getVertical_distance() {
        return vertical_distance;
    }

    public void setVertical_distance(String value) {
        this.vertical_distance = value;
    }

    public String getTouch_major_distance() {
        return touch_major_distance;
    }

    public void setTouch_major_distance(String value) {
        this.touch_major_distance = value;
    }

    public String getTouch_minor_distance() {
        return touch_minor_distance;
    }

    public void setTouch_minor_distance(String value) {
        this.touch_minor_distance = value;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String value) {
        this.source = value;
    }

    public String getTool_type() {
        return tool_type;
    }

    public void setTool_type(String value) {
        this.tool_type = value;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String value) {
        this.device_id = value;
    }

    public String getM_is_ok() {
        return m_is_ok;
    }

    public void setM_is_ok(String value) {
        this.m_is_ok = value;
    }

    /**
     * Returns 0 when keyword was never set, since it is a primitive int, unlike the string fields,
     * which default to null.
     */
    public int getKeyword() {
        return keyword;
    }

    /**
     * Any int is stored here; nothing limits it to a particular set of values.
     */
    public void setKeyword(int value) {
        this.keyword = value;
    }
}
