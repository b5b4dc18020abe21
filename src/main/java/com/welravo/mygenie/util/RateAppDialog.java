/*
 * Builds the rate-the-app dialog on a custom layout with a banner and a title line. Its two
 * buttons, dismiss and cancel are all forwarded to one RateAppCallback, which is set through
 * setCallback.
 */
package com.welravo.mygenie.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welravo.mygenie.R;

public class RateAppDialog extends AlertDialog.Builder {

    private RateAppCallback callback;

    private ImageView bannerView;
    private TextView titleView;

    public RateAppDialog(Context context) {
        super(context, R.style.AppRateDialogStyle);
        initViews();
    }

    /**
     * The layout is inflated with no parent. The title view is kept so setTitleText can change it
     * later, and the whole view is then passed to the builder's setView.
     */
    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.rate_app_layout, null);

        bannerView = (ImageView) view.findViewById(R.id.img_rating_banner);
        titleView = (TextView) view.findViewById(R.id.tv_rating_title);

        setView(view);
    }

    /**
     * The listeners close over the callback parameter and are registered on the builder, so this
     * must run before the dialog is built. Each event only forwards to the matching callback
     * method.
     */
    public void setCallback(final RateAppCallback callback) {
        this.callback = callback;
        setPositiveButton(getContext().getString(R.string.rate_app), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onRateClick(dialog, which);
            }
        });

        setNegativeButton(getContext().getString(R.string.feedback), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onFeedbackClick(dialog, which);
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onDismiss(dialog);
            }
        });

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onCancel(dialog);
            }
        });
    }

    /**
     * title must not be null, since toString is called on it; showRateAppDialog substitutes a
     * default for a null or empty title.
     */
    public void setTitleText(CharSequence title) {
        titleView.setText(title.toString());
    }

    public interface RateAppCallback {
        void onRateClick(DialogInterface dialog, int which);

        void onFeedbackClick(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialog);

        void onCancel(DialogInterface dialog);
    }
}
