/*
 * Lists the device's videos from MediaStore, the most recently modified first, in a grid whose
 * first cell starts RecorderVideoActivity or the app's subclass. Grid position 0 is the record
 * cell and position n is videos.get(n - 1); getCount, getItem, getView and onItemClick all keep
 * this shift. Picking a video and getting a recording back both end in returnVideo, which sets the
 * host activity's result and finishes it.
 */
package me.tenyears.chat.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.tenyears.chat.ChatManager;
import me.tenyears.chat.R;

/**
 * A grid of the device's videos, newest first, after a first cell that records a new one
 * (RecorderVideoActivity). The chosen or recorded video is returned by the activity as
 * RESULT_OK with "path" and "dur" (milliseconds).
 */
public class ImageGridFragment extends Fragment implements OnItemClickListener {
	/**
	 * Used with the fragment's own startActivityForResult, so the recording comes back to this
	 * fragment's onActivityResult.
	 */
	private static final int REQUEST_CODE_RECORD = 100;

	private final List<VideoEntry> videos = new ArrayList<VideoEntry>();
	private VideoAdapter adapter;

	/**
	 * id is the MediaStore row id, used to fetch the thumbnail; duration is in milliseconds.
	 */
	private static class VideoEntry {
		long id;
		String path;
		int duration;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.image_grid_fragment, container, false);
		GridView gridView = (GridView) root.findViewById(R.id.gridView);
		adapter = new VideoAdapter(inflater);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loaded here, after onCreateView has set adapter, because loadVideos notifies it.
		loadVideos();
	}

	private void loadVideos() {
		videos.clear();
		ContentResolver resolver = getActivity().getContentResolver();
		String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DURATION };
		// Columns are read by index, so they must stay in projection order: id, file path,
		// duration.
		Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				MediaStore.Video.Media.DATE_MODIFIED + " DESC");
		// A null cursor leaves only the record cell.
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					VideoEntry entry = new VideoEntry();
					entry.id = cursor.getLong(0);
					entry.path = cursor.getString(1);
					entry.duration = cursor.getInt(2);
					videos.add(entry);
				}
			} finally {
				cursor.close();
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the record cell; it goes through the hook, which may hold the recording
		// back.
		if (position == 0) {
			if (checkPermissionBeforeMakeVideo()) {
				makeVideo();
			}
		} else {
			VideoEntry entry = videos.get(position - 1);
			returnVideo(entry.path, entry.duration);
		}
	}

	/**
	 * Called before recording; return false to hold the recording back (and call makeVideo once it
	 * may go ahead).
	 */
	protected boolean checkPermissionBeforeMakeVideo() {
		return true;
	}

	/** Records a new video. */
	public void makeVideo() {
		Intent intent = new Intent(getActivity(),
				ChatManager.getInstance().getActivityClass(RecorderVideoActivity.class));
		startActivityForResult(intent, REQUEST_CODE_RECORD);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled recording returns nothing, and the grid stays open.
		if (requestCode == REQUEST_CODE_RECORD && resultCode == Activity.RESULT_OK && data != null) {
			returnVideo(data.getStringExtra("path"), data.getIntExtra("dur", 0));
		}
	}

	private void returnVideo(String path, int duration) {
		Activity activity = getActivity();
		Intent result = new Intent();
		result.putExtra("path", path);
		result.putExtra("dur", duration);
		// The result goes to the host activity, so its caller gets "path" and "dur" under its own
		// request code.
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
	}

	private class VideoAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		VideoAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			// One more than the number of videos, for the record cell.
			return videos.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? null : videos.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			// Ids are the positions; onItemClick works from the position alone.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are reused, so both branches set the image and the label.
				convertView = inflater.inflate(R.layout.choose_griditem, parent, false);
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
			TextView label = (TextView) convertView.findViewById(R.id.chatting_length_iv);
			if (position == 0) {
				imageView.setImageDrawable(null);
				label.setText(R.string.hx_recording_video);
			} else {
				VideoEntry entry = videos.get(position - 1);
				Context context = convertView.getContext();
				// The thumbnail is fetched on the UI thread each time a row is bound.
				Bitmap thumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), entry.id,
						MediaStore.Video.Thumbnails.MINI_KIND, null);
				imageView.setImageBitmap(thumb);
				// Duration is shown as m:ss: 125400 ms gives 125 s, shown as 2:05.
				int seconds = entry.duration / 1000;
				label.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
			}
			return convertView;
		}
	}
}
