/*
 * Loads images through Picasso as 200-pixel center-cropped squares into a Target, mostly passed
 * through a shared porthole transformation. Empty or null string URIs and resource id 0 load
 * nothing, while the Uri variant falls back to loading its error resource.
 */
package com.evdavex.smugchat.net;

import android.net.Uri;

import com.evdavex.smugchat.ui.transform.PortholeTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PicassoWrapper {
	static final int EDGE_RADIUS = 25, EDGE_MARGIN = 8;
	static final int ICON_SIZE = 200;
	/**
	 * One shared transformation instance serves every load.
	 */
	private static final PortholeTransformation PORTHOLE_TRANSFORM = new PortholeTransformation(
			EDGE_MARGIN);

	public static void loadImage(Picasso picasso, String uri, Target into) {
		if(uri != null && !uri.equals(""))
		{
			
			picasso.load(uri).resize(ICON_SIZE, ICON_SIZE).centerCrop()
					.transform(PORTHOLE_TRANSFORM).into(into);
		}
	}

	public static void loadImage(Picasso picasso, Uri uri, Target into,
			int errorResID) {
		if(uri != null && !uri.equals(""))
		{
		picasso.load(uri).error(errorResID).placeholder(errorResID)
				.resize(ICON_SIZE, ICON_SIZE).centerCrop()
				.transform(PORTHOLE_TRANSFORM).into(into);
		}
		else
		{
			// With no usable Uri the error drawable itself is loaded, through the resource variant
			// below.
			loadImage(picasso, errorResID, into);
		}
	}

	public static void loadImagePlaceholder(Picasso picasso, String uri,
			int placeholderRes, Target into) // pass in R.drawable.resource
	{
		if(uri != null && !uri.equals(""))
		{
			// This variant applies no porthole transformation, only resize and crop.
			picasso.load(uri).resize(ICON_SIZE, ICON_SIZE)
					.placeholder(placeholderRes).centerCrop()
					.into(into);
		}
	}

	public static void loadImage(Picasso picasso, int resource, Target into) {
		// Resource id 0 means no resource, so nothing is loaded.
		if(resource != 0)
		{
			picasso.load(resource).resize(ICON_SIZE, ICON_SIZE)
					.centerCrop().transform(PORTHOLE_TRANSFORM).into(into);
		}
	}

}
