/*
 * Shows a chat-style list of messages for one claim reference, stored in a local database through
 * Db_Connector. createFragment stores the theme, callback and claim reference in static fields,
 * and onCreateView reads the theme and claim reference, so the factory must run before the
 * fragment's view is built. onCreateView builds the list and its adapter, then starts a
 * getMessages task. That task reads the customer's first name and the claim's messages on a
 * background thread, adds a greeting when there are none, and passes the records to the adapter in
 * onPostExecute. Sending stores the typed text as type 1, then a canned reply as type 0, then
 * reloads the list.
 */
package com.lanlara.b2c.Fragments.Messages;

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
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Message_Record;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Registers itself as the list's drag listener in onCreateView, so onDrag receives drag events
 * that reach the RecyclerView.
 */
public class Fragment_Messages extends Fragment implements View.OnDragListener {

    /**
     * Appended after "Hello <first name>. " to build the greeting that getMessages inserts when a
     * claim has no messages yet.
     */
    private static final String TEST_DEFAULT_MESSAGE = "Welcome to messages. Please type a question below: ";
    /**
     * These fields are static, so every instance shares the values from the most recent
     * createFragment call, and a later call replaces them for instances that already exist.
     */
    private static String mClaimRef;
    private static Fragment_CallBack mCallback;
    private static ThemePack mThemePack;

    private RecyclerView mMessagesRecyclerView;
    private GestureDetector mGestureDetector;
    /**
     * Created in onCreateView and refilled by each getMessages task in onPostExecute.
     */
    private Messages_ListAdapter mMessagesListAdaptor;
    private EditText mEditTextMessage;
    private FrameLayout mButtonSendMessage_Frame;

    /**
     * Stores its arguments in the static fields before returning a new instance with no arguments
     * bundle; the instance reads the theme and claim reference only through those fields.
     */
    public static Fragment_Messages createFragment(Fragment_CallBack callback_interface, ThemePack themePack, String claimRef){
        mClaimRef = claimRef;
        mCallback = callback_interface;
        mThemePack = themePack;
        return new Fragment_Messages();
    }

    private static final String[] TEST_CONTACT_FIRSTNAMES = {  "Sarah",
            "Marie",
            "Diane",
            "Lori",
            "Robin",
            "Joyce",
            "Margaret",
            "Arthur",
            "Sandra",
            "Melissa",
            "Douglas",
            "Jeremy",
            "Chris",
            "Kathryn",
            "Virginia",
            "Andrea",
            "Henry",
            "Amy",
            "Kenneth",
            "Bonnie",
            "Carlos",
            "Ronald",
            "Henry",
            "Philip",
            "Katherine",
            "Roy",
            "Christina",
            "Christopher",
            "Carl",
            "Martha",
            "Debra",
            "Christina",
            "Carl",
            "Joshua",
            "Adam",
            "Antonio",
            "Billy",
            "Virginia",
            "Helen",
            "Scott",
            "Stephen",
            "Ernest",
            "Joyce",
            "Joseph",
            "Carolyn",
            "Victor",
            "Samuel",
            "George",
            "Katherine",
            "Samuel",
            "Carlos",
            "Nancy",
            "Paula",
            "Ann",
            "Henry",
            "Carl",
            "Jane",
            "Kelly",
            "Jean",
            "Alice",
            "Daniel",
            "Clarence",
            "Bobby",
            "Fred",
            "Maria",
            "Stephen",
            "Fred",
            "Anthony",
            "Jane",
            "Jose",
            "Ernest",
            "Martha",
            "Elizabeth",
            "Beverly",
            "Gregory",
            "Benjamin",
            "Ryan",
            "Henry",
            "Theresa",
            "Earl",
            "Jose",
            "Laura",
            "Daniel",
            "John",
            "Russell",
            "Charles",
            "Ernest",
            "Kathryn",
            "Thomas",
            "Linda",
            "Ernest",
            "Juan",
            "Dennis",
            "Judy",
            "Jerry",
            "Teresa",
            "Debra",
            "Henry",
            "Steve",
            "Daniel"
    };

    /**
     * generateRandomResponse picks one of these ten entries uniformly, using an index from 0 to 9.
     */
    private static final String[] RANDOM_RESPONSES = { "Yes, I understand.",
                                                        "No, I don't understand.",
                                                        "I agree.",
                                                        "Why?",
                                                        "I think that's a great idea!.",
                                                        "It really depends..",
                                                        "Last time I checked.",
                                                        "Can you ask again. I didn't hear.",
                                                        "You should clean that up.",
                                                        "I underdtand."
                                                        };

    /* Called when creating fragment */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /* Create root view */
        View rootView =  inflater.inflate(R.layout.fragment_messages, container, false);

        /* Find the RecyclerView from Layout */
        mMessagesRecyclerView = (RecyclerView) rootView.findViewById(R.id.cardList);

        /* Some form of caching/speed up */
        mMessagesRecyclerView.setHasFixedSize(true);

