/*
 * Declares an empty public class in the common package, with no fields or methods.
 */
package pl.tormedor.killbo.common;

public class KeyValueSpinnerAdapter {
}
