/*
 * Base for screens that share a toolbar wallet display. onCreate keeps the window out of
 * fullscreen, sets the subclass layout, then calls initViews, initData and initListeners in that
 * order. setupToolbar binds the toolbar and its wallet views and sends taps on the wallet area to
 * onWalletClicked. setWalletBalance writes into those same views.
 */
package com.welravo.mygenie.activities.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welravo.mygenie.R;
import com.welravo.mygenie.util.AppUtils;

public abstract class GCBaseActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView currencyText, balanceText;
    private LinearLayout walletRoot;

    /**
     * Needs setupToolbar to have run first, since the text view fields are only assigned there.
     */
    public void setWalletBalance(String currency, double balance) {
        currencyText.setText(currency + "");
        balanceText.setText(AppUtils.roundToTwoDecimals(balance) + "");
    }

    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void initListeners();

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forcing FORCE_NOT_FULLSCREEN and clearing FULLSCREEN keeps the status bar shown before
        // any content is laid out.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be set before initViews so that subclass findViewById calls can resolve
        // views.
        setContentView(getLayoutId());
        initViews();
        initData();
        initListeners();
    }

    protected abstract void onWalletClicked();

    // ///////////////////////////////Show custom layout and do setups////////////////////////////////

    public Toolbar setupToolbar() {
        try {
            toolbar = findViewById(R.id.toolbar);

            currencyText = toolbar.findViewById(R.id.tv_toolbar_wallet_currency);
            balanceText = toolbar.findViewById(R.id.tv_toolbar_wallet_balance);
            walletRoot = toolbar.findViewById(R.id.linearLayout_wallet_root);

            walletRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onWalletClicked();

                }
            });

            setSupportActionBar(toolbar);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } finally {
            // Always hand back the toolbar, even if its setup failed
            return toolbar;
        }
    }
}
