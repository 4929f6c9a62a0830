/*
 * Shows a grid of album pictures backed by an adapter passed to newInstance. When the view is
 * created, the grid is taken from the inflated layout, handed to the adapter, and then given that
 * adapter.
 */
package me.tenyears.futureline.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import me.tenyears.futureline.R;
import me.tenyears.futureline.adapters.AvatarEditAlbumAdapter;

public class PictureChooserFragment extends Fragment {

	private GridView gridView ;
	private AvatarEditAlbumAdapter albumAdapter;

	public static PictureChooserFragment newInstance(AvatarEditAlbumAdapter albumAdapter) {
		PictureChooserFragment instance = new PictureChooserFragment(albumAdapter) ;
		return instance;
	}

	/**
	 * Private, so instances are built only through newInstance, which supplies the adapter that
	 * onCreateView needs.
	 */
	private PictureChooserFragment(AvatarEditAlbumAdapter albumAdapter) {
		this.albumAdapter = albumAdapter;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_avatar_edit_pic, container, false) ;
		
		this.gridView = (GridView) view.findViewById(R.id.gridView) ;
		// The adapter gets the grid before it is attached, so it already holds the grid when the
		// grid first asks it for items.
		this.albumAdapter.setGridView(gridView) ;
		this.gridView.setAdapter(this.albumAdapter);
		
		return view ;
	}
}
