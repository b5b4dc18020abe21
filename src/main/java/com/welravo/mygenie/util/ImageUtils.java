package com.welravo.mygenie.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.a.a.t;
import com.a.a.x;
import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;

import java.io.File;

public class ImageUtils {

	/* load image from file in local storage */
	public static void loadImageFromFile(Context context, ImageView view, int width, int height, boolean isCenterCrop, File file) {
		// File loads always use high priority, while URL loads without a callback use normal
		// priority.
		x requestCreator = t.a(context).a(file).a().a(t.e.HIGH).a(width).b(height);    // priority : high
		if (isCenterCrop) requestCreator.c();
		requestCreator.a(view);
	}

	/* load image from URL */
	public static void loadImageFromUrl(Context context, ImageView view, int width, int height, boolean isCenterCrop, String url) {
		loadImageWithCallback(context, view, width, height, isCenterCrop, url, null, t.e.NORMAL);
	}

	/* load image from url with callback */
	public static void loadImageWithCallback(Context context, ImageView view, int width, int height, boolean isCenterCrop, String url,
											 final ImageLoadCallback callback, t.e priority) {
		// Spaces in the URL are encoded as %20 before the request is built; other characters are
		// passed unchanged.
		x requestCreator = t.a(context).a(url.replaceAll(" ", "%20")).a(priority).a(width).b(height);
		if (isCenterCrop) requestCreator.c();
		if (callback != null) {
			// Forwards the loader's success and error callbacks to the caller's callback.
			requestCreator.a(view, new com.a.a.e() {
				@Override
				public void a() {
					callback.onSuccess();
				}

				@Override
				public void b() {
					callback.onError();
				}
			});
		} else {
			requestCreator.a(view);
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
	 * If the position is out of range and throws, the first item is selected instead.
	 */
	public static void setSpinnerSelection(Spinner spinner, int position) {
		try {
			spinner.setSelection(position);

		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			spinner.setSelection(0);
		}
	}

	/**
	 * Item 0 acts as a placeholder: it can be shown as the selected value but is collapsed to a
	 * zero-height, gone view in the drop-down list.
	 */
	public static void setupGenderSpinner(String[] field, final Spinner spinner) {
		try {

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(GCApplication.getAppContext(), R.layout.spinner_item_gender, field) {

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = null;
                    // If this is the initial dummy entry, make it hidden
                    if (position == 0) {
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
			e.printStackTrace();
		}
	}


}
