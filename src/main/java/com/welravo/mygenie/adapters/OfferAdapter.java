/*
 * Binds each Offer in the given list to an offer_row view: name, short description, logo, the
 * payout with the country's currency symbol, and a "new" tag shown only for enabled offers. The
 * list and country are kept as passed in and read on every bind.
 */
package com.welravo.mygenie.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welravo.mygenie.R;
import com.welravo.mygenie.model.Country;
import com.welravo.mygenie.model.Offer;
import com.welravo.mygenie.util.AppUtils;
import com.welravo.mygenie.util.ImageUtils;

import java.util.List;

/**
 * Offer rows: logo, name, short description, amount in the user's currency and the "new" tag
 * while the offer is still enabled (not opened yet).
 */
public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.OfferViewHolder> {

    private Context context;
    private Country country;
    /**
     * Held as passed rather than copied; getItemCount and binding read it directly, so later
     * changes to it show once the adapter is notified.
     */
    private List<Offer> offers;

    public OfferAdapter(Context context, Country country, List<Offer> offers) {
        this.context = context;
        this.country = country;
        this.offers = offers;
    }

    @Override
    public OfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OfferViewHolder(LayoutInflater.from(context).inflate(R.layout.offer_row, parent, false));
    }

    @Override
    public void onBindViewHolder(OfferViewHolder holder, int position) {
        Offer offer = offers.get(position);
        holder.nameView.setText(offer.getAppName());
        holder.descView.setText(offer.getAppShortDesc());
        // Html.fromHtml turns an entity-coded symbol such as "&#36;" into "$"; the row then shows
        // the symbol, a space and the rounded amount.
        holder.amountView.setText(Html.fromHtml(country.getCurrencySymbol()) + " "
                + AppUtils.roundToTwoDecimals(offer.getListCpiUserPerCountry()));
        // Set both ways on every bind because rows are recycled; setting it only one way would let
        // a reused row keep another offer's tag.
        holder.newTagView.setVisibility(offer.isEnabled() ? View.VISIBLE : View.GONE);
        // The default app icon is passed for both drawable arguments of the image helper.
        ImageUtils.loadImageFromUrl(context, holder.logoView, R.drawable.ic_default_app_icon,
                R.drawable.ic_default_app_icon, false, offer.getAppLogo());
    }

    @Override
    public int getItemCount() {
        return offers.size();
    }

    /**
     * Looks the row's views up once per row view, so binding makes no findViewById calls.
     */
    static class OfferViewHolder extends RecyclerView.ViewHolder {
        ImageView logoView, newTagView;
        TextView nameView, descView, amountView;

        OfferViewHolder(View view) {
            super(view);
            logoView = (ImageView) view.findViewById(R.id.img_offer_row_logo);
            newTagView = (ImageView) view.findViewById(R.id.img_offer_row_new_tag);
            nameView = (TextView) view.findViewById(R.id.tv_offer_row_name);
            descView = (TextView) view.findViewById(R.id.tv_offer_row_desc);
            amountView = (TextView) view.findViewById(R.id.tv_offer_row_amount);
        }
    }
}
