/*
 * Binds wallet transaction records to the rows of a RecyclerView list, one row per record in the
 * order the array gave them. For each row, onBindViewHolder reads the record type (H or P) and the
 * trade type code to pick a label, label colour, amount sign and amount colour. It then fills in
 * the trade time, store name and result message. The record list belongs to the adapter: the
 * constructor fills it once, and only clear empties it, which also reports the removed row count
 * to the RecyclerView.
 */
package com.eltavo.tintinapp.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.model.EpayTransRec;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class EpayRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static String TAG = EpayRecordAdapter.class.getSimpleName();
    /**
     * Success code for H records. A record whose result code equals either this or EPAY_SUCCESS
     * gets the success colour, whatever its record type.
     */
    private final static String ECHEALTH_SUCCESS ="0000";
    private final static String EPAY_SUCCESS  ="00";
    /**
     * Record type values: H rows show getEcpoint and may carry any of the eight trade codes below,
     * while P rows show getTransamount and are labelled for four codes only.
     */
    private final static String REC_TYPE_EPAY  ="P";
    private final static String REC_TYPE_ECHEALTH  ="H";
    private final static String RECTRADE_TYPE_PAY  ="P";  //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消

    private final static String RECTRADE_TYPE_PAY_RETURN  ="R";  //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消
    private final static String RECTRADE_TYPE_PAY_CANCEL  ="A";  //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消
    private final static String RECTRADE_TYPE_PAY_RETURN_CANCEL  ="B";  //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消
    private final static String RECTRADE_TYPE_STORE  ="S";  //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消
    private final static String RECTRADE_TYPE_STORE_CANCEL  ="D";  //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消
    private final static String RECTRADE_TYPE_STORE_RETURN  ="C";  //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消
    private final static String RECTRADE_TYPE_STORE_RETURN_CANCEL  ="E";  //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消


    private final int defaultcard_index = -1;
    /**
     * The adapter's own copy of the records. Row positions index straight into it, so getItemCount
     * and onBindViewHolder work from the same list.
     */
    private final ArrayList<EpayTransRec> epayTransRecs;
    private final Context context;
    private ProgressDialog pDialog;



    /**
     * Copies the array's elements into a new list, so later changes to the array's slots do not
     * reach the adapter. A null array gives an adapter with no rows.
     */
    public EpayRecordAdapter(EpayTransRec[] epayTransRecs, Context context) {
        this.epayTransRecs = new ArrayList<>();
        if (epayTransRecs != null) {
            Collections.addAll(this.epayTransRecs, epayTransRecs);
        }
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent so the row gets its layout parameters, but with attachToRoot
        // false because RecyclerView attaches the row itself. Every holder made here is an
        // EpayRecordViewHolder, so the type check in onBindViewHolder passes for them.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.frg_epay_record_item, parent, false);
        return new EpayRecordViewHolder(itemView,context);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EpayRecordViewHolder) {
            final EpayRecordViewHolder epayRecordHolder = (EpayRecordViewHolder) holder;
            // Stores the bound record on the holder; every view written below is filled from this
            // same list position.
            epayRecordHolder.setEpayTransRec(epayTransRecs.get(position));
            TextView txt_epayrec_store = epayRecordHolder.txt_epayrec_store;
            TextView txt_epayrec_tradetime   = epayRecordHolder.txt_epayrec_tradetime;
            TextView txt_epayrec_type   = epayRecordHolder.txt_epayrec_type;
            TextView txt_epayrec_amount   = epayRecordHolder.txt_epayrec_amount;
            TextView txt_epayrec_result   = epayRecordHolder.txt_epayrec_result;
            // The separators are set explicitly so that amounts group with commas and show no
            // decimals whatever the device locale. For example, an amount of 1234567 prints as "$
            // 1,234,567". The $ in the pattern is literal text.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setGroupingSeparator(',');
            symbols.setDecimalSeparator('.');
            DecimalFormat formatter = new DecimalFormat("$ #,###",symbols);

            // echealth or epay record
            if (epayTransRecs.get(position).getRectype().equals(REC_TYPE_ECHEALTH) ){
                // For H records the shown amount is getEcpoint. A record type other than H or P
                // skips both switches, which leaves the type and amount views as a previous
                // binding of this recycled row set them.
                String echealthAmountString = formatter.format(epayTransRecs.get(position).getEcpoint());;
                // All eight trade codes have a case here. Codes P, B, C and D are shown with a "-
                // " prefix in grey, and R, A, S and E are shown unsigned in red. The label colour
                // follows the code: grey for P and A, orange for R, B, C and E, green for S and D.
                // A code outside these eight leaves the previous text.
                switch (epayTransRecs.get(position).getRectradetype()) {
                    case RECTRADE_TYPE_PAY : //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消
                        txt_epayrec_type.setText("健康金支付");
                        txt_epayrec_type.setTextColor(context.getResources().getColor(R.color.md_grey_800));
                        txt_epayrec_amount.setText("- "+echealthAmountString);
                        txt_epayrec_amount.setTextColor(context.getResources().getColor(R.color.md_grey_800));
                        break;
                    case RECTRADE_TYPE_PAY_RETURN : //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消
                        txt_epayrec_type.setText("健康金退款");
                        txt_epayrec_type.setTextColor(context.getResources().getColor(R.color.md_orange_A400));
                        txt_epayrec_amount.setText(echealthAmountString);
                        txt_epayrec_amount.setTextColor(context.getResources().getColor(R.color.md_red_400));
                        break;
                    case RECTRADE_TYPE_PAY_CANCEL : //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消
                        txt_epayrec_type.setText("健康金支付取消");
                        txt_epayrec_type.setTextColor(context.getResources().getColor(R.color.md_grey_800));
                        txt_epayrec_amount.setText(echealthAmountString);
                        txt_epayrec_amount.setTextColor(context.getResources().getColor(R.color.md_red_400));
                        break;
                    case RECTRADE_TYPE_PAY_RETURN_CANCEL : //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消
                        txt_epayrec_type.setText("健康金退款取消");
                        txt_epayrec_type.setTextColor(context.getResources().getColor(R.color.md_orange_A400));
                        txt_epayrec_amount.setText("- "+echealthAmountString);
                        txt_epayrec_amount.setTextColor(context.getResources().getColor(R.color.md_grey_800));
                        break;
                    case RECTRADE_TYPE_STORE : //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消
                        txt_epayrec_type.setText("健康金儲值");
                        txt_epayrec_type.setTextColor(context.getResources().getColor(R.color.md_green_500));
                        txt_epayrec_amount.setText(echealthAmountString);
                        txt_epayrec_amount.setTextColor(context.getResources().getColor(R.color.md_red_400));
                        break;
                    case RECTRADE_TYPE_STORE_RETURN : //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消
                        txt_epayrec_type.setText("健康金儲值退款");
                        txt_epayrec_type.setTextColor(context.getResources().getColor(R.color.md_orange_A400));
                        txt_epayrec_amount.setText("- "+ echealthAmountString);
                        txt_epayrec_amount.setTextColor(context.getResources().getColor(R.color.md_grey_800));
                        break;
                    case RECTRADE_TYPE_STORE_CANCEL : //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消
                        txt_epayrec_type.setText("健康金儲值取消");
                        txt_epayrec_type.setTextColor(context.getResources().getColor(R.color.md_green_500));
                        txt_epayrec_amount.setText("- "+ echealthAmountString);
                        txt_epayrec_amount.setTextColor(context.getResources().getColor(R.color.md_grey_800));
                        break;
                    case RECTRADE_TYPE_STORE_RETURN_CANCEL : //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消
                        txt_epayrec_type.setText("健康金儲值退款取消");
                        txt_epayrec_type.setTextColor(context.getResources().getColor(R.color.md_orange_A400));
                        txt_epayrec_amount.setText( echealthAmountString);
                        txt_epayrec_amount.setTextColor(context.getResources().getColor(R.color.md_red_400));
                        break;
                }
            } else if (epayTransRecs.get(position).getRectype().equals(REC_TYPE_EPAY)){
                // P records show getTransamount instead of getEcpoint, with the same sign and
                // colour rules as the matching H codes: P and B get "- " in grey, while R and A
                // are unsigned in red.
                String epayAmountString = formatter.format(epayTransRecs.get(position).getTransamount());
                // This switch handles only codes P, R, A and B. Any other code leaves the type and
                // amount text from the row's previous binding.
                switch (epayTransRecs.get(position).getRectradetype()) {
                    case RECTRADE_TYPE_PAY : //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消
                        txt_epayrec_type.setText("丁丁PAY支付");
                        txt_epayrec_type.setTextColor(context.getResources().getColor(R.color.md_grey_800));
                        txt_epayrec_amount.setText("- "+epayAmountString);
                        txt_epayrec_amount.setTextColor(context.getResources().getColor(R.color.md_grey_800));
                        break;
                    case RECTRADE_TYPE_PAY_RETURN : //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消
                        txt_epayrec_type.setText("丁丁PAY退款");
                        txt_epayrec_type.setTextColor(context.getResources().getColor(R.color.md_orange_A400));
                        txt_epayrec_amount.setText(epayAmountString);
                        txt_epayrec_amount.setTextColor(context.getResources().getColor(R.color.md_red_400));
                        break;
                    case RECTRADE_TYPE_PAY_CANCEL : //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消
                        txt_epayrec_type.setText("丁丁PAY支付取消");
                        txt_epayrec_type.setTextColor(context.getResources().getColor(R.color.md_grey_800));
                        txt_epayrec_amount.setText(epayAmountString);
                        txt_epayrec_amount.setTextColor(context.getResources().getColor(R.color.md_red_400));
                        break;
                    case RECTRADE_TYPE_PAY_RETURN_CANCEL : //  交易型態 :P=支付, R=退款, A=支付取消, B=退款取消 , S=儲值 , C=儲值退款 , D=儲值取消 , E=儲值退款取消
                        txt_epayrec_type.setText("丁丁PAY退款取消");
                        txt_epayrec_type.setTextColor(context.getResources().getColor(R.color.md_orange_A400));
                        txt_epayrec_amount.setText("- "+epayAmountString);
                        txt_epayrec_amount.setTextColor(context.getResources().getColor(R.color.md_grey_800));
                        break;
                }
            }
            // Formats the trade time as a two-digit year, month and day followed by 24-hour time
            // with seconds.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.TAIWAN);

            txt_epayrec_tradetime.setText(simpleDateFormat.format(epayTransRecs.get(position).getTransdt()));
            txt_epayrec_store.setText(epayTransRecs.get(position).getTranssname());
            // Either success code counts for either record type, so a P record carrying "0000" is
            // also shown as a success.
            String resultCode = epayTransRecs.get(position).getTransresultcode();
            if (resultCode.equals(EPAY_SUCCESS) || resultCode.equals(ECHEALTH_SUCCESS) ){
                String transResultMsg = epayTransRecs.get(position).getTransresultmsg();
                // Both branches set visibility and colour on every bind because the row is
                // recycled. They differ only in colour, blue for success and red otherwise, and
                // both show the record's own result message.
                txt_epayrec_result.setVisibility(View.VISIBLE);
                txt_epayrec_result.setTextColor(context.getResources().getColor(R.color.tintin_blue_40));
                txt_epayrec_result.setText(transResultMsg);
            } else {
                String transResultMsg = epayTransRecs.get(position).getTransresultmsg();
                txt_epayrec_result.setVisibility(View.VISIBLE);
                txt_epayrec_result.setTextColor(context.getResources().getColor(R.color.md_red_400));
                txt_epayrec_result.setText(transResultMsg);
            }


        }
    }

    @Override
    public int getItemCount() {
        return epayTransRecs.size();
    }

    public void clear() {
        // The size is read before clearing so that the removal notice covers all the old rows; for
        // example, 7 records give notifyItemRangeRemoved(0, 7). Read after clear, it would be 0.
        int size = epayTransRecs.size();
        epayTransRecs.clear();
        notifyItemRangeRemoved(0,size);

    }


    // create viewholder
    private static class EpayRecordViewHolder extends RecyclerView.ViewHolder{

        /**
         * Row views are looked up once in the constructor, so each bind writes to them without
         * another findViewById.
         */
        TextView txt_epayrec_store;
        TextView txt_epayrec_tradetime;
        TextView txt_epayrec_type;
        TextView txt_epayrec_amount;
        TextView txt_epayrec_result;

        /**
         * Set on each bind to the record the row currently shows. It is replaced, not cleared,
         * when the row is reused.
         */
        EpayTransRec epayTransRec;
        Context context;

        EpayRecordViewHolder(View itemView,Context context) {
            super(itemView);
            this.txt_epayrec_store= itemView.findViewById(R.id.txt_epayrec_store);
            this.txt_epayrec_tradetime = itemView.findViewById(R.id.txt_epayrec_tradetime);
            this.txt_epayrec_type = itemView.findViewById(R.id.txt_epayrec_type);
            this.txt_epayrec_amount = itemView.findViewById(R.id.txt_epayrec_amount);
            this.txt_epayrec_result = itemView.findViewById(R.id.txt_epayrec_result);
            this.context = context;
        }

        public void setEpayTransRec(EpayTransRec epayTransRec) {
            this.epayTransRec = epayTransRec;
        }
    }
}
