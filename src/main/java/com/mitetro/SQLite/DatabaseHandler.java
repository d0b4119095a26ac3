/*
 * Keeps the app's chat data and settings in a local SQLite database through Android's
 * SQLiteOpenHelper. It holds three tables: message items keyed by id, one header row per receiver,
 * sender and garage conversation, and named global variables whose extra data is JSON text. Most
 * methods get the database from the helper, run one query or write, and close it in a finally
 * block, so no call relies on a connection another call left open. The add methods try an insert
 * first and, when it throws, as on an existing key, update the stored row instead. Reads copy
 * cursor columns by position into the bean classes, and the two regional lookups use the account
 * location in app preferences to pick a value out of a global variable's JSON.
 */
package com.mitetro.SQLite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.AccountInfo;
import com.mitetro.Beans.Garages;
import com.mitetro.Beans.GlobalVariables;
import com.mitetro.Beans.MessageHeader;
import com.mitetro.Beans.MessageItem;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond what SQLiteOpenHelper keeps; the column name constants below
 * are shared by the table definitions and by every query, so renaming one changes the schema and
 * the queries together.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "fleck.db";

    // Table names
    private static final String MESSAGE_HEADER = "MessageHeader";

    private static final String MESSAGE_ITEM = "MessageItem";

    private static final String GLOBAL_VARIABLE = "GlobalVariables";


    /**
     * Columns of the MessageItem table; id is its only key, and a duplicate id is what makes
     * addMessageItem's insert fail over to an update.
     */
    private static final String MESSAGE_ITEM_ID = "id";
    private static final String MESSAGE_ITEM_SENDER = "sender";
    private static final String MESSAGE_ITEM_GARAGE = "garage";
    private static final String MESSAGE_ITEM_TEXT = "text";
    private static final String MESSAGE_ITEM_RECEIVER = "receiver";
    private static final String MESSAGE_ITEM_CREATED = "created";
    private static final String MESSAGE_ITEM_CREATED_TIMESTAMP = "created_timestamp";
    private static final String MESSAGE_ITEM_STATUS = "status";
    private static final String MESSAGE_ITEM_HEADER_ID = "message_header_id";



    /**
     * Columns of the MessageHeader table; receiver, sender and garage together form the key, so
     * every lookup, update and delete of a single header needs all three.
     */
    private static final String MESSAGE_HEADER_SENDER = "sender";
    private static final String MESSAGE_HEADER_SENDER_NAME = "sender_name";
    private static final String MESSAGE_HEADER_SENDER_IMAGE = "sender_image";
    private static final String MESSAGE_HEADER_RECEIVER = "receiver";
    private static final String MESSAGE_HEADER_RECEIVER_NAME = "receiver_name";
    private static final String MESSAGE_HEADER_RECEIVER_IMAGE = "receiver_image";
    private static final String MESSAGE_HEADER_GARAGE = "garage";
    private static final String MESSAGE_HEADER_GARAGE_NAME = "garage_name";
    private static final String MESSAGE_HEADER_GARAGE_IMAGE= "garage_image";
    private static final String MESSAGE_HEADER_IMAGE = "image";
    private static final String MESSAGE_HEADER_LAST_MESSAGE = "last_message";
    private static final String MESSAGE_HEADER_LAST_MESSAGE_TIMESTAMP = "last_message_timestamp";
    private static final String MESSAGE_HEADER_STATUS = "status";

    /**
     * Columns of the GlobalVariables table; only id is a key, so several rows can share a name and
     * lookups by name take whichever row the cursor returns first.
     */
    private static final String GLOBAL_VARIABLE_ID = "id";
    private static final String GLOBAL_VARIABLE_NAME = "name";
    private static final String GLOBAL_VARIABLE_EXTRA_DATA = "extra_data";
    private static final String GLOBAL_VARIABLE_VALUE = "value";
    private static final String GLOBAL_VARIABLE_DESCRIPTION = "description";


    /**
     * The null factory gives the default cursor factory; the helper only opens or creates fleck.db
     * when a method first asks it for a database.
     */
    public DatabaseHandler(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The header table has no single id column; the composite key on receiver, sender and
        // garage makes a second insert for the same conversation throw, which addMessageHeader
        // relies on.
        String CREATE_MESSAGE_HEADER_TABLE = "CREATE TABLE IF NOT EXISTS " + MESSAGE_HEADER + "("
                + MESSAGE_HEADER_RECEIVER + " TEXT,"
                + MESSAGE_HEADER_RECEIVER_NAME + " TEXT,"
                + MESSAGE_HEADER_RECEIVER_IMAGE + " TEXT,"
                + MESSAGE_HEADER_SENDER + " TEXT,"
                + MESSAGE_HEADER_SENDER_NAME + " TEXT,"
                + MESSAGE_HEADER_SENDER_IMAGE + " TEXT,"
                + MESSAGE_HEADER_GARAGE + " TEXT,"
                + MESSAGE_HEADER_GARAGE_NAME + " TEXT,"
                + MESSAGE_HEADER_GARAGE_IMAGE + " TEXT,"
                + MESSAGE_HEADER_IMAGE + " TEXT,"
                + MESSAGE_HEADER_LAST_MESSAGE + " DATE,"
                + MESSAGE_HEADER_LAST_MESSAGE_TIMESTAMP + " INTEGER,"
                + MESSAGE_HEADER_STATUS + " TEXT, PRIMARY KEY (" +MESSAGE_HEADER_RECEIVER+", "+MESSAGE_HEADER_SENDER+", "+MESSAGE_HEADER_GARAGE+" )" +")";

        db.execSQL(CREATE_MESSAGE_HEADER_TABLE);

        // The id is declared TEXT, so ids are compared as text and a duplicate id makes
        // insertOrThrow fail.
        String CREATE_MESSAGE_ITEM_TABLE = "CREATE TABLE IF NOT EXISTS " + MESSAGE_ITEM + "("
                + MESSAGE_ITEM_ID + " TEXT PRIMARY KEY,"
                + MESSAGE_ITEM_SENDER + " TEXT,"
                + MESSAGE_ITEM_GARAGE + " TEXT,"
                + MESSAGE_ITEM_TEXT + " TEXT,"
                + MESSAGE_ITEM_RECEIVER + " TEXT,"
                + MESSAGE_ITEM_CREATED + " DATE,"
                + MESSAGE_ITEM_CREATED_TIMESTAMP + " INTEGER,"
                + MESSAGE_ITEM_HEADER_ID + " TEXT,"
                + MESSAGE_ITEM_STATUS + " TEXT )";

        db.execSQL(CREATE_MESSAGE_ITEM_TABLE);

        // Keyed by id alone; the name column can repeat, which is why updates and deletes by name
        // can touch more than one row.
        String CREATE_GLOBAL_VARIABLE_TABLE = "CREATE TABLE IF NOT EXISTS " + GLOBAL_VARIABLE + "("
                + GLOBAL_VARIABLE_ID + " TEXT,"
                + GLOBAL_VARIABLE_NAME + " TEXT,"
                + GLOBAL_VARIABLE_EXTRA_DATA + " TEXT,"
                + GLOBAL_VARIABLE_VALUE + " TEXT,"
                + GLOBAL_VARIABLE_DESCRIPTION + " TEXT, PRIMARY KEY (" +GLOBAL_VARIABLE_ID+")" +")";

        db.execSQL(CREATE_GLOBAL_VARIABLE_TABLE);


    }

    /**
     * Getting the writable database runs onCreate first when the file does not exist yet; the IF
     * NOT EXISTS clauses then make both statements do nothing for tables already present. Its
     * column lists differ from onCreate's, with fewer header columns and INTEGER types for the
     * item id, header id and status, and it creates no GlobalVariables table.
     */
    public void createTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        String CREATE_MESSAGE_HEADER_TABLE = "CREATE TABLE IF NOT EXISTS " + MESSAGE_HEADER + "("
                + MESSAGE_HEADER_RECEIVER + " TEXT,"
                + MESSAGE_HEADER_SENDER + " TEXT,"
                + MESSAGE_HEADER_RECEIVER_NAME + " TEXT,"
                + MESSAGE_HEADER_GARAGE + " TEXT,"
                + MESSAGE_HEADER_GARAGE_NAME + " TEXT,"
                + MESSAGE_HEADER_IMAGE + " TEXT,"
                + MESSAGE_HEADER_LAST_MESSAGE + " DATE,"
                + MESSAGE_HEADER_LAST_MESSAGE_TIMESTAMP + " INTEGER,"
                + MESSAGE_HEADER_STATUS + " INTEGER, PRIMARY KEY (" +MESSAGE_HEADER_RECEIVER+", "+MESSAGE_HEADER_SENDER+", "+MESSAGE_HEADER_GARAGE+" )" +")";

        db.execSQL(CREATE_MESSAGE_HEADER_TABLE);

        String CREATE_MESSAGE_ITEM_TABLE = "CREATE TABLE IF NOT EXISTS " + MESSAGE_ITEM + "("
                + MESSAGE_ITEM_ID + " INTEGER PRIMARY KEY,"
                + MESSAGE_ITEM_SENDER + " TEXT,"
                + MESSAGE_ITEM_GARAGE + " TEXT,"
                + MESSAGE_ITEM_TEXT + " TEXT,"
                + MESSAGE_ITEM_RECEIVER + " TEXT,"
                + MESSAGE_ITEM_CREATED + " DATE,"
                + MESSAGE_ITEM_CREATED_TIMESTAMP + " INTEGER,"
                + MESSAGE_ITEM_HEADER_ID + " INTEGER,"
                + MESSAGE_ITEM_STATUS + " INTEGER )";

        db.execSQL(CREATE_MESSAGE_ITEM_TABLE);

    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_HEADER);
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_ITEM);
        // Together with the two drops above, every table and all its rows are discarded before
        // onCreate rebuilds them, so raising the database version clears all stored messages,
        // headers and variables.
        db.execSQL("DROP TABLE IF EXISTS " + GLOBAL_VARIABLE);
        // Create tables again
        onCreate(db);

    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Inserts a message item, or updates it if the id already exists
    public String addMessageItem(MessageItem messageItem) {
        // Falling back to an update on any exception makes this an upsert keyed by id; the return
        // value tells the caller which branch ran: the item's id after an insert, an empty string
        // after the update.
        SQLiteDatabase db = this.getWritableDatabase();

        String id = messageItem.getId();
        try {
            ContentValues values = new ContentValues();
            values.put(MESSAGE_ITEM_ID , messageItem.getId());
            values.put(MESSAGE_ITEM_SENDER, messageItem.getSender());
            values.put(MESSAGE_ITEM_GARAGE , messageItem.getGarage());
            values.put(MESSAGE_ITEM_TEXT , messageItem.getText());
            values.put(MESSAGE_ITEM_RECEIVER, messageItem.getReceiver());
            values.put(MESSAGE_ITEM_CREATED , messageItem.getCreated());
            values.put(MESSAGE_ITEM_CREATED_TIMESTAMP , messageItem.getCreated_timestamp());
            values.put(MESSAGE_ITEM_STATUS , messageItem.getStatus());
            values.put(MESSAGE_ITEM_HEADER_ID , messageItem.getMessage_header_id());

            // Inserting Row
            db.insertOrThrow(MESSAGE_ITEM, null, values);

        }
        catch (Exception e){
            // Cleared so the caller can tell the row already existed. The id column is left out of
            // these values because it serves as the match key in the WHERE clause below.
            id = "";
            ContentValues values = new ContentValues();
            values.put(MESSAGE_ITEM_SENDER, messageItem.getSender());
            values.put(MESSAGE_ITEM_GARAGE , messageItem.getGarage());
            values.put(MESSAGE_ITEM_TEXT , messageItem.getText());
            values.put(MESSAGE_ITEM_RECEIVER, messageItem.getReceiver());
            values.put(MESSAGE_ITEM_CREATED , messageItem.getCreated());
            values.put(MESSAGE_ITEM_CREATED_TIMESTAMP , messageItem.getCreated_timestamp());
            values.put(MESSAGE_ITEM_STATUS , messageItem.getStatus());
            values.put(MESSAGE_ITEM_HEADER_ID , messageItem.getMessage_header_id());
            // This update has no handler of its own; if it throws too, the exception leaves the
            // method after the finally block has closed the database.
            db.update(MESSAGE_ITEM, values,
                    MESSAGE_ITEM_ID + " = ?",
                    new String[]{String.valueOf(messageItem.getId())});

        }finally {
            // Runs after both the insert and the update branch.
            db.close(); // Closing database connection
        }

        return id;
    }

    // Getting single message item
    public MessageItem getMessageItemById(String id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            // String.valueOf turns a null id into the text "null", so a null argument only matches
            // a row whose id is that text.
            cursor = db.query(MESSAGE_ITEM, new String[]{MESSAGE_ITEM_ID, MESSAGE_ITEM_SENDER, MESSAGE_ITEM_GARAGE, MESSAGE_ITEM_TEXT,
                            MESSAGE_ITEM_RECEIVER, MESSAGE_ITEM_CREATED, MESSAGE_ITEM_CREATED_TIMESTAMP, MESSAGE_ITEM_STATUS, MESSAGE_ITEM_HEADER_ID}, MESSAGE_ITEM_ID + "=?",
                    new String[]{String.valueOf(id)}, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                MessageItem messageItem = new MessageItem();
                // Indexes 0 to 8 follow the projection order above, not the order of the table
                // definition, so changing either list means changing the other.
                messageItem.setId(cursor.getString(0));
                messageItem.setSender(cursor.getString(1));
                messageItem.setGarage(cursor.getString(2));
                messageItem.setText(cursor.getString(3));
                messageItem.setReceiver(cursor.getString(4));
                messageItem.setCreated(cursor.getString(5));
                messageItem.setCreated_timestamp(cursor.getString(6));
                messageItem.setStatus(cursor.getString(7));
                messageItem.setMessage_header_id(cursor.getString(8));

                return messageItem;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(cursor != null) cursor.close();
            db.close();
        }
        // Reached when no row has the id or the query threw; callers get null in both cases.
        return null;
    }

    public String getLastMessageDate(String user_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Only rows where the user is the receiver are looked at; created_timestamp has INTEGER
        // affinity, so numeric strings stored there compare as numbers and the first row is the
        // newest message, whose created text is returned.
        String selectQuery = " SELECT created FROM MessageItem WHERE receiver=? ORDER BY created_timestamp DESC ";

        Utils.log("selectQuery: "+selectQuery);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery , new String[]{String.valueOf(user_id)});

            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);

            } else {
                // With no received message, the result is the current local time moved back five
                // days, crossing month and year boundaries as needed, in the day/month/year
                // hour:minute:second pattern; a call at 10:30:00 gives the date five days earlier
                // at 10:30:00.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, -5); //makes the last message for 5 days ago
                SimpleDateFormat mFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                String last_message_date = mFormatter.format(calendar.getTime());
                if(last_message_date == null){
                    last_message_date = "01/01/2000 00:00:00";
                }else if(last_message_date.equals("")){
                    last_message_date = "01/01/2000 00:00:00";
                }

                return last_message_date;
            }

        } catch(Exception e) {
            e.printStackTrace();
            // A query failure yields a fixed fallback date string rather than null.
            return "01/01/2000 00:00:00";
        }finally {
            if(cursor != null) cursor.close();
            // The finally block runs after the return value has been taken from the cursor, so
            // closing here does not affect the result.
            db.close();
        }
    }

    public String getGarageName(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Several headers can share one garage; the first row the cursor returns supplies the
        // name, and an empty string stands for both no match and an error.
        String selectQuery = " SELECT garage_name FROM MessageHeader WHERE garage=?" ;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(selectQuery , new String[]{String.valueOf(id)});

            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);

            } else {
                return "";

            }

        } catch(Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor != null) cursor.close();
            db.close();
        }
        return "";
    }

    public String getReceiverName(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Same lookup as getGarageName but by receiver: the first matching header's receiver_name,
        // or an empty string when none matches or the query fails.
        String selectQuery = " SELECT receiver_name FROM MessageHeader WHERE receiver=?" ;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(selectQuery , new String[]{String.valueOf(id)});

            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);

            } else {
                return "";

            }

        } catch(Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor != null) cursor.close();
            db.close();
        }
        return "";
    }

    // Getting all messages of a conversation and marking its header as read
    public ArrayList getAllMessageItem(String sender, String garage, String receiver) {
        // The raw list holds MessageItem objects; it comes back empty when nothing matches or the
        // query throws.
        ArrayList listaMessageItem = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT "+MESSAGE_ITEM_ID+","+MESSAGE_ITEM_SENDER+","+MESSAGE_ITEM_GARAGE+","+MESSAGE_ITEM_TEXT
                +","+MESSAGE_ITEM_RECEIVER+","+MESSAGE_ITEM_CREATED+","+MESSAGE_ITEM_CREATED_TIMESTAMP
                +","+MESSAGE_ITEM_STATUS+","+MESSAGE_ITEM_HEADER_ID+" FROM " + MESSAGE_ITEM +
                " WHERE "+MESSAGE_ITEM_GARAGE+"=? AND ( ("+MESSAGE_ITEM_SENDER+
                "=? AND "+MESSAGE_ITEM_RECEIVER+"= ? ) OR  ("+MESSAGE_ITEM_SENDER+
                "=? AND "+MESSAGE_ITEM_RECEIVER+"= ? )) ORDER BY "+MESSAGE_ITEM_CREATED_TIMESTAMP+" ASC ";


        // The writable database is needed because, after reading, the conversation's header is
        // marked as read.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Arguments bind in placeholder order: garage, then sender and receiver for messages
            // the sender wrote, then receiver and sender for the replies. With sender A, receiver
            // B and garage G, the list holds both A-to-B and B-to-A items for G, oldest
            // created_timestamp first.
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(garage), String.valueOf(sender),
                    String.valueOf(receiver), String.valueOf(receiver), String.valueOf(sender)});
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                // Indexes 0 to 8 follow the SELECT list built above.
                do {
                    MessageItem messageItem = new MessageItem();
                    messageItem.setId(cursor.getString(0));
                    messageItem.setSender(cursor.getString(1));
                    messageItem.setGarage(cursor.getString(2));
                    messageItem.setText(cursor.getString(3));
                    messageItem.setReceiver(cursor.getString(4));
                    messageItem.setCreated(cursor.getString(5));
                    messageItem.setCreated_timestamp(cursor.getString(6));
                    messageItem.setStatus(cursor.getString(7));
                    messageItem.setMessage_header_id(cursor.getString(8));
                    listaMessageItem.add(messageItem);
                } while (cursor.moveToNext());
            }
            cursor.close();

            // MESSAGE_ITEM_STATUS and the header's status column share the name status, so this
            // writes the header's status. Only the header whose receiver, sender and garage equal
            // the arguments in that order becomes READ; one stored with sender and receiver
            // swapped is left as it was.
            ContentValues values = new ContentValues();
            values.put(MESSAGE_ITEM_STATUS , "READ");
            db.update(MESSAGE_HEADER, values,
                    MESSAGE_HEADER_RECEIVER + " = ? AND " +
                            MESSAGE_HEADER_SENDER + " = ? AND " +
                            MESSAGE_HEADER_GARAGE+"=? ",
                    new String[]{receiver, sender, garage });
        }
        catch (Exception e){
            e.printStackTrace();
        }finally {
            db.close();
        }

        // On an exception the items read so far are still returned and the header may not have
        // been marked.
        return listaMessageItem;
    }

    // Updating single message item with its non-empty fields
    public void updateMessageItem(MessageItem messageItem) {
        // The item's id is only the match key and is never written; an id that matches no row
        // changes nothing.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {

            // Null or empty fields are skipped, so a partly filled MessageItem changes only the
            // columns it carries.
            if(  (messageItem.getSender() != null)  && ( !messageItem.getSender().equals("") ) ) {
                values.put(MESSAGE_ITEM_SENDER, messageItem.getSender());
            }
            if(  (messageItem.getGarage() != null)  && ( !messageItem.getGarage().equals("") ) ) {
                values.put(MESSAGE_ITEM_GARAGE, messageItem.getGarage());
            }
            if(  (messageItem.getText() != null)  && ( !messageItem.getText().equals("") ) ) {
                values.put(MESSAGE_ITEM_TEXT, messageItem.getText());
            }
            if(  (messageItem.getReceiver() != null)  && ( !messageItem.getReceiver().equals("") ) ) {
                values.put(MESSAGE_ITEM_RECEIVER, messageItem.getReceiver());
            }
            if(  (messageItem.getCreated() != null)  && ( !messageItem.getCreated().equals("") ) ) {
                values.put(MESSAGE_ITEM_CREATED, messageItem.getCreated());
            }
            if(  (messageItem.getCreated_timestamp() != null)  && ( !messageItem.getCreated_timestamp().equals("") ) ) {
                values.put(MESSAGE_ITEM_CREATED_TIMESTAMP, messageItem.getCreated_timestamp());
            }
            if(  (messageItem.getStatus() != null)  && ( !messageItem.getStatus().equals("") ) ) {
                values.put(MESSAGE_ITEM_STATUS, messageItem.getStatus());
            }
            if(  (messageItem.getMessage_header_id() != null)  && ( !messageItem.getMessage_header_id().equals("") ) ) {
                values.put(MESSAGE_ITEM_HEADER_ID, messageItem.getMessage_header_id());
            }

            // If every field was skipped the ContentValues is empty, SQLiteDatabase.update throws
            // IllegalArgumentException, and the catch below only prints it.
            db.update(MESSAGE_ITEM, values,
                    MESSAGE_ITEM_ID + " = ?",
                    new String[]{String.valueOf(messageItem.getId())});
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.close();
        }


    }

    /**
     * Finds the row whose id equals tmp_id and refreshes its created text, timestamp and status
     * from messageItem; messageItem's own id is not read.
     */
    public void updateMessageItemSent(MessageItem messageItem, String tmp_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {

            if(  (messageItem.getCreated() != null)  && ( !messageItem.getCreated().equals("") ) ) {
                values.put(MESSAGE_ITEM_CREATED, messageItem.getCreated());
            }
            if(  (messageItem.getCreated_timestamp() != null)  && ( !messageItem.getCreated_timestamp().equals("") ) ) {
                values.put(MESSAGE_ITEM_CREATED_TIMESTAMP, messageItem.getCreated_timestamp());
            }
            if(  (messageItem.getStatus() != null)  && ( !messageItem.getStatus().equals("") ) ) {
                values.put(MESSAGE_ITEM_STATUS, messageItem.getStatus());
            }
            // Only a non-empty tmp_id is written to the id column, and it is the same value used
            // to find the row below.
            if(  (tmp_id != null)  && ( !tmp_id.equals("") ) ) {
                values.put(MESSAGE_ITEM_ID, tmp_id);
            }

            // String.valueOf turns a null tmp_id into the text "null", so that case only matches a
            // row stored with that id.
            db.update(MESSAGE_ITEM, values,
                    MESSAGE_ITEM_ID + " = ?",
                    new String[]{String.valueOf(tmp_id)});
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.close();
        }
    }

    public void deleteMessageItemById(MessageItem messageItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        try{
            // Deleting an id that is not stored removes nothing and raises no error.
            db.delete(MESSAGE_ITEM, MESSAGE_ITEM_ID + " = ?",
                    new String[]{String.valueOf(messageItem.getId())});
            db.close();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.close();
        }
    }

    // Getting message items count
    public int rowCountMessageItem() {
        // The count comes from getCount on a SELECT *, which makes the cursor step over every row;
        // it stays 0 when the query throws.
        String countQuery = "SELECT  * FROM " + MESSAGE_ITEM;
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        try {
            Cursor cursor = db.rawQuery(countQuery, null);
            count = cursor.getCount();
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.close();
        }
        return count;
    }


    // Inserts a message header, or updates its non-empty fields if it already exists
    public void addMessageHeader(MessageHeader messageHeader) {
        // The insert carries every column, nulls included; the update branch below is more
        // selective about what it overwrites.
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(MESSAGE_HEADER_RECEIVER, messageHeader.getReceiver());
            values.put(MESSAGE_HEADER_RECEIVER_NAME, messageHeader.getReceiver_name());
            values.put(MESSAGE_HEADER_RECEIVER_IMAGE, messageHeader.getReceiver_image());
            values.put(MESSAGE_HEADER_SENDER, messageHeader.getSender());
            values.put(MESSAGE_HEADER_SENDER_NAME, messageHeader.getSender_name());
            values.put(MESSAGE_HEADER_SENDER_IMAGE, messageHeader.getSender_image());

            values.put(MESSAGE_HEADER_GARAGE, messageHeader.getGarage());
            values.put(MESSAGE_HEADER_GARAGE_NAME, messageHeader.getGarage_name());
            values.put(MESSAGE_HEADER_GARAGE_IMAGE, messageHeader.getGarage_image());
            values.put(MESSAGE_HEADER_LAST_MESSAGE, messageHeader.getLast_message());
            values.put(MESSAGE_HEADER_LAST_MESSAGE_TIMESTAMP, messageHeader.getLast_message_timestamp());
            values.put(MESSAGE_HEADER_STATUS, messageHeader.getStatus());
            // The image column is set only on this insert path; the update branch never writes it,
            // so an existing header keeps its stored image.
            values.put(MESSAGE_HEADER_IMAGE, messageHeader.getImage());

            // Inserting Row
            db.insertOrThrow(MESSAGE_HEADER, null, values);
        }
        catch (Exception e){
            // Reached when the insert throws, as when a header with the same receiver, sender and
            // garage already exists.
            ContentValues values = new ContentValues();

            // Fields are checked after trim, so a value of only spaces counts as missing here and
            // the stored value is kept; updateMessageHeader does not trim.
            if( (messageHeader.getReceiver_name() != null) && ( !messageHeader.getReceiver_name().trim().equals("") ) ){
                values.put(MESSAGE_HEADER_RECEIVER_NAME, messageHeader.getReceiver_name());
            }
            if( (messageHeader.getReceiver_image() != null) && ( !messageHeader.getReceiver_image().trim().equals("") ) ){
                values.put(MESSAGE_HEADER_RECEIVER_IMAGE, messageHeader.getReceiver_image());
            }
            if( (messageHeader.getSender_name() != null) && ( !messageHeader.getSender_name().trim().equals("") ) ){
                values.put(MESSAGE_HEADER_SENDER_NAME, messageHeader.getSender_name());
            }

            if( (messageHeader.getSender_image() != null) && ( !messageHeader.getSender_image().trim().equals("") ) ){
                values.put(MESSAGE_HEADER_SENDER_IMAGE, messageHeader.getSender_image());
            }
            if( (messageHeader.getGarage_name() != null) && ( !messageHeader.getGarage_name().trim().equals("") ) ){
                values.put(MESSAGE_HEADER_GARAGE_NAME, messageHeader.getGarage_name());
            }
            if( (messageHeader.getGarage_image() != null) && ( !messageHeader.getGarage_image().trim().equals("") ) ){
                values.put(MESSAGE_HEADER_GARAGE_IMAGE, messageHeader.getGarage_image());
            }
            if( (messageHeader.getLast_message() != null) && ( !messageHeader.getLast_message().trim().equals("") ) ){
                values.put(MESSAGE_HEADER_LAST_MESSAGE, messageHeader.getLast_message());
            }
            if( (messageHeader.getLast_message_timestamp() != null) && ( !messageHeader.getLast_message_timestamp().trim().equals("") ) ){

                values.put(MESSAGE_HEADER_LAST_MESSAGE_TIMESTAMP, messageHeader.getLast_message_timestamp());
            }
            if( (messageHeader.getStatus() != null) && ( !messageHeader.getStatus().trim().equals("") ) ){
                values.put(MESSAGE_HEADER_STATUS, messageHeader.getStatus());
            }
            // Receiver, sender and garage are the match key and so never change; String.valueOf
            // turns a null key part into the text "null". This update has no handler: if it
            // throws, for example because every optional field was blank and ContentValues is
            // empty, the exception leaves the method after finally closes the database.
            db.update(MESSAGE_HEADER, values,
                    MESSAGE_HEADER_RECEIVER + " = ? AND " +
                            MESSAGE_HEADER_SENDER + " = ? AND " +
                            MESSAGE_HEADER_GARAGE+"=? ",
                    new String[]{String.valueOf(messageHeader.getReceiver()), String.valueOf(messageHeader.getSender()), String.valueOf(messageHeader.getGarage()) });
        }finally {
            db.close(); // Closing database connection
        }



        return;
    }

    public void updateMessageHeaderGarages(Garages garage) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            // The garage's address becomes garage_name for every header of that garage id.
            values.put(MESSAGE_HEADER_GARAGE_NAME, garage.getAddress());
            // The image is replaced only when the garage has at least one image, using the small
            // variant of the first one; otherwise the stored image stays.
            if(garage.getImages() != null && garage.getImages().length>0){
                values.put(MESSAGE_HEADER_GARAGE_IMAGE, garage.getImages()[0].getSmall());
            }
            // Failures in this update are swallowed by the empty catch, so callers get no sign
            // that nothing changed.
            db.update(MESSAGE_HEADER, values ,
                    MESSAGE_HEADER_GARAGE+" = ? ",
                    new String[]{String.valueOf(garage.getId())});
        }
        catch (Exception e){

        }finally {
            db.close(); // Closing database connection
        }

        return;
    }


    // Updates the user's name and image wherever they appear as receiver or sender
    public void updateMessageHeaderUser(AccountInfo accountInfo) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            // The display name is first and last name joined by one space; string concatenation
            // turns a null part into the text "null".
            values.put(MESSAGE_HEADER_RECEIVER_NAME, accountInfo.getFirst_name() + " " +accountInfo.getLast_name());
            if(accountInfo.getImages() != null && accountInfo.getImages().length>0){
                values.put(MESSAGE_HEADER_RECEIVER_IMAGE, accountInfo.getImages()[0].getSmall());
            }
            // Two updates are needed because the same user can be the receiver in some headers and
            // the sender in others; each sits in its own try, so a failure here does not stop the
            // sender update below.
            db.update(MESSAGE_HEADER, values ,
                    MESSAGE_HEADER_RECEIVER+" = ? ",
                    new String[]{String.valueOf(accountInfo.getId())});
        }
        catch (Exception e){

        }

        // Same name and image as above, written to the sender columns of every header where this
        // user id is the sender.
        try {
            ContentValues values = new ContentValues();
            values.put(MESSAGE_HEADER_SENDER_NAME, accountInfo.getFirst_name() + " " +accountInfo.getLast_name());
            if(accountInfo.getImages() != null && accountInfo.getImages().length>0){
                values.put(MESSAGE_HEADER_SENDER_IMAGE, accountInfo.getImages()[0].getSmall());
            }
            db.update(MESSAGE_HEADER, values ,
                    MESSAGE_HEADER_SENDER+" = ? ",
                    new String[]{String.valueOf(accountInfo.getId())});
        }
        catch (Exception e){

        }finally {
            // Only the second block has a finally, and it runs whether or not either update
            // failed, so the database is closed once for both.
            db.close(); // Closing database connection
        }

        return;
    }

    // Getting single message header
    public MessageHeader getMessageHeaderById(String receiver, String sender, String garage) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            // All three key parts must match, so at most one header is found.
            cursor = db.query(MESSAGE_HEADER, new String[] {
                            MESSAGE_HEADER_SENDER, MESSAGE_HEADER_SENDER_NAME, MESSAGE_HEADER_SENDER_IMAGE, MESSAGE_HEADER_RECEIVER, MESSAGE_HEADER_RECEIVER_NAME,
                            MESSAGE_HEADER_RECEIVER_IMAGE,MESSAGE_HEADER_GARAGE, MESSAGE_HEADER_GARAGE_NAME,
                            MESSAGE_HEADER_GARAGE_IMAGE, MESSAGE_HEADER_LAST_MESSAGE,MESSAGE_HEADER_LAST_MESSAGE_TIMESTAMP,
                            MESSAGE_HEADER_STATUS, MESSAGE_HEADER_IMAGE  },
                    MESSAGE_HEADER_RECEIVER + " = ? AND " +
                            MESSAGE_HEADER_SENDER + " = ? AND " +
                            MESSAGE_HEADER_GARAGE+"=? ",
                    new String[]{String.valueOf(receiver), String.valueOf(sender), String.valueOf(garage) }, null, null, null, null);
            if (cursor != null  && cursor.moveToFirst()) {
                MessageHeader messageHeader  = new MessageHeader();
                // Indexes 0 to 12 follow the projection order above, which starts with the sender
                // columns rather than the receiver columns of the table definition.
                messageHeader.setSender(cursor.getString(0));
                messageHeader.setSender_name(cursor.getString(1));
                messageHeader.setSender_image(cursor.getString(2));
                messageHeader.setReceiver(cursor.getString(3));
                messageHeader.setReceiver_name(cursor.getString(4));
                messageHeader.setReceiver_image(cursor.getString(5));
                messageHeader.setGarage(cursor.getString(6));
                messageHeader.setGarage_name(cursor.getString(7));
                messageHeader.setGarage_image(cursor.getString(8));
                messageHeader.setLast_message(cursor.getString(9));
                messageHeader.setLast_message_timestamp(cursor.getString(10));
                messageHeader.setStatus(cursor.getString(11));
                messageHeader.setImage(cursor.getString(12));
                return messageHeader;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(cursor != null) cursor.close();
            db.close();
        }
        // Reached when no header has this key or the query threw.
        return null;
    }

    // Getting All
    public ArrayList getAllMessageHeader(String user_id) {
        // The raw list holds MessageHeader objects; it is empty when the user has no headers or
        // the query throws.
        ArrayList listaMessageItem = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT "+MESSAGE_HEADER_SENDER+","+MESSAGE_HEADER_SENDER_NAME+
                ","+MESSAGE_HEADER_SENDER_IMAGE+","+MESSAGE_HEADER_RECEIVER+","+MESSAGE_HEADER_RECEIVER_NAME
                +","+MESSAGE_HEADER_RECEIVER_IMAGE+","+MESSAGE_HEADER_GARAGE+","+MESSAGE_HEADER_GARAGE_NAME
                +","+MESSAGE_HEADER_GARAGE_IMAGE+","+MESSAGE_HEADER_LAST_MESSAGE+","+MESSAGE_HEADER_LAST_MESSAGE_TIMESTAMP
                +","+MESSAGE_HEADER_STATUS+","+MESSAGE_HEADER_IMAGE+" FROM " + MESSAGE_HEADER +" " +
                "WHERE " +  MESSAGE_HEADER_SENDER+"=? ORDER BY "+MESSAGE_HEADER_LAST_MESSAGE_TIMESTAMP+" DESC ";

        // Only headers where the user is the sender are listed, newest last_message_timestamp
        // first; the writable database is opened although this method only reads.
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // String.valueOf turns a null user id into the text "null".
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(user_id)});
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    MessageHeader messageHeader = new MessageHeader();
                    // Same column-to-setter mapping as getMessageHeaderById, since the SELECT list
                    // has the same order.
                    messageHeader.setSender(cursor.getString(0));
                    messageHeader.setSender_name(cursor.getString(1));
                    messageHeader.setSender_image(cursor.getString(2));
                    messageHeader.setReceiver(cursor.getString(3));
                    messageHeader.setReceiver_name(cursor.getString(4));
                    messageHeader.setReceiver_image(cursor.getString(5));
                    messageHeader.setGarage(cursor.getString(6));
                    messageHeader.setGarage_name(cursor.getString(7));
                    messageHeader.setGarage_image(cursor.getString(8));
                    messageHeader.setLast_message(cursor.getString(9));
                    messageHeader.setLast_message_timestamp(cursor.getString(10));
                    messageHeader.setStatus(cursor.getString(11));
                    messageHeader.setImage(cursor.getString(12));

                    listaMessageItem.add(messageHeader);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.close();
        }

        return listaMessageItem;
    }

    // Updating single message header with its non-empty fields
    public void updateMessageHeader(MessageHeader messageHeader) {
        // The header is matched by its full receiver, sender and garage key, which this method
        // never changes.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();

            // Null or empty fields are skipped without trimming, so a value of spaces is written;
            // if every field is skipped, update throws on the empty ContentValues and the catch
            // only prints it.
            if( (messageHeader.getImage() != null) && ( !messageHeader.getImage().equals("") ) ){
                values.put(MESSAGE_HEADER_IMAGE, messageHeader.getImage());
            }

            if( (messageHeader.getReceiver_name() != null) && ( !messageHeader.getReceiver_name().equals("") ) ){
                values.put(MESSAGE_HEADER_RECEIVER_NAME, messageHeader.getReceiver_name());
            }
            if( (messageHeader.getReceiver_image() != null) && ( !messageHeader.getReceiver_image().equals("") ) ){
                values.put(MESSAGE_HEADER_RECEIVER_IMAGE, messageHeader.getReceiver_image());
            }
            if( (messageHeader.getGarage_name() != null) && ( !messageHeader.getGarage_name().equals("") ) ){
                values.put(MESSAGE_HEADER_GARAGE_NAME, messageHeader.getGarage_name());
            }
            if( (messageHeader.getGarage_image() != null) && ( !messageHeader.getGarage_image().equals("") ) ){
                values.put(MESSAGE_HEADER_GARAGE_IMAGE, messageHeader.getGarage_image());
            }
            if( (messageHeader.getSender_name() != null) && ( !messageHeader.getSender_name().equals("") ) ){
                values.put(MESSAGE_HEADER_SENDER_NAME, messageHeader.getSender_name());
            }
            if( (messageHeader.getSender_image() != null) && ( !messageHeader.getSender_image().equals("") ) ){
                values.put(MESSAGE_HEADER_SENDER_IMAGE, messageHeader.getSender_image());
            }
            if( (messageHeader.getLast_message() != null) && ( !messageHeader.getLast_message().equals("") ) ){
                values.put(MESSAGE_HEADER_LAST_MESSAGE, messageHeader.getLast_message());
            }
            if( (messageHeader.getLast_message_timestamp() != null) && ( !messageHeader.getLast_message_timestamp().equals("") ) ){
                values.put(MESSAGE_HEADER_LAST_MESSAGE_TIMESTAMP, messageHeader.getLast_message_timestamp());
            }
            if( (messageHeader.getStatus() != null) && ( !messageHeader.getStatus().equals("") ) ){
                values.put(MESSAGE_HEADER_STATUS, messageHeader.getStatus());
            }
            db.update(MESSAGE_HEADER, values,
                    MESSAGE_HEADER_RECEIVER + " = ? AND " +
                            MESSAGE_HEADER_SENDER + " = ? AND " +
                            MESSAGE_HEADER_GARAGE+"=? ",
                    new String[]{String.valueOf(messageHeader.getReceiver()), String.valueOf(messageHeader.getSender()), String.valueOf(messageHeader.getGarage()) });
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.close();
        }
    }

    // Marks every message header as read
    public void setReadAllMessageItem() {
        SQLiteDatabase db = this.getWritableDatabase();

        try {

            ContentValues values = new ContentValues();

            // MESSAGE_ITEM_STATUS is the text status, which is also the header's status column
            // name.
            values.put(MESSAGE_ITEM_STATUS, "READ");

            // An empty where clause makes SQLiteDatabase.update leave out WHERE, so every header
            // row gets status READ; the MessageItem table is not touched.
            db.update(MESSAGE_HEADER, values, "", new String[]{ });
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.close();
        }
    }

    // Deleting single message header
    public void deleteMessageHeaderById(MessageHeader messageHeader) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Only the header row is deleted; the conversation's message items stay in their own
            // table.
            db.delete(MESSAGE_HEADER,
                    MESSAGE_HEADER_RECEIVER + " = ? AND " +
                            MESSAGE_HEADER_SENDER + " = ? AND " +
                            MESSAGE_HEADER_GARAGE+"=? "
                    ,
                    new String[]{String.valueOf(messageHeader.getReceiver()), String.valueOf(messageHeader.getSender()), String.valueOf(messageHeader.getGarage()) });
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.close();
        }
    }


    // Getting message headers count
    public int rowCountMessageHeader() {
        // Counts by stepping a SELECT * cursor over every header; 0 when the query fails.
        String countQuery = "SELECT  * FROM " + MESSAGE_HEADER;
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        try {
            Cursor cursor = db.rawQuery(countQuery, null);
            count = cursor.getCount();
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.close();
        }

        return count;
    }

    // Getting count of message headers with status NEW
    public int rowCountNewMessageHeader() {
        // Both handles start as null so the finally block can tell whether opening the database or
        // running the query got that far.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int count = 0;
        try {
            // Opening inside try means a failure to open is logged and the method still returns 0.
            db= this.getReadableDatabase();
            // Only rows whose status is exactly NEW are counted; READ or any other value,
            // including NULL, is left out.
            String countQuery = "SELECT  * FROM " + MESSAGE_HEADER +" WHERE "+MESSAGE_HEADER_STATUS+"= 'NEW'";

            cursor = db.rawQuery(countQuery, null);
            count = cursor.getCount();

        } catch(Exception re) {
            Utils.log("Error - DatabaseHandler - rowCountNewMessageHeader");
            re.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
            if(db!= null){
                db.close();
            }
        }
        return count;
    }

    // Inserts a global variable, or updates it by name if the insert fails
    public String addGlobalVariable(GlobalVariables globalVariable) {
        // The database is opened before the values are built, so a failure while building them
        // happens with it already open.
        SQLiteDatabase db = this.getWritableDatabase();

        String id = globalVariable.getId();
        ContentValues values = new ContentValues();
        values.put(GLOBAL_VARIABLE_ID , globalVariable.getId());
        values.put(GLOBAL_VARIABLE_NAME, globalVariable.getName());
        // getExtra_data() must be non-null, since toString is called on it here, before the insert
        // is tried.
        values.put(GLOBAL_VARIABLE_EXTRA_DATA , globalVariable.getExtra_data().toString());
        values.put(GLOBAL_VARIABLE_VALUE , globalVariable.getValue());
        values.put(GLOBAL_VARIABLE_DESCRIPTION , globalVariable.getDescription());

        try {

            // Inserting Row
            db.insertOrThrow(GLOBAL_VARIABLE, null, values);

        }catch (Exception e){
            // The id put above is still in these values, so the update also writes this id onto
            // the rows matched by name; the puts here set the same values again.
            values.put(GLOBAL_VARIABLE_NAME, globalVariable.getName());
            values.put(GLOBAL_VARIABLE_EXTRA_DATA , globalVariable.getExtra_data().toString());
            values.put(GLOBAL_VARIABLE_VALUE , globalVariable.getValue());
            values.put(GLOBAL_VARIABLE_DESCRIPTION , globalVariable.getDescription());

            // The returned id becomes name: followed by the number of rows updated, for example
            // name:1 for one row with that name or name:0 when none has it, so callers can tell
            // this path from an insert, which returns the plain id. If the update itself throws,
            // as when the id is held by a row with another name, the exception leaves the method
            // after finally closes the database.
            id = "name:"+(db.update(GLOBAL_VARIABLE, values,
                    GLOBAL_VARIABLE_NAME + " = ?",
                    new String[]{String.valueOf(globalVariable.getName())}));

        }finally {
            db.close(); // Closing database connection
        }

        return id;
    }

    public GlobalVariables getGlobalVariableByName(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Names are not unique, so with several matching rows the first one the cursor returns
            // is used.
            cursor = db.query(GLOBAL_VARIABLE, new String[]{GLOBAL_VARIABLE_ID, GLOBAL_VARIABLE_NAME, GLOBAL_VARIABLE_EXTRA_DATA,
                            GLOBAL_VARIABLE_VALUE,GLOBAL_VARIABLE_DESCRIPTION},  GLOBAL_VARIABLE_NAME + "=?",
                    new String[]{String.valueOf(name)}, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                GlobalVariables globalVariables = new GlobalVariables();
                try {
                    globalVariables.setId(cursor.getString(0));
                    globalVariables.setName(cursor.getString(1));
                    globalVariables.setValue(cursor.getString(3));
                    globalVariables.setDescription(cursor.getString(4));
                    // Extra data is set last so that id, name, value and description are already
                    // filled in if this step throws; the partly filled object is still returned.
                    globalVariables.setExtra_data(cursor.getString(2));
                }catch (Exception e){
                    Utils.log("DBH_GlobalVariable - getGlobalVariableByName - Error al parsear un JSONObject");
                }
                return globalVariables;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(cursor != null) cursor.close();
            db.close();
        }

        // Null means no row with this name exists or the query failed; the regional lookups below
        // depend on this when the variable is missing.
        return null;
    }

    public boolean isGlobalVariable()
    {
        boolean existe = false;
        // Select countQuery
        SQLiteDatabase db = this.getReadableDatabase();
        // COUNT(*) returns one row even for an empty table, so the result depends on the counted
        // value, not on whether a row came back.
        String selectQuery = "SELECT COUNT(*) FROM " + GLOBAL_VARIABLE;
        try {

            Cursor cursor = db.rawQuery(selectQuery, null);
            int count = 0;

            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);

            }
            if(cursor != null) cursor.close();
            // True as soon as the table holds at least one variable of any name.
            if (count > 0) {
                existe = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.close();
        }

        return existe;
    }

    public String getGlobalVariableValueByName(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Stays empty when no row has the name or the query fails; a stored NULL value comes back
        // as null from getString.
        String value = "";
        try {
            // Only the value column is read; with several rows of the same name, the first one the
            // cursor returns wins.
            Cursor cursor = db.query(GLOBAL_VARIABLE, new String[]{GLOBAL_VARIABLE_VALUE },  GLOBAL_VARIABLE_NAME + "=?",
                    new String[]{String.valueOf(name)}, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(0);

            }
            if(cursor != null) cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.close();
        }
        return value;
    }

    public ArrayList getAllGlobalVariables() {
        // The raw list holds GlobalVariables objects, one per row in whatever order the query
        // returns them.
        ArrayList list = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT "+GLOBAL_VARIABLE_ID+","+GLOBAL_VARIABLE_NAME+","+GLOBAL_VARIABLE_EXTRA_DATA+
                ","+GLOBAL_VARIABLE_VALUE+","+GLOBAL_VARIABLE_DESCRIPTION+" FROM " + GLOBAL_VARIABLE;

        // The writable database is opened although this method only reads.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    GlobalVariables globalVariables = new GlobalVariables();
                    try {
                        globalVariables.setId(cursor.getString(0));
                        globalVariables.setName(cursor.getString(1));
                        globalVariables.setValue(cursor.getString(3));
                        globalVariables.setDescription(cursor.getString(4));
                        // Set last, as in getGlobalVariableByName, so a failure here still leaves
                        // the other fields filled.
                        globalVariables.setExtra_data(cursor.getString(2));
                    }catch (Exception e){
                        Utils.log("DBH_GlobalVariable - getGlobalVariableByName - Error al parsear un JSONObject");
                    }

                    // A row whose extra data failed to load is added anyway, without it.
                    list.add(globalVariables);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.close();
        }

        return list;
    }

    public void updateGlobalVariable(GlobalVariables globalVariable) {
        // Rows are matched by id, so unlike the name-based fallback in addGlobalVariable, this can
        // rename a variable.
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();

            // Null or empty fields are skipped; if none remain, update throws on the empty
            // ContentValues and the catch only prints it.
            if( (globalVariable.getDescription() != null) && ( !globalVariable.getDescription().equals("") ) ){
                values.put(GLOBAL_VARIABLE_DESCRIPTION, globalVariable.getDescription());
            }
            // The extra data is written as its string form, the same text addGlobalVariable
            // stores.
            if( (globalVariable.getExtra_data() != null) && ( !globalVariable.getExtra_data().toString().equals("") ) ){
                values.put(GLOBAL_VARIABLE_EXTRA_DATA, globalVariable.getExtra_data().toString());
            }
            if( (globalVariable.getName() != null) && ( !globalVariable.getName().equals("") ) ){
                values.put(GLOBAL_VARIABLE_NAME, globalVariable.getName());
            }
            if( (globalVariable.getValue() != null) && ( !globalVariable.getValue().equals("") ) ){
                values.put(GLOBAL_VARIABLE_VALUE, globalVariable.getValue());
            }

            db.update(GLOBAL_VARIABLE, values,
                    GLOBAL_VARIABLE_ID + " = ?",
                    new String[]{String.valueOf(globalVariable.getId())});
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.close();
        }
    }

    public void deleteGlobalVariableByById(GlobalVariables globalVariable) {
        SQLiteDatabase db = this.getWritableDatabase();
        try{
            // Since id is the table's key, at most one row is removed for a given id.
            db.delete(GLOBAL_VARIABLE, GLOBAL_VARIABLE_ID + " = ?",
                    new String[]{String.valueOf(globalVariable.getId())});
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.close();
        }
    }

    public void deleteGlobalVariableByName(GlobalVariables globalVariable) {
        SQLiteDatabase db = this.getWritableDatabase();
        try{
            // Name is not a key, so every row with this name is removed.
            db.delete(GLOBAL_VARIABLE, GLOBAL_VARIABLE_NAME + " = ?",
                    new String[]{String.valueOf(globalVariable.getName())});
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.close();
        }
    }


    // Getting global variables count
    public int rowCountGlobalVariable() {
        // Counts by stepping a SELECT * cursor over every variable; 0 when the query fails.
        String countQuery = "SELECT  * FROM " + GLOBAL_VARIABLE;
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        try {
            Cursor cursor = db.rawQuery(countQuery, null);
            count = cursor.getCount();
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.close();
        }

        return count;
    }

    // Resolves the regional app config (city, state, country, global fallback) and reads a key, preferring ANDROID over ALL
    public String getAppConfigByName(String var_name){
        // The account's country, state and city come from app preferences and select which branch
        // of the JSON applies.
        Context context = ApplicationFleck.context();
        AppPreferences appPreferences = new AppPreferences(context);

        String country = appPreferences.getString("ACCOUNT_COUNTRY");
        String state = appPreferences.getString("ACCOUNT_STATE");
        String city = appPreferences.getString("ACCOUNT_CITY");

        String regional = "";

        String value = null;

        // If this variable is missing, gvar is null and the next step throws a
        // NullPointerException, which the outer empty catch swallows, leaving regional as an empty
        // string.
        GlobalVariables gvar = getGlobalVariableByName("apps_preferences");
        JSONObject jsonEData;

        try {
            // Extra data that is not valid JSON throws here, outside the fallback chain, so
            // regional stays empty instead of falling back to the plain value.
            jsonEData = new JSONObject(gvar.getExtra_data().toString());
            try{
                // The most specific choice is regional, then country, then state, then city; on
                // Android's org.json getString also returns a nested object as its JSON text,
                // which is parsed again below.
                regional = jsonEData.getJSONObject("regional").getJSONObject(country).getJSONObject(state).getString(city);
            }catch (JSONException e){
                try{
                    // Reached when the city key is missing: the state's _default entry is used.
                    regional = jsonEData.getJSONObject("regional").getJSONObject(country).getJSONObject(state).getString("_default");
                }catch (JSONException e1){
                    try{
                        // Reached when the state or its _default is missing: the country's
                        // _default entry is used.
                        regional = jsonEData.getJSONObject("regional").getJSONObject(country).getString("_default");
                    }catch (JSONException e2){
                        // Reached when the country or the regional object itself is missing: the
                        // variable's plain value column is used instead.
                        regional = gvar.getValue();
                    }
                }
            }
        }catch (Exception e){}


        // Stays null when the key is found under neither section or regional is not JSON, as with
        // the empty string left by a missing variable.
        String properties = null;

        try {
            // The regional text must itself be a JSON object with ANDROID and or ALL sections.
            jsonEData = new JSONObject(regional);

            try{
                // ANDROID wins over ALL; with ANDROID {k: a} and ALL {k: b, m: c}, asking for k
                // gives a and asking for m gives c, since the missing m under ANDROID throws and
                // the lookup moves to ALL.
                properties = jsonEData.getJSONObject("ANDROID").getString(var_name);
            }catch (JSONException e){
                // If this throws too, the outer empty catch leaves properties null.
                properties = jsonEData.getJSONObject("ALL").getString(var_name);
            }
        }catch (Exception e){}

        // The log line records the null result as well, which shows when a key was not found.
        Utils.log("App Preferences: "+var_name+" = "+properties);

        // Callers must handle null, which stands for a missing variable, bad JSON or a key absent
        // from both sections.
        return properties;
    }

    // Resolves a global variable's value for the user's city, state or country, falling back to its plain value
    public String getRegionalGlobalVariableValueByName(String name) {
        // Uses the same country, state and city preference keys as getAppConfigByName.
        Context context = ApplicationFleck.context();
        AppPreferences appPreferences = new AppPreferences(context);

        String country = appPreferences.getString("ACCOUNT_COUNTRY");
        String state = appPreferences.getString("ACCOUNT_STATE");
        String city = appPreferences.getString("ACCOUNT_CITY");

        String regional = "";

        // A missing variable makes gvar null; the resulting exception is swallowed below and the
        // method returns an empty string.
        GlobalVariables gvar = getGlobalVariableByName(name);
        JSONObject jsonEData;

        try {
            // Invalid JSON in extra data also ends in the outer catch, so the result is an empty
            // string rather than the plain value.
            jsonEData = new JSONObject(gvar.getExtra_data().toString());
            try{
                regional = jsonEData.getJSONObject("regional").getJSONObject(country).getJSONObject(state).getString(city);
            }catch (JSONException e){
                try{
                    regional = jsonEData.getJSONObject("regional").getJSONObject(country).getJSONObject(state).getString("_default");
                }catch (JSONException e1){
                    try{
                        regional = jsonEData.getJSONObject("regional").getJSONObject(country).getString("_default");
                    }catch (JSONException e2){
                        // Last fallback in the chain: the plain value column, which can itself be
                        // null.
                        regional = gvar.getValue();
                    }
                }
            }
        }catch (Exception e){}

        Utils.log("Regional Global Var: "+name+" = "+regional);

        // Unlike getAppConfigByName, the chosen regional text is returned as it is, without
        // looking up a key inside it.
        return regional;
    }
}
