/*
 * Shows a scrolling list of sale items, each row with a picture, a name and, when the item has a
 * reduced price, both prices. Items start as a copy of the array given to the constructor and grow
 * through appendItems, which tells the RecyclerView only about the new range. onBindViewHolder
 * fills a reused row from the item at its position and also hands that item to the holder. A tap
 * on the row then opens a detail page for the item shown, through an ACTION_VIEW intent built from
 * its id.
 */
package com.eltavo.tintinapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.model.SalesItem;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SalesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "SalesAdapter";

    private final ArrayList<SalesItem> salesItems;
    private final Context context;

    /**
     * A null array gives an empty list; otherwise the element references are copied into this
     * adapter's own list, so appending later never touches the caller's array.
     */
    public SalesAdapter(SalesItem[] salesArray, Context context) {
        this.context = context;
        this.salesItems = new ArrayList<>();
        if (salesArray != null)
            Collections.addAll(this.salesItems, salesArray);
    }

    @NonNull
    @Override
    public SalesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SalesViewHolder salesViewHolder;
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the row layout's layout params apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.frg_sales_list_item, parent, false);
        salesViewHolder = new SalesViewHolder(view, this.context);
        return salesViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates SalesViewHolder, so this check just guards the
        // cast.
        if (holder instanceof SalesViewHolder) {
            SalesViewHolder salesViewHolder = (SalesViewHolder) holder;
            TextView txt_sales_price = salesViewHolder.txt_sales_price;
            TextView txt_sales_price_old = salesViewHolder.txt_sales_price_old;
            TextView txt_sales_name = salesViewHolder.txt_sales_name;
            ImageView img_sales_small = salesViewHolder.img_sales_small;
            // FIT_XY stretches the picture to the view bounds, and dontTransform below keeps Glide
            // from cropping or fitting it first.
            img_sales_small.setScaleType(ImageView.ScaleType.FIT_XY);
            salesViewHolder.context = this.context;

            // Holders are reused across positions, so the item is set on every bind; the click
            // handler then always opens the item currently shown.
            salesViewHolder.setSalesItem(this.salesItems.get(position));
            // The hourly signature makes the cached image refresh once per hour
            Glide.with(this.context)
                    .load(this.salesItems.get(position).getBigiconUrl())
                    .signature(new ObjectKey(new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date())))
                    .placeholder(R.drawable.loading_placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .dontTransform()
                    .into(img_sales_small);

            // A price pair is shown only when getPrice1 is at least getPrice2: for 1200 and 990
            // the old price reads "$ 1,200" struck through and the new one "$ 990" in red, and
            // equal prices also show both. Otherwise both are blanked and made INVISIBLE, which
            // keeps their space in the row.
            if(this.salesItems.get(position).getPrice1() >= this.salesItems.get(position).getPrice2()){
                // Fixed symbols keep a comma for grouping and a dot for decimals whatever the
                // device locale; the "#,###" pattern has no fraction digits, so any fraction is
                // rounded away.
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setGroupingSeparator(',');
                symbols.setDecimalSeparator('.');
                DecimalFormat nfInt = new DecimalFormat("$ #,###", symbols);

                txt_sales_price_old.setText(""+nfInt.format(this.salesItems.get(position).getPrice1()));
                // OR-ing keeps the flags the view already has and adds only the strike-through.
                txt_sales_price_old.setPaintFlags(txt_sales_price_old.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                String price2 = ""+nfInt.format(this.salesItems.get(position).getPrice2());
                txt_sales_price.setTextColor(this.context.getResources().getColor(R.color.md_red_A200));
                txt_sales_price.setText(price2);

                txt_sales_price_old.setVisibility(View.VISIBLE);
                txt_sales_price.setVisibility(View.VISIBLE);
            }else{
                txt_sales_price_old.setText("");
                txt_sales_price.setText("");
                txt_sales_price_old.setVisibility(View.INVISIBLE);
                txt_sales_price.setVisibility(View.INVISIBLE);
            }

            txt_sales_name.setText(this.salesItems.get(position).getName());
        }
    }

    private static class SalesViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener{
        TextView txt_sales_price_old, txt_sales_price, txt_sales_name;
        ImageView img_sales_small;
        Context context;
        SalesItem salesItem;

        SalesViewHolder(View itemView, Context context) {
            super(itemView);
            txt_sales_price_old = itemView.findViewById(R.id.txt_sales_price_old);
            txt_sales_price = itemView.findViewById(R.id.txt_sales_price);
            txt_sales_name = itemView.findViewById(R.id.txt_sales_name);
            img_sales_small = itemView.findViewById(R.id.img_sales_small);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            this.context =context;
        }

        @Override
        public void onClick(View v) {
            // A holder that was never bound has no item, so a tap does nothing.
            if(this.salesItem == null) {
                return;
            }
            this.switchToSalesInfo(this.salesItem);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves a long press unconsumed.
            return false;
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK lets the stored context start the activity even when it is not an
         * Activity itself; the page address ends with the item's id.
         */
        private void switchToSalesInfo(SalesItem salesItem1) {
            String url = "https://www.shop.example/nec/product/detail/"+salesItem1.getId();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }

        void setSalesItem(SalesItem salesItem) {
            this.salesItem = salesItem;
        }
    }

    public void appendItems(List<SalesItem> salesList) {
        // preSize is read before addAll so the inserted range starts at the old end: with 10 rows
        // and 5 new items this reports 5 insertions starting at position 10.
        int preSize = this.getItemCount();
        this.salesItems.addAll(salesList);
        notifyItemRangeInserted(preSize, salesList.size());
    }

    @Override
    public int getItemCount() {
        return this.salesItems.size();
    }

}
