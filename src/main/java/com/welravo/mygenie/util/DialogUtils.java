/*
 * Static helpers that build the app's common dialogs: a spinner progress dialog, a terms dialog
 * whose positive button stays disabled until a checkbox is ticked, confirm and single-button alert
 * dialogs, and the rate-the-app dialog. Button clicks go to a caller-supplied DialogClickListener,
 * and the rate and feedback actions go through the application's settings (openUrl, sendEmail).
 * The progress helpers and showRateAppDialog return without showing anything. The terms, confirm
 * and alert helpers show the dialog before returning it.
 */
package com.welravo.mygenie.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;
import com.welravo.mygenie.listeners.DialogClickListener;
import com.welravo.mygenie.model.UserProfile;

public class DialogUtils {

    /**
     * Create progress dialog
     * @param activity - activity
     * @return - progressDialog
     */
    public static ProgressDialog showProgressDialog(Activity activity) {
        // Uses an empty message, and the dialog can neither be cancelled nor dismissed by an
        // outside touch.
        return showProgressDialog(activity, "", false, false);
    }

    /**
     * Create progress dialog with message
     * @param activity
     * @param msg
     * @return progressDialog
     */
    public static ProgressDialog showProgressDialog(Activity activity, String msg) {
        return showProgressDialog(activity, msg, false, false);
    }

