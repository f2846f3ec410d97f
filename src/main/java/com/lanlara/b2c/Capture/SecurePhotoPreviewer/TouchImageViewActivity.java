/*
 * Shows a stored photo in a zoomable TouchImageView. The file path comes from the "photoPreview"
 * entry in SecurePreferences. The file's bytes are read into memory, passed through
 * Encryption.decryptBytes and decoded into a Bitmap, and the maximum zoom is set to four times.
 */
package com.lanlara.b2c.Capture.SecurePhotoPreviewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import com.lanlara.b2c.Capture.secure.Encryption;
import com.lanlara.b2c.Capture.util.FileUtils;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;

import java.io.File;

public class TouchImageViewActivity extends Activity 
{
	
	static File sdImageMainDirectory = null;
	SecurePreferences prefs = null;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		prefs = new SecurePreferences(this);
				
		String photo = prefs.getString("photoPreview", "");
		
		
		File sdCardRoot = Environment.getExternalStorageDirectory();
		sdImageMainDirectory = new File(sdCardRoot + "/LanlaRa");
	

		setContentView(R.layout.secureimageview);
	
		TouchImageView img = (TouchImageView) findViewById(R.id.img);

		
		Bitmap bm = null;
		
		File imageFile = new File(photo);
		byte[] fileData = FileUtils.convertFileToByteArray(imageFile);
		byte[] decryptedFileData = Encryption.decryptBytes(fileData);
		
		try
		{
			// Any exception, or data that cannot be decoded, leaves bm null, so the view is given
			// no image.
			bm =  BitmapFactory.decodeByteArray(decryptedFileData, 0, decryptedFileData.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
							
		
		img.setImageBitmap(bm);
		img.setMaxZoom(4f);
	} 
}
