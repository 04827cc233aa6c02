package com.solrelor.app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens notify.db and owns the NOTIFY schema. NotificationDBConnection reads these column names.
 */
public class NotificationDBHelper extends SQLiteOpenHelper {
    private static final String DEBUG_TAG = "storage";
    //Name of the database file
    private static final String DB_NAME = "notify.db";
    //Version of the database file. If we change the structure, we need to increase the version
    private static final int DB_VERSION = 1;
    //Name of the table
    public static final String TABLE_NAME = "NOTIFY";

    //Column names
    public static final String COLUMN_ID = "_ID"; // ID
    public static final String COLUMN_TITLE = "TITLE"; // Message Title
    public static final String COLUMN_BODY = "BODY"; // Message Body

    public static final String COLUMN_ID_MESSAGE = "ID_MESSAGE"; // Message ID
    public static final String COLUMN_ID_NEWS = "ID_NEWS";

    public static final String COLUMN_NEWS_BODY = "NEWS_BODY"; // News Body
    public static final String COLUMN_CATEGORY = "CATEGORY"; // Message Category
    public static final String COLUMN_SUB_CATEGORY = "SUB_CATEGORY"; // Message Sub Category

    public static final String COLUMN_IMAGE_URL = "IMAGE_URL"; // Image Url
    public static final String COLUMN_IMAGE_PATH = "IMAGE_PATH"; // Image Path (local storage)

    public static final String COLUMN_DATE_PUBLISHED = "DATE_PUBLISHED"; // Message Published Date

    public static final String COLUMN_OPENED = "OPENED";


    //Intruction to create the table
    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_TITLE + " TEXT, " +
                    COLUMN_BODY + " TEXT, " +

                    COLUMN_ID_MESSAGE + " INTEGER, " +
                    COLUMN_ID_NEWS + " INTEGER, " +

                    COLUMN_NEWS_BODY + " TEXT, " +
                    COLUMN_CATEGORY + " TEXT, " +
                    COLUMN_SUB_CATEGORY + " TEXT, " +

                    COLUMN_IMAGE_URL + " TEXT, " +
                    COLUMN_IMAGE_PATH + " TEXT, " +

                    COLUMN_DATE_PUBLISHED + " TEXT, " +

                    COLUMN_OPENED + " INTEGER)";

    /**
     * The version passed here is compared with the stored file. A higher DB_VERSION runs
     * onUpgrade, which deletes all rows.
     */
    public NotificationDBHelper(Context c) {
        super(c, DB_NAME, null, DB_VERSION);

    }

    /**
     * Runs only when the database file does not yet exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //execute instruction to create the table
        db.execSQL(TABLE_CREATE);
    }

    /**
     * Any version change loses every stored notification. oldV and newV are ignored, which lets
     * dropTable reuse this method.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        //Destroy the table permanently
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        //Recreate the table
        onCreate(db);
    }
}
