/*
 * Turns the login service's JSON reply into database rows for one claim reference. parseForResult
 * drives the steps. It first checks and stores the auth status, then maps each entry of the
 * Sections array by its Section name and passes the Customer, Address, ClaimHandlerDetails and
 * ServiceData sections to their parsers. Each parser flattens that section's Elements Key/Value
 * pairs into a map and upserts through Db_Connector, which it opens and closes itself. The overall
 * result depends only on authentication and service data; the customer and handler outcomes are
 * ignored.
 */
package com.lanlara.b2c.Login.DataManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanlara.b2c.Database.Db_Connector;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login_Processor {

    /**
     * Returns true only if Status is Successful and the ServiceData section is present and stored.
     * The auth row is written before Sections is read, so a reply missing Sections returns false
     * but keeps the stored auth.
     */
    public static boolean parseForResult(JSONObject jsonObject, Context context, String claimRef) {

        JSONObject serviceObject;

        try {
            serviceObject = jsonObject.getJSONObject("ServiceResult");

            if (!parseAuthenticate(serviceObject, context, claimRef)) {
                // login failed if this is not true.  Means the status was not Successful
                return false;
            }

            // parse the other sections we were given
            JSONArray sectionsArray = jsonObject.getJSONArray("Sections");

            JSONObject elObj;
            Map<String, JSONObject> map = new HashMap<>();

            // Sections are keyed by their Section name; if two share a name, the later one
            // replaces the earlier.
            for (int i = 0; i < sectionsArray.length(); i++) {

                elObj = sectionsArray.getJSONObject(i);
                map.put(elObj.getString("Section"), elObj);
            }

            if (!parseCustomer(map.get("Customer"), map.get("Address"), context, claimRef)) {
                // we still have the customer details that we had before this update
            }

            if (!parseClaimHandler(map.get("ClaimHandlerDetails"), context, claimRef)) {
                // nothing to worry about.  we will use what we had before
            }

            // A missing ServiceData section makes the whole login fail, even though the auth,
            // customer and handler rows were already written.
            return parseServiceData(map.get("ServiceData"), context, claimRef);


        } catch (JSONException e) {
            // Any structural error outside the per-section parsers, such as a missing
            // ServiceResult or Sections, ends up here as a failed login.
            e.printStackTrace();
            return false;
        }


    }

    // if the status = Successful the auth code is stored and the login continues, if not the login fails
    private static boolean parseAuthenticate(JSONObject jsonObject, Context context, String claimRef) throws JSONException {

        // A null section counts as a failed authentication.
        if (jsonObject != null) {

            String status = null;
            String authCode = null;

            // Status and AuthCode are read in one try block, so a missing Status leaves status
            // null and the method returns false without writing.
            try {

                status = jsonObject.getString("Status");
                authCode = jsonObject.getString("AuthCode");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (status != null && status.equals("Successful")) {

                Db_Connector dbConnector = new Db_Connector(context);

                ContentValues contentValues = new ContentValues();
                contentValues.put("auth_code", authCode);
                contentValues.put("status", status);
                contentValues.put("claim_ref", claimRef);

                dbConnector.open();

                // Keeps at most one auth row per claim reference by updating an existing row or
                // inserting a new one.
                Cursor cursorCurrentAuth = dbConnector.getAuth(claimRef);

                if (cursorCurrentAuth.moveToFirst()) {
                    // we have something in here. lets update it
                    dbConnector.updateAuth(contentValues, claimRef);
                } else {
                    dbConnector.insertNewAuth(contentValues);
                }

                cursorCurrentAuth.close();
                dbConnector.close();

                return true;

            } else {
                return false;
            }


        } else {
            return false;
        }

    }


    /**
     * Returns false without writing when the section is null or any element cannot be read. A null
     * address section is allowed and only leaves out the address columns.
     */
    public static boolean parseCustomer(JSONObject jsonObject, JSONObject addressObject, Context context, String claimRef) {

        if (jsonObject == null) {
            return false;
        } else {

            JSONArray jsonElements;
            JSONObject elObj;
            Map<String, String> map = new HashMap<>();

            try {
                jsonElements = jsonObject.getJSONArray("Elements");

                for (int i = 0; i < jsonElements.length(); i++) {
                    elObj = jsonElements.getJSONObject(i);
                    map.put(elObj.getString("Key"), elObj.getString("Value"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            // A key that is absent from the Elements puts null into its column.
            ContentValues contentValues = new ContentValues();
            contentValues.put("customer_title", map.get("Handle"));
            contentValues.put("customer_firstname", map.get("Firstname"));
            contentValues.put("customer_middlename", map.get("MiddleName"));
            contentValues.put("customer_surname", map.get("Surname"));
            contentValues.put("customer_email", map.get("Email"));
            contentValues.put("claim_ref", claimRef);

            // Address pairs are merged into the same map as the customer pairs. The customer
            // columns were already copied above, so this merge cannot change them.
            if (addressObject != null) {

                try {
                    jsonElements = addressObject.getJSONArray("Elements");

                    for (int i = 0; i < jsonElements.length(); i++) {
                        elObj = jsonElements.getJSONObject(i);
                        map.put(elObj.getString("Key"), elObj.getString("Value"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                // City, County and Postcode go into the numbered address3 to address5 columns, in
                // that order.
                contentValues.put("customer_address1", map.get("Address1"));
                contentValues.put("customer_address2", map.get("Address2"));
                contentValues.put("customer_address3", map.get("City"));
                contentValues.put("customer_address4", map.get("County"));
                contentValues.put("customer_address5", map.get("Postcode"));
            }

            Db_Connector dbConnector = new Db_Connector(context);

            dbConnector.open();

            // see if we have a customer already for this claim
            Cursor cursorCustomer = dbConnector.getCustomer(claimRef);

            // An existing customer row is replaced only when the reply has a non-empty Handle and
            // Surname. Otherwise the stored details stay, while a first-time customer is always
            // inserted.
            if (cursorCustomer.moveToFirst()) {

                if (map.get("Handle") != null && map.get("Handle").length() >= 1 &&
                        map.get("Surname") != null && map.get("Surname").length() >= 1) {

                    dbConnector.updateCustomer(contentValues, claimRef);
                }

            } else {
                // no customer for this claim
                dbConnector.insertCustomer(contentValues);
            }

            cursorCustomer.close();
            dbConnector.close();

            return true;


        }


    }

    /**
     * Returns false when the section is null or an element is malformed, and in that case writes
     * nothing.
     */
    private static boolean parseClaimHandler(JSONObject jsonObject, Context context, String claimRef) {

        if (jsonObject != null) {

            JSONArray jsonElements;
            JSONObject elObj;
            Map<String, String> map = new HashMap<>();

            try {
                jsonElements = jsonObject.getJSONArray("Elements");

                for (int i = 0; i < jsonElements.length(); i++) {
                    elObj = jsonElements.getJSONObject(i);
                    map.put(elObj.getString("Key"), elObj.getString("Value"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            Db_Connector dbConnector = new Db_Connector(context);

            dbConnector.open();

            // The cursor is used only to decide between an update and an insert, and it is closed
            // before the write while the connection stays open.
            Cursor currentHandler = dbConnector.getClaimHandler(claimRef);

            boolean bHandlerAlreadyExists = false;

            if (currentHandler.moveToFirst()) {
                // we have something in here. lets update it
                bHandlerAlreadyExists = true;
                // will sort this out down the bottom where we have everything in the content values
            }

            currentHandler.close();

            ContentValues contentValues = new ContentValues();
            contentValues.put("claim_ref", claimRef);
            contentValues.put("handler_name", map.get("FullName"));
            contentValues.put("handler_mobile", map.get("MobileNumber"));
            contentValues.put("handler_tele", map.get("TelephoneNumber"));
            contentValues.put("handler_email", map.get("Email"));

            // Keeps at most one handler row per claim reference.
            if (bHandlerAlreadyExists) {
                dbConnector.updateClaimHandler(contentValues, claimRef);
            } else {
                dbConnector.insertClaimHandler(contentValues);
            }

            dbConnector.close();

            return true;


        } else {
            return false;
        }

    }


    /**
     * Returns false for a null or malformed section, which parseForResult turns into a failed
     * login.
     */
    private static boolean parseServiceData(JSONObject jsonObject, Context context, String claimRef) {

        if (jsonObject != null) {

            JSONArray jsonElements;
            JSONObject elObj;
            Map<String, String> map = new HashMap<>();

            try {
                jsonElements = jsonObject.getJSONArray("Elements");

                for (int i = 0; i < jsonElements.length(); i++) {
                    elObj = jsonElements.getJSONObject(i);
                    map.put(elObj.getString("Key"), elObj.getString("Value"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            // we want to make sure there is only 1 so clear the table and then store the new one
            Db_Connector dbConnector = new Db_Connector(context);

            ContentValues contentValues = new ContentValues();
            contentValues.put("server", map.get("Server"));
            // The TurnServers value is stored in the stun_server column.
            contentValues.put("stun_server", map.get("TurnServers"));
            contentValues.put("sdk_username", map.get("SdkUser"));
            contentValues.put("sdk_password", map.get("SdkPass"));
            contentValues.put("claim_ref", claimRef);

            dbConnector.open();
            // The clear is not limited to this claim reference, so service data from every earlier
            // login is removed and only this row remains.
            dbConnector.clearTable("table_service_data");
            dbConnector.insertNewServiceData(contentValues);
            dbConnector.close();

            return true;

        } else {
            return false;
        }

    }

}
