/*
 * Holds three strings (an original label, a localized label and a name) that are set once in the
 * constructor and only read afterwards; the class is Serializable.
 */
package com.obletec.howler.user;

import java.io.Serializable;

public class Relation implements Serializable {
    private final String originalLabel;
    private final String localizedLabel;
    private final String name;

    public Relation(String originalLabel, String localizedLabel, String name) {
        this.originalLabel = originalLabel;
        this.localizedLabel = localizedLabel;
        this.name = name;
    }
    
    public String getOriginalLabel() {
        return originalLabel;
    }

    public String getLocalizedLabel() {
        return localizedLabel;
    }

    public String getName() {
        return name;
    }
}
