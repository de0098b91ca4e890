/*
 * Matches a whole string against a regex with named groups and turns the match into a map of
 * values, which a caller-supplied function then converts to a T. The map starts from a copy of the
 * defaults, adds the whole input under "all" and then each named group's text, so captured values
 * override defaults.
 */
package com.caltenia.util;

import com.google.common.base.Function;
import com.caltenia.log.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternResolver<T> {

    public static final String GROUP_ALL = "all";

    private Log log;
    private String pattern;
    private Map<String, Object> defaults;

    public PatternResolver(Log log, String pattern, Map<String, Object> defaults) {
        this.log = log;
        this.pattern = pattern;
        this.defaults = new HashMap<>(defaults);
    }

    private Map<String, Object> parseValues(String valueToParse) {
        if (valueToParse == null) {
            return null;
        }

        Pattern p = Pattern.compile(this.pattern);

        // the names of the groups are only reachable through the non-public Pattern.namedGroups()
        List<String> groups;

        try {
            Method m = p.getClass().getDeclaredMethod("namedGroups");

            m.setAccessible(true);

            groups = new ArrayList<>(((Map) m.invoke(p)).keySet());
        } catch (Exception e) {
            throw new RuntimeException("Failed to retrieve named groups");
        }

        Matcher matcher = p.matcher(valueToParse);

        if (!matcher.matches()) {
            log.noteCtrl(Log.Ctrl.L2, "The supplied value '%s' does not match the expected pattern '%s'", valueToParse, this.pattern);

            return null;
        }

        // Example: pattern (?<id>\d+)-(?<name>\w+) and input 12-ab give all=12-ab, id=12, name=ab
        // plus any other defaults; a group that took no part in the match is stored as null,
        // replacing its default.
        Map<String, Object> values = new HashMap<>(this.defaults);

        values.put(GROUP_ALL, valueToParse);

        for (String eachGroupName : groups) {
            String value = matcher.group(eachGroupName);

            values.put(eachGroupName, value);
        }

        return values;
    }

    public T resolve(String valueToParse, Function<Map<String, Object>, ? extends T> populator) {
        Map<String, Object> parsedValues = parseValues(valueToParse);

        // Null input or a failed match yields null without calling the populator.
        if (parsedValues == null) {
            return null;
        }

        log.noteCtrl(Log.Ctrl.L2, "Using parsed values: %s", parsedValues.toString());

        return populator.apply(parsedValues);
    }
}
