/*
 * Holds one page section: its heading text, anchor and level, with toString() returning the
 * heading text.
 */
package org.telneza.moepad;

public class SectionItem {
    public String text;
    public String anchor;
    public int level;

    public SectionItem(String text, String anchor, int level) {
        this.text = text;
        this.anchor = anchor;
        this.level = level;
    }

    @Override
    public String toString() {
        return text;
    }
}
