package com.weldenor.gdserver.rest.model;

public enum Make {
    VIVOTEK, TRENDNET, COMPRO, EDIMAX;

    /**
     * Ignores case and surrounding blanks; null when the text is blank or names no make.
     */
    public static Make parse(String text) {
        if (text == null) {
            return null;
        }

        for (Make make : values()) {
            if (make.name().equalsIgnoreCase(text.trim())) {
                return make;
            }
        }

        return null;
    }
}
