/*
 * Stores and reads the app's local SQLite data through one insert, query, update or delete call
 * per table, most of them keyed by claim reference. The constructor builds a Db_Helper, open()
 * takes a writable handle from it into one shared field, and nearly every method works on that
 * field directly, so callers must call open() first and close each Cursor they get back. A few
 * methods open and close the handle themselves: media selection, the media lists and count, delete
 * by filename, and drop. Element rows of several kinds share table_quest_element and are told
 * apart by its parent_type column. Media rows carry an upload_selected flag stored as 1 or 0 and a
 * media_uploadstate, where state 0 is the set the upload queries return.
 */
package com.lanlara.b2c.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanlara.b2c.Database.Records.Media_Record;

import java.util.ArrayList;

/**
 * Each projection passes its whole column list as one comma-separated string, which SQLite places
 * into the SELECT list as written, so adding a column to a table means editing every copy of that
 * list for the table.
 */
public class Db_Connector {

    /**
     * Shared handle set by open() and used by every query method; it is null until open() first
     * runs, so calling a query method before that throws a NullPointerException.
     */
    private SQLiteDatabase database;
    /**
     * Supplies the writable database on each open() and is also handed that database in drop().
     */
    private Db_Helper dbOpenHelper;

    private static final String DP = "<DB_PASSWORD>";

    /**
     * Only builds the helper; no database is opened until open() is called.
     */
    public Db_Connector( Context context ){

        dbOpenHelper = new Db_Helper( context );
    }

    /**
     * open the database connection
     * @throws SQLException
     */
    public void open() throws SQLException {

        // The helper hands back its writable database, and every method below reads it from this
        // field.
        database = dbOpenHelper.getWritableDatabase();
    }

    /**
     * close the database connection
     */
    public void close() {

        // The null check lets close() run safely before any open(); the field still holds the
        // closed handle afterwards, so open() must run again before further queries.
        if (database != null) { database.close(); }
    }

    /**
     * select / deselect a media item for uploading
     * @param _mediaID int - the media item id
     * @param selected boolean - selected or not
     */
    public void selectMediaForUpload( int _mediaID, boolean selected ) {

        // This method opens and closes the handle itself, so a caller holding an open connection
        // must call open() again after it returns before using the cursor-returning methods.
        open();

        ContentValues mediaItem = new ContentValues();
        // The flag is stored as 1 or 0; the media list methods turn it back into a boolean by
        // testing for 1.
        mediaItem.put( "upload_selected",  selected ? 1 : 0 );
        // Reuses the by-id update, so only the row whose _id equals _mediaID changes, and an
        // unknown id changes nothing.
        updateMediaItem(mediaItem, _mediaID);

        mediaItem.clear();

        // Closes the shared handle, including one the caller had opened before this call.
        close();
    }

    // parent_type values used in table_quest_element
    private static final int q_forSection = 0;
    /**
     * Value 3 marks sub-section elements and 2 repeated sub-section elements; section elements use
     * 0 from the constant above, and template elements are queried with a literal 1.
     */
    private static final int q_forSubSection = 3;
    private static final int q_forRepeatedSubSection = 2;

    // table_customers
    public Cursor getAllCustomers() {

        // Returns every customer row ordered by surname, so rows come back alphabetically by
        // customer_surname.
        return database.query("table_customers", new String[]{"_id,claim_ref,customer_title,customer_firstname,customer_middlename,customer_surname,customer_email,customer_address1,customer_address2,customer_address3,customer_address4,customer_address5"},
                null, null, null, null, "customer_surname");
    }

    public void insertCustomer( ContentValues lvalues ) {

        // The row id that insert returns is dropped here, so the caller cannot learn whether the
        // insert failed.
        database.insert("table_customers", "_id,claim_ref,customer_title,customer_firstname,customer_middlename,customer_surname,customer_email,customer_address1,customer_address2,customer_address3,customer_address4,customer_address5", lvalues);
    }

    public Cursor getCustomer(String ref) {
        // Matches on claim_ref, so the cursor holds every customer row stored for that claim, not
        // only the first.
        return database.query("table_customers", new String[]{"_id,claim_ref,customer_title,customer_firstname,customer_middlename,customer_surname,customer_email,customer_address1,customer_address2,customer_address3,customer_address4,customer_address5"}, "claim_ref= ?",
                new String[]{ ref }, null, null, null);
    }

