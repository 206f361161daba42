/*
 * Declares an empty package-private class with no fields or methods.
 */
package pt.solnotra.solnotra.account;

class UnusedHolder {
}
