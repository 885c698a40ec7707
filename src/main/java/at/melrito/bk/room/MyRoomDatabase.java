/*
 * Abstract class whose subclasses must supply a GPSPointsDAOAccess through gpsDao.
 */
package at.melrito.bk.room;

public abstract class MyRoomDatabase {

    public abstract GPSPointsDAOAccess gpsDao();
}
