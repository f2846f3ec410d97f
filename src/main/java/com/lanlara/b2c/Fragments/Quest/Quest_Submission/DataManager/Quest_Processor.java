/*
 * Builds the JSON body of a questionnaire submission from one claim's rows in the local database.
 * generateQuestionnaireReturn requires an auth row and a quest row, and takes its header fields
 * from the first quest row. It then attaches the repeated sub-sections and the plain sections.
 * Each section helper walks its cursor and calls an element helper with the row's _id, and that
 * helper adds the media upload ids of each element. Each helper returns null for zero rows, and
 * org.json removes a key whose value is put as null, so empty parts are left out of the output.
 * One Db_Connector, opened here, is shared by all helpers.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager;

import android.content.Context;
import android.database.Cursor;

import com.lanlara.b2c.Database.Db_Connector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Quest_Processor {

    /**
     * Returns null when the claim has no auth row or no quest row, and otherwise returns the
     * filled object. A JSONException part way through is printed, and the partly filled object is
     * still returned.
     */
    public static JSONObject generateQuestionnaireReturn(Context context, String claimRef, String authCode) {
        JSONObject returnObject = new JSONObject();

        Db_Connector dbConnector = new Db_Connector(context);
        dbConnector.open();

        Cursor authCursor =  dbConnector.getAuth(claimRef);

        // Only the presence of an auth row is checked; none of its columns go into the output.
        if(authCursor.moveToFirst() == false) {
            //RETURN NULL IF NO DATA FOR CLAIM REF
            authCursor.close();
            dbConnector.close();

            return null;
        }

        Cursor questCursor = dbConnector.getQuest(claimRef);

        String parentID, parentType, category;

        if(questCursor.moveToFirst() == false) {
            //RETURN NULL IF NO DATA FOR CLAIM REF
            authCursor.close();
            questCursor.close();
            dbConnector.close();

            return null;
        }
        else {
            // Only the first quest row is read, even if the cursor holds more than one.
            parentID = questCursor.getString(questCursor.getColumnIndex("quest_id"));
            parentType =  questCursor.getString(questCursor.getColumnIndex("parent_type"));
            category =  questCursor.getString(questCursor.getColumnIndex("category"));


            try {
                returnObject.put("ClaimRef", claimRef);
                returnObject.put("AuthCode", authCode);
                returnObject.put("ParentId", parentID);
                returnObject.put("ParentType", parentType);
                returnObject.put("Catagory", category);

                //ADD SUB SECTIONS AS JSON ARRAY
                JSONArray subSections = getJSONSubSections(dbConnector, claimRef);
                // A claim with no repeated sub-sections gets null here, so the "SubSections" key
                // is left out entirely rather than sent as an empty array. The same holds for
                // "Sections" below.
                returnObject.put("SubSections", subSections);

                //ADD SECTIONS AS JSON CHILDREN
                JSONArray sections = getJSONSections(dbConnector, claimRef);
                returnObject.put("Sections", sections);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            //CLOSE CURSORS
            authCursor.close();
            questCursor.close();
            dbConnector.close();
        }

        return returnObject;
    }

    /**
     * Adds one entry per repeated sub-section row, with its section name, parent element,
     * instance, and the elements stored under that row's _id.
     */
    private static JSONArray getJSONSubSections(Db_Connector dbConnector, String claimRef) {
        JSONArray allSectionsJSON = new JSONArray();

        Cursor subSectionsCursor = dbConnector.getAllQuest_RepeatedSubSections(claimRef);

        if(subSectionsCursor.moveToFirst() == false) {
            subSectionsCursor.close();
            return null;
        }
        else {

            do {
                JSONObject subSectionJSON = new JSONObject();
                try {
                    subSectionJSON.put("Section",subSectionsCursor.getString(subSectionsCursor.getColumnIndex("section")));
                    subSectionJSON.put("ParentElement",subSectionsCursor.getString(subSectionsCursor.getColumnIndex("parent_element")));
                    subSectionJSON.put("SectionInstance", subSectionsCursor.getString(subSectionsCursor.getColumnIndex("section_instance")));

                    // The row's _id links this sub-section to its elements. A null result means
                    // the entry has no "Elements" key.
                    JSONArray elements = getJSONSubElements(dbConnector, subSectionsCursor.getInt(subSectionsCursor.getColumnIndex("_id")), claimRef);

                    subSectionJSON.put("Elements", elements);

                    allSectionsJSON.put(subSectionJSON);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } while(subSectionsCursor.moveToNext());

            //CLOSE CURSOR
            subSectionsCursor.close();
        }

        return allSectionsJSON;
    }

    /**
     * Builds the same element shape as getJSONElements, but reads its rows by sub-section id and
     * claim through getQuest_RepeatedSubSectionElements.
     */
    private static JSONArray getJSONSubElements(Db_Connector dbConnector, int subSectionID, String claimRef) {

        JSONArray allSubElementsJSON = new JSONArray();

        Cursor elementsCursor = dbConnector.getQuest_RepeatedSubSectionElements(subSectionID, claimRef);

        if(elementsCursor.moveToFirst() == false) {
            elementsCursor.close();
            return null;
        }
        else {

            do {
                JSONObject elementJSON = new JSONObject();
                try {
                    elementJSON.put("Element",elementsCursor.getString(elementsCursor.getColumnIndex("element")));

                    JSONObject valuesJSON = new JSONObject();

                    String values = elementsCursor.getString(elementsCursor.getColumnIndex("element_values"));

                    // An empty or null stored value is sent as JSON null, so "" and a missing
                    // value look the same in the output; a stored "3" is sent as "3".
                    if(values == null || values.length() == 0)
                        valuesJSON.put("Value",JSONObject.NULL);
                    else
                        valuesJSON.put("Value",elementsCursor.getString(elementsCursor.getColumnIndex("element_values")));

                    // Values always holds exactly one object. That object is added before
                    // MediaItems is set, and the key still appears in the output because the array
                    // holds the same object.
                    JSONArray valuesArrayContainer = new JSONArray();
                    valuesArrayContainer.put(valuesJSON);
                    elementJSON.put("Values",valuesArrayContainer);

                    //GET MEDIA ITEMS FROM CURSOR
                    Cursor cursorMedia = dbConnector.getMediaForElement(elementsCursor.getInt(elementsCursor.getColumnIndex("_id")));
                    JSONArray arrayMediaItems = new JSONArray();

                    // Each media row adds one {"MediaStreamId": ...} entry. With no rows,
                    // MediaItems is sent as an explicit JSON null, which keeps the key, unlike a
                    // plain null.
                    if(cursorMedia.moveToFirst()) {
                        do {
                            JSONObject mediaObject = new JSONObject();
                            mediaObject.put("MediaStreamId", cursorMedia.getString(cursorMedia.getColumnIndex("media_upload_id")));

                            arrayMediaItems.put(mediaObject);
                        } while (cursorMedia.moveToNext());
                    }

                    //CLOSE CURSOR
                    cursorMedia.close();

                    //GET MEDIA JSON ARRAY FOR VALUES JSON
                    if(arrayMediaItems.length() > 0)
                        valuesJSON.put("MediaItems", arrayMediaItems);
                    else
                        valuesJSON.put("MediaItems",JSONObject.NULL);



                    allSubElementsJSON.put(elementJSON);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } while(elementsCursor.moveToNext());

            elementsCursor.close();
        }

        return allSubElementsJSON;
    }

    /**
     * Top-level sections have no parent, so ParentElement and SectionInstance are explicit JSON
     * nulls. This gives each entry the same keys as a sub-section entry.
     */
    private static JSONArray getJSONSections(Db_Connector dbConnector, String claimRef) {

        JSONArray allSectionsJSON = new JSONArray();

        Cursor sectionsCursor = dbConnector.getAllQuest_Sections(claimRef);

        if(sectionsCursor.moveToFirst() == false) {
            sectionsCursor.close();
            return null;
        }
        else {
           do {
               JSONObject sectionJSON = new JSONObject();
               try {
                    sectionJSON.put("Section",sectionsCursor.getString(sectionsCursor.getColumnIndex("section")));
                    sectionJSON.put("ParentElement", JSONObject.NULL);
                    sectionJSON.put("SectionInstance", JSONObject.NULL);

                    // Uses the section row's _id, as sub-sections do. A section without element
                    // rows loses its "Elements" key.
                    JSONArray elements = getJSONElements(dbConnector, sectionsCursor.getInt(sectionsCursor.getColumnIndex("_id")), claimRef);

                    sectionJSON.put("Elements", elements);

                    allSectionsJSON.put(sectionJSON);

               } catch (JSONException e) {
                   e.printStackTrace();
               }

           } while(sectionsCursor.moveToNext());

           sectionsCursor.close();

        }

        return allSectionsJSON;
    }

    /**
     * Builds one entry per element row of a section. For example, an element "e" with no value and
     * no media gives {"Element":"e","Values":[{"Value":null,"MediaItems":null}]}.
     */
    private static JSONArray getJSONElements(Db_Connector dbConnector, int sectionID, String claimRef) {

        JSONArray allElementsJSON = new JSONArray();

        Cursor elementsCursor = dbConnector.getQuest_ElementsForSection(sectionID, claimRef);

        // Zero element rows give null rather than an empty array, so the calling section drops its
        // "Elements" key.
        if(elementsCursor.moveToFirst() == false) {
            //RETURN NULL IF NO DATA
            elementsCursor.close();
            return null;
        }

        else {
           do {
                JSONObject elementJSON = new JSONObject();
                try {
                    elementJSON.put("Element",elementsCursor.getString(elementsCursor.getColumnIndex("element")));

                    JSONObject valuesJSON = new JSONObject();

                    String values = elementsCursor.getString(elementsCursor.getColumnIndex("element_values"));

                    if(values == null || values.length() == 0)
                        valuesJSON.put("Value",JSONObject.NULL);
                    else
                        valuesJSON.put("Value",elementsCursor.getString(elementsCursor.getColumnIndex("element_values")));

                    JSONArray valuesArrayContainer = new JSONArray();
                    valuesArrayContainer.put(valuesJSON);
                    elementJSON.put("Values",valuesArrayContainer);

                    //GET MEDIA ITEMS FROM CURSOR
                    Cursor cursorMedia = dbConnector.getMediaForElement(elementsCursor.getInt(elementsCursor.getColumnIndex("_id")));
                    JSONArray arrayMediaItems = new JSONArray();

                    // Media rows are looked up by the element row's _id alone, without the claim
                    // reference. Each row adds one MediaStreamId entry.
                    if(cursorMedia.moveToFirst()) {
                        do {
                            JSONObject mediaObject = new JSONObject();
                            mediaObject.put("MediaStreamId", cursorMedia.getString(cursorMedia.getColumnIndex("media_upload_id")));

                            arrayMediaItems.put(mediaObject);
                        } while (cursorMedia.moveToNext());
                    }

                    //CLOSE CURSOR
                    cursorMedia.close();

                    //GET MEDIA JSON ARRAY FOR VALUES JSON
                    if(arrayMediaItems.length() > 0)
                           valuesJSON.put("MediaItems", arrayMediaItems);
                    else
                         valuesJSON.put("MediaItems",JSONObject.NULL);

                    //ADD FINAL ELEMENT TO ALL ELEMENT JSON
                    allElementsJSON.put(elementJSON);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } while(elementsCursor.moveToNext());

            // Closed only after the loop, because getInt and getString read from this cursor's
            // current row on every pass.
            elementsCursor.close();
        }

        return allElementsJSON;
    }
}
