/*
 * Stand-in for the host JDK's DER value; hands on to sun.security.util.DerValue.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerValue {
    private final sun.security.util.DerValue value;

    public DerValue(sun.security.util.DerValue value) {
        this.value = value;
    }

    public String getAsString() throws IOException {
        return value.getAsString();
    }
}
