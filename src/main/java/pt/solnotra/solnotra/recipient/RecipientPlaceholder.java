/*
 * Declares an empty package-private class with no fields or methods.
 */
package pt.solnotra.solnotra.recipient;

class RecipientPlaceholder {
}
