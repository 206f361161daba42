/*
 * Declares an empty package-private class with no members.
 */
package pt.solnotra.solnotra.settings;

class SettingsPlaceholder {
}
