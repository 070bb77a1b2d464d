/*
 * Fluent builder that gathers string and numeric parameters for a named event in two maps.
 * newBuilder starts one, and each put returns the builder so calls can be chained.
 */
package io.vinci.android.util;

import java.util.HashMap;

public class ParamBuilders {
    public static ParamBuilder newBuilder(String event) {
        return new ParamBuilder(event);
    }

    public static class ParamBuilder {
        private final HashMap<String, String> stringParams = new HashMap<>();
        private final HashMap<String, Number> numberParams = new HashMap<>();
        private final String name;

        public ParamBuilder(String name) {
            this.name = name;
        }

        /**
         * A repeated key replaces its earlier value. String and number keys are kept in separate
         * maps, so the same key may appear in both.
         */
        public ParamBuilder putNumber(String name, Number number) {
            this.numberParams.put(name, number);
            return this;
        }

        public ParamBuilder putString(String key, String value) {
            this.stringParams.put(key, value);
            return this;
        }

        public void apply() {
        }
    }
}
