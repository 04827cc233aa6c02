/*
 * Keeps a single SQLite table of user profiles. The constructor builds a ProfileDBHelper, and
 * open() stores a writable database in the shared db field. Every query, insert, update and delete
 * then runs against that field, so open() must come before any other call, and close() ends the
 * session. Reads copy each cursor row into a ProfileData column by column, while create and update
 * go the other way, copying each getter into ContentValues. Rows are keyed by the generated _ID
 * value, which create writes back onto the object, and name lookups match the USERNAME column.
 */
package com.solrelor.app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ProfileDBConnection
{
    public final static String DEBUG_TAG = "StorageTesto";
    /**
     * Stays null until open() runs, so any query, insert, update, delete or dropTable called
     * before open() has no database to work on.
     */
    private SQLiteDatabase db;
    /**
     * Owns the database file and hands out the connection kept in db; it also creates the table on
     * first use.
     */
    private SQLiteOpenHelper profileDBHelper;
    /**
     * Projection for getAll. Each name must match a column in ProfileDBHelper.TABLE_CREATE. The
     * order here is free because every read finds its value by column name, not by position.
     */
    private final static String[] COLUMNS = {
            ProfileDBHelper.COLUMN_ID,
            ProfileDBHelper.COLUMN_USERID,
            ProfileDBHelper.COLUMN_USERNAME,
            ProfileDBHelper.COLUMN_FULLNAME,
                ProfileDBHelper.COLUMN_SPONSOR_USERNAME,
                ProfileDBHelper.COLUMN_SPONSOR_FULLNAME,
                ProfileDBHelper.COLUMN_IDENTITY,
                ProfileDBHelper.COLUMN_REGISTRATION_DATE,
                ProfileDBHelper.COLUMN_MOBILE_NO,
                ProfileDBHelper.COLUMN_CONTACT_NO,
                ProfileDBHelper.COLUMN_SHOW_CONTACT,
                ProfileDBHelper.COLUMN_EMAIL,
                ProfileDBHelper.COLUMN_ADDRESS,
                ProfileDBHelper.COLUMN_POSTCODE,
                ProfileDBHelper.COLUMN_CITY,
                ProfileDBHelper.COLUMN_STATE,
                ProfileDBHelper.COLUMN_COUNTRY,
                ProfileDBHelper.COLUMN_FACEBOOK,
                ProfileDBHelper.COLUMN_TWITTER,
                ProfileDBHelper.COLUMN_BANK_NAME,
                ProfileDBHelper.COLUMN_BANK_BRANCH,
                ProfileDBHelper.COLUMN_BANK_SWIFT,
                ProfileDBHelper.COLUMN_ACCOUNT_NAME,
                ProfileDBHelper.COLUMN_ACCOUNT_NUMBER
    };

    /**
     * Only builds the helper; no file is opened or created until open() is called.
     */
    public ProfileDBConnection(Context ctxt)
    {
        profileDBHelper = new ProfileDBHelper(ctxt);
    }

    public void open()
    {
        // On first use getWritableDatabase creates profile.db and runs ProfileDBHelper.onCreate;
        // if the stored version is lower than the helper's, it runs onUpgrade instead.
        db = profileDBHelper.getWritableDatabase(); // open or create database
    }

    public void dropTable()
    {
        // Reuses onUpgrade to drop and rebuild PROFILE, leaving an empty table with the same
        // schema. The helper ignores both version numbers, so 1 and 2 only fill the signature.
        // This needs open() first so that db is set.
        profileDBHelper.onUpgrade(db, 1, 2);
    }

    public void close()
    {
        // Closing the helper closes the database it handed out, but the db field still holds that
        // object, so open() must run again before the next call.
        if(profileDBHelper != null) profileDBHelper.close();
    }

    /**
     * Returns every row as a new ProfileData, in whatever order SQLite yields because no ORDER BY
     * is given. An empty table gives an empty list, never null, and if a read throws partway, the
     * rows already added are still returned.
     */
    public ArrayList<ProfileData> getAll()
    {
        ArrayList<ProfileData> list = new ArrayList<ProfileData>();

        Cursor cursor = null;
        try
        {
            // With null selection, grouping, having and ordering, the query covers the whole table
            // with just the COLUMNS projection.
            cursor = db.query(ProfileDBHelper.TABLE_PROFILE, COLUMNS, null, null, null, null, null);
            if(cursor.getCount() > 0)
            {
                // The cursor starts before the first row, so moveToNext visits each row once and
                // stops after the last one.
                while(cursor.moveToNext())
                {
                    ProfileData ProfileData = new ProfileData();
                    // Each value is found by column name, so the projection order in COLUMNS does
                    // not have to match these calls.
                    ProfileData.setId(cursor.getLong(cursor.getColumnIndex(ProfileDBHelper.COLUMN_ID)));
                    ProfileData.setUserId(cursor.getLong(cursor.getColumnIndex(ProfileDBHelper.COLUMN_USERID)));
				    ProfileData.setUserName(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_USERNAME)));
                    ProfileData.setFullname(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_FULLNAME)));
                    ProfileData.setSponsorUserName(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_SPONSOR_USERNAME)));
                    ProfileData.setSponsorFullname(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_SPONSOR_FULLNAME)));
                    ProfileData.setIdentity(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_IDENTITY)));
                    ProfileData.setRegistrationDate(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_REGISTRATION_DATE)));
                    ProfileData.setMobileNumber(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_MOBILE_NO)));
                    ProfileData.setContactNumber(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_CONTACT_NO)));
                    // SHOW_CONTACT is the one INTEGER column besides the ids, so it is read with
                    // getInt rather than getString.
                    ProfileData.setShowContact(cursor.getInt(cursor.getColumnIndex(ProfileDBHelper.COLUMN_SHOW_CONTACT)));
                    ProfileData.setEmail(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_EMAIL)));
                    ProfileData.setAddress(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_ADDRESS)));
                    ProfileData.setPostalCode(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_POSTCODE)));
                    ProfileData.setCity(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_CITY)));
                    ProfileData.setState(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_STATE)));
                    ProfileData.setCountry(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_COUNTRY)));
                    ProfileData.setFacebook(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_FACEBOOK)));
                    ProfileData.setTwitter(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_TWITTER)));
                    ProfileData.setBankName(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_BANK_NAME)));
                    ProfileData.setBankBranch(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_BANK_BRANCH)));
                    ProfileData.setBankSwift(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_BANK_SWIFT)));
                    ProfileData.setAccountName(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_ACCOUNT_NAME)));
                    ProfileData.setAccountNumber(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_ACCOUNT_NUMBER)));

                    list.add(ProfileData);
                }
            }
        }
        catch(Exception ex)
        {
            if(cursor != null) cursor.close();
        }
        finally
        {
            if(cursor != null) cursor.close();
        }

        return list;
    }

	/***************************************
    * Checking Username is used or not
    * 
    * return true if Username is in database
    * params String UserName
    ***************************************/
	public boolean IsUsernameExist(String UserName)
	{
		// Starts at true, so only a query that succeeds and finds no row reports the name as free;
		// an exception leaves the answer true.
		boolean isExist = true;
		Cursor cursor = null;
		
		try
		{
			// The name is bound to the ? placeholder rather than spliced into the SQL.
			// String.valueOf turns a null argument into the text "null", so a null name searches
			// for that literal word.
			cursor = db.rawQuery("SELECT " + ProfileDBHelper.COLUMN_ID + " FROM " + ProfileDBHelper.TABLE_PROFILE + " WHERE " + ProfileDBHelper.COLUMN_USERNAME + "=?", new String[] { String.valueOf(UserName) });
			
			// The count is the number of matching rows; because USERNAME has no UNIQUE constraint,
			// two rows with the same name give 2 and still report true.
			if(cursor.getCount() <= 0)
			{
				isExist = false;
			}
        }
        catch(Exception ex)
        {
        	if(cursor != null) cursor.close();
        }
        finally
        {
            if(cursor != null) cursor.close();
        }
        
		return isExist;
	}
	
	/***************************************
    * Get Profile Data by UserName
    * 
    * params String UserName
    ***************************************/
	public ProfileData LoadByUserName(String UserName)
	{
		// Returned as-is when no row matches, with id 0, null strings and ShowContact 0. Because
		// AUTOINCREMENT ids start at 1, a caller can tell a miss by getId() returning 0.
		ProfileData ProfileData = new ProfileData();
		Cursor cursor = null;
		
		try
		{
			// SELECT * brings back every column, so each name-based getColumnIndex call below
			// finds its column.
			cursor = db.rawQuery("SELECT * FROM " + ProfileDBHelper.TABLE_PROFILE+ " WHERE " + ProfileDBHelper.COLUMN_USERNAME + "=?", new String[] { String.valueOf(UserName) });
			if(cursor.getCount() > 0)
            {

                // Only the first matching row is read; if several rows share the name, the one
                // SQLite returns first wins.
                cursor.moveToNext();

                ProfileData.setId(cursor.getLong(cursor.getColumnIndex(ProfileDBHelper.COLUMN_ID)));
                ProfileData.setUserId(cursor.getLong(cursor.getColumnIndex(ProfileDBHelper.COLUMN_USERID)));
                ProfileData.setUserName(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_USERNAME)));
                ProfileData.setFullname(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_FULLNAME)));
                ProfileData.setSponsorUserName(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_SPONSOR_USERNAME)));
                ProfileData.setSponsorFullname(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_SPONSOR_FULLNAME)));
                ProfileData.setIdentity(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_IDENTITY)));
                ProfileData.setRegistrationDate(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_REGISTRATION_DATE)));
                ProfileData.setMobileNumber(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_MOBILE_NO)));
                ProfileData.setContactNumber(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_CONTACT_NO)));
                ProfileData.setShowContact(cursor.getInt(cursor.getColumnIndex(ProfileDBHelper.COLUMN_SHOW_CONTACT)));
                ProfileData.setEmail(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_EMAIL)));
                ProfileData.setAddress(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_ADDRESS)));
                ProfileData.setPostalCode(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_POSTCODE)));
                ProfileData.setCity(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_CITY)));
                ProfileData.setState(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_STATE)));
                ProfileData.setCountry(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_COUNTRY)));
                ProfileData.setFacebook(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_FACEBOOK)));
                ProfileData.setTwitter(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_TWITTER)));
                ProfileData.setBankName(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_BANK_NAME)));
                ProfileData.setBankBranch(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_BANK_BRANCH)));
                ProfileData.setBankSwift(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_BANK_SWIFT)));
                ProfileData.setAccountName(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_ACCOUNT_NAME)));
                ProfileData.setAccountNumber(cursor.getString(cursor.getColumnIndex(ProfileDBHelper.COLUMN_ACCOUNT_NUMBER)));
            }
		}
		catch(Exception ex)
        {
			if(cursor != null) cursor.close();
		}
		finally
        {
			if(cursor != null) cursor.close();
		}
        
		return ProfileData;
	}

    public ProfileData create(ProfileData profileData)
    {
        // _ID is left out so SQLite assigns the next AUTOINCREMENT value; any id already on the
        // object is ignored.
        ContentValues values = new ContentValues();

        values.put(ProfileDBHelper.COLUMN_USERID, profileData.getUserId());
        values.put(ProfileDBHelper.COLUMN_USERNAME, profileData.getUserName());
        values.put(ProfileDBHelper.COLUMN_FULLNAME, profileData.getFullname());
        values.put(ProfileDBHelper.COLUMN_SPONSOR_USERNAME, profileData.getSponsorUserName());
        values.put(ProfileDBHelper.COLUMN_SPONSOR_FULLNAME, profileData.getSponsorFullname());
        values.put(ProfileDBHelper.COLUMN_IDENTITY, profileData.getIdentity());
        values.put(ProfileDBHelper.COLUMN_REGISTRATION_DATE, profileData.getRegistrationDate());
        values.put(ProfileDBHelper.COLUMN_MOBILE_NO, profileData.getMobileNumber());
        values.put(ProfileDBHelper.COLUMN_CONTACT_NO, profileData.getContactNumber());
        values.put(ProfileDBHelper.COLUMN_SHOW_CONTACT, profileData.getShowContact());
        values.put(ProfileDBHelper.COLUMN_EMAIL, profileData.getEmail());
        values.put(ProfileDBHelper.COLUMN_ADDRESS, profileData.getAddress());
        values.put(ProfileDBHelper.COLUMN_POSTCODE, profileData.getPostalCode());
        values.put(ProfileDBHelper.COLUMN_CITY, profileData.getCity());
        values.put(ProfileDBHelper.COLUMN_STATE, profileData.getState());
        values.put(ProfileDBHelper.COLUMN_COUNTRY, profileData.getCountry());
        values.put(ProfileDBHelper.COLUMN_FACEBOOK, profileData.getFacebook());
        values.put(ProfileDBHelper.COLUMN_TWITTER, profileData.getTwitter());
        values.put(ProfileDBHelper.COLUMN_BANK_NAME, profileData.getBankName());
        values.put(ProfileDBHelper.COLUMN_BANK_BRANCH, profileData.getBankBranch());
        values.put(ProfileDBHelper.COLUMN_BANK_SWIFT, profileData.getBankSwift());
        values.put(ProfileDBHelper.COLUMN_ACCOUNT_NAME, profileData.getAccountName());
        values.put(ProfileDBHelper.COLUMN_ACCOUNT_NUMBER, profileData.getAccountNumber());

        // inserting record
        long insertId = db.insert(ProfileDBHelper.TABLE_PROFILE, null, values);
        // insert returns the new row id, or -1 when the insert fails, and the value is stored
        // unchanged. In a fresh table, the first create sets id to 1, so callers should check
        // getId() for -1.
        profileData.setId(insertId);

        // The same object that was passed in is returned, now carrying its new id.
        return profileData;
    }

    public ProfileData update(ProfileData ProfileData)
    {
        // Every column is written, so a field left null on the object overwrites the stored value
        // with NULL.
        ContentValues values = new ContentValues();

        values.put(ProfileDBHelper.COLUMN_USERID, ProfileData.getUserId());
        values.put(ProfileDBHelper.COLUMN_USERNAME, ProfileData.getUserName());
        values.put(ProfileDBHelper.COLUMN_FULLNAME, ProfileData.getFullname());
        values.put(ProfileDBHelper.COLUMN_SPONSOR_USERNAME, ProfileData.getSponsorUserName());
        values.put(ProfileDBHelper.COLUMN_SPONSOR_FULLNAME, ProfileData.getSponsorFullname());
        values.put(ProfileDBHelper.COLUMN_IDENTITY, ProfileData.getIdentity());
        values.put(ProfileDBHelper.COLUMN_REGISTRATION_DATE, ProfileData.getRegistrationDate());
        values.put(ProfileDBHelper.COLUMN_MOBILE_NO, ProfileData.getMobileNumber());
        values.put(ProfileDBHelper.COLUMN_CONTACT_NO, ProfileData.getContactNumber());
        values.put(ProfileDBHelper.COLUMN_SHOW_CONTACT, ProfileData.getShowContact());
        values.put(ProfileDBHelper.COLUMN_EMAIL, ProfileData.getEmail());
        values.put(ProfileDBHelper.COLUMN_ADDRESS, ProfileData.getAddress());
        values.put(ProfileDBHelper.COLUMN_POSTCODE, ProfileData.getPostalCode());
        values.put(ProfileDBHelper.COLUMN_CITY, ProfileData.getCity());
        values.put(ProfileDBHelper.COLUMN_STATE, ProfileData.getState());
        values.put(ProfileDBHelper.COLUMN_COUNTRY, ProfileData.getCountry());
        values.put(ProfileDBHelper.COLUMN_FACEBOOK, ProfileData.getFacebook());
        values.put(ProfileDBHelper.COLUMN_TWITTER, ProfileData.getTwitter());
        values.put(ProfileDBHelper.COLUMN_BANK_NAME, ProfileData.getBankName());
        values.put(ProfileDBHelper.COLUMN_BANK_BRANCH, ProfileData.getBankBranch());
        values.put(ProfileDBHelper.COLUMN_BANK_SWIFT, ProfileData.getBankSwift());
        values.put(ProfileDBHelper.COLUMN_ACCOUNT_NAME, ProfileData.getAccountName());
        values.put(ProfileDBHelper.COLUMN_ACCOUNT_NUMBER, ProfileData.getAccountNumber());

        // The id is concatenated into the clause, so an id of 5 gives "_ID=5". Since _ID is the
        // primary key, at most one row matches.
        String whereClause = ProfileDBHelper.COLUMN_ID + "=" + ProfileData.getId();

        // The count of changed rows is not checked, so an id with no row simply changes nothing.
        db.update(ProfileDBHelper.TABLE_PROFILE, values, whereClause, null);

        return ProfileData;
    }

    /**
     * Sets one column of the row with this id to the text in kandungan. The column argument must
     * be one of the ProfileDBHelper column names. On an INTEGER column such as SHOW_CONTACT,
     * SQLite's type affinity stores text like "1" as the number 1.
     */
    public void updateColumn(long id, String column, String kandungan)
    {
        String whereClause = ProfileDBHelper.COLUMN_ID + "=" + id;

        ContentValues values = new ContentValues();

        values.put(column, kandungan);

        db.update(ProfileDBHelper.TABLE_PROFILE, values, whereClause, null);
    }

    public void delete(long id)
    {
        // An id of 12 gives "_ID=12" and removes that single row; an id with no row deletes
        // nothing. AUTOINCREMENT keeps a deleted id from being handed out again.
        String whereClause = ProfileDBHelper.COLUMN_ID + "=" + id;
        db.delete(ProfileDBHelper.TABLE_PROFILE, whereClause, null);
    }
}
