/*
 * Shows a dialog card announcing an earned amount, with its currency, a title and a close label.
 * newInstance stores every value in the argument bundle. onCreate maps the pattern argument to a
 * dialog style and theme before the dialog is built, and onCreateView binds the four text views.
 * onActivityCreated fills those views from the arguments, upper-casing the title and close label
 * and rounding the amount. Tapping the close label dismisses the dialog.
 */
package com.welravo.mygenie.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welravo.mygenie.R;
import com.welravo.mygenie.util.AppUtils;

public class GCEarnedDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView closeText;
    private TextView amountText;
    private TextView currencyText;
    private TextView titleText;

    private int pattern;

    public GCEarnedDialogFragment() {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment GCEarnedDialogFragment.
     */
    public static GCEarnedDialogFragment newInstance(int pattern, String title, String currency, double amount, String closeText) {
        GCEarnedDialogFragment fragment = new GCEarnedDialogFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_PATTERN", pattern);

        args.putString("ARG_TITLE", title);
        args.putString("ARG_CLOSE_TEXT", closeText);
        args.putString("ARG_CURRENCY", currency);
        args.putDouble("ARG_AMOUNT", amount);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_earned_dialog, container, false);
        closeText = (TextView) view.findViewById(R.id.tv_earned_dialog_card_view_close);
        amountText = (TextView) view.findViewById(R.id.tv_earned_dialog_card_amount);
        currencyText = (TextView) view.findViewById(R.id.tv_earned_dialog_card_currency);
        titleText = (TextView) view.findViewById(R.id.tv_earned_dialog_card_title);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created through newInstance, because the arguments are read here
        // directly.
        pattern = getArguments().getInt("ARG_PATTERN");

        // The dialog style and theme are picked from the pattern.
        int style = DialogFragment.STYLE_NO_TITLE, theme;

        // The index is (pattern - 1) % 6, and Java's remainder keeps the sign of the dividend.
        // Pattern 3 gives 2 and STYLE_NO_FRAME, pattern 6 gives 5 and STYLE_NORMAL, and pattern 0
        // gives -1, which falls to the default STYLE_NO_TITLE.
        switch ((pattern - 1) % 6) {
            case 2:
                style = DialogFragment.STYLE_NO_FRAME;
                break;
            case 3:
                style = DialogFragment.STYLE_NO_INPUT;
                break;
            case 4:
                style = DialogFragment.STYLE_NORMAL;
                break;
            case 5:
                style = DialogFragment.STYLE_NORMAL;
                break;
            case 7:
                style = DialogFragment.STYLE_NO_FRAME;
                break;
            case 8:
                style = DialogFragment.STYLE_NORMAL;
                break;
            default:
                break; // Default will be using style_no_title.
        }

        // The same index picks the theme: pattern 5 gives 4 and Theme_Holo, and pattern 6 gives 5
        // and Theme_Holo_Light_Dialog. Other values, such as pattern 1 giving 0, use the app's
        // EarnedDialog theme.
        switch ((pattern - 1) % 6) {
            case 4:
                theme = android.R.style.Theme_Holo;
                break;
            case 5:
                theme = android.R.style.Theme_Holo_Light_Dialog;
                break;
            case 6:
                theme = android.R.style.Theme_Holo_Light;
                break;
            case 7:
                theme = android.R.style.Theme_Holo_Light_Panel;
                break;
            case 8:
                theme = android.R.style.Theme_Holo_Light;
                break;
            default:
                theme = R.style.EarnedDialog;
                break; // Default will be using custom theme.
        }

        // A DialogFragment applies setStyle only if it is called before the dialog is created,
        // which is why this runs in onCreate.
        setStyle(style, theme);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // toUpperCase throws on a null string, so newInstance needs a non-null title and close
        // text.
        titleText.setText(getArguments().getString("ARG_TITLE").toUpperCase());
        currencyText.setText(getArguments().getString("ARG_CURRENCY"));
        // Concatenating with an empty string turns the rounded number into text for setText.
        amountText.setText(AppUtils.roundToTwoDecimals(getArguments().getDouble("ARG_AMOUNT")) + "");
        closeText.setText(getArguments().getString("ARG_CLOSE_TEXT").toUpperCase());
        closeText.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume, when the dialog's window exists.
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tv_earned_dialog_card_view_close:
                dismiss();
                break;
            default:break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard when the dialog stops, so it does not stay open on the screen
        // below.
        AppUtils.hideKeyboard(getActivity());
    }

}
