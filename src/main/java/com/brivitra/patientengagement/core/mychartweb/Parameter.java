/*
 * Name and value pair for a MyChart web page. It is Serializable so that MyChartWebArgs can write
 * its parameter list into a Parcel.
 */
package com.brivitra.patientengagement.core.mychartweb;

import java.io.Serializable;

/**
 * A named value a MyChart web page is opened with.
 */
public class Parameter implements Serializable {
    private final String mName;
    /**
     * Only the value can change after construction; the name is fixed.
     */
    private String mValue;

    public Parameter(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
