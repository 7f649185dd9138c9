/*
 * Declares an empty class with no fields or methods.
 */
package com.talrinor.hzqa.r2m;

public class FlushApp {
}
