/*
 * Checked exception with no fields, message or cause; only its type matters.
 */
package app.loader;

public final class LoaderException extends Exception {
}
