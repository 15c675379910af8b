/*
 * Reports a fixed version string; the private constructor keeps the class from being instantiated.
 */
package org.apache.luna.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionInfo {

    private static final Logger LOG = LoggerFactory.getLogger(VersionInfo.class);

    private VersionInfo() {
    }

    public static String getVersion() {
        return "0.2";
    }
}
