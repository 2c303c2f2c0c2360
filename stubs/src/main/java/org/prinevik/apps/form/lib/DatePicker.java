// Plain stand-in for the platform: the date picker form element and its date format conversion.
package org.prinevik.apps.form.lib;

import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormBuilderPaletteElement;

public class DatePicker extends Element implements FormBuilderPaletteElement {

    public DatePicker() {
    }

    public String getName() {
        return "Date Picker";
    }

    public String getDefaultPropertyValues() {
        return "";
    }

    public String getFormBuilderCategory() {
        return "Basic";
    }

    public int getFormBuilderPosition() {
        return 600;
    }

    /** The designer (datepicker) format, "yy-mm-dd" when none is set. */
    public String getFormat() {
        String format = getPropertyString("format");
        return format.isEmpty() ? "yy-mm-dd" : format;
    }

    /**
     * Converts a datepicker format to a java.text.SimpleDateFormat pattern: d/dd day, o/oo day of
     * year, D/DD day name, m/mm month, M/MM month name, y/yy year; quoted text stays literal.
     */
    public String getJavaDateFormat(String format) {
        StringBuilder java = new StringBuilder();
        int i = 0;
        while (i < format.length()) {
            char c = format.charAt(i);
            if (c == '\'') {
                int end = format.indexOf('\'', i + 1);
                end = end < 0 ? format.length() - 1 : end;
                java.append(format, i, end + 1);
                i = end + 1;
                continue;
            }
            boolean twice = i + 1 < format.length() && format.charAt(i + 1) == c;
            String mapped;
            switch (c) {
                case 'd': mapped = twice ? "dd" : "d"; break;
                case 'o': mapped = twice ? "DDD" : "D"; break;
                case 'D': mapped = twice ? "EEEE" : "EEE"; break;
                case 'm': mapped = twice ? "MM" : "M"; break;
                case 'M': mapped = twice ? "MMMM" : "MMM"; break;
                case 'y': mapped = twice ? "yyyy" : "yy"; break;
                default:
                    mapped = Character.isLetter(c) ? "'" + c + "'" : String.valueOf(c);
                    twice = false;
            }
            java.append(mapped);
            i += twice ? 2 : 1;
        }
        return java.toString();
    }
}
