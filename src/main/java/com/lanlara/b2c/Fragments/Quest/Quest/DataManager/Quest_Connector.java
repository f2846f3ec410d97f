package com.lanlara.b2c.Fragments.Quest.Quest.DataManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Helpers.Helper_Base64ToFile;
import com.lanlara.b2c.Security.SecurePreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

// DATA HANDLER
public class Quest_Connector {
    /**
     * This folder on external storage holds both the MP3 and sequence XML files. It is created on
     * demand before downloads start.
     */
    public static final String MP3_LOCAL_PATH = Environment.getExternalStorageDirectory() + "/B2C/Avatar/";        // Location for storing local MP3 files

    private String mHost;                       // Web service host
    private String mClaimRef;                   // Claim Reference
    private String mAuthCode;                   // Authentication Code
    private Context mContext;                   // Context
    private RequestQueue mQueue;                // JSON Request Queue
    private JsonObjectRequest jsObjRequest;     // JSON Object - used to get JSON reponses from web service REST server
    private Quest_Callback_Interface mCallback; // Callback
    private int mMP3DownloadCount;              // Number of MP3's downloaded
    private int mMP3DownloadTarget;             // Total number of M3's to be downloaded
    private final String WEBSERVICE_GET_QUESTIONNAIRE = "/B2CService.svc/GetQuestionnaire";     // .svc line to initiate download
    private final String WEBSERVICE_GET_FILE_BASE64 = "/B2CService.svc/GetFile";                // .svc line to initiate download

    private static final boolean USE_TEST_FILE = false;                      // used for testing

    private String urlStageUrl = null;

    public Quest_Connector(Context context) {
        mContext = context;

        // Get System Settings
        SecurePreferences _SP = new SecurePreferences(mContext);
        // If the server address was never saved, the host is empty and every request URL starts
        // with the service path alone.
        mHost =  _SP.getString("inet_server_addr", "" );

    }

