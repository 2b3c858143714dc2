/*
 * Binds each map in the list it is given to a list_row view. It sets the title text and loads the
 * photo URL into the thumbnail through its ImageLoader. The adapter stores the caller's list
 * reference, so rows that ListNewsFragment appends show up after notifyDataSetChanged.
 */
package com.zenneria.grnews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, String>> data;
	private LayoutInflater inflater = null;
	public ImageLoader imageLoader; 
	private String category=null;

 

	public NewsAdapter(Context a, ArrayList<HashMap<String, String>> d) {
		data = d;
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new ImageLoader(a.getApplicationContext(), "read");
	}

	public int getCount() {
		// A null list is shown as empty.
		return data==null ? 0 : data.size();		
	}

	/**
	 * Returns the position itself, not the row's map.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Recycled rows are reused; a new row is inflated only when none is passed in.
		if (convertView == null)
			vi = inflater.inflate(R.drawable.list_row, parent, false);

		TextView titlos = (TextView) vi.findViewById(R.id.titlos); // title
		ImageView thumb_image = (ImageView) vi.findViewById(R.id.list_image);// thumb
																		// image
		
		HashMap<String, String> news_map = new HashMap<String, String>();
		
		
		try {
				news_map = data.get(position);
			

				titlos.setText(news_map.get(ListNewsFragment.KEY_TITLOS));
				
				imageLoader.DisplayImage(news_map.get(ListNewsFragment.KEY_IMAGE), thumb_image);
		}catch (NullPointerException e) {
			
		e.printStackTrace();
		}


		return vi;
	}	
	
}
