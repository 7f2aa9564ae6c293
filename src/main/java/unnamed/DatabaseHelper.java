/*
 * Opens a SQLite database at schema version 6 that holds one table with a single long column,
 * using looked-up constants for its names.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privemex.sc.D129523;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String databaseName = D129523.lookup(51);
    public static final String tableName = D129523.lookup(49);
    public static final String columnName = D129523.lookup(52);

    public DatabaseHelper(Context context) {
        // Raising this version number makes SQLiteOpenHelper call onUpgrade on databases created
        // at a lower version.
        super(context, databaseName, null, 6 /*database version*/);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + tableName + "( " + columnName + " long )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        // On any version change, two fixed-name tables are dropped before onCreate runs again, and
        // the old and new version arguments are ignored.
        db.execSQL("DROP TABLE IF EXISTS dialog_table ");
        db.execSQL("DROP TABLE IF EXISTS chat_table ");
        onCreate(db);
    }
}