    public void updateCustomer(ContentValues val, String ref) {
        // Changes every row with this claim_ref and only the columns present in val.
        database.update("table_customers", val, "claim_ref = ? ", new String[]{ref} );
    }


    // table_claimhandler
    public void insertClaimHandler( ContentValues lvalues ) {

        // Like insertCustomer, the row id is not returned.
        database.insert("table_claimhandler", "_id,claim_ref,handler_name,handler_mobile,handler_tele,handler_email", lvalues);
    }

    public Cursor getClaimHandler(String ref) {
        // Returns all handler rows for the claim; the caller picks which row to read.
        return database.query("table_claimhandler", new String[]{"_id,claim_ref,handler_name,handler_mobile,handler_tele,handler_email"}, "claim_ref= ?",
                new String[]{ ref }, null, null, null);
    }

    public void updateClaimHandler(ContentValues val, String ref) {
        // Updates all handler rows that share the claim reference.
        database.update("table_claimhandler", val, "claim_ref = ? ", new String[]{ref} );
    }

    // table_login
    public Cursor getAllLogins(){

        // Orders by login_date, so the earliest login comes first when dates are stored in a
        // sortable form.
        return database.query("table_login", new String[] {"_id,claim_ref,login_date,login_auth" },
                null, null, null, null, "login_date");
    }

    public void insertNewLogin( ContentValues lvalues ) {

        database.insert("table_login", "_id,claim_ref,login_date,login_auth", lvalues);
    }

    public Cursor getCurrentLogin() {
        // No selection and no ordering: the cursor holds every login row in whatever order SQLite
        // returns them.
        return database.query("table_login", new String[]{"_id,claim_ref,login_date,login_auth"}, null,
                null, null, null, null);
    }

    // table_auth
    public void insertNewAuth( ContentValues lvalues ) {

        database.insert("table_auth", "_id,auth_code,response,status,message,claim_ref", lvalues);
    }

    public Cursor getAuth(String ref) {
        // Filters auth rows by claim_ref through a bound argument rather than a concatenated
        // string.
        return database.query("table_auth", new String[]{"_id,auth_code,response,status,message,claim_ref"}, "claim_ref= ?",
                new String[]{ ref }, null, null, null);
    }

    public void updateAuth(ContentValues val, String ref) {
        // Overwrites the columns in val for every auth row of that claim.
        database.update("table_auth", val, "claim_ref = ? ", new String[]{ref} );
    }

    // table_theme
    public int insertNewTheme( ContentValues lvalues ) {

        // The long row id from insert is cast to int; insert returns -1 on failure, which stays -1
        // after the cast.
        return (int)database.insert("table_theme", "_id,selected_theme_index,background_resource_index,back_svn_index,font_index,button_font_index", lvalues);

    }

    public Cursor getCurrentTheme() {
        // Returns every theme row with no filter or order, so a caller that reads the first row
        // gets whichever row SQLite returns first.
        return database.query("table_theme", new String[]{"_id,selected_theme_index,background_resource_index,back_svn_index,font_index,button_font_index"}, null,
                null, null, null, null);
    }

    public void updateTheme(ContentValues val, int id) {
        // Matches by primary key, so the id from insertNewTheme selects exactly one row.
        database.update("table_theme", val, "_id = ? ", new String[]{String.valueOf(id)} );
    }

    // table_media
    public int insertNewMedia( ContentValues lvalues ) {

        // Returns the new media _id as an int, or -1 if the insert failed; that id is what
        // selectMediaForUpload, getMediaItem and removeMediaItem take.
        return (int)database.insert("table_media", "_id,media_title,media_type,quest_id,media_upload_id,claim_ref,media_parent_type,media_parent_id,media_element_id,media_description,upload_selected,bookmark_parent_guid,media_uploadstate,is_media_bookmark,media_filename", lvalues);

    }

