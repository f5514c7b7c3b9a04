package com.garrivan.scriptit.utilities;

/**
 * Some common string utility functions.
 **/
public final class StringUtils {

    /**
     * The default constructor.
     */
    private StringUtils() {
        // stub
    }

    /**
     * Extract an int value from a String.
     * @param results The string to extract the value out of.
     * @param index The index to start searching from.
     * @return The value, or 0 if a ',' or ']' comes before any digit.
     */
    public static int toValue(final String results,  
            final int index) {
        // Non-digits, including a minus sign, are skipped until a digit, ',' or ']' is found. In
        // "[12, 34]", index 0 gives 12, index 4 gives 34 and index 3 gives 0. No digit before the
        // end also gives 0. A digit run too large for an int throws NumberFormatException.
        int retval = 0;   
        int i = index;

        // find first occurence of a number
        while (i < results.length() 
                && !Character.isDigit(results.charAt(i))) {
            if (results.charAt(i) == ',' || results.charAt(i) == ']') {
                // stop at a separator
                return retval;
            }
            i++;
        }
        
        if (i != results.length() && Character.isDigit(results.charAt(i))) {
            int startIndex = i;

            while (i < results.length() 
                    && Character.isDigit(results.charAt(i))) {
                i++;
            }
            
            if (startIndex != i) {
                retval = Integer.parseInt(results.substring(startIndex, i));
            }
        }
        
        return retval;
    }

}
