/*
 * Binds Status_Record descriptions to themed card rows and tracks which rows are selected in a
 * parallel boolean array. createListAdaptor stores the theme statically before building the
 * adapter. setNewData replaces the list, resets the selection to the middle row and refreshes the
 * view. Each view holder styles its card from the theme once, when it is created, and
 * onBindViewHolder then sets the text, tags the card with its position and colours it by selection
 * state. Tapping a card plays the theme's button animation and flips that row's selection, so
 * several rows can end up selected.
 */
package com.lanlara.b2c.Fragments.Status;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlara.b2c.Database.Records.Questionnaire.Status_Record;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

import java.util.List;

/**
 * The theme is static, so creating a second adapter replaces it for every existing one.
 */
public class Status_ListAdapter extends RecyclerView.Adapter<Status_ListAdapter.StatusViewHolder> {
    private static ThemePack mThemePack;
    private List<Status_Record> statusList;
    private Activity mActivity;
    /**
     * Holds one selection flag per row of statusList and is replaced as a whole by setNewData.
     * Selected rows get mThemeColour, the others get mThemeColourLight.
     */
    public boolean[] mStatusListSelectedHolder;

    /**
     * This is the only way to build the adapter, because the constructor is private, and it sets
     * the theme before any view holder reads it.
     */
    public static Status_ListAdapter createListAdaptor(Activity activity, ThemePack themePack)
    {
        mThemePack = themePack;
        return new Status_ListAdapter(activity);
    }

    private Status_ListAdapter(Activity activity)
    {
        mActivity = activity;
    }

    /**
     * Resets the selection to exactly one row, the middle one: index length >> 1, so 5 rows select
     * index 2 and 4 rows select index 2. An empty list selects none.
     */
    public void setNewData(List<Status_Record> list){
        statusList = list;
        mStatusListSelectedHolder = new boolean[list.size()];
        for (int i = 0; i < mStatusListSelectedHolder.length; i++)
        {
            mStatusListSelectedHolder[i] = false;
        }
        // An empty list selects nothing; a null list throws at list.size().
        if (mStatusListSelectedHolder.length > 0) mStatusListSelectedHolder[mStatusListSelectedHolder.length >> 1] = true;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Returns zero rows before the first setNewData call, while statusList is still null.
        return (null != statusList ? statusList.size() : 0);
    }

    @Override
    public void onBindViewHolder(StatusViewHolder contactViewHolder, int position) {

        // Skips binding for any position beyond the current list.
        if (position < statusList.size()){
            contactViewHolder.vMessage.setText(statusList.get(position).getStatusDescription());
            // The tag carries the row position to the click listener, which uses it as the index
            // into the selection array.
            contactViewHolder.vDetailsContainer.setTag(position);
            // The colour is set from the array on every bind because a recycled holder keeps the
            // previous row's background.
            if (mStatusListSelectedHolder[position]){
                contactViewHolder.vDetailsContainer.setBackgroundColor(mThemePack.mThemeColour);
            } else{
                contactViewHolder.vDetailsContainer.setBackgroundColor(mThemePack.mThemeColourLight);
            }
        }
    }

    @Override
    public StatusViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_status, viewGroup, false);
        return new StatusViewHolder(itemView);
    }

    /**
     * Theme styling is applied once per holder, not on every bind; rebinding changes only the
     * text, the tag and the background colour.
     */
    public class StatusViewHolder extends RecyclerView.ViewHolder {

        protected LinearLayout vDetailsContainer;
        protected TextView vMessage;

        public StatusViewHolder(View v) {
            super(v);
            vDetailsContainer = (LinearLayout)v.findViewById(R.id.detailsContainer);
            vDetailsContainer.setBackgroundColor(mThemePack.mThemeColourLight);
            vDetailsContainer.setPadding(mThemePack.mElementMargin, mThemePack.mElementMargin,
                    mThemePack.mElementMargin, mThemePack.mElementMargin);

            vMessage = (TextView) v.findViewById(R.id.txtMessageContent);
            vMessage.setMaxWidth(mThemePack.mMaxViewWidth);
            vMessage.setTypeface(mThemePack.mTypeFace);
            vMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
            vMessage.setTextColor(mThemePack.mTextColourLight);

            vDetailsContainer.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    // Resets alpha and scale to the theme's start values, then animates scale and
                    // alpha using the theme's amounts, duration, start delay and interpolator.
                    v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                    v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                    v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
                    v.animate()
                            .scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
                            .scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
                            .alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
                            .setDuration(mThemePack.mAnim_Buttons.mDuration)
                            .setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
                            .setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();
                    // Toggles only this row and recolours the card directly; the flag stored in
                    // the array keeps the colour correct when the row is bound again.
                    int index = (int)v.getTag();
                    mStatusListSelectedHolder[index] = !mStatusListSelectedHolder[index];

                    if (mStatusListSelectedHolder[index]){
                        vDetailsContainer.setBackgroundColor(mThemePack.mThemeColour);
                    } else{
                        vDetailsContainer.setBackgroundColor(mThemePack.mThemeColourLight);
                    }
                }
            });
        }
    }
}