    public Cursor getMediaForElement(int elementID) {
        // This matches media_element_id, so it returns all media attached to one element.
        return database.query("table_media", new String[]{"_id,media_title,media_type,quest_id,media_upload_id,claim_ref,media_parent_type,media_parent_id,media_element_id,media_description,upload_selected,bookmark_parent_guid,media_uploadstate,is_media_bookmark,media_filename" }, "media_element_id= ?",
                new String[]{ String.valueOf(elementID) }, null, null, null);
    }

    /**
     * Opens the handle, copies each matching row into a Media_Record, closes the cursor and the
     * handle, and returns the list; with no matching rows moveToFirst is false and an empty list
     * is returned.
     */
    public ArrayList<Media_Record> getMediaListForElement(int elementID) {

        open();

        // Each column read below is in this query's projection, so getColumnIndex finds it; a
        // column removed from that projection would give -1 and the read would fail.
        Cursor media = getMediaForElement(elementID);

        ArrayList<Media_Record> records = new ArrayList<>();

        if ( media.moveToFirst() ){
            do{

                Media_Record rec = new Media_Record();

                rec.setID( media.getInt( media.getColumnIndex("_id") ) );
                rec.setTitle( media.getString( media.getColumnIndex("media_title") ) );
                rec.setDescription( media.getString( media.getColumnIndex("media_description") ) );
                rec.setFilename( media.getString( media.getColumnIndex("media_filename") ) );

                int sel = media.getInt( media.getColumnIndex("upload_selected") );

                // Any stored value other than 1, including 0 or null read as 0, becomes not
                // selected.
                rec.setUploadSelected(sel == 1);

                rec.setMediaType( media.getInt( media.getColumnIndex("media_type") ) );
                rec.setUploadID( media.getString( media.getColumnIndex("media_upload_id") ) );
                rec.setUploadState( media.getInt( media.getColumnIndex("media_uploadstate") ) );

                records.add( rec );
            } while( media.moveToNext() );
        }

        // The cursor is closed before the handle so no open cursor outlives the connection.
        media.close();

        close();

        return records;

    }

    public Cursor getUploadMediaForElement(int elementID) {
        // Limits one element's media to rows with media_uploadstate 0, the same state the
        // claim-wide upload query uses.
        return database.query("table_media", new String[]{"_id,media_title,media_type,quest_id,media_upload_id,claim_ref,media_parent_type,media_parent_id,media_element_id,media_description,upload_selected,bookmark_parent_guid,media_uploadstate,is_media_bookmark,media_filename" }, "media_element_id= ? AND media_uploadstate= ?",
                new String[]{ String.valueOf(elementID), String.valueOf(0) }, null, null, null);
    }

    public Cursor getMediaItem(int mediaID) {
        // Matches the primary key, so the cursor holds at most one row.
        return database.query("table_media", new String[]{"_id,media_title,media_type,quest_id,media_upload_id,claim_ref,media_parent_type,media_parent_id,media_element_id,media_description,upload_selected,bookmark_parent_guid,media_uploadstate,is_media_bookmark,media_filename"}, "_id= ?",
                new String[]{ String.valueOf(mediaID) }, null, null, null);
    }


    /**
     * Needs an open handle; deletes at most the one row with this _id.
     */
    public void removeMediaItem(int mediaID){ database.delete("table_media", "_id= ?", new String[]{ String.valueOf(mediaID) } ); }

    /**
     * Opens and closes the handle itself, like selectMediaForUpload, so the same reopen rule
     * applies to callers.
     */
    public void removeMediaItem_ByFilename(String mediaFilename) {

        open();
        // Every media row with this exact filename is removed, so duplicate filenames are all
        // deleted together.
        database.delete("table_media", "media_filename= ?", new String[]{ mediaFilename } );
        close();

    }

    public Cursor getAllMediaForClaim(String ref) {
        // Returns all media rows of the claim regardless of upload state or selection.
        return database.query("table_media", new String[]{"_id,media_title,media_type,quest_id,media_upload_id,claim_ref,media_parent_type,media_parent_id,media_element_id,media_description,upload_selected,bookmark_parent_guid,media_uploadstate,is_media_bookmark,media_filename"}, "claim_ref= ?",
                new String[]{ ref }, null, null, null);
    }

