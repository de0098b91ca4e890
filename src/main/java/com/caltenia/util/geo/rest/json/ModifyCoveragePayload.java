/*
 * Holds a finished JSON body for changing a coverage; its Builder assembles that body from an
 * optional title.
 */
package com.caltenia.util.geo.rest.json;

public class ModifyCoveragePayload implements JsonPayload {
    private final String payload;

    public ModifyCoveragePayload(String payload) {
        this.payload = payload;
    }

    @Override
    public String getPayload() {
        return payload;
    }

    static public class Builder {
        private static final String COVERAGE = "coverage";
        private String title = null;

        public Builder title(final String title) {
            this.title = title;
            return this;
        }

        public ModifyCoveragePayload build() {
            StringBuilder sb = new StringBuilder();
            // With the title roads this gives {"coverage": {"title":"roads"}}, and with no title
            // it gives {"coverage": {}}.
            sb.append(new StringBuilder().append("{\"").append(COVERAGE).append("\": {").append(getDecoratedTitle()).append("}}").toString());
            return new ModifyCoveragePayload(sb.toString());
        }

        private String getDecoratedTitle() {
            if (title == null) {
                return "";
            }
            return new StringBuilder().append("\"title\":\"").append(title).append("\"").toString();
        }
    }
}
