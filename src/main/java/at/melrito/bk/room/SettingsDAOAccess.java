/*
 * Declares an empty class with no fields or methods.
 */
package at.melrito.bk.room;

public class SettingsDAOAccess {
}
