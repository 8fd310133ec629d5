/*
 * Holds the settings of one dialog field as plain properties, set one at a time with no checks
 * when a setter runs. The derived views are worked out on each read: getInitialValue picks between
 * value and defaultValue, and the two list getters split the colon-separated list and listDetails
 * strings into arrays. Fields that were never set read back as null, 0 or false.
 */
package com.ibm.autopd.anttasks;

/**
 * Describes one input field of a dialog: its name, type, label, value and layout settings.
 * List items and their details are given as colon-separated strings.
 */
public class FieldTask {

    private String name;
    private String label;
    private String type;
    private String value;
    private String defaultValue;
    /**
     * Colon-separated stored values, for example "a:b:c", kept as one string and split again on
     * every read.
     */
    private String list;
    /**
     * Colon-separated display texts, matched to the list entries by position. Its count is
     * independent of the count in list.
     */
    private String listDetails;
    private String bundle;
    private String accessibilityName;
    private String accessibilityDesc;
    private int width;
    private int height;
    private boolean wordWrap;
    private boolean startNewLine;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }

    /**
     * The value a field starts with: the value when one is set, else the default value.
     */
    public String getInitialValue() {
        // Only null counts as unset, so a value of "" still wins over defaultValue.
        return (value != null) ? value : defaultValue;
    }

    public void setList(String list) { this.list = list; }
    public void setListDetails(String listDetails) { this.listDetails = listDetails; }

    /** The values stored for the list entries, in order. */
    public String[] getListItems() {
        return split(list);
    }

    /** The texts shown for the list entries; the list items when no details are set. */
    public String[] getListDetailsItems() {
        // Falls back only on null: an empty listDetails gives no details at all, not the list
        // items.
        return (listDetails != null) ? split(listDetails) : split(list);
    }

    public String getBundle() { return bundle; }
    public void setBundle(String bundle) { this.bundle = bundle; }

    public String getAccessibilityName() { return accessibilityName; }
    public void setAccessibilityName(String accessibilityName) { this.accessibilityName = accessibilityName; }

    public String getAccessibilityDesc() { return accessibilityDesc; }
    public void setAccessibilityDesc(String accessibilityDesc) { this.accessibilityDesc = accessibilityDesc; }

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }

    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }

    public boolean getWordWrap() { return wordWrap; }
    public void setWordWrap(boolean wordWrap) { this.wordWrap = wordWrap; }

    public boolean getStartNewLine() { return startNewLine; }
    public void setStartNewLine(boolean startNewLine) { this.startNewLine = startNewLine; }

    private static String[] split(String s) {
        // Null or empty input gives an empty array, so callers can loop without checks.
        // String.split drops trailing empty strings, so "a::b" gives three items but "a:b:" gives
        // two.
        return (s == null || s.length() == 0) ? new String[0] : s.split(":");
    }
}
