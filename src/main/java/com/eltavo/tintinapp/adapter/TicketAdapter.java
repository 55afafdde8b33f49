/*
 * Feeds a RecyclerView with coupon rows, each showing an image, a name and a deadline or status
 * line. The coupon's status letter decides the line's text, colour and whether tapping the row
 * opens the detail screen. For status "P" the row counts down each second to the coupon's
 * use-valid time, or to its valid time when that is missing; at zero it shows the row as expired
 * and sends status "E" through TicketManager. Tapping a row pauses its countdown and starts
 * TicketBeforeUseActivity with the bound coupon. Recycled holders cancel their old timer before
 * they are bound again.
 */
package com.eltavo.tintinapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.activity.TicketBeforeUseActivity;
import com.eltavo.tintinapp.callback.TicketVolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.manager.TicketManager;
import com.eltavo.tintinapp.model.Ececoupon;
import com.eltavo.tintinapp.utility.CountDownTimerPausable;
import com.eltavo.tintinapp.utility.Utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class TicketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "TicketAdapter";
    private static final int REQUEST_CODE = 10;
    private static final long EXPIRED_PERIOD = 1000L * 60L * 10L;   // 10 mins =600000 ms
    private static final String ECECOUPON_LADING = "C";
    private ArrayList<Ececoupon> ececouponDatas;
    /**
     * Holds the most recently started countdown; each "P" row bound with time left overwrites it,
     * so it tracks only the last one.
     */
    private CountDownTimerPausable countDownTimer;
    private final Context context;
    private final Activity activity;
    /**
     * Text shown instead of a date when an "error" coupon has no valid time.
     */
    private static final String ERR_TIME = "1970-01-01 00:00:00";

    /**
     * Copies the array's elements into a new list; a null array leaves the adapter empty rather
     * than failing in getItemCount.
     */
    public TicketAdapter(Ececoupon[] dataSet, Context context, Activity activity) {
        this.ececouponDatas = new ArrayList<>();
        if (dataSet != null) {
            Collections.addAll(this.ececouponDatas, dataSet);
        }
        this.context = context;
        this.activity = activity;
    }

    /**
     * Empties the current list in place, so getItemCount then returns 0.
     */
    public void clearEcecouponDatas() {
        ececouponDatas.clear();
    }

    /**
     * Swaps in a fresh list built from the array, with the same null-to-empty rule as the
     * constructor.
     */
    public void setEcecouponDatas(Ececoupon[] dataSet) {
        this.ececouponDatas = new ArrayList<>();
        if (dataSet != null) {
            Collections.addAll(this.ececouponDatas, dataSet);
        }
    }

    /**
     * Keeps one row's views, the coupon last bound to it and that row's countdown, so onClick
     * knows which coupon to open and which timer to pause.
     */
    private static class TicketViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        private final EcmemberDao ecmemberDao;
        ImageView img_ticket_type;
        TextView txt_ticket_deadline, txt_ticket_name;
        LinearLayout llayout;
        Context context;
        CountDownTimerPausable countDownTimer;
        Ececoupon ececoupon;

        /**
         * Registers itself as the click listener on the row layout only; the bind step later turns
         * that layout's clickability on or off per status.
         */
        TicketViewHolder(View itemView, Context context) {
            super(itemView);
            img_ticket_type = itemView.findViewById(R.id.img_ticket_type);
            txt_ticket_deadline = itemView.findViewById(R.id.txt_ticket_deadline);
            txt_ticket_name = itemView.findViewById(R.id.txt_ticket_title);
            llayout = itemView.findViewById(R.id.llayout);
            llayout.setOnClickListener(this);
            this.context = context;
            this.ecmemberDao=new EcmemberDao(this.context);
        }

        /**
         * Pauses the running countdown before leaving the list, so ticks stop updating the row
         * while the detail screen is shown.
         */
        @Override
        public void onClick(View v) {
            if (countDownTimer != null && !countDownTimer.isPaused()) {
                countDownTimer.pause();
            }
            // The coupon travels as a Parcelable under "ececoupon", nested in a Bundle that is
            // stored under "bundle".
            Bundle extras = new Bundle();
            extras.putParcelable("ececoupon", ececoupon);
            Intent intent = new Intent();
            intent.putExtra("bundle", extras);
            intent.setClass(context, TicketBeforeUseActivity.class);
            context.startActivity(intent);
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }

        /**
         * Called on every bind, so a reused holder opens the coupon it currently shows and not the
         * one it showed before.
         */
        void setEcecoupon(Ececoupon ececoupon) {
            this.ececoupon = ececoupon;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The parent is passed only for layout params; attachToRoot is false because RecyclerView
        // attaches the view itself.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.frg_ticket_list_item, viewGroup, false);
        return new TicketAdapter.TicketViewHolder(view, this.context);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Only TicketViewHolder is handled; any other holder type is left untouched.
        if (holder instanceof TicketAdapter.TicketViewHolder) {
            final TicketAdapter.TicketViewHolder ticketViewHolder = (TicketAdapter.TicketViewHolder) holder;
            // A recycled holder may still own a timer from its previous row; cancelling it stops
            // that timer's onTick from overwriting this row's text and its onFinish from reporting
            // "E" for the old coupon.
            if (ticketViewHolder.countDownTimer != null) {
                ticketViewHolder.countDownTimer.cancel();
                ticketViewHolder.countDownTimer = null;
            }
            ticketViewHolder.setEcecoupon(ececouponDatas.get(position));
            ImageView img_ticket_type = ticketViewHolder.img_ticket_type;
            TextView txt_ticket_deadline = ticketViewHolder.txt_ticket_deadline;
            TextView txt_ticket_name = ticketViewHolder.txt_ticket_name;
            LinearLayout llayout = ticketViewHolder.llayout;
            // 圖片
            if (!ececouponDatas.get(position).getEcecoupontype().getSmimageurl().isEmpty()) {
                String smImageURL = ececouponDatas.get(position).getEcecoupontype().getSmimageurl();
                // The signature key is the time formatted down to the hour, so loads within the
                // same clock hour share one cache entry and the next hour forces a fresh fetch.
                Glide.with(this.context)
                        .load(smImageURL)
                        .signature(new ObjectKey(new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date())))
                        .dontTransform()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .placeholder(R.drawable.loading_placeholder)
                        .into(img_ticket_type);
            } else {
                // Coupons with an empty small-image URL get the gift-box drawable instead.
                img_ticket_type.setImageResource(R.drawable.ic_giftbox);
            }
            txt_ticket_name.setText(ececouponDatas.get(position).getEcecoupontype().getName());
            // 有效期限/狀態
            DateFormat dateFormatCommon = new SimpleDateFormat("MM/dd", Locale.TAIWAN);
            // The short month/day format is for display; this full format is for values sent with
            // a status update.
            DateFormat dateTimeFormatCommon = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
            // For coupons marked "error" in reserve2, shows the valid date and resends the
            // coupon's current status and use-valid time to the server; the status branches below
            // may replace this text.
            if (ececouponDatas.get(position).getReserve2().equalsIgnoreCase("error")) {
                String useValidTime = ececouponDatas.get(position).getValidtime() == null ? ERR_TIME : dateFormatCommon.format(ececouponDatas.get(position).getValidtime());
                txt_ticket_deadline.setText(useValidTime);
                EcmemberDao ecmemberDao = new EcmemberDao(this.context);
                // Uses the stored member's number when a member exists and the number is
                // non-empty, otherwise an empty string.
                String mberno = ecmemberDao.getAllEcmember() != null && !ecmemberDao.getAllEcmember().getMberno().isEmpty() ? ecmemberDao.getAllEcmember().getMberno() : "";
                Ececoupon ececoupon=ececouponDatas.get(position);
                TicketManager ticketManager = new TicketManager(this.context);
                ticketManager.setTicketStatus(ececoupon.getEid(), ececoupon.getTypeid(),
                        ececoupon.getShop(), mberno, ececoupon.getStatus(),
                        ececoupon.getUsevalidtime() != null ? dateTimeFormatCommon.format(ececoupon.getUsevalidtime()) : null,
                        new TicketVolleyCallback() {
                            @Override
                            public void onSuccess(Object response) {
                                Log.d(TAG, response.toString());
                            }
                            @Override
                            public void onFailure(String message) {
                                Log.e(TAG, message);
                            }
                            // Errors are routed to onFailure, so both outcomes end up only as a
                            // log entry.
                            @Override
                            public void onError(String message) {
                                String errorMessage = message;
                                onFailure(errorMessage);
                            }
                        });
            }
            Date startDate = ececouponDatas.get(position).getEcecoupontype().getStartdt();
            Date endDate = ececouponDatas.get(position).getEcecoupontype().getEnddt();
            // Statuses Y, O, E and X show a fixed coloured label and make the row untappable; each
            // branch sets clickability explicitly because holders are reused across rows.
            if (ececouponDatas.get(position).getStatus().equalsIgnoreCase("Y")) {
                txt_ticket_deadline.setTextColor(context.getResources().getColor(R.color.md_green_600));
                txt_ticket_deadline.setText(context.getResources().getString(R.string.label_ticket_status_used));
                llayout.setClickable(false);
            } else if (ececouponDatas.get(position).getStatus().equalsIgnoreCase("O")) {
                txt_ticket_deadline.setTextColor(context.getResources().getColor(R.color.md_orange_600));
                txt_ticket_deadline.setText(context.getResources().getString(R.string.label_ticket_status_used_other));
                llayout.setClickable(false);
            } else if (ececouponDatas.get(position).getStatus().equalsIgnoreCase("E")) {
                txt_ticket_deadline.setTextColor(context.getResources().getColor(R.color.md_red_600));
                txt_ticket_deadline.setText(context.getResources().getString(R.string.label_ticket_status_expired));
                llayout.setClickable(false);
            } else if (ececouponDatas.get(position).getStatus().equalsIgnoreCase("X")) {
                txt_ticket_deadline.setTextColor(context.getResources().getColor(R.color.md_red_600));
                txt_ticket_deadline.setText(context.getResources().getString(R.string.label_ticket_status_failed));
                llayout.setClickable(false);
            } else if (ececouponDatas.get(position).getStatus().equalsIgnoreCase("P")) {
                // Pending rows stay tappable while time remains; the countdown below decides what
                // the line shows.
                txt_ticket_deadline.setTextColor(context.getResources().getColor(R.color.md_red_600));
                llayout.setClickable(true);
                String eId = ececouponDatas.get(position).getEid();
                String ececoupontypeid = ececouponDatas.get(position).getTypeid();
                String shopNo = ececouponDatas.get(position).getShop();
                SessionManager loginManager = new SessionManager(context);
                EcmemberDao ecmemberDao = new EcmemberDao(context);
                boolean isLogon = loginManager.isLoggedIn();
                // Member number comes from the stored member only when the session reports a
                // login; otherwise it is empty.
                String mberno = isLogon ? ecmemberDao.getAllEcmember().getMberno() : "";
                final Date currentDate = new Date();
                // Remaining time in milliseconds, taken from the use-valid time when present, else
                // from the valid time; for example, an end 90,000 ms after now gives 90,000.
                long different = 0;    // 剩餘時間(=結束時間-現在時間)
                if (ececouponDatas.get(position).getUsevalidtime()!=null) {
                    Log.d(TAG, " USE USE VALID TIME ");
                    long endTime = ececouponDatas.get(position).getUsevalidtime().getTime(); // in milliseconds
                    long diff = endTime - currentDate.getTime();
                    different=diff;
                } else {
                    Log.d(TAG, " USE DEFALUT VALID TIME ");
                    long endTime = ececouponDatas.get(position).getValidtime().getTime(); // in milliseconds
                    long diff = endTime - currentDate.getTime();
                    different=diff;
                }
                long secondsInMilli = 1000;
                // A result of zero or less means the deadline has already passed, so no timer is
                // started.
                if (different > 0) {
                    // The timer is stored on both the holder, for cancel and pause, and the
                    // adapter field; it ticks every 1,000 ms.
                    ticketViewHolder.countDownTimer = countDownTimer = new CountDownTimerPausable(different, secondsInMilli) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Milliseconds are truncated to whole seconds, so 90,500 becomes 90
                            // before being formatted into the countdown text.
                            int seconds = (int) (millisUntilFinished / 1000);
                            String countdown = Utility.getDurationString(seconds) + "後失效";
                            txt_ticket_deadline.setText(countdown);
                        }

                        @Override
                        public void onFinish() {
                            // On reaching zero the row switches to the expired look and the server
                            // is told status "E", with no use-valid time.
                            llayout.setClickable(false);
                            txt_ticket_deadline.setTextColor(context.getResources().getColor(R.color.md_red_600));
                            txt_ticket_deadline.setText(context.getResources().getString(R.string.label_ticket_status_expired));
                            TicketManager ticketManager = new TicketManager(context);
                            ticketManager.setTicketStatus(eId, ececoupontypeid, shopNo, mberno, "E", null, new TicketVolleyCallback() {
                                @Override
                                public void onSuccess(Object response) {
                                    Log.d(TAG, response.toString());
                                }
                                @Override
                                public void onFailure(String message) {
                                    Log.e(TAG,message);
                                }
                                @Override
                                public void onError(String message) {
                                    String errorMessage = message;
                                    onFailure(errorMessage);
                                }
                            });
                        }
                    }.start();
                } else {
                    // Because this runs during binding, every bind of a row that is still "P"
                    // after its deadline sends the "E" report again.
                    llayout.setClickable(false);
                    txt_ticket_deadline.setTextColor(context.getResources().getColor(R.color.md_red_600));
                    txt_ticket_deadline.setText(context.getResources().getString(R.string.label_ticket_status_expired));
                    TicketManager ticketManager = new TicketManager(context);
                    ticketManager.setTicketStatus(eId, ececoupontypeid, shopNo, mberno, "E", null, new TicketVolleyCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            Log.d(TAG, response.toString());
                        }

                        @Override
                        public void onFailure(String message) {
                            Log.e(TAG,message);
                        }
                        @Override
                        public void onError(String message) {
                            String errorMessage = message;
                            onFailure(errorMessage);
                        }
                    });
                    // Cancels this holder's timer and drops this holder's reference, so
                    // onClick has no timer to pause.
                    if (ticketViewHolder.countDownTimer != null) {
                        ticketViewHolder.countDownTimer.cancel();
                        ticketViewHolder.countDownTimer = null;
                    }
                }
            } else if (ececouponDatas.get(position).getStatus().equalsIgnoreCase("N")) {
                // 使用期限
                String validDuration = "使用期限：" + dateFormatCommon.format(startDate) + "～" + dateFormatCommon.format(endDate);
                txt_ticket_deadline.setTextColor(context.getResources().getColor(R.color.md_grey_400));
                txt_ticket_deadline.setText(validDuration);
                llayout.setClickable(true);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count follows whichever list is currently held, including one swapped in by
        // setEcecouponDatas.
        return ececouponDatas.size();
    }
}
