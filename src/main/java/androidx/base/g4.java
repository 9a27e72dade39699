package androidx.base;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/** The app database, opened by App at start; its DAOs are called on the main thread. */
@Database(entities = {sw.class, de1.class}, version = 1, exportSchema = false)
public abstract class g4 extends RoomDatabase {
    private static g4 db;

    public static void init(Context context) {
        db = Room.databaseBuilder(context, g4.class, "app.db").allowMainThreadQueries().build();
    }

    public static g4 a() {
        return db;
    }

    /** The ledger's bills. */
    public abstract BillDao d();

    /** The favourites. */
    public abstract CollectDao e();
}
