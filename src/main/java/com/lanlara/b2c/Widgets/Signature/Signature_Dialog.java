/*
 * Puts a SignatureView in pad mode inside a titled, untitled-window dialog with Clear and Save
 * buttons. Save runs in a fixed order. It reads the element's claim reference, then deletes the
 * files and rows of the element's earlier media while the database is open, and closes it. Only
 * then does it write the new JPEG, register it through CaptureActivity.saveMedia, dismiss the
 * dialog and report the path. Nothing is written unless the pad has strokes.
 */
package com.lanlara.b2c.Widgets.Signature;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity;
import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Helpers.Helper_File_IO;
import com.lanlara.b2c.Theme.ThemePack;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The pad a questionnaire element is signed on. Save writes the signature as a photo of the
 * element's claim in the media library, with its metadata, and makes it the element's one
 * table_media row (media_filename), replacing an earlier signature and its files; the form reads
 * the row back and the submission uploads it. Then it tells the callback where the file is. Clear
 * wipes the pad.
 */
public class Signature_Dialog {

    public interface Signature_Callback {
        void signatureComplete(String fileLocation);
        void signatureCleared();
    }

    private final Dialog mDialog;

    public Signature_Dialog(final Context context, ThemePack themePack, final int elementID, int viewElementID,
                            final Db_Connector dbConnector, final Signature_Callback callback) {
        final SignatureView pad = new SignatureView(context, themePack);
        // Switches the view into drawing mode, so touches draw strokes instead of acting as
        // clicks.
        pad.mDrawing = true;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(themePack.mThemeColourDark);
        layout.setPadding(themePack.mElementMargin, themePack.mElementMargin, themePack.mElementMargin, themePack.mElementMargin);
        layout.setMinimumWidth(themePack.mMinViewWidth);
        TextView title = new TextView(context);
        title.setText("Please sign below");
        title.setTypeface(themePack.mTypeFace);
        title.setTextColor(themePack.mTextColourLight);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeLarge);
        layout.addView(title);
        layout.addView(pad);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        layout.addView(buttons);
        Button clear = new Button(context);
        clear.setText("Clear");
        buttons.addView(clear);
        Button save = new Button(context);
        save.setText("Save");
        buttons.addView(save);

        mDialog = new Dialog(context);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(layout);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pad.clear();
                // Clear also tells the callback, but it leaves the dialog open and leaves any
                // signature files and rows already saved untouched.
                callback.signatureCleared();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty pad, or taps with no movement, saves nothing and keeps the dialog open.
                if (!pad.hasStrokes()) {
                    return;
                }
                dbConnector.open();
                Cursor element = dbConnector.getQuest_Element(elementID);
                // With no element row the claim reference is an empty string, and the save still
                // goes on.
                String claimRef = element.moveToFirst() ? element.getString(element.getColumnIndex("claim_ref")) : "";
                element.close();
                Cursor old = dbConnector.getMediaForElement(elementID);
                while (old.moveToNext()) {
                    String oldFile = old.getString(old.getColumnIndex("media_filename"));
                    // For each earlier row, the photo, metadata and thumbnail files are deleted by
                    // swapping the extension of its media_filename for each of the three.
                    for (String extension : new String[]{MediaItem.FILE_EXTENSION_PHOTO, MediaItem.FILE_EXTENSION_METADATA, MediaItem.FILE_EXTENSION_PHOTO_THUMBNAIL}) {
                        Helper_File_IO.deleteFile(MediaItem.changeFilenameExtension(oldFile, extension));
                    }
                }
                old.close();
                // The rows are removed only after their files, because the loop needs the
                // filenames they hold.
                dbConnector.removeMediaForElement(elementID);
                // Nothing later in this handler uses dbConnector.
                dbConnector.close();
                MetaData metaData = new MetaData(context);
                // Values stored in shared preferences are loaded first; the case number and start
                // time set next override them for this signature, and the photo filename is then
                // taken from this metadata.
                metaData.loadFromSharedPreferences(context);
                metaData.setCaseNumber(claimRef);
                metaData.setStartTime(new Date());
                File file = new File(metaData.getPhotoFilename());
                try {
                    // By this point the earlier media's files and rows are already removed. A
                    // failed write is logged, and the dialog stays open with the callback not
                    // called.
                    pad.save(file);
                } catch (IOException e) {
                    Log.e("Signature_Dialog", "Can't save the signature: " + e);
                    return;
                }
                // Registers the written file for the element under the label "Signature".
                CaptureActivity.saveMedia(context, metaData, elementID, "Signature", file.getAbsolutePath(), 0);
                mDialog.dismiss();
                // The callback runs only after the dialog is dismissed, and it gets the same
                // absolute path that was given to saveMedia.
                callback.signatureComplete(file.getAbsolutePath());
            }
        });
    }

    public void show() {
        mDialog.show();
    }
}
