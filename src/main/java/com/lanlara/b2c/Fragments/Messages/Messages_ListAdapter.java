package com.lanlara.b2c.Fragments.Messages;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlara.b2c.Database.Records.Message_Record;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

import java.util.List;

/* List adapter for message cards */
public class Messages_ListAdapter extends RecyclerView.Adapter<Messages_ListAdapter.MessageViewHolder> {

    private List<Message_Record> messageList;
    /**
     * The theme is static, so all adapters share the most recently supplied theme;
     * MessageViewHolder reads mThemePack, so createListAdaptor must run before any holder is
     * built.
     */
    private Activity mActivity;
    private static ThemePack mThemePack;

    /**
     * Factory for Messages_ListAdapter, adds theme pack variables
     * to ensure everything is styled to specification.
     */
    public static Messages_ListAdapter createListAdaptor(Activity activity, ThemePack themePack){
        /* Add in the theme pack */
        mThemePack = themePack;
        /* Act as a private constructor */
        return new Messages_ListAdapter(activity);
    }

    /** Private constructor for Messages_ListAdapter. */
    private Messages_ListAdapter(Activity activity) {
        mActivity = activity;
    }

    /* Set the data members, notify adapter */
    public void setNewData(List<Message_Record> list){
        messageList = list;
        notifyDataSetChanged();
    }

    /* Required adapter function */
    @Override
    public int getItemCount() {

        /* Must return a record count */
        return (messageList == null ? 0 : messageList.size());
    }

    /* Required adapter function */
    @Override
    public void onBindViewHolder(MessageViewHolder contactViewHolder, int i) {

        // Guards against a position beyond the current list after setNewData has replaced it with
        // a shorter one.
        if (i < messageList.size()) {

            /* Set the message text */
            contactViewHolder.vMessage.setText(messageList.get(i).getMessageContent());

            /* Set the container gravity */
            int messageType = messageList.get(i).getMessageType();

            // Both branches set gravity and background because holders are recycled; an unknown
            // type leaves whatever a previous bind set.
            switch(messageType) {
                /* Received message */
                case 0:
                    contactViewHolder.vDetailsContainer.setGravity(Gravity.LEFT);
                    contactViewHolder.vMessage.setBackgroundResource(R.drawable.yellow_message_bubble);
                    break;
                /* Sent Message */
                case 1:
                    contactViewHolder.vDetailsContainer.setGravity(Gravity.RIGHT);
                    contactViewHolder.vMessage.setBackgroundResource(R.drawable.green_message_bubble);
                    break;
                default:
                    break;
            }
        }
    }

    /* Required adapter function */
    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.card_message, viewGroup, false);

        return new MessageViewHolder(itemView);
    }

    /**
     * View holder for a single message card.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        /* Message view container (only need some properties) */
        protected LinearLayout vDetailsContainer;

        /* Message text view */
        protected TextView vMessage;

        /* Class constructor */
        public MessageViewHolder(View v) {
            super(v);

            /* Find the container layout */
            vDetailsContainer = (LinearLayout)v.findViewById(R.id.detailsContainer);

            /* Find the message text view */
            vMessage = (TextView)v.findViewById(R.id.txtMessageContent);

            /* Set fulldata for view holder and resize */
            vMessage.setMaxWidth(mThemePack.mMaxViewWidth);
            vMessage.setTypeface(mThemePack.mTypeFace);
            vMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);

            /* Set the onclick listener */
            vMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }
}
