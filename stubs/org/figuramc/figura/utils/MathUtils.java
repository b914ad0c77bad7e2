// Stand-in for Figura's MathUtils: a byte count as short text.
package org.figuramc.figura.utils;

import java.util.Locale;

public class MathUtils {
    public static String asFileSize(double size) {
        String[] units = {"b", "kb", "mb", "gb"};
        int unit = 0;
        while (size >= 1000 && unit < units.length - 1) {
            size /= 1000;
            unit++;
        }
        return (unit == 0 ? String.valueOf((long) size) : String.format(Locale.ROOT, "%.1f", size)) + units[unit];
    }
}