    /**
     * create progress dialog with message and additional configuration
     * @param activity
     * @param msg
     * @param cancelable
     * @param canceledOnTouchOutside
     * @return progressDialog
     */
    public static ProgressDialog showProgressDialog(final Activity activity, String msg,
                                                    boolean cancelable, boolean canceledOnTouchOutside) {
        // The dialog is only configured here; the caller must call show().
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(msg);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        // The spinner is tinted in onShow because its ProgressBar is looked up by
        // android.R.id.progress, which is done only once the dialog's views exist. MULTIPLY scales
        // the drawable's colours by colorPrimary.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                ((ProgressBar) dialog.findViewById(android.R.id.progress)).getIndeterminateDrawable().setColorFilter(
                        activity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            }
        });
        return dialog;
    }


    /**
     * The positive button is enabled only while the checkbox is ticked, so onPositiveClick can
     * only be reached after the user agrees to the terms. The negative button stays enabled
     * throughout.
     */
    public static AlertDialog showTermsDialog(Context context, String title, CharSequence terms_message,
                                    String positiveBtnTitle, String negativeBtnTitle,
                                    boolean isCancelable, boolean canceledOnTouchOutside,
                                    final DialogClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);

        // TextUtils.isEmpty is also true for null, so both null and empty mean no title.
        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);

        builder.setPositiveButton(positiveBtnTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositiveClick(dialog, which);
                    }
                })
                .setNegativeButton(negativeBtnTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegativeClick(dialog, which);
                    }
                });

        final AlertDialog dialog = builder.create();
        // isCancelable controls back-key cancelling, and canceledOnTouchOutside controls dismissal
        // by a touch outside the dialog.
        dialog.setCancelable(isCancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

        View view = LayoutInflater.from(context).inflate(R.layout.terms_force_proceed_layout, null);
        final TextView tvTerms = (TextView) view.findViewById(R.id.tv_terms_proceed);
        final CheckBox cbTerms = (CheckBox) view.findViewById(R.id.cb_terms_proceed);
        tvTerms.setText(terms_message);

        // Keeps the positive button's enabled state equal to the checkbox state. getButton is only
        // reached here after the dialog is shown, when the buttons exist.
        cbTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                else
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        });

        dialog.setView(view);
        dialog.show();

        // This must come after show(), because AlertDialog creates its buttons while showing and
        // getButton returns null before that.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        // Forces the box unchecked. If it already is, no change event fires, and the button stays
        // disabled from the line above.
        cbTerms.setChecked(false);

        return dialog;
    }
    /**
     * Create confirm dialog
     *
     * @param context
     * @param title                  title of the dialog
     * @param message                message of the dialog
     * @param positiveBtnTitle       title for positive button
     * @param negativeBtnTitle       title for negative button
     * @param isCancelable           whether the dialog can be cancelled
     * @param isCanceledOnTouchOutside
     * @param listener
     * @return confirm dialog
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String message,
                                                    String positiveBtnTitle, String negativeBtnTitle,
                                                    boolean isCancelable, boolean isCanceledOnTouchOutside,
                                                    final DialogClickListener listener) {
        // The dialog is shown before it is returned. The listener is called only on a button
        // click, with the dialog and the which value passed through unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);

        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveBtnTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositiveClick(dialog, which);
                    }
                })
                .setNegativeButton(negativeBtnTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegativeClick(dialog, which);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(isCancelable);
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
        dialog.show();
        return dialog;
    }

    /**
     * Create an alert dialog
     *
     * @param context
     * @param title                  title of the dialog, if empty title will not be shown
     * @param message                message of the dialog
     * @param positiveBtnTitle       title for positive button
     * @param isCancelable           whether the dialog can be cancelled
     * @param isCanceledOnTouchOutside
     * @param listener
     * @return alert dialog
     */
    public static AlertDialog showAlertDialog(Context context, String title, String message,
                                                    String positiveBtnTitle, boolean isCancelable,
                                                    boolean isCanceledOnTouchOutside, final DialogClickListener listener) {
        // Works like showConfirmDialog but has only a positive button, and the title is skipped
        // when it is null or empty.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);

        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveBtnTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositiveClick(dialog, which);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(isCancelable);
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
        dialog.show();
        return dialog;
    }

    public static RateAppDialog showRateAppDialog(Context context,
                                                                  UserProfile profile) {
        // A null title makes the next overload use the default rate_title string.
        return showRateAppDialog(context, profile, null);
    }

    /**
     * @param context
     * @param profile
     * @param title
     * @return rate app dialog builder
     */
    public static RateAppDialog showRateAppDialog(final Context context,
                                                                  final UserProfile profile,
                                                                  CharSequence title) {
        // Returns the builder itself, not a dialog: nothing appears until the caller builds and
        // shows it.
        final RateAppDialog rateDialog = new RateAppDialog(context);

        if (TextUtils.isEmpty(title))
            rateDialog.setTitleText(context.getString(R.string.rate_title));
        else
            rateDialog.setTitleText(title);

        rateDialog.setCallback(new RateAppDialog.RateAppCallback() {
            @Override
            public void onRateClick(DialogInterface dialog, int which) {
                // Tries the store app link first. If no activity handles it and
                // ActivityNotFoundException is thrown, it falls back to the web store page for the
                // same package name.
                try {
                    GCApplication.settings.openUrl(
                            "market://details?id=" + AppUtils.getPackageName(context), null, false);
                } catch (ActivityNotFoundException e) {
                    GCApplication.settings.openUrl(
                            "http://play.google.com/store/apps/details?id=" + AppUtils.getPackageName(context),
                            null, false);
                }
            }

            @Override
            public void onFeedbackClick(DialogInterface dialog, int which) {
                // Opens an e-mail with the capitalised feedback string as chooser title and
                // subject, a prefilled message, to the support address in offer_install_terms2.
                // The message lists the profile's name, dialling code with mobile number, email
                // and country, then the app and OS versions, one per line, and ends with the
                // support_offer_query label. profile must therefore be non-null when feedback is
                // tapped.
                GCApplication.settings.sendEmail(
                        AppUtils.capitalize(context.getString(R.string.feedback)),
                        true,
                        AppUtils.capitalize(context.getString(R.string.feedback)),
                        context.getString(R.string.support_do_not_delete) + "\n"
                                + context.getString(R.string.support_user_details) + "\n"
                                + context.getString(R.string.name) + " : " + profile.getName() + "\n"
                                + context.getString(R.string.mobile_number) + " : +" + profile.getIsdDialCode() + profile.getMobileNumber() + "\n"
                                + context.getString(R.string.email) + " : " + profile.getEmail() + "\n"
                                + context.getString(R.string.county) + " : " + profile.getCountryName() + "\n"
                                + context.getString(R.string.app_version) + " : " + AppUtils.getAppVersionName(context) + "\n"
                                + context.getString(R.string.os_version) + " : " + AppUtils.getOsVersion() + "\n\n"
                                + context.getString(R.string.support_offer_query) + " : ",
                        context.getString(R.string.offer_install_terms2)
                );
            }

            // Dismiss and cancel need no action here; the empty bodies only satisfy the callback
            // interface.
            @Override
            public void onDismiss(DialogInterface dialog) {
            }

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        return rateDialog;
    }
}