    public Cursor getAllMediaForClaim_Upload(String ref) {
        // Restricts the claim's media to rows with upload state 0. getMediaNotUploaded relies
        // on this filter.
        return database.query("table_media", new String[]{"_id,media_title,media_type,quest_id,media_upload_id,claim_ref,media_parent_type,media_parent_id,media_element_id,media_description,upload_selected,bookmark_parent_guid,media_uploadstate,is_media_bookmark,media_filename"}, "claim_ref= ? AND media_uploadstate= ?",
                new String[]{ ref, String.valueOf(0) }, null, null, null);
    }


    public Cursor getCaseMediaSelectedForUpload( String ref ) {
        // Selection here means upload_selected equal to 1, as written by selectMediaForUpload;
        // upload state is not checked, so already uploaded items that are still flagged are
        // included.
        return database.query("table_media", new String[]{"_id,media_title,media_type,quest_id,media_upload_id,claim_ref,media_parent_type,media_parent_id,media_element_id,media_description,upload_selected,bookmark_parent_guid,media_uploadstate,is_media_bookmark,media_filename"}, "claim_ref= ? AND upload_selected= ?",
                new String[]{ ref, String.valueOf(1) }, null, null, null);
    }


    public void updateMediaItem(ContentValues val, int id) {
        // Only the columns present in val change; a ContentValues with a single key leaves the
        // other columns untouched.
        database.update("table_media", val, "_id = ? ", new String[]{String.valueOf(id)} );
    }

    public void removeMediaForElement(int elementID) {
        // Deletes every media row attached to the element, the same set getMediaForElement
        // returns.
        database.delete("table_media", "media_element_id= ?", new String[]{ String.valueOf(elementID) } );
    }

    /**
     * Opens its own handle and returns how many media rows of the case have upload_selected 1; for
     * example, three flagged rows give 3.
     */
    public int getSelectedMediaForUploadCount( String caseRef ) {

        open();

        Cursor caseMediaForUpload = getCaseMediaSelectedForUpload( caseRef );

        // getCount runs the query to the end so the count is known before the cursor and handle
        // are closed.
        int numResults = caseMediaForUpload.getCount();

        caseMediaForUpload.close();

        close();

        return numResults;
    }

    /**
     * Returns the media of the case whose upload state is 0
     * @param caseRef String - the case reference
     * @return ArrayList of Media_Record
     */
    public ArrayList<Media_Record> getMediaNotUploaded( String caseRef ) {

        // Same copy loop as getMediaListForElement, but over every media row of the case that has
        // upload state 0; an empty result gives an empty list.
        open();
        Cursor caseMediaForUpload = getAllMediaForClaim_Upload( caseRef );

        ArrayList<Media_Record> records = new ArrayList<>();

        if ( caseMediaForUpload.moveToFirst() ){
            do{

                Media_Record rec = new Media_Record();

                rec.setID( caseMediaForUpload.getInt( caseMediaForUpload.getColumnIndex("_id") ) );
                rec.setTitle( caseMediaForUpload.getString( caseMediaForUpload.getColumnIndex("media_title") ) );
                rec.setDescription( caseMediaForUpload.getString(caseMediaForUpload.getColumnIndex("media_description") ) );
                rec.setFilename( caseMediaForUpload.getString( caseMediaForUpload.getColumnIndex("media_filename") ) );

                int sel = caseMediaForUpload.getInt( caseMediaForUpload.getColumnIndex("upload_selected") );
                // A stored 1 maps to true, anything else to false.
                rec.setUploadSelected( sel == 1);

                rec.setMediaType( caseMediaForUpload.getInt( caseMediaForUpload.getColumnIndex("media_type") ) );
                rec.setUploadID( caseMediaForUpload.getString(caseMediaForUpload.getColumnIndex("media_upload_id") ) );
                rec.setUploadState( caseMediaForUpload.getInt( caseMediaForUpload.getColumnIndex("media_uploadstate") ) );

                records.add( rec );
            } while( caseMediaForUpload.moveToNext() );
        }

        // The cursor is closed before the shared handle, in the same order as in the element
        // version.
        caseMediaForUpload.close();

        close();

        return records;

    }

    // table_service_data
    public int insertNewServiceData( ContentValues lvalues ) {

        // Returns the new row id as an int, or -1 if the insert failed.
        return (int)database.insert("table_service_data", "_id,claim_ref,server,stun_server,sdk_username,sdk_password", lvalues);

    }