        /* Set the background colour of the message list */
        mMessagesRecyclerView.setBackgroundColor(mThemePack.mThemeColourLight);

        /* Import specific differences in orientation */
        LinearLayoutManager llm;
        // All three branches build the same vertical LinearLayoutManager, and only landscape also
        // adds a left padding of mElementMargin to the root view; each branch assigns llm, so it
        // is definitely assigned before setLayoutManager uses it.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                /* Make a linear layout */
                llm = new LinearLayoutManager(rootView.getContext());
                llm.setOrientation(LinearLayoutManager.VERTICAL);
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                /* Added padding to maintain messages */
                rootView.setPadding(mThemePack.mElementMargin, 0, 0, 0);

                /* Make a linear layout */
                llm = new LinearLayoutManager(rootView.getContext());
                llm.setOrientation(LinearLayoutManager.VERTICAL);
                break;

            default:
                /* Make a linear layout */
                llm = new LinearLayoutManager(rootView.getContext());
                llm.setOrientation(LinearLayoutManager.VERTICAL);
                break;
        }

        /* Assign the linear layout to the recycler view */
        mMessagesRecyclerView.setLayoutManager(llm);

        /* Set default item animator */
        mMessagesRecyclerView.setItemAnimator(new DefaultItemAnimator());

        /* Gesture detector (swiping) */
        mGestureDetector = new GestureDetector(rootView.getContext(), new GestureDetector.SimpleOnGestureListener());

        /* Create the list adaptor */
        mMessagesListAdaptor = Messages_ListAdapter.createListAdaptor(getActivity(), mThemePack);

        /* Assign the custom adaptor */
        mMessagesRecyclerView.setAdapter(mMessagesListAdaptor);

        // Any drag event delivered to the list reaches onDrag below.
        mMessagesRecyclerView.setOnDragListener(this);

       /* Keep the view in linear layout (no horizontal scrolling) */
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        /* Populate with data and send off in background */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On API 11 and above the task is given the thread pool, so it can run alongside other
            // AsyncTasks instead of waiting behind them on the default serial executor; older
            // devices fall back to execute().
            new getMessages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new getMessages().execute();
        }

        /* Find the message typing EditText */
        mEditTextMessage = (EditText)rootView.findViewById(R.id.etxtMessage);
        // The message box takes its colour, pixel font size and typeface from the theme pack given
        // to createFragment.
        mEditTextMessage.setBackgroundColor(mThemePack.mThemeColour);
        mEditTextMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        mEditTextMessage.setTypeface(mThemePack.mTypeFace);

        mButtonSendMessage_Frame = (FrameLayout)rootView.findViewById(R.id.btnSendMessage_Frame);
        // The button size is 128 scaled by the theme and cast to int, which truncates; for example
        // a scale of 1.33 gives 170.24, so 170 pixels.
        SVGButton vButtonSend = new SVGButton(rootView.getContext(), SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_PHOTO, (int)(128 * mThemePack.mScale), mThemePack.mSVGButtonBack, 0);
        vButtonSend.addLabel("Send", mThemePack, 0.8f);
        mButtonSendMessage_Frame.setPadding(mThemePack.mElementMargin, mThemePack.mElementMargin, mThemePack.mElementMargin, mThemePack.mElementMargin);
        mButtonSendMessage_Frame.addView(vButtonSend);
        vButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reads the text before the animation starts, so the value stored is what was
                // typed at the moment of the click.
                String message = mEditTextMessage.getText().toString();
                // Resets alpha and scale to the theme's start values so the press animation starts
                // from the same state on every click, even if the previous one has not finished.
                v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
                v.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount).scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount).alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount).setDuration(mThemePack.mAnim_Buttons.mDuration).setStartDelay(mThemePack.mAnim_Buttons.mStartOffset).setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();
                // Empty text stores nothing and does not reload; text made only of spaces still
                // passes the length check and is saved.
                if (message != null) {
                    if (message.length() > 0) {
                        // A new connector is opened and closed around this single insert, which
                        // runs on the UI thread inside the click handler.
                        Db_Connector dbConnector = new Db_Connector(getActivity());
                        ContentValues newCon = new ContentValues();
                        /* Type 1 = sent message */
                        newCon.put("message_type", 1);
                        newCon.put("message_content", message);
                        // Ties the message to the claim reference held in the static field, which
                        // getAllMessages later uses to load it.
                        newCon.put("claim_ref", mClaimRef);
                        dbConnector.open();
                        dbConnector.insertNewMessage(newCon);
                        dbConnector.close();
                        /* Generate a random response */
                        generateRandomResponse();
                        // Cleared only after the insert, so the text is not lost before it is
                        // stored.
                        mEditTextMessage.setText("");
                        /* Populate with data and send off in background */
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            // Each reload needs a new task object because an AsyncTask instance
                            // can be executed only once.
                            new getMessages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new getMessages().execute();
                        }
                    }
                }
            }
        });

        return rootView;
    }

    /* Generate a random response to any message. */
    private void generateRandomResponse() {
        // The reply row uses type 0, which the adapter draws on the left with the yellow bubble.
        Random ran = new Random();
        Db_Connector dbConnector = new Db_Connector(getActivity());
        ContentValues newCon = new ContentValues();
        /* Type 0 = received message */
        newCon.put("message_type", 0);
        newCon.put("claim_ref", mClaimRef);
        // nextInt(length) returns a value from 0 to length - 1, so the index stays in range; for
        // example 3 selects "Why?".
        newCon.put("message_content", RANDOM_RESPONSES[ran.nextInt(RANDOM_RESPONSES.length)]);
        dbConnector.open();
        dbConnector.insertNewMessage(newCon);
        dbConnector.close();
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {

        // Returning false means no further drag events are delivered to this listener after the
        // start event.
        Toast.makeText(v.getContext(), "Swipe!", Toast.LENGTH_LONG).show();
        // Shows the toast for the event it receives and returns false, so after the drag-start
        // event no further events of that drag are delivered to this listener.
        return false;
    }

    /* Class for getting message list */
    private class getMessages extends AsyncTask<Object, Object, List<Message_Record>> {

        /**
         * Built on the UI thread when the task object is created, opened in doInBackground and
         * closed in onPostExecute, so one connection serves both the read and any greeting insert.
         */
        Db_Connector dbConnector = new Db_Connector(getActivity());

        @Override
        protected List<Message_Record> doInBackground(Object[] params) {

            /* Open the database */
            dbConnector.open();

            /* Get the information from the database */
            Cursor customerCursor =  dbConnector.getCustomer(mClaimRef);
            // Used in the greeting when the claim has no customer row.
            String userDisplayName = "(Username)";
            // Only the first customer row is read, and only its first name.
            if (customerCursor.moveToFirst()){
                // Only the first customer row is read, and only its first name.
                String customerFirstname = customerCursor.getString(customerCursor.getColumnIndex("customer_firstname"));
                userDisplayName = customerFirstname;
            }
            customerCursor.close();

            /* Get the information from the database */
            Cursor cursorMessages =  dbConnector.getAllMessages(mClaimRef);

            /* List of message records */
            ArrayList<Message_Record> messagesRecords = new ArrayList<Message_Record>();

            // With no stored messages, the greeting is inserted and the query is run again; for a
            // first name of "Ann" the text becomes "Hello Ann. Welcome to messages. Please type a
            // question below: ". Later loads find rows, so the greeting is added only once per
            // claim.
            if (!cursorMessages.moveToFirst()) {
                /* No rows returned - generate cursor on new record first */
                ContentValues newCon = new ContentValues();
                newCon.clear();
                newCon.put("message_type", 0);
                String defaultMessage = "Hello " + userDisplayName + ". "+ TEST_DEFAULT_MESSAGE;
                newCon.put("message_content", defaultMessage);
                newCon.put("claim_ref", mClaimRef);
                dbConnector.insertNewMessage(newCon);
                /* Get the information from the database again */
                cursorMessages.close();
                // The old cursor is closed before the variable is reassigned to the new query,
                // otherwise the first cursor would be left open.
                cursorMessages =  dbConnector.getAllMessages(mClaimRef);
            }

            // Runs for both the first query and the repeated one; if the list is still empty, the
            // method returns an empty list.
            if (cursorMessages.moveToFirst()) {
                do {
                    Message_Record newRecord = new Message_Record();
                    // Each row is copied into a Message_Record by looking up its columns by name,
                    // so the result no longer depends on the cursor after it is closed.
                    newRecord.setID(cursorMessages.getInt(cursorMessages.getColumnIndex("_id")));
                    newRecord.setMessageContent(cursorMessages.getString(cursorMessages.getColumnIndex("message_content")));
                    newRecord.setMessageType(cursorMessages.getInt(cursorMessages.getColumnIndex("message_type")));
                    newRecord.setClaimReference(cursorMessages.getString(cursorMessages.getColumnIndex("claim_ref")));
                    messagesRecords.add(newRecord);
                } while (cursorMessages.moveToNext());
            }

            cursorMessages.close();
            return messagesRecords;
        }

        /**
         * Runs on the UI thread once doInBackground returns. The list is made invisible, given the
         * new records and scrolled to the last index (four records scroll to position 3), then
         * faded back in over 720 ms. The connector opened in doInBackground is closed here.
         */
        protected void onPostExecute(List<Message_Record> result){
            /* Hide the RecyclerView until we've set its items */
            mMessagesRecyclerView.setAlpha(0.0f);

            /* Populates the data members of the Recycler View using a list of message records */
            mMessagesListAdaptor.setNewData(result);

            /* Scroll to the end of the list */
            mMessagesRecyclerView.scrollToPosition(mMessagesListAdaptor.getItemCount() - 1);

            /* Don't forget to close the database connection */
            dbConnector.close();

            /* View alpha finish in */
            mMessagesRecyclerView.animate().setDuration(720).setInterpolator(new DecelerateInterpolator()).alpha(1.0f).alphaBy(1.0f).start();
        }
    }
}
