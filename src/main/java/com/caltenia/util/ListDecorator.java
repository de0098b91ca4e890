/*
 * Gives a list a toString that wraps each element in single quotes followed by a space, so [a, b]
 * prints as 'a' 'b' and a null list as null.
 */
package com.caltenia.util;

import java.util.List;

public class ListDecorator {

    private final List<?> value;

    public ListDecorator(List<?> value) {
        this.value = value;
    }

    @Override
    public String toString() {
        if (value == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder();
        for (Object o : value) {
            b.append("'").append(o).append("' ");
        }
        return b.toString();
    }
}