    public Cursor getServiceData(String ref) {
        // Returns the service rows of the claim; the caller chooses which row to read.
        return database.query("table_service_data", new String[]{"_id,claim_ref,server,stun_server,sdk_username,sdk_password"}, "claim_ref= ?",
                new String[]{ ref }, null, null, null);
    }

    public void updateServiceData(ContentValues val, String ref) {
        // Updates all service rows of the claim with the columns in val.
        database.update("table_service_data", val, "claim_ref = ? ", new String[]{ref} );
    }


    // table_quest
    public int insertNewQuest( ContentValues lvalues ) {

        // Returns the new quest row id, or -1 on failure.
        return (int)database.insert("table_quest", "_id,claim_ref,quest_id,parent_type,quest_status,category", lvalues);

    }

    public Cursor getQuest(String ref) {
        // Returns every quest row for the claim, not only the newest.
        return database.query("table_quest", new String[]{"_id,claim_ref,quest_id,parent_type,quest_status,category"}, "claim_ref= ?",
                new String[]{ ref }, null, null, null);
    }

    public void updateQuest(ContentValues val, String ref) {
        // ref is already a String, so the bound argument is the claim reference unchanged.
        database.update("table_quest", val, "claim_ref = ? ", new String[]{String.valueOf(ref)} );
    }

    public Cursor getActiveQuest() {
        // The order string is appended after ORDER BY, giving ORDER BY _id DESC LIMIT 1; with rows
        // whose _id values are 3, 7 and 5 only row 7 comes back, and an empty table gives an empty
        // cursor.
        return database.query("table_quest", new String[]{"_id,claim_ref,quest_id,parent_type,quest_status,category" }, null, null, null, null, "_id DESC LIMIT 1" );
    }

    // table_quest_list_groups
    public int insertNewQuest_ListGroup( ContentValues lvalues ) {

        // Returns the new list-group row id, or -1 on failure.
        return (int)database.insert("table_quest_list_groups", "_id,quest_id,list_group", lvalues);

    }

    public Cursor getQuest_ListGroup(String ref) {
        // The ref argument is matched against quest_id, not claim_ref.
        return database.query("table_quest_list_groups", new String[]{"_id,quest_id,list_group"}, "quest_id= ?",
                new String[]{ ref }, null, null, null);
    }

    // table_quest_list_group_item
    public Cursor getQuest_ListGroup_Items(String name, String caseRef) {
        // Both the list group name and the claim must match, so items of the same group under
        // another claim are left out.
        return database.query("table_quest_list_group_item", new String[]{"_id,quest_id,item_name,item_key,claim_ref,list_group"}, "list_group= ? AND claim_ref= ?",
                new String[]{ name , caseRef}, null, null, null);
    }

    public int insertNewQuest_ListGroup_Item( ContentValues lvalues ) {

        // Returns the new item row id, or -1 on failure.
        return (int)database.insert("table_quest_list_group_item", "_id,quest_id,item_name,item_key,claim_ref,list_group", lvalues);

    }

    // table_messages
    public int insertNewMessage( ContentValues lvalues ) {

        // Returns the new message id; getMessage takes this id back.
        return (int)database.insert("table_messages", "_id,message_content,claim_ref,message_type", lvalues);

    }

    public Cursor getMessage(int id) {
        // Primary key lookup, so at most one message row.
        return database.query("table_messages", new String[]{"_id,message_content,claim_ref,message_type"}, "_id= ?",
                new String[]{ String.valueOf(id) }, null, null, null);
    }

    public Cursor getAllMessages(String ref) {
        // Returns every message of the claim with no ordering.
        return database.query("table_messages", new String[]{"_id,message_content,claim_ref,message_type"}, "claim_ref= ?",
                new String[]{ ref }, null, null, null);
    }

    // table_status
    public int insertNewStatus( ContentValues lvalues ) {

        // Returns the new status id, or -1 on failure.
        return (int)database.insert("table_status", "_id,claim_ref,quest_id,status_description", lvalues);

    }

    public Cursor getStatus(int id) {
        // Primary key lookup, so at most one status row.
        return database.query("table_status", new String[]{"_id,claim_ref,quest_id,status_description"}, "_id= ?",
                new String[]{ String.valueOf(id) }, null, null, null);
    }

