/*
 * Shows a list of Ecmrprec records, each with a name, a shop with optional phone, an amount and a
 * colour-coded status. Display names are not taken from the records: they are looked up by rpid
 * and sid in maps the caller supplies. An index map built in the constructor links each record to
 * the Ecmrp with the same rpid. onBindViewHolder does all lookups and formatting, then hands the
 * record and any matched Ecmrp to the holder.
 */
package com.eltavo.tintinapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.model.Ecmrp;
import com.eltavo.tintinapp.model.Ecmrprec;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EcmrprecAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = "EcmrprecAdapter";
    private final List<Ecmrprec> ecmrprecs;
    /**
     * Items in array order; looked up by position through ecmrp_arr_index_map rather than by list
     * order.
     */
    private final List<Ecmrp> ecmrps;

    private final Context context;
    private final String req_type;

    /**
     * Shop sid to shop name; the constructor keeps the caller's map itself, so later edits by the
     * caller show on the next bind.
     */
    private Map<String, String> shop_map = new HashMap<>();
    /**
     * rpid to the name shown at the top of each row.
     */
    private Map<Integer, String> ecmrp_map = new HashMap<>();
    /**
     * rpid to that item's position in ecmrps, filled once in the constructor.
     */
    private final Map<Integer, Integer> ecmrp_arr_index_map = new HashMap<>();

    public EcmrprecAdapter(Ecmrprec[] ecmrprecs, String req_type, Ecmrp[] ecmrps, Map<String, String> shop_map, Map<Integer, String> ecmrp_map, Context context) {

        this.req_type = req_type;
        this.ecmrprecs = new ArrayList<>();
        this.ecmrps = new ArrayList<>();
        this.context = context;

        this.shop_map = shop_map;
        this.ecmrp_map = ecmrp_map;

        if (ecmrprecs != null) {
            Collections.addAll(this.ecmrprecs, ecmrprecs);
        }

        if (ecmrps != null) {
            Collections.addAll(this.ecmrps, ecmrps);
        }


        if (ecmrps != null) {

            // Map each rpid to its index in the ecmrps list
            for (int i = 0; i < this.ecmrps.size(); i++) {

                // A repeated rpid overwrites the earlier entry, so the last item wins; for rpids
                // [5, 7, 5], 5 maps to index 2 and 7 to 1.
                ecmrp_arr_index_map.put(this.ecmrps.get(i).getRpid(), i);
            }
        }


    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vp, int viewType) {

        View view = LayoutInflater.from(vp.getContext()).inflate(R.layout.frg_ecmrprec_list_item, vp, false);
        return new EcmrprecViewHolder(view, context, req_type);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {

        if (vh instanceof EcmrprecViewHolder) {

            EcmrprecViewHolder myVh = (EcmrprecViewHolder) vh;

            TextView txt_ecmrprec_name = myVh.txt_ecmrprec_name;
            TextView txt_ecmrprec_shop_tel = myVh.txt_ecmrprec_shop_tel;
            TextView txt_ecmrprec_amount = myVh.txt_ecmrprec_amount;
            TextView txt_ecmrprec_status = myVh.txt_ecmrprec_status;
            RelativeLayout rlayout_status = myVh.rlayout_status;

            myVh.setEcmrprec(ecmrprecs.get(position));

            // The map lookup gives null when the record's rpid has no entry, and the guard below
            // then skips setting an Ecmrp on the holder.
            Integer index = 0;
            if (ecmrprecs.get(position) != null) {

                index = ecmrp_arr_index_map.get(ecmrprecs.get(position).getRpid());
            }

            if (index != null) {
                myVh.setEcmrp(ecmrps.get(index));
            }

            txt_ecmrprec_name.setText(ecmrp_map.get(ecmrprecs.get(position).getRpid()));
            String shop_name = shop_map.get(ecmrprecs.get(position).getSid());

            // A missing or empty phone number shows the shop name alone; otherwise the number
            // follows in parentheses.
            if (ecmrprecs.get(position).getTelno() != null && !ecmrprecs.get(position).getTelno().isEmpty()) {
                txt_ecmrprec_shop_tel.setText(shop_name + " (" + ecmrprecs.get(position).getTelno() + ")");
            } else {
                txt_ecmrprec_shop_tel.setText(shop_name);
            }

            // The record's num is placed between a fixed prefix and suffix.
            txt_ecmrprec_amount.setText("兌換: " + ecmrprecs.get(position).getNum() + "組");

            // Timestamp pattern for the registration states 0 and 3, date-only pattern for state
            // 2.
            SimpleDateFormat sdf_reg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
            SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);

            // closed picks the status text and banner colour: 0 blue with registration time, 1
            // amber with a fixed label, 2 green with the date, 3 red with time and remark. Any
            // other value sets neither, so the row keeps what its previous bind left.
            switch (ecmrprecs.get(position).getClosed()) {

                case 0:
                    txt_ecmrprec_status.setText(sdf_reg.format(ecmrprecs.get(position).getRegdt()) + "登記");
                    rlayout_status.setBackgroundColor(context.getResources().getColor(R.color.tintin_blue_60));
                    break;

                case 1:
                    txt_ecmrprec_status.setText("已出貨");
                    rlayout_status.setBackgroundColor(context.getResources().getColor(R.color.md_amber_600));
                    break;

                case 2:
                    txt_ecmrprec_status.setText(sdf_date.format(ecmrprecs.get(position).getRegdt()) + "兌換");
                    rlayout_status.setBackgroundColor(context.getResources().getColor(R.color.md_green_600));
                    break;

                case 3:
                    // The remark goes on a second line under the timestamp and label.
                    txt_ecmrprec_status.setText(sdf_reg.format(ecmrprecs.get(position).getRegdt()) + "登記但已取消兌換" + "\n" + ecmrprecs.get(position).getRemark());
                    rlayout_status.setBackgroundColor(context.getResources().getColor(R.color.md_red_600));
                    break;
            }
        }
    }

    public int getItemCount() {

        return ecmrprecs.size();
    }

    /**
     * Holds the row's views plus the record and matching Ecmrp from the latest bind; req_type and
     * context are fixed when the holder is created.
     */
    private static class EcmrprecViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView txt_ecmrprec_name;
        TextView txt_ecmrprec_shop_tel;
        TextView txt_ecmrprec_amount;
        TextView txt_ecmrprec_status;
        RelativeLayout rlayout_status;

        Context context;

        String req_type;

        Ecmrprec ecmrprec;
        Ecmrp ecmrp;

        EcmrprecViewHolder(View itemView, Context context, String req_type) {

            super(itemView);

            txt_ecmrprec_name = itemView.findViewById(R.id.txt_ecmrprec_name);
            txt_ecmrprec_shop_tel = itemView.findViewById(R.id.txt_ecmrprec_shop_tel);
            txt_ecmrprec_amount = itemView.findViewById(R.id.txt_ecmrprec_amount);
            txt_ecmrprec_status = itemView.findViewById(R.id.txt_ecmrprec_status);
            rlayout_status = itemView.findViewById(R.id.rlayout_status);

            this.req_type = req_type;
            this.context = context;
        }

        public void setEcmrprec(Ecmrprec ecmrprec) {

            this.ecmrprec = ecmrprec;
        }

        public void setEcmrp(Ecmrp ecmrp) {

            this.ecmrp = ecmrp;
        }

        public void onClick(View v) {
        }



    }
}
