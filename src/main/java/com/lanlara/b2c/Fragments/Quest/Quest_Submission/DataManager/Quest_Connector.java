/*
 * Sends one claim's filled-in questionnaire to the server and reports the result through a
 * Quest_Callback_Interface. The host is read from secure preferences when the object is built.
 * saveQuestionnaire stores the claim and callback, makes a new Volley queue and passes the built
 * URL to save. save gets the JSON body from Quest_Processor and posts it, and each listener stops
 * that queue before it calls the callback.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lanlara.b2c.Helpers.Logging;
import com.lanlara.b2c.Security.SecurePreferences;

import org.json.JSONObject;

public class Quest_Connector {

    private RequestQueue mQueue;
    private JsonObjectRequest jsObjRequest;
    private String mClaimRef;

    //CALLBACK
    private Quest_Callback_Interface mCallback;
    private Context mContext;

    //CONSTANTS
    private final String WEBSERVICE_SAVE_QUESTIONNAIRE = "/B2CService.svc/SaveQuestionnaire";
    private String urlStageUrl = null;

    //USE TEST FILE
    private final static boolean USE_TEST_FILE = false;
    private String mHost;

    public Quest_Connector(Context context) {
        mContext = context;
        // Read only once, so a later change to the saved server address reaches only new
        // instances. An empty value leaves the URL as the bare service path.
        mHost = new SecurePreferences(mContext).getString("inet_server_addr", "");
    }

    public void saveQuestionnaire(Quest_Callback_Interface callback, String claimRef, String auth_code) {

        //SET LOCAL VARIABLES
        mClaimRef = claimRef;
        // Both fields must be set before save runs, because save and its listeners read the claim
        // and callback from here rather than from parameters.
        mCallback = callback;

        //CREATE QUEUE - stopped once the answer or the error arrives
        mQueue = Volley.newRequestQueue(mContext);
        urlStageUrl = mHost + WEBSERVICE_SAVE_QUESTIONNAIRE;

        save(urlStageUrl, auth_code);
    }

    private void save(String url, String authCode) {
        //GENERATE JSON DATA IF APPLICABLE
        JSONObject returnJSON = Quest_Processor.generateQuestionnaireReturn(mContext, mClaimRef, authCode);

        //JSON HOLDS THE AUTH CODE, SO IT IS NOT LOGGED
        Logging.Log("Sending QA with claim = " + mClaimRef, mContext);
        //CREATE SIMPLE REQUEST
        jsObjRequest = new JsonObjectRequest(url, returnJSON,

                new Response.Listener<JSONObject>() {

                    @Override

                    public void onResponse(JSONObject response) {
                        // Stopping the queue here and in the error listener ends the dispatcher
                        // threads of this per-call queue once its one request is done.
                        mQueue.stop();
                        mCallback.serverResponse(response.toString());
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mQueue.stop();
                mCallback.error("Connection Error. Please check internet connection.");
            }

        });

        // The first timeout is 2500 ms and there are two retries, so up to three attempts. With
        // the default multiplier the timeout doubles on each retry: 2500, then 5000, then 10000
        // ms.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(2500,2,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(jsObjRequest);
    }
}
