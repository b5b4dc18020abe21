/*
 * Loads images into ImageView targets through Picasso and sets up spinners. File loads request a
 * fitted, high-priority image. URL loads go through loadImageWithCallback at normal priority with
 * no callback; that method encodes spaces in the URL and can pass Picasso's success or error on to
 * an ImageLoadCallback. The spinner helpers fall back to the first item when the index is out of
 * range, and install a gender adapter whose first entry is hidden in the drop-down.
 */
package com.welravo.mygenie.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;

import java.io.File;

public class ImageUtils {

	/* load image from file in local storage */
	public static void loadImageFromFile(Context context, ImageView view, int placeholderResId, int errorResId, boolean isCenterCrop, File file) {
		// fit() waits until the view has been measured and resizes the image to its bounds; the
		// placeholder shows while loading and the error drawable shows on failure.
		RequestCreator requestCreator = Picasso.with(context).load(file).fit().priority(Picasso.Priority.HIGH).placeholder(placeholderResId).error(errorResId);    // priority : high
		// centerCrop on top of fit makes the image fill the view and cuts off whatever overflows.
		if (isCenterCrop) requestCreator.centerCrop();
		requestCreator.into(view);
	}

	/* load image from URL */
	public static void loadImageFromUrl(Context context, ImageView view, int placeholderResId, int errorResId, boolean isCenterCrop, String url) {
		loadImageWithCallback(context, view, placeholderResId, errorResId, isCenterCrop, url, null, Picasso.Priority.NORMAL);
	}

	/* load image from url with callback */
	public static void loadImageWithCallback(Context context, ImageView view, int placeholderResId, int errorResId, boolean isCenterCrop, String url,
											 final ImageLoadCallback callback, Picasso.Priority priority) {
		// Only spaces are percent-encoded, so "a b.png" becomes "a%20b.png" and other characters
		// pass unchanged; url must not be null. Unlike file loads, there is no fit(), so the image
		// is decoded at its own size.
		RequestCreator requestCreator = Picasso.with(context).load(url.replaceAll(" ", "%20")).priority(priority).placeholder(placeholderResId).error(errorResId);
		if (isCenterCrop) requestCreator.centerCrop();
		if (callback != null) {
			// Picasso's Callback is relayed to the ImageLoadCallback, forwarding onSuccess and
			// onError unchanged.
			requestCreator.into(view, new Callback() {
				@Override
				public void onSuccess() {
					callback.onSuccess();
				}

				@Override
				public void onError() {
					callback.onError();
				}
			});
		} else {
			requestCreator.into(view);
		}
	}

	/**
	 * A callback for image loading.
	 */
	public interface ImageLoadCallback {
		void onSuccess();

		void onError();
	}


	/**
	 * Selects position; if an IndexOutOfBoundsException is thrown, the trace is printed and the
	 * first item is selected instead.
	 */
	public static void setSpinnerSelection(Spinner spinner, int position) {
		try {
			spinner.setSelection(position);

		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			spinner.setSelection(0);
		}
	}

	public static void setupGenderSpinner(String[] field, final Spinner spinner) {
		try {

			// Built on the application context rather than the spinner's. Entry 0 is a placeholder
			// that still shows in the closed spinner, because only the drop-down view is
			// overridden.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(GCApplication.getAppContext(), R.layout.spinner_item_gender, field) {

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = null;
                    // If this is the initial dummy entry, make it hidden
                    if (position == 0) {
                        // A zero-height TextView set to GONE stands in for position 0, so the
                        // drop-down list shows no row for it.
                        TextView tv = new TextView(getContext());
                        tv.setHeight(0);
                        tv.setVisibility(View.GONE);
                        v = tv;
                    } else {
                        // Pass convertView as null to prevent reuse of special case views
                        v = super.getDropDownView(position, null, parent);
                    }
                    // Hide the scroll bar
                    parent.setVerticalScrollBarEnabled(false);
                    return v;
                }
            };

			adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
			spinner.setAdapter(adapter);

		} catch (Exception e) {
			// Any failure while building or attaching the adapter is only printed, and the spinner
			// keeps its previous adapter.
			e.printStackTrace();
		}
	}


}
