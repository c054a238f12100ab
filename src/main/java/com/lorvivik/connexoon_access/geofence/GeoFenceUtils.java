/*
 * Formatting helpers: one-decimal formatting for distance text, and a readable device name built
 * from the Build manufacturer and model.
 */
package com.lorvivik.connexoon_access.geofence;

import android.os.Build;
import android.text.TextUtils;

import java.text.DecimalFormat;

/**
 * Utils class for anything calculate related
 */
public class GeoFenceUtils {

    /**
     * Return double to single digit after comma
     * @param value Input double value
     * @return x.x double string resulting
     */
    public static String roundToSingleDecimal(double value) {
        // The pattern "#.#" drops a trailing zero and uses the default locale's separator and
        // half-even rounding: 1.54 gives "1.5" and 2.0 gives "2".
        DecimalFormat df = new DecimalFormat("#.#");
        return df.format(value);
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the brand when the model already starts with it, case-sensitively:
        // manufacturer "abc" with model "abc x1" gives "Abc X1", while model "x1" gives "Abc x1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    private static String capitalize(final String line) {
        if(TextUtils.isEmpty(line)) {
            return line;
        }
        final char[] arr = line.toCharArray();
        boolean capitalizeNext = true;
        final StringBuilder phrase = new StringBuilder("");
        // Uppercases the first letter at the start of the text or after whitespace. Non-letters
        // keep the flag set, so "2in1 unit" becomes "2In1 Unit".
        for (final char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            }
            else if (Character.isWhitespace(c)) capitalizeNext = true;
            phrase.append(c);
        }
        return phrase.toString();
    }

}