    public Cursor getAllStatus() {
        // Returns all status rows of every claim.
        return database.query("table_status", new String[]{"_id,claim_ref,quest_id,status_description"}, null,
                null, null, null, null);
    }

    // table_quest_sections
    public int insertNewQuest_Section( ContentValues lvalues ) {

        // Returns the new section row id, which updateQuest_Section takes as its id.
        return (int)database.insert("table_quest_sections", "_id,claim_ref,quest_id,section,section_inst,section_name,avatar_mp_id,avatar_mp_fn,avatar_seq,avatar_seq_fn,avatar_stage,section_status,elements", lvalues);

    }

    public Cursor getQuest_Section(String secid, String ref ) {
        // Matches the section value and the claim together, so the same section under another
        // claim is excluded.
        return database.query("table_quest_sections", new String[]{"_id,claim_ref,quest_id,section,section_inst,section_name,avatar_mp_id,avatar_mp_fn,avatar_seq,avatar_seq_fn,avatar_stage,section_status,elements"}, "section= ? AND claim_ref= ?",
                new String[]{ secid, ref }, null, null, null);
    }

    public Cursor getAllQuest_Sections( String ref ) {
        // Returns every section row of the claim with no ordering.
        return database.query("table_quest_sections", new String[]{"_id,claim_ref,quest_id,section,section_inst,section_name,avatar_mp_id,avatar_mp_fn,avatar_seq,avatar_seq_fn,avatar_stage,section_status,elements"}, "claim_ref= ?",
                new String[]{ ref }, null, null, null);
    }

    public void updateQuest_Section(ContentValues val, int id) {
        // Updates one section row by _id; the claim is not checked here.
        database.update("table_quest_sections", val, "_id = ? ", new String[]{String.valueOf(id)} );
    }

    // table_quest_sub_sections
    public int insertNewQuest_SubSection( ContentValues lvalues ) {

        // Returns the new sub-section row id, or -1 on failure.
        return (int)database.insert("table_quest_sub_sections", "_id,claim_ref,quest_id,section,parent_element,section_instance,element_id,section_name,avatar_mp,avatar_sequence,elements", lvalues);

    }

    public Cursor getQuest_SubSection(String pelement,String ref) {
        // Sub-sections are found by their parent element within one claim.
        return database.query("table_quest_sub_sections", new String[]{"_id,claim_ref,quest_id,section,parent_element,section_instance,element_id,section_name,avatar_mp,avatar_sequence,elements"}, "parent_element= ? AND claim_ref= ?",
                new String[]{ pelement , ref}, null, null, null);
    }

    public void updateQuest_SubSection(ContentValues val, int id) {
        // Updates one sub-section row by _id alone.
        database.update("table_quest_sub_sections", val, "_id = ? ", new String[]{String.valueOf(id)} );
    }

    // table_quest_element - for sub sections
    public Cursor getQuest_ElementsForSubSection(String sub_section, String ref ) {

        // Sub-section elements are matched on element_section_id with parent_type 3.
        return database.query("table_quest_element", new String[]{"_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values"}, "parent_type= ? AND element_section_id= ? AND claim_ref= ?",
                new String[]{ String.valueOf(q_forSubSection), sub_section, ref }, null, null, null);
    }

    // get the required elements only
    public Cursor getQuest_RequiredElementsForSubSection(String sub_section, String ref ) {

        // Unlike the section variant, required here means element_is_required stored as the text
        // true, not element_status 1.
        return database.query("table_quest_element", new String[]{"_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values"}, "parent_type= ? AND element_section_id= ? AND claim_ref= ? AND element_is_required= ?",
                new String[]{ String.valueOf(q_forSubSection), sub_section, ref, "true" }, null, null, null);
    }


    // table_quest_rsub_sections
    public Cursor getQuest_RepeatedSubSections(int elmid , String ref) {
        // Repeated sub-sections are found by element_id within one claim.
        return database.query("table_quest_rsub_sections", new String[]{"_id,claim_ref,quest_id,section,parent_element,section_instance,element_id,section_name,avatar_mp,avatar_sequence,elements"}, "element_id= ? AND claim_ref= ?",
                new String[]{String.valueOf(elmid), ref }, null, null, null);
    }

