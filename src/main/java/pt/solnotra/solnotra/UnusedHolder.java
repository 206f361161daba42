/*
 * Declares a public final class with no members of its own.
 */
package pt.solnotra.solnotra;

public final class UnusedHolder {
}
