/*
 * Lists ticket items in a RecyclerView, one row per EcdTicketMyItem, with icon, name, expiry
 * period and the amount and available-amount counts. The constructor copies the given array into a
 * list that the binder reads by position. Each bind stores the row's item id in its holder.
 * Tapping the row opens EcdTicketBarcodeActivity with that id and type "delivery".
 */
package com.eltavo.tintinapp.adapter;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.activity.EcdTicketBarcodeActivity;
import com.eltavo.tintinapp.model.EcdTicketMyItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class EcdTicketMyItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = "EcdTicketMyItemAdapter";

    /**
     * Copy of the constructor's array. A null array leaves it empty, so getItemCount returns 0.
     */
    private final ArrayList<EcdTicketMyItem> ecdTicketMyItems;
    private final Context context;

    public EcdTicketMyItemAdapter(EcdTicketMyItem[] ecdTicketMyItems, Context context) {
        this.ecdTicketMyItems = new ArrayList<>();
        if (ecdTicketMyItems != null) {
            Collections.addAll(this.ecdTicketMyItems, ecdTicketMyItems);
        }
        this.context = context;
    }

    @NonNull
    @Override
    public EcdTicketMyItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.frg_ecdticket_myitem_item, parent, false);
        // The holder gets the adapter's context rather than the parent's, and uses it later to
        // start the barcode activity.
        return new EcdTicketMyItemHolder(view, context);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are left unbound.
        if (holder instanceof EcdTicketMyItemHolder) {
            // Any other exception is logged and ends the bind.
            // Views after the failing step keep whatever the recycled holder last showed.
            try {
                EcdTicketMyItemHolder itemHolder = (EcdTicketMyItemHolder) holder;
                RelativeLayout rrlayout = itemHolder.rrlayout;
                ImageView img_ecdticket_item = itemHolder.img_ecdticket_item;
                TextView txt_ecdticket_item_name = itemHolder.txt_ecdticket_item_name;
                TextView txt_ecdticket_item_expireddt = itemHolder.txt_ecdticket_item_expireddt;
                TextView txt_ecdticket_item_remain = itemHolder.txt_ecdticket_item_remain;

                // Set before the image and text steps. If one of those throws, a tap still opens
                // this row's item rather than the item previously bound to the holder.
                itemHolder.setEcdt_shopitemid(ecdTicketMyItems.get(position).getItemid());

                if(ecdTicketMyItems.get(position).getSmallicon() != null && !ecdTicketMyItems.get(position).getSmallicon().isEmpty()) {
                    String url = ecdTicketMyItems.get(position).getSmallicon();
                    Log.d(TAG, "URL: " + url);
                    // The signature changes once per hour, from the yyyyMMddHH pattern. Glide
                    // reuses the cached icon within the same hour and treats the next hour's load
                    // as a new key.
                    Glide.with(context)
                            .load(url)
                            .signature(new ObjectKey(new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date())))
                            .dontTransform()
                            .transition(withCrossFade())
                            .placeholder(R.drawable.loading_placeholder)
                            .into(img_ecdticket_item);
                    img_ecdticket_item.setVisibility(View.VISIBLE);
                }
                else {
                    // A missing icon still goes through Glide with the placeholder drawable. That
                    // request replaces the recycled holder's earlier one, so its old image does
                    // not stay.
                    Glide.with(context)
                            .load(ContextCompat.getDrawable(context, R.drawable.loading_placeholder))
                            .dontTransform()
                            .transition(withCrossFade())
                            .into(img_ecdticket_item);
                    img_ecdticket_item.setVisibility(View.VISIBLE);
                }

                txt_ecdticket_item_name.setText(ecdTicketMyItems.get(position).getItemname());
                // A null getExpdt gives an empty line. Otherwise the date is formatted yy-MM-dd,
                // with a two-digit year, between the fixed prefix and suffix.
                txt_ecdticket_item_expireddt.setText(ecdTicketMyItems.get(position).getExpdt() == null ? "" : "兌換期間: 至" + (new SimpleDateFormat("yy-MM-dd", Locale.TAIWAN).format(ecdTicketMyItems.get(position).getExpdt())) + "止");
                // Joins getAmount and getAvailableamt into one line; values 3 and 1 give "購買: 3,
                // 剩餘: 1".
                txt_ecdticket_item_remain.setText("購買: " + ecdTicketMyItems.get(position).getAmount() + ", 剩餘: " + ecdTicketMyItems.get(position).getAvailableamt());


            } catch (Exception ee) {
                // An exception with a null message is logged as "error".
                Log.e(TAG, ee.getMessage() != null ? ee.getMessage() : "error");
            }
        }
    }

    @Override
    public int getItemCount() {
        return ecdTicketMyItems.size();
    }

    /**
     * Keeps the row's views, found once in the constructor, plus the item id of the row last
     * bound. The whole row layout rrlayout takes both clicks and long clicks.
     */
    private static class EcdTicketMyItemHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        ImageView img_ecdticket_item;
        TextView txt_ecdticket_item_name;
        TextView txt_ecdticket_item_expireddt;
        TextView txt_ecdticket_item_remain;
        RelativeLayout rrlayout;
        Context context;
        String ecdt_shopitemid;

        EcdTicketMyItemHolder(@NonNull View itemView, Context context) {
            super(itemView);
            img_ecdticket_item = itemView.findViewById(R.id.img_ecdticket_item);
            txt_ecdticket_item_name = itemView.findViewById(R.id.txt_ecdticket_item_name);
            txt_ecdticket_item_expireddt = itemView.findViewById(R.id.txt_ecdticket_item_expireddt);
            txt_ecdticket_item_remain = itemView.findViewById(R.id.txt_ecdticket_item_remain);
            rrlayout = itemView.findViewById(R.id.rrlayout);
            this.context = context;

            rrlayout.setOnClickListener(this);
            rrlayout.setOnLongClickListener(this);
        }

        public void setEcdt_shopitemid(String ecdt_shopitemid) {
            this.ecdt_shopitemid = ecdt_shopitemid;
        }

        /**
         * Reads ecdt_shopitemid at tap time, so it reflects the latest bind. Before any bind it is
         * null.
         */
        @Override
        public void onClick(View view) {
            Intent it = new Intent();
            it.putExtra("itemid", ecdt_shopitemid);
            it.putExtra("type", "delivery");
            it.setClass(context, EcdTicketBarcodeActivity.class);
            context.startActivity(it);
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns false, so the long press is not consumed.
            return false;
        }
    }
}
