/*
 * Declares an empty interface with no methods.
 */
package at.melrito.bk.room;

public interface GPSPointsDAOAccess {

}
