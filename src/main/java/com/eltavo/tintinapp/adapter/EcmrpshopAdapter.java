/*
 * Lists shops with their remaining stock for one item and tracks a single selected row. Remaining
 * stock is num minus regnum; onBindViewHolder uses it to choose the text, the colours and whether
 * the row can be chosen, and it records out-of-stock positions. The selection is held in
 * lastSelectedPosition, set from outside, and the getSelectedItem methods read the chosen shop's
 * sid, name and remaining stock from it. The adapter also acts as a
 * RecyclerView.OnItemTouchListener whose callbacks let every touch pass through.
 */
package com.eltavo.tintinapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.model.Ecmrpshop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EcmrpshopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerView.OnItemTouchListener {

    private final static String TAG = "EcmrpshopAdapter";
    private final List<Ecmrpshop> ecmrpshops;
    private final Context context;
    /**
     * -1 means nothing is selected; any other value is a list position and must be below
     * getItemCount for the getters to work.
     */
    private int lastSelectedPosition = -1;
    /**
     * Positions found out of stock while binding; a position appears here only after its row has
     * been bound at least once.
     */
    private final List<Integer> outofstock_index = new ArrayList<>();



    public EcmrpshopAdapter(Ecmrpshop[] ecmrpshops, Context context) {
        this.context = context;
        this.ecmrpshops = new ArrayList<>();

        if (ecmrpshops != null) {

            Collections.addAll(this.ecmrpshops, ecmrpshops);
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vp, int viewType) {

        View view = LayoutInflater.from(vp.getContext()).inflate(R.layout.frg_ecmrpshop_item, vp, false);
        return new EcmrpshopViewHolder(view, context);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {

        if (vh instanceof EcmrpshopViewHolder) {

            EcmrpshopViewHolder myVh = (EcmrpshopViewHolder) vh;

            TextView txt_shop_name = myVh.txt_shop_name;
            TextView txt_shop_remain = myVh.txt_shop_remain;

            txt_shop_name.setText(ecmrpshops.get(position).getName());
            // Remaining is num - regnum, so num 12 and regnum 5 show 7.
            txt_shop_remain.setText("剩餘: " + (ecmrpshops.get(position).getNum() - ecmrpshops.get(position).getRegnum()));

            // Three tiers: 0 or less shows the out-of-stock text in light grey and makes the row
            // unselectable; 1 to 9 shows the count in red; 10 or more in dark grey. Remaining 0, 7
            // and 15 fall in each tier in turn.
            if (ecmrpshops.get(position).getNum() - ecmrpshops.get(position).getRegnum() <= 0) {
                // Overwrites the count set just above for this tier.
                txt_shop_remain.setText("無庫存");
                txt_shop_name.setTextColor(context.getResources().getColor(R.color.md_grey_300));
                txt_shop_remain.setTextColor(context.getResources().getColor(R.color.md_grey_300));

                outofstock_index.add(position);

                myVh.setClickable(false);
            } else if (ecmrpshops.get(position).getNum() - ecmrpshops.get(position).getRegnum() < 10 &&
                    ecmrpshops.get(position).getNum() - ecmrpshops.get(position).getRegnum() >= 1) {

                txt_shop_name.setTextColor(context.getResources().getColor(R.color.tintin_blue_29));
                txt_shop_remain.setTextColor(context.getResources().getColor(R.color.md_red_600));
                myVh.setClickable(true);
            } else {

                txt_shop_name.setTextColor(context.getResources().getColor(R.color.tintin_blue_29));
                txt_shop_remain.setTextColor(context.getResources().getColor(R.color.md_grey_600));
                myVh.setClickable(true);
            }

            // The selected row is highlighted only when it can be chosen; an out-of-stock row at
            // that position stays white.
            if (lastSelectedPosition == position) {

                if (myVh.isClickable()) {
                    myVh.llayout_ecmrpshop.setBackgroundColor(context.getResources().getColor(R.color.md_blue_100));
                }
                else {
                    myVh.llayout_ecmrpshop.setBackgroundColor(context.getResources().getColor(R.color.md_white));
                }


            } else {

                // Resetting to white matters because a recycled view may still carry the highlight
                // from another position.
                myVh.llayout_ecmrpshop.setBackgroundColor(context.getResources().getColor(R.color.md_white));
            }

            // A disabled container does not perform clicks, so out-of-stock rows cannot be picked.
            myVh.llayout_ecmrpshop.setEnabled(myVh.isClickable());
            myVh.setEcmrpshop(ecmrpshops.get(position));
            // The position tag lets code that has only the item view find which shop it shows.
            myVh.itemView.setTag(position);

        }
    }

    /**
     * True only for positions recorded during binding, so a row never shown yet reports false.
     */
    public boolean isOutOfStock(int position) {

        if (outofstock_index != null) {

            return outofstock_index.contains(position);
        } else {

            return false;
        }
    }

    public int getLastSelectedPosition() {

        return lastSelectedPosition;
    }

    public void setLastSelectedPosition(int lastSelectedPosition) {

        // Only stores the value; rows are not redrawn until the caller notifies the adapter.
        this.lastSelectedPosition = lastSelectedPosition;
    }

    /**
     * Like the two getters below, returns an empty or zero value when nothing is selected,
     * otherwise reads the shop at lastSelectedPosition.
     */
    public String getSelectedItemSid() {

        if (lastSelectedPosition != -1) {

            return ecmrpshops.get(lastSelectedPosition).getSid();
        }

        return "";
    }

    public int getSelectedItemRemain() {

        if (lastSelectedPosition != -1) {

            // Same num - regnum formula as binding, so this is 0 or less if an out-of-stock
            // position was set as selected.
            return ecmrpshops.get(lastSelectedPosition).getNum() - ecmrpshops.get(lastSelectedPosition).getRegnum();
        }

        return 0;
    }

    public String getSelectedItemName() {

        if (lastSelectedPosition != -1) {

            return ecmrpshops.get(lastSelectedPosition).getName();
        }

        return "";
    }

    public int getItemCount() {

        return ecmrpshops.size();
    }

    /**
     * clickable is the holder's own flag, separate from View.setClickable, and is recomputed on
     * every bind.
     */
    private class EcmrpshopViewHolder extends RecyclerView.ViewHolder {

        LinearLayout llayout_ecmrpshop;
        TextView txt_shop_name;
        TextView txt_shop_remain;

        Context context;
        boolean clickable;

        Ecmrpshop ecmrpshop;
        EcmrpshopViewHolder(View view, Context context) {

            super(view);

            txt_shop_name = view.findViewById(R.id.txt_shop_name);
            txt_shop_remain = view.findViewById(R.id.txt_shop_remain);
            llayout_ecmrpshop = view.findViewById(R.id.llayout_ecmrpshop);

            this.context = context;
        }

        public void setEcmrpshop(Ecmrpshop ecmrpshop) {

            this.ecmrpshop = ecmrpshop;
        }

        public boolean isClickable() {

            return clickable;
        }

        public void setClickable(boolean clickable) {

            this.clickable = clickable;
        }
    }

    /**
     * Returning false never takes touches away from the rows; the other two callbacks do nothing.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        return false;

    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
