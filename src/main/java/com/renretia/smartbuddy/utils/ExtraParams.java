/*
 * Keeps one eagerly created, process-wide map of string values; put replaces any earlier value
 * under the same key.
 */
package com.renretia.smartbuddy.utils;

import java.util.HashMap;
import java.util.Map;

public class ExtraParams {

    private static final ExtraParams instance = new ExtraParams();
    private Map<String, String> values = new HashMap<>();

    private ExtraParams() {}

    public static ExtraParams getInstance() {
        return instance;
    }

    public void put(String key, String value) {
        this.values.put(key, value);
    }
}
