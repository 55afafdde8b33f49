/*
 * Lists EchealthInfo entries as tinted cards, cycling four background colors by position and
 * hiding the description or image when it is empty. The card token, amount and bonus strings given
 * to the constructor are the same for every row. They are handed to each holder when it is
 * created. Binding stores the row's EchealthInfo in its holder. A tap on the card background opens
 * EchealthStoreActivity with that entry's hid plus the three shared strings.
 */
package com.eltavo.tintinapp.adapter;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.activity.EchealthStoreActivity;
import com.eltavo.tintinapp.model.EchealthInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class EchealthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = "EpayCardAdapter";

    /**
     * Copy of the constructor's array, or empty for null; getItemCount is its size.
     */
    private final ArrayList<EchealthInfo> echealths;
    private final Context context;
    /**
     * These three values are fixed for the adapter's lifetime and reach the store screen unchanged
     * from every row.
     */
    private final String pkcardtoken;
    private final String amount_str;
    private final String bonus_str;

    public EchealthAdapter(EchealthInfo[] echealths, String pkcardtoken, Context context, String amount_str, String bonus_str) {
        this.echealths = new ArrayList<>();
        if (echealths != null) {
            Collections.addAll(this.echealths, echealths);
        }
        this.pkcardtoken = pkcardtoken;
        this.context = context;
        this.amount_str = amount_str;
        this.bonus_str = bonus_str;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.frg_echealth_card_item, parent, false);
        // The shared strings go into each holder at creation, since binding only sets the entry.
        return new EchealthViewHolder(view, pkcardtoken, context, amount_str, bonus_str);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // There is no try block here. A null image URL hides the image.
        if (holder instanceof EchealthViewHolder) {
            EchealthViewHolder itemHolder = (EchealthViewHolder) holder;
            // Set before the views, so the tap handler sends the entry of the latest bind.
            itemHolder.setEchealth(echealths.get(position));
            RelativeLayout rrlayout_epay_bg = itemHolder.rrlayout_epay_bg;
            ImageView img_echealth = itemHolder.img_echealth;
            TextView txt_echealth_name = itemHolder.txt_echealth_name;
            TextView txt_echealth_description = itemHolder.txt_echealth_description;

            // Colors repeat every four rows. Position 0 gives tintin_blue_29, position 5 gives
            // tintin_blue_40 (5 % 4 = 1), and positions 3 and 7 fall to the default
            // tintin_blue_60.
            switch (position % 4) {
                case 0:
                    rrlayout_epay_bg.setBackgroundColor(context.getResources().getColor(R.color.tintin_blue_29));
                    break;
                case 1:
                    rrlayout_epay_bg.setBackgroundColor(context.getResources().getColor(R.color.tintin_blue_40));
                    break;
                case 2:
                    rrlayout_epay_bg.setBackgroundColor(context.getResources().getColor(R.color.tintin_blue_50));
                    break;
                default:
                    rrlayout_epay_bg.setBackgroundColor(context.getResources().getColor(R.color.tintin_blue_60));
                    break;
            }

            txt_echealth_name.setText(echealths.get(position).getName());
            // A null or empty description sets the view GONE, so it takes no space and old text
            // from a recycled row is not shown.
            if (echealths.get(position).getDescription() != null && !echealths.get(position).getDescription().isEmpty()) {
                txt_echealth_description.setText(echealths.get(position).getDescription());
                txt_echealth_description.setVisibility(View.VISIBLE);
            } else {
                txt_echealth_description.setVisibility(View.GONE);
            }

            if(echealths.get(position).getSmimageurl() != null && !echealths.get(position).getSmimageurl().isEmpty()) {
                String url = echealths.get(position).getSmimageurl();
                // The hour-stamped signature keeps cached images for the current hour and treats
                // the next hour as a new key; loads at 09:10 and 09:50 share one key.
                Glide.with(context)
                        .load(url)
                        .signature(new ObjectKey(new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date())))
                        .dontTransform()
                        .transition(withCrossFade())
                        .placeholder(R.drawable.loading_placeholder)
                        .into(img_echealth);
                img_echealth.setVisibility(View.VISIBLE);
            }
            else {
                // With no URL the view is hidden, not cleared. The earlier image stays in it but
                // is GONE, and the next bind with a URL makes it visible again.
                img_echealth.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return echealths.size();
    }

    /**
     * Holds the card's views, the bound entry and copies of the adapter's shared strings. Only
     * rrlayout_epay_bg listens for clicks.
     */
    private static class EchealthViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{
        RelativeLayout rrlayout_epay_bg;
        ImageView img_echealth;
        TextView txt_echealth_name;
        TextView txt_echealth_description;
        EchealthInfo echealth;
        Context context;
        String pkcardtoken;
        String amount_str;
        String bonus_str;

        EchealthViewHolder(@NonNull View itemView, String pkcardtoken, Context context, String amount_str, String bonus_str) {
            super(itemView);
            rrlayout_epay_bg = itemView.findViewById(R.id.rrlayout_epay_bg);
            img_echealth = itemView.findViewById(R.id.img_echealth);
            // Name and description go into the views with ids txt_echealth_notify_1 and
            // txt_echealth_notify_2.
            txt_echealth_name = itemView.findViewById(R.id.txt_echealth_notify_1);
            txt_echealth_description = itemView.findViewById(R.id.txt_echealth_notify_2);
            this.context = context;
            rrlayout_epay_bg.setOnClickListener(this);
            this.pkcardtoken = pkcardtoken;
            this.amount_str = amount_str;
            this.bonus_str = bonus_str;
        }

        public void setEchealth(EchealthInfo echealth) {
            this.echealth = echealth;
        }

        @Override
        public void onClick(View view) {
            Intent it = new Intent();
            it.setClass(context, EchealthStoreActivity.class);
            // Without a bound entry the hid extra is left out entirely. A bound entry with a null
            // hid sends "".
            if (echealth != null) {
                it.putExtra("hid", echealth.getHid() != null ? echealth.getHid() : "");
            }
            // Sent on every tap, even when no entry is bound.
            it.putExtra("cardtoken", pkcardtoken);
            it.putExtra("amount", amount_str);
            it.putExtra("bonus", bonus_str);
            context.startActivity(it);
        }
    }
}
