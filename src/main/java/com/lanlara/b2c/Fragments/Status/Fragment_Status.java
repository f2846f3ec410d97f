/*
 * Shows the list of claim statuses in a vertical RecyclerView styled from a ThemePack.
 * createFragment stores the callback, theme and claim reference in static fields, and it has to
 * run before the view is created because onCreateView reads the theme. onCreateView builds the
 * list around an empty Status_ListAdapter and starts the getStatus task. That task reads every
 * status row from the database on a background thread, first seeding five default statuses if the
 * table is empty. It then hands the records to the adapter on the UI thread and closes the
 * database connection.
 */
package com.lanlara.b2c.Fragments.Status;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Questionnaire.Status_Record;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

import java.util.ArrayList;
import java.util.List;

public class Fragment_Status extends Fragment implements View.OnDragListener {

    private RecyclerView mStatusRecyclerView;
    private Status_ListAdapter mStatusListAdaptor;
    /**
     * These fields are static, so every instance shares the theme, callback and claim reference
     * from the most recent createFragment call.
     */
    private static ThemePack mThemePack;
    private static Fragment_CallBack mCallback;
    private GestureDetector mGestureDetector;
    private static String mClaimRef;

    public Fragment_Status() {
        // Required empty public constructor
    }

    /**
     * The values go into static fields rather than fragment arguments, so a later call also
     * replaces them for fragments that already exist.
     */
    public static Fragment_Status createFragment(Fragment_CallBack callback_interface, ThemePack themePack, String claimRef) {
        mClaimRef = claimRef;
        mCallback = callback_interface;
        mThemePack = themePack;
        return new Fragment_Status();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_status, container, false);
        // This reads the static theme, so it throws NullPointerException if createFragment never
        // ran.
        rootView.setBackgroundColor(mThemePack.mThemeColourLight);
        mStatusRecyclerView = (RecyclerView) rootView.findViewById(R.id.cardList);
        // A fixed size lets RecyclerView skip re-measuring itself when the contents of an item
        // change.
        mStatusRecyclerView.setHasFixedSize(true);

        LinearLayoutManager llm;

        // Both orientations build the same vertical LinearLayoutManager.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            llm = new LinearLayoutManager(rootView.getContext());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
        } else {
            llm = new LinearLayoutManager(rootView.getContext());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
        }

        mStatusRecyclerView.setLayoutManager(llm);
        mStatusRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mGestureDetector = new GestureDetector(rootView.getContext(), new GestureDetector.SimpleOnGestureListener());

        // The adapter starts with no data, so the list shows zero rows until getStatus delivers
        // its result.
        mStatusListAdaptor = Status_ListAdapter.createListAdaptor(getActivity(), mThemePack);
        mStatusRecyclerView.setAdapter(mStatusListAdaptor);
        mStatusRecyclerView.setOnDragListener(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        // From Honeycomb on, execute() runs tasks one at a time on a serial executor; the thread
        // pool lets this load run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new getStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new getStatus().execute();
        }
        return rootView;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        // Returning false means the view declines further drag events.
        Toast.makeText(v.getContext(), "Swipe!", Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Loads status rows off the UI thread. The connector is created when the task is constructed,
     * opened in doInBackground and closed in onPostExecute, so it stays open across both steps.
     */
    private class getStatus extends AsyncTask<Object, Object, List<Status_Record>> {
        Db_Connector dbConnector = new Db_Connector(getActivity());
        @Override
        protected List<Status_Record> doInBackground(Object... params) {
            dbConnector.open();
            Cursor cursorStatus = dbConnector.getAllStatus();
            ArrayList<Status_Record> statusRecords = new ArrayList<Status_Record>();
            // An empty table is seeded with five statuses in workflow order, from Create Claim to
            // Close Claim. With those 5 rows, setNewData then selects index 5 >> 1 = 2, which is
            // Approve Claim.
            if (!cursorStatus.moveToFirst()){
                // One ContentValues object is reused for all five inserts; calling clear() before
                // each put leaves only status_description in every insert.
                ContentValues newCon = new ContentValues();
                newCon.clear();
                newCon.put("status_description", "Create Claim");
                dbConnector.insertNewStatus(newCon);
                newCon.clear();
                newCon.put("status_description", "Access Damage");
                dbConnector.insertNewStatus(newCon);
                newCon.clear();
                newCon.put("status_description", "Approve Claim");
                dbConnector.insertNewStatus(newCon);
                newCon.clear();
                newCon.put("status_description", "Pay Claim By Cheque");
                dbConnector.insertNewStatus(newCon);
                newCon.clear();
                newCon.put("status_description", "Close Claim");
                dbConnector.insertNewStatus(newCon);

                // The empty cursor is closed and replaced; the re-queried one is closed below.
                cursorStatus.close();
                cursorStatus = dbConnector.getAllStatus();
            }
            // Each row is mapped by column name onto a Status_Record, in cursor order, which
            // becomes the display order.
            if (cursorStatus.moveToFirst()) {
                do {
                    Status_Record newRecord = new Status_Record();
                    newRecord.setID(cursorStatus.getInt(cursorStatus.getColumnIndex("_id")));
                    newRecord.setClaimRef(cursorStatus.getString(cursorStatus.getColumnIndex("claim_ref")));
                    newRecord.setQuestID(cursorStatus.getString(cursorStatus.getColumnIndex("quest_id")));
                    newRecord.setStatusDescription(cursorStatus.getString(cursorStatus.getColumnIndex("status_description")));
                    statusRecords.add(newRecord);
                } while (cursorStatus.moveToNext());
            }
            cursorStatus.close();
            return statusRecords;
        }

        @Override
        protected void onPostExecute(List<Status_Record> result) {
            // This runs on the UI thread, so the adapter can be updated directly; setNewData also
            // resets the selection.
            mStatusListAdaptor.setNewData(result);
            dbConnector.close();
        }
    }
}
