package com.eltavo.tintinapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.activity.MessageDetailActivity;
import com.eltavo.tintinapp.model.FcmMsg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Lists received push messages, newest formatting first: "today", "yesterday" or a short date.
 * Unread messages show a dot. Tapping a message opens its detail screen for a result.
 */
public class MsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private static final String TAG = MsgAdapter.class.getSimpleName();
    /**
     * The hosting Activity recognises the detail screen's result by this code.
     */
    private static final int REQUEST_CODE    = 10;
    private final ArrayList<FcmMsg> fcmMsgs;
    private final Context context;

    public MsgAdapter(Context context,FcmMsg[] fcmMsgs) {
        this.context = context;
        this.fcmMsgs = new ArrayList<>();
        if (fcmMsgs != null) {
            Collections.addAll(this.fcmMsgs, fcmMsgs);
        }
    }

    @NonNull
    @Override
    public EventMsgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.frg_msg_list_item, parent, false);
        return new EventMsgViewHolder(itemView,context);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EventMsgViewHolder) {
            // Any exception while binding is logged, and the row keeps whatever it showed before.
            try {

                EventMsgViewHolder eventHolder = (EventMsgViewHolder) holder;
                TextView textViewEventMsgTitle   = eventHolder.textViewEventMsgTitle;
                TextView textViewEventMsgBody   = eventHolder.textViewEventMsgBody;
                TextView textViewEventMsgTime   = eventHolder.textViewEventMsgTime;
                ImageView imageViewEventMsgIcon = eventHolder.imageViewEventMsgIcon;
                imageViewEventMsgIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                Date dt = fcmMsgs.get(position).getRecvDateTime();
                SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
                textViewEventMsgTitle.setText(fcmMsgs.get(position).getTitle());
                // The body is set only for non-empty HTML. Otherwise the body text keeps whatever
                // a recycled row last held.
                if (fcmMsgs.get(position).getHtmlbody() != null && ! fcmMsgs.get(position).getHtmlbody().isEmpty()) {
                    textViewEventMsgBody.setText(Html.fromHtml(fcmMsgs.get(position).getHtmlbody()));
                }

                SimpleDateFormat spf1 = new SimpleDateFormat("yy/MM/dd", Locale.TAIWAN);
                String dateString = "";
                if (dt != null) {
                    // date string
                    dateString = spf1.format(dt);

                    //是不是今天:
                    Calendar yesterday = Calendar.getInstance();
                    // "Yesterday" is today minus one day, compared by year and day-of-year. This
                    // makes 1 January match 31 December of the previous year.
                    yesterday.add(Calendar.DAY_OF_YEAR, -1);

                    Calendar updateCal = Calendar.getInstance();
                    updateCal.setTime(dt);

                    // The today check runs first, so a timestamp from today is never labelled
                    // "yesterday".
                    if (DateUtils.isToday(dt.getTime())) {
                        dateString = "今天";
                        //是不是昨天:
                    } else if ((yesterday.get(Calendar.YEAR) == updateCal.get(Calendar.YEAR))
                            && (yesterday.get(Calendar.DAY_OF_YEAR) == updateCal.get(Calendar.DAY_OF_YEAR))) {
                        dateString = "昨天";
                    }
                }
                // A null receive time shows an empty string.
                textViewEventMsgTime.setText(dateString);
                imageViewEventMsgIcon.setImageResource(R.drawable.point);
                // INVISIBLE keeps the dot's space, so read and unread rows stay aligned.
                if (fcmMsgs.get(position).isReaded() == true) {
                    imageViewEventMsgIcon.setVisibility(View.INVISIBLE);
                } else {
                    imageViewEventMsgIcon.setVisibility(View.VISIBLE);
                }
                eventHolder.setFcmMsg(fcmMsgs.get(position));
            } catch (Exception e) {
                e.printStackTrace();
                String msg = (e.getMessage()==null)?"error":e.getMessage();
                Log.e(TAG,msg);
            }

        }
    }

    @Override
    public int getItemCount() {
        return fcmMsgs.size();
    }

    /**
     * Sends no change notice, so the caller has to notify the adapter before the list is drawn
     * again.
     */
    public void clear() {
        this.fcmMsgs.clear();
    }

    // create viewholder
    private static class EventMsgViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView textViewEventMsgTitle;
        TextView textViewEventMsgBody;
        TextView textViewEventMsgTime;
        ImageView imageViewEventMsgIcon;
        Context context;
        private FcmMsg fcmMsg;

        EventMsgViewHolder(View itemView, Context context) {
            super(itemView);
            this.textViewEventMsgTitle= itemView.findViewById(R.id.txt_msg_title);
            this.textViewEventMsgBody= itemView.findViewById(R.id.txt_msg_body);
            this.textViewEventMsgTime = itemView.findViewById(R.id.txt_msg_time);
            this.imageViewEventMsgIcon= itemView.findViewById(R.id.img_msg_isread);
            this.context = context;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * The context given to the constructor must be an Activity for the cast below. The detail
         * screen reads the message from the "fcmMsg" parcelable inside the "bundle" extra.
         */
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("fcmMsg", fcmMsg);
            Intent intent = new Intent();
            intent.putExtra("bundle",bundle);
            intent.setClass(context, MessageDetailActivity.class);
            ((Activity)context).startActivityForResult(intent,REQUEST_CODE);
        }

        void setFcmMsg(FcmMsg fcmMsg) {
            this.fcmMsg = fcmMsg;
        }
        /**
         * Returning false leaves the long press unconsumed.
         */
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }


}
