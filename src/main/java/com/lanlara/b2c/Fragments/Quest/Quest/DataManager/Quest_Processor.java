/*
 * Parses a questionnaire JSON payload and stores it in the local database through Db_Connector,
 * tagging rows with the questionnaire's ParentId and the caller's claim reference. parseForResult
 * writes one questionnaire row, then runs four stages in a fixed order: list groups, template
 * sections, sections and sub sections. Each stage opens its own connection and closes it on both
 * success and JSON failure. A stage runs only if every earlier stage returned true, and the
 * overall result is true only when all four finish. The three section stages share one element-row
 * layout, differing in the parent_type code and in how the owning section's id is attached.
 */
package com.lanlara.b2c.Fragments.Quest.Quest.DataManager;

import android.content.ContentValues;
import android.content.Context;

import com.lanlara.b2c.Database.Db_Connector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Quest_Processor {
    /**
     * Returns false if the root lacks a Questionnaire object, if any field read here or any of the
     * four arrays is missing, or if a stage fails; the JSONException is printed, not rethrown. The
     * questionnaire row is inserted before any stage runs, so a later failure still leaves that
     * row behind, since nothing here removes it.
     */
    public static boolean parseForResult(JSONObject jsonObjectRoot, Context context, String claim_ref){
        boolean flag = false;
        try {

            JSONObject jsonQuestionnaire  = jsonObjectRoot.getJSONObject("Questionnaire");
            String questionnaire_id = jsonQuestionnaire.getString("ParentId");
            String parent_type = jsonQuestionnaire.getString("ParentType");
            String category = jsonQuestionnaire.getString("Catagory");
            // This connection is used only for the single questionnaire insert and is closed
            // before the stages start, as each stage opens its own Db_Connector.
            Db_Connector dbCon = new Db_Connector(context);
            ContentValues contentValues = new ContentValues();
            dbCon.open();
            contentValues.put("category", category);
            contentValues.put("parent_type", parent_type);
            contentValues.put("quest_id", questionnaire_id);
            contentValues.put("claim_ref", claim_ref);
            dbCon.insertNewQuest(contentValues);
            dbCon.close();
            // The nested conditions fix the order and short-circuit: if parseListGroups returns
            // false, the template, section and sub section arrays are never read or stored. A
            // missing array key makes getJSONArray throw, which lands in the catch below and
            // yields false.
            if(parseListGroups(jsonQuestionnaire.getJSONArray("ListGroups"),context, questionnaire_id, claim_ref)){
                if(parseTemplateSections(jsonQuestionnaire.getJSONArray("TemplateSections"),context, questionnaire_id, claim_ref)){
                    if(parseSections(jsonQuestionnaire.getJSONArray("Sections"),context, questionnaire_id, claim_ref)){
                        if(parseSubSections(jsonQuestionnaire.getJSONArray("SubSections"),context, questionnaire_id, claim_ref)){
                            flag = true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flag;
    }// end of parseForResult(...)


    /**
     * Stores each list group and its key/value items. The item rows for a group are inserted
     * before the group row itself, so one group holding two items makes three inserts: two item
     * rows, then one group row. Both ContentValues objects are reused across iterations and
     * cleared after every insert so no key carries over.
     */
    private static boolean parseListGroups(JSONArray jsonArray, Context context, String questionnaire_id, String claim_ref) {
        Db_Connector dbCon = new Db_Connector(context);
        ContentValues contentValues = new ContentValues();
        ContentValues listcontentValues = new ContentValues();
        dbCon.open();
        try {
            // An empty ListGroups array inserts nothing and returns true.
            for(int i =0; i < jsonArray.length(); i++){
                JSONObject grpObj = jsonArray.getJSONObject(i);
                contentValues.put("list_group", grpObj.getString("ListGroup"));
                contentValues.put("quest_id", questionnaire_id);
                JSONArray listArray = grpObj.getJSONArray("ListItems");
                for(int j=0; j<listArray.length();j++ ){
                    JSONObject listObject = listArray.getJSONObject(j);
                    listcontentValues.put("quest_id", questionnaire_id);
                    // Each item row carries the group name and claim_ref, while the group row gets
                    // only list_group and quest_id.
                    listcontentValues.put("list_group", grpObj.getString("ListGroup"));
                    listcontentValues.put("item_key", listObject.getString("Key"));
                    listcontentValues.put("item_name", listObject.getString("Value"));
                    listcontentValues.put("claim_ref", claim_ref);
                    dbCon.insertNewQuest_ListGroup_Item(listcontentValues);
                    listcontentValues.clear();
                }
                dbCon.insertNewQuest_ListGroup(contentValues);
                contentValues.clear();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            dbCon.close();
            return false;
        }
        dbCon.close();
        return true;
    }// end of parseListGroups(...)

    /**
     * Stores each template section row, followed by one element row per entry in its Elements
     * array. The id returned by insertNewQuest_TemplateSection is not kept, so these elements are
     * tied to their section only by the Section string and claim_ref, with no element_section_id.
     */
    private static boolean parseTemplateSections(JSONArray jArray, Context context, String questionnaire_id, String claim_ref ){

        Db_Connector dbCon = new Db_Connector(context);
        ContentValues contentValues = new ContentValues();
        ContentValues elementContentValues = new ContentValues();
        dbCon.open();
        try {

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject sectionObj = jArray.getJSONObject(i);
                contentValues.put("section", sectionObj.getString("Section"));
                contentValues.put("section_name", sectionObj.getString("Title"));
                contentValues.put("quest_id", questionnaire_id);
                contentValues.put("claim_ref", claim_ref);
                dbCon.insertNewQuest_TemplateSection(contentValues);
                contentValues.clear();
                JSONArray elementjArray = sectionObj.getJSONArray("Elements");
                for (int j = 0; j < elementjArray.length(); j++) {


                    JSONObject elementObj = elementjArray.getJSONObject(j);
                    elementContentValues.put("element_quest_id", questionnaire_id);
                    elementContentValues.put("element_section", sectionObj.getString("Section"));
                    elementContentValues.put("claim_ref", claim_ref);
                    elementContentValues.put("parent_type", 1); // template section
                    elementContentValues.put("element_media_options", elementObj.getString("MediaOptions"));
                    elementContentValues.put("element_repeatable", elementObj.getString("Repeatable"));
                    elementContentValues.put("element_list_group", elementObj.getString("ListGroup"));
                    elementContentValues.put("element_is_required", elementObj.getString("IsRequired"));
                    elementContentValues.put("element_type", elementObj.getString("ElementType"));
                    elementContentValues.put("element_format_type", elementObj.getString("FormatType"));
                    elementContentValues.put("element_default_value", elementObj.getString("DefaultValue"));
                    elementContentValues.put("element_instructions", elementObj.getString("Instructions"));
                    elementContentValues.put("element_title", elementObj.getString("Title"));
                    elementContentValues.put("element", elementObj.getString("Element"));
                    // "Values" may be a literal null; otherwise only the first entry's value is stored
                    String ob = elementObj.getString("Values");
                    // getString returns the JSON text of whatever is stored. For an array like
                    // [{"Value":"A"},{"Value":"B"}] the text is non-empty and not NULL, so the key
                    // is re-read as an array and "A" is stored. An empty array gives the text "[]"
                    // of length 2, which passes these checks, but the length check below skips it
                    // and leaves element_values unset. A plain non-array string makes getJSONArray
                    // throw, which fails the whole stage.
                    if (ob != null) {
                        if (ob.length() > 0) {
                            if (!ob.toUpperCase().equals("NULL")) {
                                JSONArray arrayVal = elementObj.getJSONArray("Values");
                                if (arrayVal != null) {
                                    if (arrayVal.length() > 0) {
                                        JSONObject objVal = arrayVal.getJSONObject(0);
                                        String val_Value = objVal.getString("Value");
                                        if (val_Value != null) {
                                            elementContentValues.put("element_values", val_Value);
                                        }
                                    }
                                }
                            }
                        }
                    }


                    // The test ignores case: "true" or "TRUE" gives element_status 1, while
                    // "false", any other text or an empty string gives 0. The raw text is kept
                    // separately in element_is_required.
                    String val = elementObj.getString("IsRequired");
                    if (val != null) {
                        if (val.length() > 0) {
                            if (val.toUpperCase().equals("TRUE")) {
                                elementContentValues.put("element_status", 1);
                            } else {
                                elementContentValues.put("element_status", 0);
                            }
                        } else {
                            elementContentValues.put("element_status", 0);
                        }
                    } else {
                        elementContentValues.put("element_status", 0);
                    }
                    dbCon.insertNewQuest_Element(elementContentValues);
                    // The clear matters because element_values is put only conditionally; without
                    // it, an element with no Values would be stored with the previous element's
                    // value.
                    elementContentValues.clear();

                }
            }
        } catch (JSONException e) {
            // Rows for template sections and elements before the failing entry stay; returning
            // false stops parseForResult before sections are read.
            e.printStackTrace();
            dbCon.close();
            return false;
        }
        dbCon.close();
        return true;
    }// end of parseTemplateSections(...)

    /**
     * Stores each normal section and its elements. The section row is inserted first with
     * section_status 0 because its returned int is needed as element_section_id on every element
     * row, and the status can only be raised after all elements are seen. contentValues is cleared
     * only when that update runs; otherwise the next iteration overwrites every key it holds, so
     * reuse stays correct only while each iteration puts the same keys.
     */
    private static boolean parseSections(JSONArray jsonArray, Context context, String questionnaire_id, String claimref ) {
        Db_Connector dbCon = new Db_Connector(context);
        ContentValues contentValues = new ContentValues();
        ContentValues elementContentValues = new ContentValues();
        dbCon.open();
        try {
            for(int i =0; i < jsonArray.length(); i++){
                JSONObject sectionObj = jsonArray.getJSONObject(i);
                contentValues.put("section", sectionObj.getString("Section"));
                contentValues.put("section_inst", sectionObj.getString("Instruction"));
                contentValues.put("section_name", sectionObj.getString("Title"));
                contentValues.put("quest_id", questionnaire_id);
                // AvatarDetails must be an object holding both Mp3Address and SequenceAddress; if
                // either is missing, the stage aborts with false.
                JSONObject avatarObj = sectionObj.getJSONObject("AvatarDetails");
                contentValues.put("claim_ref", claimref);
                contentValues.put("avatar_mp_id", avatarObj.getString("Mp3Address"));
                contentValues.put("avatar_seq", avatarObj.getString("SequenceAddress"));
                contentValues.put("section_status", 0);
               int sectionID =  dbCon.insertNewQuest_Section(contentValues);
                JSONArray elementjArray = sectionObj.getJSONArray("Elements");
                boolean is_section_contains_required_elements = false;
                for (int j = 0; j < elementjArray.length(); j++) {
                    JSONObject elementObj = elementjArray.getJSONObject(j);
                    elementContentValues.put("element_quest_id", questionnaire_id);
                    elementContentValues.put("claim_ref", claimref);
                    elementContentValues.put("element_section", sectionObj.getString("Section"));
                    // Stored as an int here, while parseSubSections stores its section id as a
                    // String.
                    elementContentValues.put("element_section_id", sectionID);
                    elementContentValues.put("parent_type", 0); // normal section
                    elementContentValues.put("element_media_options", elementObj.getString("MediaOptions"));
                    elementContentValues.put("element_repeatable", elementObj.getString("Repeatable"));
                    elementContentValues.put("element_list_group", elementObj.getString("ListGroup"));
                    elementContentValues.put("element_is_required", elementObj.getString("IsRequired"));
                    elementContentValues.put("element_type", elementObj.getString("ElementType"));
                    elementContentValues.put("element_format_type", elementObj.getString("FormatType"));
                    elementContentValues.put("element_default_value", elementObj.getString("DefaultValue"));
                    elementContentValues.put("element_instructions", elementObj.getString("Instructions"));
                    elementContentValues.put("element_title", elementObj.getString("Title"));
                    elementContentValues.put("element", elementObj.getString("Element"));
                    String ob = elementObj.getString("Values");
                    if(ob != null) {
                        if (ob.length() > 0) {
                            if (!ob.toUpperCase().equals("NULL")) {
                                JSONArray arrayVal = elementObj.getJSONArray("Values");
                                if (arrayVal != null) {
                                    if (arrayVal.length() > 0) {
                                        JSONObject objVal = arrayVal.getJSONObject(0);
                                        String val_Value = objVal.getString("Value");
                                        if (val_Value != null) {
                                            elementContentValues.put("element_values", val_Value);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    String val = elementObj.getString("IsRequired");
                    if(val != null){
                        if(val.length() > 0){
                            if(val.toUpperCase().equals("TRUE")) {
                                elementContentValues.put("element_status", 1);
                                // One element with IsRequired true is enough to mark the section.
                                // The flag is declared inside the section loop, so it starts false
                                // for every section and required elements in one section never
                                // mark the next.
                                is_section_contains_required_elements = true;
                            }else{
                                elementContentValues.put("element_status", 0);
                            }
                        }else{
                            elementContentValues.put("element_status", 0);
                        }
                    }else{
                        elementContentValues.put("element_status", 0);
                    }

                    dbCon.insertNewQuest_Element(elementContentValues);
                    elementContentValues.clear();
                }

                // a section holding any required element is marked with status 1
                if(is_section_contains_required_elements){
                    // Cleared first so the update carries only section_status and does not rewrite
                    // the columns set on insert.
                    contentValues.clear();
                    contentValues.put("section_status", 1);
                    dbCon.updateQuest_Section(contentValues, sectionID);
                    contentValues.clear();
                }

            }
        } catch (JSONException e) {
            // Sections already inserted keep whatever status they reached; the section being
            // processed when the error hits stays at status 0.
            e.printStackTrace();
            dbCon.close();
            return false;
        }
        dbCon.close();
        return true;
    }// end of parseSections(...)

    /**
     * Stores each sub section, linked to its ParentElement, and its elements. The int returned by
     * insertNewQuest_SubSection is converted to a String for element_section_id. contentValues is
     * cleared right after the insert, before the elements are read, so the next sub section starts
     * empty.
     */
    private static boolean parseSubSections(JSONArray jArray, Context context, String questionnaire_id, String claim_ref){

        Db_Connector dbCon = new Db_Connector(context);
        ContentValues contentValues = new ContentValues();
        ContentValues elementContentValues = new ContentValues();
        dbCon.open();
        try {

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject sectionObj = jArray.getJSONObject(i);
                contentValues.put("section", sectionObj.getString("Section"));
                contentValues.put("section_name", sectionObj.getString("Title"));
                // ParentElement is required on every sub section; without it getString throws and
                // the stage fails.
                contentValues.put("parent_element", sectionObj.getString("ParentElement"));
                contentValues.put("quest_id", questionnaire_id);
                contentValues.put("claim_ref", claim_ref);
                int currentSection = dbCon.insertNewQuest_SubSection(contentValues);
                JSONArray elementjArray = sectionObj.getJSONArray("Elements");
                 contentValues.clear();
                for (int j = 0; j < elementjArray.length(); j++) {


                    JSONObject elementObj = elementjArray.getJSONObject(j);
                    elementContentValues.put("element_quest_id", questionnaire_id);
                    elementContentValues.put("element_section", sectionObj.getString("Section"));
                    elementContentValues.put("parent_type", 3); // sub section
                    elementContentValues.put("claim_ref", claim_ref);
                    elementContentValues.put("element_section_id", String.valueOf(currentSection));
                    elementContentValues.put("element_media_options", elementObj.getString("MediaOptions"));
                    elementContentValues.put("element_repeatable", elementObj.getString("Repeatable"));
                    elementContentValues.put("element_list_group", elementObj.getString("ListGroup"));
                    elementContentValues.put("element_is_required", elementObj.getString("IsRequired"));
                    elementContentValues.put("element_type", elementObj.getString("ElementType"));
                    elementContentValues.put("element_format_type", elementObj.getString("FormatType"));
                    elementContentValues.put("element_default_value", elementObj.getString("DefaultValue"));
                    elementContentValues.put("element_instructions", elementObj.getString("Instructions"));
                    elementContentValues.put("element_title", elementObj.getString("Title"));
                    elementContentValues.put("element", elementObj.getString("Element"));
                    String ob = elementObj.getString("Values");
                    if(ob != null) {
                        if (ob.length() > 0) {
                            if (!ob.toUpperCase().equals("NULL")) {
                                JSONArray arrayVal = elementObj.getJSONArray("Values");
                                if (arrayVal != null) {
                                    if (arrayVal.length() > 0) {
                                        JSONObject objVal = arrayVal.getJSONObject(0);
                                        String val_Value = objVal.getString("Value");
                                        if (val_Value != null) {
                                            elementContentValues.put("element_values", val_Value);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Unlike parseSections, a required element here sets only element_status; no
                    // sub section status is updated.
                    String val = elementObj.getString("IsRequired");
                    if(val != null){
                        if(val.length() > 0){
                            if(val.toUpperCase().equals("TRUE")) {
                                elementContentValues.put("element_status", 1);
                            }else{
                                elementContentValues.put("element_status", 0);
                            }
                        }else{
                            elementContentValues.put("element_status", 0);
                        }
                    }else{
                        elementContentValues.put("element_status", 0);
                    }
                    dbCon.insertNewQuest_Element(elementContentValues);
                    // Cleared after each insert for the same reason as in the other stages, so a
                    // conditionally set element_values does not carry over to the next element.
                    elementContentValues.clear();

                }

            }
        } catch (JSONException e) {
            // This is the last stage, so returning false here makes parseForResult return false,
            // while all rows from the earlier stages remain.
            e.printStackTrace();
            dbCon.close();
            return false;
        }
        dbCon.close();
        return true;
    }// end of parseSubSections(...)
}
