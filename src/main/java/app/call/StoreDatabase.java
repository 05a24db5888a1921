/*
 * Caches one SQLiteOpenHelper per database file name in a static map that the synchronized get
 * guards. When the file is first made at version 1, the table is created from the caller's CREATE
 * statement.
 */
package app.call;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * An SQLite file of the app holding one store's table. There is one helper per file for the app
 * (its application context), so every store object of that file shares its connection.
 */
class StoreDatabase extends SQLiteOpenHelper
{
    private static final HashMap<String, StoreDatabase> shared = new HashMap<>();

    private final Context owner;
    private final String createTable;

    static synchronized StoreDatabase get(Context context, String file, String createTable)
    {
        StoreDatabase database = shared.get(file);
        // A cached helper built with a different context object is replaced, so the map holds at
        // most one helper per file, tied to the latest context.
        if (database == null || database.owner != context)
        {
            database = new StoreDatabase(context, file, createTable);
            shared.put(file, database);
        }
        return database;
    }

    private StoreDatabase(Context context, String file, String createTable)
    {
        super(context, file, null, 1);
        this.owner = context;
        this.createTable = createTable;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
