/*
 * Wraps the NOTIFY table of the notification SQLite database, mapping each row to a
 * NotificationData and back. The constructor only builds the helper; open() must run before any
 * query or write so that db is set, and close() releases the database through the helper. Each
 * data method works inside its own try block. Failures, including a db left null, are logged under
 * DEBUG_TAG, and the method returns an empty, partial or unchanged result instead of throwing.
 * Rows are addressed by _ID for updates and deletes, and by message id for the image path and for
 * loading a single record.
 */
package com.solrelor.app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class NotificationDBConnection {

    public static final String DEBUG_TAG = "storagetesto";

    //Columns Names
    private static final String[] COLUMNS =
            {
                    NotificationDBHelper.COLUMN_ID,
                    NotificationDBHelper.COLUMN_TITLE,
                    NotificationDBHelper.COLUMN_BODY,
                    NotificationDBHelper.COLUMN_ID_MESSAGE,
                    NotificationDBHelper.COLUMN_ID_NEWS,
                    NotificationDBHelper.COLUMN_NEWS_BODY,
                    NotificationDBHelper.COLUMN_CATEGORY,
                    NotificationDBHelper.COLUMN_SUB_CATEGORY,
                    NotificationDBHelper.COLUMN_IMAGE_URL,
                    NotificationDBHelper.COLUMN_IMAGE_PATH,
                    NotificationDBHelper.COLUMN_DATE_PUBLISHED,
                    NotificationDBHelper.COLUMN_OPENED,
            };
    
    /**
     * Set only by open(); every method that queries or writes goes through it.
     */
    private SQLiteDatabase db;
    private SQLiteOpenHelper notificationDBHelper;
    
    public NotificationDBConnection(Context c) {
        notificationDBHelper = new NotificationDBHelper(c);
    }
    
    /**
     * getWritableDatabase creates the file and the table through the helper's onCreate on first
     * use.
     */
    public void open() {
        db = notificationDBHelper.getWritableDatabase();
    }

    /**
     * Drops and recreates the table by calling the helper's upgrade step directly, so all stored
     * notifications are deleted. open() must have run first, since the current db is passed in;
     * the version numbers have no effect because the helper's upgrade ignores them.
     */
    public void dropTable(){
        notificationDBHelper.onUpgrade(db,1,2);
    }

    /**
     * Closing the helper also closes the database opened by open(), so any later use needs open()
     * again.
     */
    public void close() {
        if(notificationDBHelper != null) {
            notificationDBHelper.close();
        }
    }

    public ArrayList<NotificationData> GetAll()
    {
        ArrayList<NotificationData> MyListDataAll = new ArrayList<NotificationData>();

        Cursor dataCursor = null;

        try
        {
            // Reads every row with no filter and no ORDER BY, so the list comes back in whatever
            // order SQLite returns.
            dataCursor = db.query(
                    NotificationDBHelper.TABLE_NAME,
                    COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    null);

            int TotalRecords = dataCursor.getCount();

            if (TotalRecords > 0)
            {
                // Columns are read by name, so their order in COLUMNS does not matter as long as
                // each name is included.
                while(dataCursor.moveToNext()) {

                    // As long as we have items to move on with...
                    NotificationData ItemData = new NotificationData();

                    ItemData.setId(dataCursor.getLong(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_ID)));
                    ItemData.setMessageId(dataCursor.getLong(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_ID_MESSAGE)));
                    ItemData.setNewsId(dataCursor.getLong(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_ID_NEWS)));

                    ItemData.setTitle(dataCursor.getString(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_TITLE)));
                    ItemData.setBody(dataCursor.getString(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_BODY)));
                    ItemData.setNewsBody(dataCursor.getString(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_NEWS_BODY)));

                    ItemData.setCategory(dataCursor.getString(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_CATEGORY)));
                    ItemData.setSubCategory(dataCursor.getString(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_SUB_CATEGORY)));

                    ItemData.setImageUrl(dataCursor.getString(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_IMAGE_URL)));
                    ItemData.setImagePath(dataCursor.getString(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_IMAGE_PATH)));

                    ItemData.setPublishedDate(dataCursor.getString(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_DATE_PUBLISHED)));
                    ItemData.setOpened(dataCursor.getLong(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_OPENED)));

                    MyListDataAll.add(ItemData);

                }
            }

        } catch (Exception e) {
            // If reading fails partway, the items already added are still returned; if db is null,
            // the list is empty.
            Log.d(DEBUG_TAG, "GetAll Exception: " + e.getMessage());
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (dataCursor != null) {
                dataCursor.close();
            }
        }

        return MyListDataAll;

    }

    public NotificationData Create(NotificationData data)
    {
        try
        {
            //create a ContentValues based on the data
            ContentValues dataToInsert = new ContentValues();

            // _ID is left out so that SQLite assigns the next autoincrement value; in a fresh
            // table the first insert gets 1.
            dataToInsert.put(NotificationDBHelper.COLUMN_ID_MESSAGE, data.getMessageId());
            dataToInsert.put(NotificationDBHelper.COLUMN_ID_NEWS, data.getNewsId());

            dataToInsert.put(NotificationDBHelper.COLUMN_TITLE, data.getTitle());
            dataToInsert.put(NotificationDBHelper.COLUMN_BODY, data.getBody());
            dataToInsert.put(NotificationDBHelper.COLUMN_NEWS_BODY, data.getNewsBody());

            dataToInsert.put(NotificationDBHelper.COLUMN_CATEGORY, data.getCategory());
            dataToInsert.put(NotificationDBHelper.COLUMN_SUB_CATEGORY, data.getSubCategory());

            dataToInsert.put(NotificationDBHelper.COLUMN_IMAGE_URL, data.getImageUrl());
            dataToInsert.put(NotificationDBHelper.COLUMN_IMAGE_PATH, data.getImagePath());

            dataToInsert.put(NotificationDBHelper.COLUMN_DATE_PUBLISHED, data.getPublishedDate());
            dataToInsert.put(NotificationDBHelper.COLUMN_OPENED, data.getOpened());

            //insert the values into the table
            long insertId = db.insert(NotificationDBHelper.TABLE_NAME, null, dataToInsert);

            // SQLiteDatabase.insert returns -1 on failure. The exception thrown here is caught
            // just below, so the caller gets back the same object with its id unchanged.
            if(insertId < 0)
            {
                throw new Exception("Could not create data: ID --> " + insertId);
            }
            else
            {
                //if OK, sets the ID to the item
                data.setId(insertId);
                Log.d(DEBUG_TAG,"New record ID: " + insertId);
            }
        }
        catch (Exception e)
        {
            Log.d(DEBUG_TAG,"Create Exception: " + e.getMessage());
        }

        // The returned object is the one passed in; on success it now carries the new row id.
        return  data;

    }

    public void Update(NotificationData data)
    {

        try
        {
            //create a ContentValues based on the data
            ContentValues dataToUpdate = new ContentValues();

            // Every column except _ID is overwritten, so fields left null or zero in the object
            // replace whatever the row held.
            dataToUpdate.put(NotificationDBHelper.COLUMN_ID_MESSAGE, data.getMessageId());
            dataToUpdate.put(NotificationDBHelper.COLUMN_ID_NEWS, data.getNewsId());

            dataToUpdate.put(NotificationDBHelper.COLUMN_TITLE, data.getTitle());
            dataToUpdate.put(NotificationDBHelper.COLUMN_BODY, data.getBody());
            dataToUpdate.put(NotificationDBHelper.COLUMN_NEWS_BODY, data.getNewsBody());

            dataToUpdate.put(NotificationDBHelper.COLUMN_CATEGORY, data.getCategory());
            dataToUpdate.put(NotificationDBHelper.COLUMN_SUB_CATEGORY, data.getSubCategory());

            dataToUpdate.put(NotificationDBHelper.COLUMN_IMAGE_URL, data.getImageUrl());
            dataToUpdate.put(NotificationDBHelper.COLUMN_IMAGE_PATH, data.getImagePath());

            dataToUpdate.put(NotificationDBHelper.COLUMN_DATE_PUBLISHED, data.getPublishedDate());
            dataToUpdate.put(NotificationDBHelper.COLUMN_OPENED, data.getOpened());

            //update the row with this ID
            String where = NotificationDBHelper.COLUMN_ID + "=" + data.getId();
            // If no row has this id, nothing changes and nothing is logged.
            db.update(NotificationDBHelper.TABLE_NAME, dataToUpdate, where, null);
        }
        catch(Exception e)
        {
            Log.d(DEBUG_TAG,"Update Exception: " + e.getMessage());
        }

    }

    public void Delete(long id)
    {

        try
        {
            // The id is a long, so concatenation yields a plain numeric clause such as _ID=5.
            String where = NotificationDBHelper.COLUMN_ID + "=" + id;
            db.delete(NotificationDBHelper.TABLE_NAME, where, null);
        }
        catch (Exception e)
        {
            Log.d(DEBUG_TAG, "Delete Exception: " + e.getMessage());
        }
    }

    public void UpdateImagePath(long idMessage, String imagePath)
    {
        try
        {

            // ID_MESSAGE is not unique in the table definition, so every row sharing this message
            // id gets the new path.
            String where = NotificationDBHelper.COLUMN_ID_MESSAGE
                    + "=" + idMessage;

            // The image path is bound as an argument instead of being quoted into the SQL
            String updQuery = "UPDATE " + NotificationDBHelper.TABLE_NAME + " SET "
                    + NotificationDBHelper.COLUMN_IMAGE_PATH + "=?";

            updQuery = updQuery + " WHERE " + where;

            db.execSQL(updQuery, new Object[]{imagePath});

        }
        catch (Exception e)
        {
            Log.d(DEBUG_TAG,"UpdateImagePath Exception: " + e.getMessage());
        }

    };

    /**
     * Returns a fresh NotificationData when no row matches or the query fails. Its id then stays
     * 0, which no row inserted by Create has, so callers can test getId() to tell a miss from a
     * hit.
     */
    public NotificationData LoadByMessageId(long idMessage)
    {

        NotificationData item = new NotificationData();

        Cursor dataCursor = null;

        try
        {
            String sql = "SELECT * ";

            sql += " FROM " + NotificationDBHelper.TABLE_NAME;
            sql += " WHERE " + NotificationDBHelper.COLUMN_ID_MESSAGE + "=" + idMessage;

            // SELECT * returns all table columns, and the values below are still read by name.
            dataCursor = db.rawQuery(
                    sql,
                    null);

            int TotalRecords = dataCursor.getCount();

            // Only the first matching row is read, even if several rows share this message id.
            if (TotalRecords > 0)
            {
                // Move to the first matching row
                dataCursor.moveToNext();

                item.setId(dataCursor.getLong(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_ID)));
                item.setMessageId(dataCursor.getLong(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_ID_MESSAGE)));

                item.setNewsId(dataCursor.getLong(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_ID_NEWS)));

                item.setTitle(dataCursor.getString(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_TITLE)));
                item.setBody(dataCursor.getString(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_BODY)));
                item.setNewsBody(dataCursor.getString(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_NEWS_BODY)));

                item.setCategory(dataCursor.getString(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_CATEGORY)));
                item.setSubCategory(dataCursor.getString(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_SUB_CATEGORY)));

                item.setImageUrl(dataCursor.getString(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_IMAGE_URL)));
                item.setImagePath(dataCursor.getString(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_IMAGE_PATH)));

                item.setPublishedDate(dataCursor.getString(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_DATE_PUBLISHED)));
                item.setOpened(dataCursor.getLong(dataCursor.getColumnIndex(NotificationDBHelper.COLUMN_OPENED)));

            }
            else
            {
                // Thrown only to reach the shared catch, which logs the miss; the empty item is
                // still returned.
                throw new Exception("Could not load data for ID: " + idMessage);
            }

        } catch (Exception e) {
            Log.d(DEBUG_TAG, "LoadByMessageId Exception: " + e.getMessage());
        } finally {
            if (dataCursor != null) {
                dataCursor.close();
            }
        }

        return item;

    };

}
