/*
 * Holds the one Room database over the bill and collect tables, reached through static methods.
 */
package androidx.base;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/** The app database, opened by App at start; its DAOs are called on the main thread. */
@Database(entities = {Bill.class, Collect.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase db;

    // Must run before getInstance, which returns null until then; allowMainThreadQueries lets DAO
    // calls on the main thread run instead of throwing.
    public static void init(Context context) {
        db = Room.databaseBuilder(context, AppDatabase.class, "app.db").allowMainThreadQueries().build();
    }

    public static AppDatabase getInstance() {
        return db;
    }

    /** The ledger's bills. */
    public abstract BillDao billDao();

    /** The favourites. */
    public abstract CollectDao collectDao();
}
