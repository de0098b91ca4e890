/*
 * Stand-in for GeoTools/GeoAPI, which no registry serves: only what util/geo calls. */
package org.opengis.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Named parameters, each created at its first use.
 */
public class ParameterValueGroup {

    /**
     * One parameter of the group.
     */
    public static class Value implements GeneralParameterValue {
        private final String name;
        private Object value;

        Value(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }

    private final List<GeneralParameterValue> values = new ArrayList<GeneralParameterValue>();

    public Value parameter(String name) {
        for (GeneralParameterValue v : values) {
            if (v.getName().equals(name)) {
                return (Value) v;
            }
        }
        // An unknown name is added here, where GeoAPI throws ParameterNotFoundException.
        Value v = new Value(name);
        values.add(v);
        return v;
    }

    public List<GeneralParameterValue> values() {
        return values;
    }
}