    public Cursor getAllQuest_RepeatedSubSections( String ref ) {
        // Returns every repeated sub-section of the claim.
        return database.query("table_quest_rsub_sections", new String[]{"_id,claim_ref,quest_id,section,parent_element,section_instance,element_id,section_name,avatar_mp,avatar_sequence,elements"}, "claim_ref= ?",
                new String[]{ ref }, null, null, null);
    }

    public void updateQuest_RepeatedSubSectionIndex(ContentValues val, int id) {
        // Updates one repeated sub-section row by its _id.
        database.update("table_quest_rsub_sections", val, "_id = ? ", new String[]{String.valueOf(id)} );
    }

    public int insertNewQuest_RepeatedSubSection( ContentValues lvalues ) {

        // Returns the new row id; deleteQuest_RepeatedSubSection and the repeated element queries
        // use this id as sect_id.
        return (int)database.insert("table_quest_rsub_sections", "_id,claim_ref,quest_id,section,parent_element,section_instance,element_id,section_name,avatar_mp,avatar_sequence,elements", lvalues);

    }

    public void deleteQuest_RepeatedSubSection(int repeatedSubSectionID, String ref) {
        // The section row is removed by _id alone; claim_ref only scopes the element delete that
        // follows.
        database.delete("table_quest_rsub_sections", "_id= ?", new String[]{ String.valueOf(repeatedSubSectionID) } );
        // The element rows are matched on sect_id against the same id, and scoped to this claim.
        database.delete("table_quest_element", "sect_id= ? AND claim_ref= ?", new String[]{ String.valueOf(repeatedSubSectionID) , ref} );
    }


    // table_quest_template_sections
    public int insertNewQuest_TemplateSection( ContentValues lvalues ) {

        // Returns the new template section row id, or -1 on failure.
        return (int)database.insert("table_quest_template_sections", "_id,claim_ref,quest_id,section,section_name,avatar_mp,avatar_sequence,elements", lvalues);

    }

    public Cursor getQuest_TemplateSection(String sec, String ref) {
        // Template sections are matched by section value and claim.
        return database.query("table_quest_template_sections", new String[]{"_id,claim_ref,quest_id,section,section_name,avatar_mp,avatar_sequence,elements"}, "section= ? AND claim_ref= ?",
                new String[]{ sec, ref }, null, null, null);
    }

    public void updateQuest_TemplateSection(ContentValues val, int id) {
        // Updates one template section row by _id.
        database.update("table_quest_template_sections", val, "_id = ? ", new String[]{String.valueOf(id)} );
    }

    // table_quest_element - for template sections
    public Cursor getQuest_ElementsForTemplate(String sectionID, String ref ) {
        // Template elements are selected with parent_type 1 written as a literal rather than a
        // named constant.
        return database.query("table_quest_element", new String[]{"_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values" }, "parent_type= ? AND element_section= ? AND claim_ref= ?",
                new String[]{String.valueOf(1), sectionID, ref}, null, null, null);
    }

    // table_quest_element
    public int insertNewQuest_Element( ContentValues lvalues ) {

        // Returns the new element row id, which the by-id element reads and updates take.
        return (int)database.insert("table_quest_element", "_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values", lvalues);

    }

    public Cursor getQuest_Element(int id) {
        // Primary key lookup, so at most one element row.
        return database.query("table_quest_element", new String[]{"_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values"}, "_id= ?",
                new String[]{ String.valueOf(id) }, null, null, null);
    }

    public Cursor getQuest_ElementsForSection(String section, String caseref ) {

        // This overload takes the section as text and matches element_section with parent_type 0.
        return database.query("table_quest_element", new String[]{"_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values"}, "parent_type= ? AND element_section= ? AND claim_ref= ?",
                new String[]{ String.valueOf(q_forSection), section, caseref }, null, null, null);
    }

    /**
     * The parentId argument is bound to parent_type, so passing 2 returns elements with
     * parent_type 2 in that section.
     */
    public Cursor getQuest_ElementsForSectionWithParentId(String section , String caseref , int parentId) {

        return database.query("table_quest_element", new String[]{"_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values"}, "parent_type= ? AND element_section= ? AND claim_ref= ?",
                new String[]{ String.valueOf(parentId), section, caseref }, null, null, null);
    }

