/*
 * Sends one login request to the claims web service and routes the JSON reply either to
 * Login_Processor or straight to the Login_Callback. The login method checks the detail array,
 * picks a preset brand from the app's package name and builds an authenticated GET URL. It then
 * hands that URL to startLogin or loginForAuth according to LOGIN_TYPE. Each path queues a single
 * Volley request on a fresh queue. Results reach the caller only through mCallback: success,
 * failure, or no connection.
 */
package com.lanlara.b2c.Login.DataManager;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lanlara.b2c.Helpers.Logging;
import com.lanlara.b2c.Login.Login_Callback;
import com.lanlara.b2c.Security.Sha1Hash;
import com.lanlara.b2c.Theme.ThemeManager.PRESET_BRAND;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Login_Connector {

    /**
     * FULL_LOGIN parses the whole response and stores it through Login_Processor, while
     * LOGIN_FOR_AUTH writes nothing and only passes the returned auth code to the callback.
     */
    public enum LOGIN_TYPE {FULL_LOGIN, LOGIN_FOR_AUTH}

    /**
     * The fields are set by login and read later by the response listeners on Volley's delivery
     * thread, so a second login on the same instance replaces what a pending request will see.
     */
    private Login_Callback mCallback;
    private JsonObjectRequest jsObjRequest;
    private RequestQueue mQueue;
    private Context mContext;
    private String mClaimRef;
    private PRESET_BRAND mPresetAppBrand;

    /**
     * Appended to the base address taken from loginDetailsArray[2]; it should begin with a slash,
     * because the base is used unchanged.
     */
    private final String WEBSERVICE_VALIDATE_LOGIN = "/B2CService.svc/ValidateLoginReturnCustomerDetails";


    /**
     * loginDetailsArray holds the claim reference at index 0, the plain pin at 1 and the service
     * base URL at 2; callback must not be null, because it is used even on the early failure.
     */
    public void login(Context context, Login_Callback callback, String[] loginDetailsArray, LOGIN_TYPE loginType) {

        mCallback = callback;

        // Fails before any field other than mCallback is set and before any request is made.
        if (loginDetailsArray == null || loginDetailsArray.length < 3) {
            mCallback.loginFail();
            return;
        }

        mClaimRef = loginDetailsArray[0];
        mContext = context;

        mPresetAppBrand = PRESET_BRAND.BRAND_LANLARA; // default

        // A package name that matches no case keeps the default brand set above.
        switch (mContext.getPackageName()) {
            case "com.lanlara.b2c.crawford":
                mPresetAppBrand = PRESET_BRAND.BRAND_CRAWFORDS;
                break;
            case "com.lanlara.b2c.broadspire":
                mPresetAppBrand = PRESET_BRAND.BRAND_BROADSPIRE;
                break;
            case "com.lanlara.b2c.crawfordiq":
                mPresetAppBrand = PRESET_BRAND.BRAND_CRAWFORDS_IQ;
                break;
            case "com.lanlara.b2c.tig":
                mPresetAppBrand = PRESET_BRAND.BRAND_TIG;
                break;
            case "com.lanlara.b2c":
                mPresetAppBrand = PRESET_BRAND.BRAND_LANLARA;
                break;
            case "com.lanlara.b2c.imperial":
                mPresetAppBrand = PRESET_BRAND.BRAND_IMPERIAL;
                break;
            case "com.lanlara.b2c.davies":
                mPresetAppBrand = PRESET_BRAND.BRAND_DAVIES;
                break;
        }

        // A new queue is built per login, so the listener below can stop it without affecting
        // other requests.
        mQueue = Volley.newRequestQueue(context);
        // the queue serves this one request; its threads stop once the request has finished
        mQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                mQueue.stop();
            }
        });

        // determine the key to use based on what app this is for
        String apiKey;

        // Only one brand signs with a separate key; every other brand shares the second one.
        if (mPresetAppBrand == PRESET_BRAND.BRAND_TIG) {

            apiKey = "YOUR_ALT_API_KEY";
        } else {

            apiKey = "YOUR_API_KEY";
        }

        // get the current timestamp (in UTC time); it is hashed together with the hashed pin and the key
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Gives 14 digits in year, month, day, hour, minute, second order, with no separators. The
        // same string is hashed and also sent as d so the server can rebuild the hash.
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        df.setTimeZone(tz);
        String nowString = df.format(new Date());

        // need to hash the password before putting it into the joint hash
        String claimPinHashed = Sha1Hash.sha1Hash(loginDetailsArray[1]);

        // Generate the UTC Time-Stamp-Enabled SHA1
        String fullHash = Sha1Hash.sha1Hash(nowString + claimPinHashed + apiKey);

        // need to url encode claimref
        String urlClaimRef = null;

        try {
            urlClaimRef = URLEncoder.encode(loginDetailsArray[0], "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The result has the form base + path + ?r=auth&c=<encoded claim ref>&h=<sha1 of
        // time+pinhash+key>&d=<timestamp>; only the claim reference is URL-encoded.
        String url = loginDetailsArray[2] + WEBSERVICE_VALIDATE_LOGIN;
        url += "?r=auth";
        url += "&c=" + urlClaimRef;
        url += "&h=" + fullHash;
        url += "&d=" + nowString;

        Logging.Log("Logging in with url = " + url, mContext);

        // loginType must not be null, because a switch on a null enum throws NullPointerException.
        switch (loginType) {
            case FULL_LOGIN:
                startLogin(url);
                break;
            case LOGIN_FOR_AUTH:
                loginForAuth(url);
                break;
        }
    }

    private void startLogin(String url) {

        // simple get request for the json string
        jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // need to call static function to process the Json with data source handling if true is not returned
                        if (!Login_Processor.parseForResult(response, mContext, mClaimRef)) {
                            mCallback.loginFail();
                        } else {
                            // Success carries no data here, because the customer, handler and
                            // service details are already stored in the database by
                            // parseForResult.
                            mCallback.loginSuccess(null);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // A missing network is reported separately from every other Volley error,
                        // such as a timeout, a server error or unparseable JSON.
                        if (error instanceof NoConnectionError) {
                            mCallback.noConnection();
                        } else {
                            mCallback.loginFail();
                        }
                    }
                });

        // This is a 2500 ms first timeout with 2 retries. With Volley's default multiplier of 1
        // the timeout doubles each time (2500, 5000, then 10000 ms), so there are up to three
        // attempts.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mQueue.add(jsObjRequest);

    }

    private void loginForAuth(String url) {

        // simple get request for the json string
        jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        String status = null;
                        String authCode = null;

                        // Both fields are read in one try block. A reply without ServiceResult or
                        // Status leaves status null, so the branch below reports failure.
                        try {
                            JSONObject serviceObject = response.getJSONObject("ServiceResult");
                            status = serviceObject.getString("Status");
                            authCode = serviceObject.getString("AuthCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (status != null && status.equals("Successful")) {

                            try {
                                // Unlike the full login, this path never touches the database; the
                                // auth code goes only to the caller.
                                mCallback.loginForAuthSuccess(authCode);
                            } catch (UnsupportedEncodingException e) {
                                mCallback.loginFail();
                            }


                        } else {
                            mCallback.loginFail();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (error instanceof NoConnectionError) {
                            mCallback.noConnection();
                        } else {
                            mCallback.loginFail();
                        }
                    }
                });


        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mQueue.add(jsObjRequest);

    }

}
