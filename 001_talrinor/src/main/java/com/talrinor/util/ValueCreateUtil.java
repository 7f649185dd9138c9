/*
 * Returns the lowercase alphabet repeated and cut to the given length, such as "abcd" for 4.
 */
package com.talrinor.util;

public class ValueCreateUtil {
    public static String ConStrValue( int length ){

        String baseStr = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";

        if( length > 26 ) {
            // For 60, integer division gives 2, so 52 letters are added for 104 in all.
            int howMuch = (int) Math.ceil( length / 26 );
            for (int i  = 0 ; i < howMuch ; i ++){
                baseStr = baseStr + "abcdefghijklmnopqrstuvwxyz";
            }
        }
        // A negative length throws here.
        return baseStr.substring( 0 , length);

    }

}
