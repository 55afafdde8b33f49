/*
 * Lists shop ticket items, one row per EcdTicketShopItem, with icon, name, description and end
 * date. More rows can be added after the first load through appendItems. Rows are read by position
 * from one list, filled by the constructor and by appendItems. Each bind stores the item id in the
 * holder. Tapping the row opens EcdTicketShopInfoActivity with that id and type "pay".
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
import com.eltavo.tintinapp.activity.EcdTicketShopInfoActivity;
import com.eltavo.tintinapp.model.EcdTicketShopItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EcdTicketShopItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = "EcdTicketShopItemAdapter";

    /**
     * Starts as a copy of the constructor's array, or empty when that is null. It grows only
     * through appendItems, and the binder reads it by position.
     */
    private final ArrayList<EcdTicketShopItem> ecdTicketShopItems;
    private final Context context;

    public EcdTicketShopItemAdapter(EcdTicketShopItem[] ecdTicketShopItems, Context context) {
        this.ecdTicketShopItems = new ArrayList<>();
        if (ecdTicketShopItems != null) {
            Collections.addAll(this.ecdTicketShopItems, ecdTicketShopItems);
        }
        this.context = context;
    }

    @NonNull
    @Override
    public EcdTicketShopItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.frg_ecdticket_shopitem_item, parent, false);
        // The holder uses the adapter's context, not the parent's, to start the info activity on
        // tap.
        return new EcdTicketShopItemHolder(view, context);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Other holder types get no binding.
        if (holder instanceof EcdTicketShopItemHolder) {
            // Any exception is logged and stops the bind.
            // Views after that point keep their recycled content.
            try {
                EcdTicketShopItemHolder itemHolder = (EcdTicketShopItemHolder) holder;
                // Stored first, so a failure in any later step of this bind still leaves a tap
                // pointing at this position's item.
                itemHolder.setEcdt_shopitemid(ecdTicketShopItems.get(position).getItemid());
                RelativeLayout rrlayout = itemHolder.rrlayout;
                ImageView img_ecdticket_item = itemHolder.img_ecdticket_item;
                TextView txt_ecdticket_item_name = itemHolder.txt_ecdticket_item_name;
                TextView txt_ecdticket_item_description = itemHolder.txt_ecdticket_item_description;
                TextView txt_ecdticket_item_dt = itemHolder.txt_ecdticket_item_dt;

                if (ecdTicketShopItems.get(position).getSmallicon() != null
                        && !ecdTicketShopItems.get(position).getSmallicon().isEmpty()) {
                    String url = ecdTicketShopItems.get(position).getSmallicon();
                    // The cache key is the current time to the hour. Within one hour the icon
                    // comes from Glide's cache, and from the next hour on it is loaded under a new
                    // key.
                    Glide.with(context)
                            .load(url)
                            .signature(new ObjectKey(new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date())))
                            .dontTransform()
                            .transition(withCrossFade())
                            .placeholder(R.drawable.loading_placeholder)
                            .into(img_ecdticket_item);
                    // Shown in both branches, so the image is visible whatever the layout or a
                    // previous bind left.
                    img_ecdticket_item.setVisibility(View.VISIBLE);

                } else {
                    // A null or empty icon loads the placeholder through Glide, so no image from a
                    // previously bound item remains.
                    Glide.with(context)
                            .load(ContextCompat.getDrawable(context, R.drawable.loading_placeholder))
                            .dontTransform()
                            .transition(withCrossFade())
                            .into(img_ecdticket_item);
                    img_ecdticket_item.setVisibility(View.VISIBLE);
                }

                txt_ecdticket_item_name.setText(ecdTicketShopItems.get(position).getItemname());
                // A null description clears the text.
                txt_ecdticket_item_description.setText(ecdTicketShopItems.get(position).getDescription());
                // A null getEnddt leaves the date empty. The date uses a two-digit year, wrapped
                // between "到" and "止".
                txt_ecdticket_item_dt.setText(ecdTicketShopItems.get(position).getEnddt() == null ? ""
                        : "到" + (new SimpleDateFormat("yy-MM-dd", Locale.TAIWAN).format(ecdTicketShopItems.get(position).getEnddt())) + "止");

            } catch (Exception ee) {
                // An exception with no message is logged as "error".
                Log.e(TAG, ee.getMessage() != null ? ee.getMessage() : "error");
            }
        }
    }

    @Override
    public int getItemCount() {
        return ecdTicketShopItems.size();
    }

    /**
     * Adds rows at the end and tells the RecyclerView only about the inserted range, so rows
     * already shown are not rebound.
     */
    public void appendItems(List<EcdTicketShopItem> newItems) {
        // Taken before addAll because it is the first new index. With 10 rows and 5 new items, the
        // call becomes notifyItemRangeInserted(10, 5). An empty list adds nothing and notifies a
        // range of 0.
        int currenSize = getItemCount();
        ecdTicketShopItems.addAll(newItems);
        notifyItemRangeInserted(currenSize, newItems.size());
    }


    /**
     * Caches the row's views from the constructor and the id of the last bound item. rrlayout, the
     * whole row, receives clicks and long clicks.
     */
    private static class EcdTicketShopItemHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        ImageView img_ecdticket_item;
        TextView txt_ecdticket_item_name;
        TextView txt_ecdticket_item_description;
        TextView txt_ecdticket_item_dt;
        RelativeLayout rrlayout;
        Context context;

        String ecdt_shopitemid;

        EcdTicketShopItemHolder(@NonNull View itemView, Context context) {
            super(itemView);
            img_ecdticket_item = itemView.findViewById(R.id.img_ecdticket_item);
            txt_ecdticket_item_name = itemView.findViewById(R.id.txt_ecdticket_item_name);
            txt_ecdticket_item_description = itemView.findViewById(R.id.txt_ecdticket_item_description);
            txt_ecdticket_item_dt = itemView.findViewById(R.id.txt_ecdticket_item_dt);
            rrlayout = itemView.findViewById(R.id.rrlayout);
            this.context = context;

            rrlayout.setOnClickListener(this);
            rrlayout.setOnLongClickListener(this);
        }

        public void setEcdt_shopitemid(String ecdt_shopitemid) {
            this.ecdt_shopitemid = ecdt_shopitemid;
        }

        @Override
        public void onClick(View view) {
            // Uses the id current at tap time, which is null if the holder was never bound.
            switchToEcdTicketShopItemInfo(ecdt_shopitemid);
        }

        private void switchToEcdTicketShopItemInfo(String itemid) {
            Intent it = new Intent();
            it.putExtra("itemid", itemid);
            // Uses the same extra keys as the rows of EcdTicketMyItemAdapter, but with type "pay"
            // instead of "delivery".
            it.putExtra("type", "pay");
            it.setClass(context, EcdTicketShopInfoActivity.class);
            context.startActivity(it);
        }


        @Override
        public boolean onLongClick(View view) {
            // Leaves the long press unconsumed.
            return false;
        }
    }
}
