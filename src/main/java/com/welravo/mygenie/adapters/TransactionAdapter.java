/*
 * Binds each WalletTransaction in the list to a transaction_row view, showing its title, formatted
 * date, amount and status text in the status colour. The amount is prefixed by a single currency
 * label given by the caller and shared by all rows.
 */
package com.welravo.mygenie.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welravo.mygenie.R;
import com.welravo.mygenie.model.WalletTransaction;
import com.welravo.mygenie.util.AppUtils;

import java.util.List;

/**
 * Wallet history rows: title, date, amount in the user's currency and the status in its colour.
 */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

    private Context context;
    /**
     * One label for every row; binding never reads a currency from the transaction itself.
     */
    private String currencyLabel;
    private List<WalletTransaction> transactions;

    public TransactionAdapter(Context context, String currencyLabel, List<WalletTransaction> transactions) {
        this.context = context;
        this.currencyLabel = currencyLabel;
        this.transactions = transactions;
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TransactionViewHolder(LayoutInflater.from(context).inflate(R.layout.transaction_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position) {
        WalletTransaction transaction = transactions.get(position);
        holder.titleView.setText(transaction.getTitle());
        holder.dateView.setText(transaction.getFormattedDate(context));
        // The row shows the label, a space, then the amount as AppUtils.formatAmountText renders
        // it.
        holder.amountView.setText(currencyLabel + " " + AppUtils.formatAmountText(transaction.getAmount()));
        holder.statusView.setText(transaction.getStatusText());
        // The colour is set on every bind, since a recycled row would otherwise keep the previous
        // transaction's status colour.
        holder.statusView.setTextColor(transaction.getStatusColor(context));
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * Finds the four text views once per row view.
     */
    static class TransactionViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, dateView, amountView, statusView;

        TransactionViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.tv_transaction_row_title);
            dateView = (TextView) view.findViewById(R.id.tv_transaction_row_date);
            amountView = (TextView) view.findViewById(R.id.tv_transaction_row_amount);
            statusView = (TextView) view.findViewById(R.id.tv_transaction_row_status);
        }
    }
}
