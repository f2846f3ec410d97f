/*
 * The schema is an array of name and column pairs that onCreate, onUpgrade and drop all iterate,
 * so a table is added by adding one entry. SQLiteOpenHelper calls onCreate for a new database file
 * and onUpgrade when DB_VERSION rises above the stored version. The upgrade drops every table and
 * recreates it, so any stored data is lost.
 */
package com.lanlara.b2c.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's SQLite database and creates every table that Db_Connector reads and writes.
 * Every column is typed: Db_Connector binds all selection values as strings, and only a typed
 * column turns '5' into 5 for the comparison. The state and flag columns default to 0, the
 * value the queries look for in a row that nobody has set yet.
 */
public class Db_Helper extends SQLiteOpenHelper {

    private static final String DB_NAME = "b2c.db";
    /**
     * Raising this runs onUpgrade, which empties every table.
     */
    private static final int DB_VERSION = 1;

    /**
     * Prefix of every column list; it ends with ", " because each definition appends its own
     * columns straight after it.
     */
    private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
    /**
     * One definition shared by the sub-section and repeated sub-section tables.
     */
    private static final String SUB_SECTION = "(" + ID + "claim_ref TEXT, quest_id TEXT, section TEXT, parent_element TEXT, section_instance INTEGER, element_id INTEGER, section_name TEXT, avatar_mp TEXT, avatar_sequence TEXT, elements TEXT)";

    /**
     * Each entry is {table name, column list}, joined by a space in CREATE TABLE.
     */
    private static final String[][] TABLES = {
        {"table_customers", "(" + ID + "claim_ref TEXT, customer_title TEXT, customer_firstname TEXT, customer_middlename TEXT, customer_surname TEXT, customer_email TEXT, customer_address1 TEXT, customer_address2 TEXT, customer_address3 TEXT, customer_address4 TEXT, customer_address5 TEXT)"},
        {"table_claimhandler", "(" + ID + "claim_ref TEXT, handler_name TEXT, handler_mobile TEXT, handler_tele TEXT, handler_email TEXT)"},
        {"table_login", "(" + ID + "claim_ref TEXT, login_date TEXT, login_auth TEXT)"},
        {"table_auth", "(" + ID + "auth_code TEXT, response TEXT, status TEXT, message TEXT, claim_ref TEXT)"},
        {"table_theme", "(" + ID + "selected_theme_index INTEGER, background_resource_index INTEGER, back_svn_index INTEGER, font_index INTEGER, button_font_index INTEGER)"},
        // media_type: 0 photo, 1 video
        {"table_media", "(" + ID + "media_title TEXT, media_type INTEGER, quest_id TEXT, media_upload_id TEXT, claim_ref TEXT, media_parent_type INTEGER, media_parent_id INTEGER, media_element_id INTEGER, media_description TEXT, upload_selected INTEGER DEFAULT 0, bookmark_parent_guid TEXT, media_uploadstate INTEGER DEFAULT 0, is_media_bookmark INTEGER DEFAULT 0, media_filename TEXT)"},
        {"table_service_data", "(" + ID + "claim_ref TEXT, server TEXT, stun_server TEXT, sdk_username TEXT, sdk_password TEXT)"},
        {"table_quest", "(" + ID + "claim_ref TEXT, quest_id TEXT, parent_type TEXT, quest_status INTEGER DEFAULT 0, category TEXT)"},
        {"table_quest_list_groups", "(" + ID + "quest_id TEXT, list_group TEXT)"},
        {"table_quest_list_group_item", "(" + ID + "quest_id TEXT, item_name TEXT, item_key TEXT, claim_ref TEXT, list_group TEXT)"},
        // message_type: 1 sent, 0 received
        {"table_messages", "(" + ID + "message_content TEXT, claim_ref TEXT, message_type INTEGER)"},
        {"table_status", "(" + ID + "claim_ref TEXT, quest_id TEXT, status_description TEXT)"},
        {"table_quest_sections", "(" + ID + "claim_ref TEXT, quest_id TEXT, section TEXT, section_inst TEXT, section_name TEXT, avatar_mp_id TEXT, avatar_mp_fn TEXT, avatar_seq TEXT, avatar_seq_fn TEXT, avatar_stage INTEGER DEFAULT 0, section_status INTEGER DEFAULT 0, elements TEXT)"},
        {"table_quest_sub_sections", SUB_SECTION},
        {"table_quest_rsub_sections", SUB_SECTION},
        {"table_quest_template_sections", "(" + ID + "claim_ref TEXT, quest_id TEXT, section TEXT, section_name TEXT, avatar_mp TEXT, avatar_sequence TEXT, elements TEXT)"},
        // parent_type: 0 section, 1 template, 2 repeated sub-section copy, 3 sub-section
        {"table_quest_element", "(" + ID + "claim_ref TEXT, element_quest_id TEXT, element_section TEXT, parent_element_id INTEGER, element_section_id INTEGER, sect_id INTEGER, parent_type INTEGER, element TEXT, element_title TEXT, element_instructions TEXT, element_type TEXT, element_media_options TEXT, element_format_type TEXT, element_repeatable TEXT, element_is_required TEXT, element_list_group TEXT, element_default_value TEXT, element_readonly INTEGER DEFAULT 0, element_status INTEGER DEFAULT 0, element_values TEXT)"},
    };

    public Db_Helper(Context context) {
        // A null factory gives the default cursor.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String[] table : TABLES) {
            // IF NOT EXISTS makes calling this again, as drop does after dropping, harmless for
            // any table that is already there.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table[0] + " " + table[1]);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration takes place; a version change discards all rows.
        drop(db);
    }

    /** Drops every table and creates them again, empty. */
    public void drop(SQLiteDatabase db) {
        for (String[] table : TABLES) {
            // IF EXISTS lets the loop run even when a table is absent.
            db.execSQL("DROP TABLE IF EXISTS " + table[0]);
        }
        // Recreates from the same array, so TABLES is the only place the schema is defined.
        onCreate(db);
    }
}