    /**
     * This overload takes an int and matches element_section_id instead of element_section, so the
     * two versions can return different rows for the same number.
     */
    public Cursor getQuest_ElementsForSection(int section, String caseref ) {

        return database.query("table_quest_element", new String[]{"_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values"}, "parent_type= ? AND element_section_id= ? AND claim_ref= ?",
                new String[]{ String.valueOf(q_forSection), String.valueOf(section), caseref }, null, null, null);
    }

    public Cursor getQuest_ElementsRequiredForSection(String section, String caseref) {

        // Required here means element_status 1 among section elements (parent_type 0);
        // element_is_required is not checked.
        return database.query("table_quest_element", new String[]{"_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values"}, "element_status= ? AND parent_type= ? AND element_section= ? AND claim_ref= ?",
                new String[]{ String.valueOf(1), String.valueOf(q_forSection), section, caseref }, null, null, null);

    }

    public Cursor getQuest_ElementsRequiredForClaim(String claimRef) {
        // Same rule as the per-section version but across all sections of the claim.
        return database.query("table_quest_element", new String[]{"_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values"}, "element_status= ? AND parent_type= ? AND claim_ref= ?",
                new String[]{ String.valueOf(1), String.valueOf(q_forSection), claimRef }, null, null, null);
    }

    public void updateQuest_Element(ContentValues val, int id) {
        // Updates one element row by _id; claim and section are not checked.
        database.update("table_quest_element", val, "_id = ? ", new String[]{String.valueOf(id)} );
    }

    // table_quest_element - for repeated sub section elements
    public int insertNewQuest_RepeatedSubSectionElement( ContentValues lvalues ) {

        // Writes into table_quest_element with the same column list as insertNewQuest_Element, so
        // a repeated element differs only by the parent_type and sect_id the caller puts in
        // lvalues.
        return (int)database.insert("table_quest_element", "_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values", lvalues);

    }

    public void updateQuest_RepeatedSubSectionElement(ContentValues val, int sectID, int elementID ) {
        // Both sect_id and _id must match, so an element id that belongs to another repeated
        // section changes nothing.
        database.update("table_quest_element", val, "sect_id = ? AND _id = ? ", new String[]{String.valueOf(sectID) , String.valueOf(elementID)} );
    }

    public Cursor getQuest_RepeatedSubSectionElements( int sect_id, String ref ) {

        // Returns the elements of one repeated sub-section: parent_type 2 and the given sect_id
        // within the claim.
        return database.query("table_quest_element", new String[]{"_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values"}, "parent_type= ? AND sect_id= ? AND claim_ref= ?",
                new String[]{String.valueOf(q_forRepeatedSubSection), String.valueOf(sect_id), ref}, null, null, null);
    }

    public Cursor getQuestAll_RepeatedSubSectionElements(int parent_element_id , String ref ) {

        // Filters by parent element and element_status 1 but not by parent_type, so element rows
        // of any kind that meet those two conditions are included.
        return database.query("table_quest_element", new String[]{"_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values"}, "parent_element_id= ? AND element_status= ? AND claim_ref= ?",
                new String[]{ String.valueOf(parent_element_id) , String.valueOf(1) , ref}, null, null, null);
    }

    public Cursor getQuestAll_RepeatedSubSectionElements_Required(int parent_element_id , String ref ) {

        // Adds element_is_required stored as the text true to the query above.
        return database.query("table_quest_element", new String[]{"_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values"}, "parent_element_id= ? AND element_status= ? AND claim_ref= ? AND element_is_required= ?",
                new String[]{ String.valueOf(parent_element_id) , String.valueOf(1) , ref, "true"}, null, null, null);
    }


    /**
     * Opens its own handle, hands it to the helper, then closes it, so callers do not need to call
     * open() first.
     */
    public void drop() {

        open();

        dbOpenHelper.drop( database );

        close();
    }

    public void clearTable( String tableName ) {

        // A null where clause deletes every row of the named table; the handle must already be
        // open.
        database.delete( tableName , null, null);

    }
}
