// Stand-in for the panel platform's store of settings and per-module notifications: here a
// small SQLite database of the app's own, with the tables that DBConstants names.
package it.velreria.vimar.lib.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.velreria.vimar.lib.beans.NotificationDTO;
import it.velreria.vimar.lib.beans.SettingItemDTO;

import java.util.ArrayList;

import static it.velreria.vimar.lib.model.DBConstants.*;

public class ContentDataWrapper extends SQLiteOpenHelper {

    public ContentDataWrapper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " (" + COLUMN_NAME + " TEXT PRIMARY KEY, " + COLUMN_VALUE + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICATIONS + " (" + COLUMN_MODULE + " TEXT, " + COLUMN_DESCRIPTION + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** @return the setting, or null when there is none of that name. */
    public SettingItemDTO getSettingByName(String name) {
        Cursor cursor = getReadableDatabase().query(TABLE_SETTINGS, new String[] { COLUMN_VALUE },
                COLUMN_NAME + " = ?", new String[] { name }, null, null, null);
        try {
            return cursor.moveToFirst() ? new SettingItemDTO(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /** This store keeps no read state, so onlyUnread changes nothing: every notification is unread. */
    public ArrayList<NotificationDTO> getAllNotificationsOfModule(String module, boolean onlyUnread) {
        ArrayList<NotificationDTO> notifications = new ArrayList<NotificationDTO>();
        Cursor cursor = getReadableDatabase().query(TABLE_NOTIFICATIONS, new String[] { COLUMN_DESCRIPTION },
                COLUMN_MODULE + " = ?", new String[] { module }, null, null, null);
        try {
            while (cursor.moveToNext()) {
                notifications.add(new NotificationDTO(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return notifications;
    }

    public void removeAllNotificationsOfModule(String module) {
        getWritableDatabase().delete(TABLE_NOTIFICATIONS, COLUMN_MODULE + " = ?", new String[] { module });
    }
}
