/*
 * Defines the profile.db schema and lets SQLiteOpenHelper manage it. The helper runs onCreate when
 * the file is first opened and onUpgrade when the stored version is below DB_VERSION.
 * ProfileDBConnection takes its table and column names from the constants here and calls onUpgrade
 * directly to empty the table.
 */
package com.solrelor.app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ProfileDBHelper extends SQLiteOpenHelper
{
	private static final String DEBUG_TAG = "StorageTesto";

	/**
	 * Raising this value makes the next open run onUpgrade, which drops PROFILE along with all its
	 * rows before rebuilding it.
	 */
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "profile.db";
	public static final String TABLE_PROFILE = "PROFILE";


	/**
	 * The generated primary key; ProfileDBConnection uses it in the where clause of every update
	 * and delete.
	 */
	public static final String COLUMN_ID = "_ID";
	public static final String COLUMN_USERID = "USERID";
	public static final String COLUMN_USERNAME = "USERNAME";
	public static final String COLUMN_FULLNAME = "FULLNAME";
    public static final String COLUMN_SPONSOR_USERNAME = "SPONSOR_USERNAME";
    public static final String COLUMN_SPONSOR_FULLNAME = "SPONSOR_FULLNAME";
    public static final String COLUMN_IDENTITY = "IDENTITY";
    public static final String COLUMN_REGISTRATION_DATE = "REGISTRATION_DATE";
    public static final String COLUMN_MOBILE_NO = "MOBILE_NO";
    public static final String COLUMN_CONTACT_NO = "CONTACT_NO";
    public static final String COLUMN_SHOW_CONTACT = "SHOW_CONTACT";
    public static final String COLUMN_EMAIL = "EMAIL";
    public static final String COLUMN_ADDRESS = "ADDRESS";
    public static final String COLUMN_POSTCODE = "POSTCODE";
    public static final String COLUMN_CITY = "CITY";
    public static final String COLUMN_STATE = "STATE";
    public static final String COLUMN_COUNTRY = "COUNTRY";
    public static final String COLUMN_FACEBOOK = "FACEBOOK";
    public static final String COLUMN_TWITTER = "TWITTER";
    public static final String COLUMN_BANK_NAME = "BANK_NAME";
    public static final String COLUMN_BANK_BRANCH = "BANK_BRANCH";
    public static final String COLUMN_BANK_SWIFT = "BANK_SWIFT";
    public static final String COLUMN_ACCOUNT_NAME = "ACCOUNT_NAME";
    public static final String COLUMN_ACCOUNT_NUMBER = "ACCOUNT_NUMBER";



	/**
	 * The " ".concat puts a space before "(", so the statement reads "CREATE TABLE PROFILE (_ID
	 * INTEGER PRIMARY KEY AUTOINCREMENT, USERID INTEGER, USERNAME TEXT, ...". No column carries
	 * UNIQUE or NOT NULL, so duplicate usernames and NULL values are accepted.
	 */
	private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_PROFILE + " ".concat(
            "(" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    COLUMN_USERID + " INTEGER, "+
                    COLUMN_USERNAME + " TEXT, "+
                    COLUMN_FULLNAME + " TEXT, "+
                    COLUMN_SPONSOR_USERNAME + " TEXT, "+
                    COLUMN_SPONSOR_FULLNAME + " TEXT, "+
                    COLUMN_IDENTITY + " TEXT, "+
                    COLUMN_REGISTRATION_DATE + " TEXT, "+
                    COLUMN_MOBILE_NO + " TEXT, "+
                    COLUMN_CONTACT_NO + " TEXT, "+
                    COLUMN_SHOW_CONTACT + " INTEGER, "+
                    COLUMN_EMAIL + " TEXT, "+
                    COLUMN_ADDRESS + " TEXT, "+
                    COLUMN_POSTCODE + " TEXT, "+
                    COLUMN_CITY + " TEXT, "+
                    COLUMN_STATE + " TEXT, "+
                    COLUMN_COUNTRY + " TEXT, "+
                    COLUMN_FACEBOOK + " TEXT, "+
                    COLUMN_TWITTER + " TEXT, "+
                    COLUMN_BANK_NAME + " TEXT, "+
                    COLUMN_BANK_BRANCH + " TEXT, "+
                    COLUMN_BANK_SWIFT + " TEXT, "+
                    COLUMN_ACCOUNT_NAME + " TEXT, "+
                    COLUMN_ACCOUNT_NUMBER + " TEXT"+
            ")");

	public ProfileDBHelper(Context ctxt)
	{
		// A null cursor factory selects the default cursors for every query on this database.
		super(ctxt, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Runs only once per database file, when SQLiteOpenHelper finds no existing database.
		db.execSQL(TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// IF EXISTS lets the drop run when the table is absent, and onCreate then rebuilds it
		// empty. Both version arguments are ignored, which is why dropTable can pass 1 and 2.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROFILE);
		onCreate(db);
	}

}