    // GET INITIAL QUESTIONNAIRE
    public void getInitialQuestionnaire(Quest_Callback_Interface callBack, String[] details) {
        mCallback = callBack;   // Store Callback

        // Get the shared claim ref & auth code
        if(details != null && details.length >= 2) {
            mClaimRef = details[0];
            mAuthCode = details[1];
            // A new request queue is created on each call. Later file downloads reuse this queue
            // through mQueue.
            mQueue = Volley.newRequestQueue(mContext);

            try {
                // The claim ref is encoded for the query string, and the auth code is appended as
                // it is. If encoding throws, urlStageUrl keeps its earlier value, which is null on
                // the first call.
                urlStageUrl = mHost + WEBSERVICE_GET_QUESTIONNAIRE + "?c=" + URLEncoder.encode(details[0], "UTF-8") + "&a=" + details[1];
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            getInitialQuestionnaire(urlStageUrl);
        }
        else
            mCallback.error("Error with details at getInitialQuestionnaire().");
    }

    // Retrieve, store & begin processing the questionnaire data
    private void getInitialQuestionnaire(String _url) {
        jsObjRequest = new JsonObjectRequest(Request.Method.GET, _url,
                new Response.Listener<JSONObject>() {
                    // New data has arrived - parse it
                    @Override
                    public void onResponse(JSONObject response) {
                        // Process the data
                        boolean result = Quest_Processor.parseForResult(response, mContext, mClaimRef);
                        if (result) {
                            // Everything OK! Download any MP3's we need for this section/page
                            downloadMP3sBase64(mContext);
                        }
                        else {
                            mCallback.error("Error processing Questionnaire Data.");
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Connection Error
                        mCallback.error("Connection Error. Please check internet connection.");
                    }
                });

        // Add timeouts and retries to this process
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(99999,2,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        mQueue.add(jsObjRequest);
    }

    // Download all the available MP3's for questionnaire
    private void downloadMP3s(Context context) {

        // Check for, and create if not exists, the output storage folder
        File _folder = new File(MP3_LOCAL_PATH);
        // mkdirs creates any missing parent folders, and its result is not checked.
        if (!_folder.isDirectory())
            _folder.mkdirs();

        Db_Connector dbCon;
        // Open the DB
        dbCon = new Db_Connector(context);
        dbCon.open();

        // Get all the rows for this claim ref
        Cursor SECTION_CURSOR = dbCon.getAllQuest_Sections(mClaimRef);

        /**
         * Go through all the sections (SECTION_CURSOR) this claim ref has
         * and collect up the mp3 identifier. Then go get each mp3 from the
         * server and store it locally. Make a note of the location in the
         * local db so we can pick it up from there in the future.
         */

        // Go get some MP3 files
        if(SECTION_CURSOR.moveToFirst()) {
            String _mp3;  // Filename to save to
            String _mp3_fn;     // Filename guid
            // The target counts every section row, including rows skipped by the check below, and
            // only started tasks increment the count.
            mMP3DownloadTarget = SECTION_CURSOR.getCount();
            mMP3DownloadCount = 0;
            do {
                // Get the MP3 identifier guid
                _mp3 = SECTION_CURSOR.getString(SECTION_CURSOR.getColumnIndex("avatar_mp_id"));
                // Get the MP3 filename guid
                _mp3_fn = SECTION_CURSOR.getString(SECTION_CURSOR.getColumnIndex("avatar_mp_fn"));

                // Only rows that have an MP3 id and no saved filename yet are fetched, so files
                // already stored are not downloaded again.
                if(_mp3 != null && _mp3_fn == null) {
                    // The thread pool executor lets several MP3 downloads run at once. A plain
                    // execute() on older platforms runs them in order.
                    if (  Build.VERSION.SDK_INT  >=  Build.VERSION_CODES.HONEYCOMB  ) { // Run in parallel - threaded if we can
                        // The row _id is passed to the task so onPostExecute can write the saved
                        // path back to the right section.
                        new getSectionMP3(SECTION_CURSOR.getInt(SECTION_CURSOR.getColumnIndex("_id"))).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _mp3);
                    }
                    else {
                        new getSectionMP3(SECTION_CURSOR.getInt(SECTION_CURSOR.getColumnIndex("_id"))).execute(_mp3);
                    }
                }
            } while (SECTION_CURSOR.moveToNext());
        }

        // Close the cursor
        SECTION_CURSOR.close();
        // Close the DB
        dbCon.close();
    }

    // Download all the available MP3's for questionnaire
    private void downloadMP3sBase64(Context context) {

        // Check for, and create if not exists, the output storage folder
        File _folder = new File(MP3_LOCAL_PATH);
        if (!_folder.isDirectory())
            _folder.mkdirs();

        Db_Connector dbCon;
        // Open the DB
        dbCon = new Db_Connector(context);
        dbCon.open();

        // Get all the rows for this claim ref
        Cursor SECTION_CURSOR = dbCon.getAllQuest_Sections(mClaimRef);

        // Go get some MP3 files
        if(SECTION_CURSOR.moveToFirst()) {
            String _mp3_Guid;               // Filename to save to
            String _sequence_Guid;          // Sequence
            int _sectionID;
            // The target is two files (MP3 and sequence) per section row for this claim. It is reset
            // together with the count before any request is queued, so no response can arrive
            // against stale totals.
            mMP3DownloadTarget = SECTION_CURSOR.getCount() * 2;
            mMP3DownloadCount = 0;
            do {
                // Get the MP3 identifier guid
                _mp3_Guid = SECTION_CURSOR.getString(SECTION_CURSOR.getColumnIndex("avatar_mp_id"));
                // Get the Section Sequence Guid
                _sequence_Guid = SECTION_CURSOR.getString(SECTION_CURSOR.getColumnIndex("avatar_seq"));
                // Save this to
                _sectionID = SECTION_CURSOR.getInt(SECTION_CURSOR.getColumnIndex("_id"));

                String _url;
                String _filename;

                try {
                    // Download the MP3 data for this section and convert base64 to file
                    _url = mHost + WEBSERVICE_GET_FILE_BASE64 + "?f=" + _mp3_Guid + "&c=" + URLEncoder.encode(mClaimRef, "UTF-8") + "&a=" + mAuthCode + "&t=1";
                    _filename = _mp3_Guid + ".mp3";
                    // The constructor builds and queues the request itself, so creating the object
                    // is enough. mQueue must already exist, which getInitialQuestionnaire ensures
                    // before this path is reached.
                    new DownloadBase64AndSave(_url, _filename, _sectionID, 1);

                    // Download the sequence XML for this section, convert base64 to file and save the filename to DB
                    _url = mHost + WEBSERVICE_GET_FILE_BASE64 + "?f=" + _sequence_Guid + "&c=" + URLEncoder.encode(mClaimRef, "UTF-8") + "&a=" + mAuthCode + "&t=2";
                    _filename = _sequence_Guid + ".xml";
                    new DownloadBase64AndSave(_url, _filename, _sectionID, 2);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } while (SECTION_CURSOR.moveToNext());
        }
        else try {
            // No sections means no files to wait for
            mCallback.questionAvailable(null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Close the cursor
        SECTION_CURSOR.close();
        // Close the DB
        dbCon.close();
    }


    // DOWNLOAD MP3 TO DEVICE
    private class getSectionMP3 extends AsyncTask<String, Integer, String> {
        private int mSectionID;

        public getSectionMP3(int sectionID) {
            mSectionID = sectionID;
        }

        @Override
        protected String doInBackground(String... params) {
            //the method which will run on the background thread as it is extended from an Async task.
            //this is the code which will get the MP3 from the server.
            int count;

            String _fileNameWithPath = null;
            try {
                URL url = new URL( params[0] );
                URLConnection connection = url.openConnection();
                connection.connect();

                // this will be useful so that you can show a typical 0-100% progress bar
                int lengthOfFile = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream());

                // The local filename is the text after the last slash of the URL, which includes
                // any query string. The file goes into MP3_LOCAL_PATH.
                int _fileExtPos = params[0].lastIndexOf("/");
                String _fileName = params[0].substring(_fileExtPos + 1);
                if (_fileName != null) {
                    _fileNameWithPath = MP3_LOCAL_PATH + _fileName;

                    File myFile = new File(_fileNameWithPath);

                    // Any earlier copy is removed first, so a partial old file is never appended
                    // to.
                    if (myFile.exists())
                        myFile.delete();
                    myFile.createNewFile();

                    OutputStream output = new FileOutputStream(myFile);

                    byte data[] = new byte[1024];

                    long total = 0;

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        publishProgress((int)(total*100/lengthOfFile));
                        output.write(data, 0, count);
                    }

                    output.flush();

                    output.close();
                    input.close();
                }
            } catch (Exception e) {}

            // This returns null if the URL has no usable name or if any exception occurred, and
            // onPostExecute then skips the DB update.
            return _fileNameWithPath;
        }

        //once the download is complete, record the saved file in the DB
        @Override
        protected void onPostExecute(String fileNameWithPath) {
            // Now save the filename to the DB
            if(fileNameWithPath != null) {
                //open DB
                Db_Connector dbCon = new Db_Connector(mContext);
                dbCon.open();
                // Create content values with details of the update and then update the db
                ContentValues _values = new ContentValues();
                _values.put("avatar_mp_fn", fileNameWithPath);
                // Update the table value
                dbCon.updateQuest_Section(_values, mSectionID);
                //close DB
                dbCon.close();
            }
            // This runs in onPostExecute on the main thread, so the count is updated in one thread
            // even when the tasks downloaded in parallel. It is incremented even when the download
            // returned null, so a failed file still counts toward completion.
            mMP3DownloadCount ++;
            if(mMP3DownloadCount == mMP3DownloadTarget) {
                // We are done processing the mp3's
                // Process the Section data
                try {
                    mCallback.questionAvailable(null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Download Base64 file data, save it to file and record the filename in the DB
    private class DownloadBase64AndSave {

        public DownloadBase64AndSave(String _url, String filename, int sectionID, int type) {
            // jsObjRequest is a shared field that is overwritten by every new request. It always
            // holds only the most recently queued one, and the listeners do not depend on it.
            jsObjRequest = new JsonObjectRequest(Request.Method.GET, _url,
                new Response.Listener<JSONObject>() {
                    // New data has arrived - parse it
                    @Override
                    public void onResponse(JSONObject response) {
                        String _base64String = null;
                        // Get the base64 string from the response
                        try {
                            _base64String = response.getString("FileBase64");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // _base64String stays null if the response lacks FileBase64. It is passed
                        // on regardless, and the DB row is still updated with the filename.
                        Helper_Base64ToFile.convertBase64ToFile(_base64String, MP3_LOCAL_PATH, filename);

                        // Now save the data to the DB
                        if(filename != null) {
                            //open DB
                            Db_Connector dbCon = new Db_Connector(mContext);
                            dbCon.open();
                            // Create content values with details of the update and then update the db
                            ContentValues _values = new ContentValues();

                            // The type decides the column. 1 stores the MP3 name in avatar_mp_fn,
                            // and any other value stores the XML name in avatar_seq_fn. Only the
                            // bare filename is stored, not the folder path.
                            if(type == 1) {
                                // This is the MP3 file
                                _values.put("avatar_mp_fn", filename);
                            }
                            else {
                                // This is the sequencing XML
                                _values.put("avatar_seq_fn", filename);
                                if (_base64String != null) {
                                    // The base64 payload is decoded a second time here to get the
                                    // XML text. The file itself was already written by
                                    // Helper_Base64ToFile above.
                                    byte[] _byteArray = Base64.decode(_base64String.getBytes(), Base64.DEFAULT);

                                    String _xml = null;
                                    try {
                                        _xml = new String(_byteArray, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Update the table value
                            dbCon.updateQuest_Section(_values, sectionID);
                            //close DB
                            dbCon.close();
                        }

                        // Each successful file response adds one to the shared count. Volley
                        // delivers responses on the main thread, so the increment and comparison
                        // are not raced. Once the count reaches the target set in
                        // downloadMP3sBase64, the callback is told questions are ready.
                        mMP3DownloadCount ++;
                        if(mMP3DownloadCount == mMP3DownloadTarget) {
                            // We are done processing the mp3's
                            // Update the Section data
                            try {
                                mCallback.questionAvailable(null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Connection Error, told once: the count is moved past the target, so
                        // neither a later failure nor a later file reports again
                        if(mMP3DownloadCount < mMP3DownloadTarget) {
                            mMP3DownloadCount = mMP3DownloadTarget + 1;
                            mCallback.error("Problem processing Section MP3's");
                        }
                    }
                });

            // Add timeouts and retries to this process
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(2500,2,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Add the request to the RequestQueue.
            mQueue.add(jsObjRequest);
        }
    }

}
