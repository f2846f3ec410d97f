/*
 * Scans the library folders once in onCreate into an in-memory list of MediaItem and hands it to
 * an ArrayAdapter whose getView fills one row from each item. The list is not refreshed while the
 * screen stays open.
 */
package com.lanlara.b2c.Capture.MediaLibrary;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlara.b2c.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Lists every photo and video in the media library folders, newest name first, each with its
 * thumbnail, type and quality icons, case number and date.
 */
public class LibraryActivity extends Activity
{
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.UK);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_library);

		final List<MediaItem> items = new ArrayList<>();
		// The LinkedHashSet drops a folder path returned twice while keeping the order of the
		// first occurrences.
		for (String path : new LinkedHashSet<>(Arrays.asList(MediaItem.getMediaLibraryPaths(this))))
		{
			String[] names = new File(path).list();
			// File.list returns null for a missing or unreadable folder, which is skipped.
			if (names == null)
			{
				continue;
			}
			// Names sort in descending order within each folder, e.g. "b.jpg" before "a.jpg";
			// folders keep their returned order.
			Arrays.sort(names, java.util.Collections.reverseOrder());
			for (String name : names)
			{
				// Names that are not media files are skipped, and so is any null from newInstance.
				MediaItem item = MediaItem.isMediaFile(name) ? MediaItem.newInstance(this, path + "/" + name) : null;
				if (item != null)
				{
					items.add(item);
				}
			}
		}

		ListView list = (ListView) findViewById(R.id.libraryList);
		list.setEmptyView(findViewById(R.id.libraryEmpty));
		list.setAdapter(new ArrayAdapter<MediaItem>(this, R.layout.item_library, items)
		{
			@Override
			public View getView(int position, View view, ViewGroup parent)
			{
				// A recycled row is reused, and only a missing one is inflated.
				if (view == null)
				{
					view = getLayoutInflater().inflate(R.layout.item_library, parent, false);
				}
				MediaItem item = items.get(position);
				((ImageView) view.findViewById(R.id.libraryThumb)).setImageBitmap(item.getThumbnail());
				((ImageView) view.findViewById(R.id.libraryType)).setImageResource(item.getMediaTypeIconResourceId());
				((ImageView) view.findViewById(R.id.libraryQuality)).setImageResource(item.getQualityIconResourceId());
				((TextView) view.findViewById(R.id.libraryCase)).setText(item.getCaseNumber());
				((TextView) view.findViewById(R.id.libraryDate)).setText(DATE_FORMAT.format(item.getDateTime()));
				return view;
			}
		});
	}
}
