// Stand-in for the panel platform's store names: the setting names and the tables and columns
// of the small SQLite database that ContentDataWrapper keeps here.
package it.velreria.vimar.lib.model;

public final class DBConstants {
    public static final String DATABASE_NAME = "content_data.db";
    public static final String TABLE_SETTINGS = "settings";
    public static final String TABLE_NOTIFICATIONS = "notifications";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_MODULE = "module";
    public static final String COLUMN_DESCRIPTION = "description";

    /** The web server's address, host[:port], without the scheme. */
    public static final String NET_SETTINGS_WSV_IP = "NET_SETTINGS_WSV_IP";
}
