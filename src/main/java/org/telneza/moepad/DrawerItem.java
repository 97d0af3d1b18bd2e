/*
 * Holds one drawer entry: its shown text plus type and value strings, with toString() returning
 * the text.
 */
package org.telneza.moepad;

public class DrawerItem {
    public String text;
    public String type;
    public String value;

    public DrawerItem(String text, String type, String value) {
        this.text = text;
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return text;
    }
}
