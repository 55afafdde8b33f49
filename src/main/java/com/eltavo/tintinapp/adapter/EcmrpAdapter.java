/*
 * Binds an array of Ecmrp items to a RecyclerView, one card per item showing an image, a date
 * range, a name and a note. The constructor copies the array into a list. onCreateViewHolder
 * inflates a row and wires its button. onBindViewHolder fills the row and gives the item to the
 * holder. Tapping the button reads the item the holder last received and starts EcmrpShopActivity
 * with it, so a holder must be bound before its button does anything useful.
 */
package com.eltavo.tintinapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.activity.EcmrpShopActivity;
import com.eltavo.tintinapp.model.Ecmrp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class EcmrpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = "EcmrpAdapter";
    /**
     * Items in array order; a null array leaves this empty, so getItemCount returns 0 and no row
     * is ever bound.
     */
    private final ArrayList<Ecmrp> ecmrps;
    /**
     * Used for Glide, colour resources and the activity launch; every holder receives this context
     * rather than the parent view's.
     */
    private final Context context;

    public EcmrpAdapter(Ecmrp[] ecmrps, Context context) {

        this.context = context;
        this.ecmrps = new ArrayList<>();
        if (ecmrps != null) {
            Collections.addAll(this.ecmrps, ecmrps);
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vp, int viewType) {

        // attachToRoot is false so RecyclerView attaches the row itself, while the parent still
        // supplies the layout params.
        View view = LayoutInflater.from(vp.getContext()).inflate(R.layout.frg_ecmrp_list_item, vp, false);
        return new EcmrpViewHolder(view, context);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {

        if (vh instanceof EcmrpViewHolder) {

            EcmrpViewHolder myVh = (EcmrpViewHolder) vh;

            ImageView img_ecmrp = myVh.img_ecmrp;
            TextView txt_ecmrp_amount = myVh.txt_ecmrp_amount;
            TextView txt_ecmrp_deadline = myVh.txt_ecmrp_deadline;
            TextView txt_ecmrp_name = myVh.txt_ecmrp_name;
            TextView txt_ecmrp_description = myVh.txt_ecmrp_description;
            TextView txt_ecmrp_caution2 = myVh.txt_ecmrp_caution2;
            RelativeLayout rlayout_btn_ecmrp_use = myVh.rlayout_btn_ecmrp_use;
            TextView txt_ecmrp_status = myVh.txt_ecmrp_status;

            // FIT_XY stretches the image to the view's bounds without keeping its aspect ratio.
            img_ecmrp.setScaleType(ImageView.ScaleType.FIT_XY);

            // Holders are recycled across positions, so the item must be replaced on every bind;
            // the click handler uses whatever was set last.
            myVh.setEcmrp(ecmrps.get(position));

            ecmrps.get(position).getRegnum();
            ecmrps.get(position).getNum();

            // The amount text view is always hidden
            txt_ecmrp_amount.setVisibility(View.GONE);

            // SimpleDateFormat formats in the device's default time zone; the locale affects only
            // symbols, not the numbers here.
            SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
            // Start and end use the same day-level pattern, so the text is two yyyy-MM-dd strings
            // joined by a tilde.
            txt_ecmrp_deadline.setText(sdf_date.format(ecmrps.get(position).getRundate()) + " ~ " + sdf_date.format(ecmrps.get(position).getDeadline()));
            txt_ecmrp_name.setText(ecmrps.get(position).getName());
            txt_ecmrp_description.setText(ecmrps.get(position).getNote());

            // The item's image file name is appended to a fixed folder path.
            String url = "https://shop.example/Template/redpoint/" +
                    ecmrps.get(position).getSimg();


            // Cache key changes every hour so the image is refreshed hourly
            SimpleDateFormat yyyyMMddHH = new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN);
            // Two binds within the same clock hour produce the same key string and are served from
            // Glide's cache; the first bind after the hour changes gets a new key and loads the
            // image again.
            Date d = new Date();

            // The placeholder shows until the load finishes, then the result cross-fades in;
            // thumbnail(1f) asks for a thumbnail at the full requested size.
            Glide.with(context)
                    .load(url)
                    .signature(new ObjectKey(yyyyMMddHH.format(d)))
                    .placeholder(R.drawable.loading_placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .thumbnail(1f)
                    .into(img_ecmrp);

            // Every row gets the same colour, fixed label and clickable state whatever its item;
            // these are set on each bind because the view may have been used for another row.
            rlayout_btn_ecmrp_use.setBackgroundColor(context.getResources().getColor(R.color.tintin_blue_60));
            txt_ecmrp_status.setText("查詢各店庫存");
            rlayout_btn_ecmrp_use.setClickable(true);


        }
    }

    public int getItemCount() {

       return ecmrps.size();
    }

    /**
     * Caches the row's views once per inflated layout and keeps the bound item for the button's
     * click handler.
     */
    private static class EcmrpViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView img_ecmrp;
        TextView txt_ecmrp_amount;
        TextView txt_ecmrp_deadline;
        TextView txt_ecmrp_name;
        TextView txt_ecmrp_description;
        TextView txt_ecmrp_caution2;
        RelativeLayout rlayout_btn_ecmrp_use;
        TextView txt_ecmrp_status;

        Context context;

        Ecmrp ecmrp;

        EcmrpViewHolder(View itemView, Context context) {

            super(itemView);

            img_ecmrp = itemView.findViewById(R.id.img_ecmrp);
            txt_ecmrp_amount = itemView.findViewById(R.id.txt_ecmrp_amount);
            txt_ecmrp_deadline = itemView.findViewById(R.id.txt_ecmrp_deadline);
            txt_ecmrp_name = itemView.findViewById(R.id.txt_ecmrp_name);
            txt_ecmrp_description = itemView.findViewById(R.id.txt_ecmrp_description);
            txt_ecmrp_caution2 = itemView.findViewById(R.id.txt_ecmrp_caution2);
            rlayout_btn_ecmrp_use = itemView.findViewById(R.id.rlayout_btn_ecmrp_use);
            txt_ecmrp_status = itemView.findViewById(R.id.txt_ecmrp_status);

            this.context = context;
            // Only the button area has listeners; the rest of the row does not react to taps.
            rlayout_btn_ecmrp_use.setOnClickListener(this);
            rlayout_btn_ecmrp_use.setOnLongClickListener(this);

        }

        public void setEcmrp(Ecmrp ecmrp) {

            this.ecmrp = ecmrp;
        }

        /**
         * The item goes into a Bundle under "ecmrp", and that Bundle into the intent under
         * "bundle", so the receiving activity has to read both keys in that order.
         */
        public void onClick(View v) {

            Bundle bundle = new Bundle();

            bundle.putParcelable("ecmrp", ecmrp);

            Intent intent = new Intent();
            intent.setClass(context, EcmrpShopActivity.class);
            intent.putExtra("bundle", bundle);
            context.startActivity(intent);
        }

        /**
         * Returning false leaves the long press unconsumed, so nothing happens here.
         */
        public boolean onLongClick(View v) {
            return false;
        }



    }
}
