/*
 * Shows event entries in a RecyclerView list. Each row gets the event name, a month-day range from
 * its run date to its deadline, and an icon loaded through Glide. Binding also hands the event's
 * action URL to the row's holder, whose click handler opens WebActivity with that URL under the
 * "webUrl" extra. Rows come from the constructor's array and from appendItems, which adds them at
 * the end and reports the inserted range.
 */
package com.eltavo.tintinapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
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
import com.eltavo.tintinapp.activity.WebActivity;
import com.eltavo.tintinapp.model.EventUrlForm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private static final String TAG = EventAdapter.class.getSimpleName();
    private final ArrayList<EventUrlForm> eventItemDatas;
    private final Context context;

    /**
     * Copies the array into the adapter's own list. A null array starts the list empty, and
     * appendItems can add more later.
     */
    public EventAdapter(EventUrlForm[] eventAddrUrlForms, Context context) {
        this.context = context;
        this.eventItemDatas = new ArrayList<>();
        if (eventAddrUrlForms != null) {
            Collections.addAll(this.eventItemDatas, eventAddrUrlForms);
        }
    }

    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.frg_event_list_item, parent, false);
        return new EventViewHolder(itemView,context);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EventViewHolder) {
            EventViewHolder eventHolder = (EventViewHolder) holder;
            TextView textViewEventName   = eventHolder.textViewEventName;
            TextView textViewEventDate   = eventHolder.textViewEventDate;
            ImageView imageViewEventIcon = eventHolder.imageViewEventIcon;
            // Log text used when a parse exception carries no message of its own, so the log call
            // always gets a non-null message.
            String defaultString = "ERROR";

            imageViewEventIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            textViewEventName.setText(eventItemDatas.get(position).getName());

            // Dates arrive as year-month-day and are shown as month-day only, joined by a
            // full-width tilde into a range.
            SimpleDateFormat spfSrc = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
            SimpleDateFormat spfDst = new SimpleDateFormat("MM-dd", Locale.TAIWAN);
            Date rundate = null;
            Date deadline = null;

            // Each date is parsed separately. A failure is logged and leaves that date null
            // instead of stopping the bind.
            try {
                rundate = spfSrc.parse(eventItemDatas.get(position).getRundate());
            } catch (ParseException e) {
                String msg = (e.getMessage()==null)?defaultString:e.getMessage();
                Log.e(TAG, msg);
            }

            try {
                deadline = spfSrc.parse(eventItemDatas.get(position).getDeadline());
            } catch (ParseException e) {
                String msg = (e.getMessage()==null)?defaultString:e.getMessage();
                Log.e(TAG, msg);
            }

            // If either date failed to parse, the date text is blanked rather than left over from
            // the row's previous event.
            if (rundate == null || deadline == null) {
                textViewEventDate.setText("");
            } else {
                textViewEventDate.setText(spfDst.format(rundate) + "～" + spfDst.format(deadline));
            }

            // The signature key is the current time to the hour, so Glide reuses its cached icon
            // within one clock hour and loads it again once the hour changes.
            Glide.with(context)
            .load(eventItemDatas.get(position).getIconurl())
            .signature(new ObjectKey(new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date())))
            .placeholder(R.drawable.loading_placeholder)
            .transition(DrawableTransitionOptions.withCrossFade())
            .thumbnail(1.0f)
            .into(imageViewEventIcon);
            // The holder keeps the URL so that its click handler opens the event this row
            // currently shows.
            eventHolder.setEventUrl(eventItemDatas.get(position).getActionurl());
        }
    }

    @Override
    public int getItemCount() {
        return eventItemDatas.size();
    }

    public void appendItems(List<EventUrlForm> newDatas) {
        // The start index is taken before adding, so the notice covers the new positions; for
        // example, 10 existing items plus 5 new ones notify positions 10 to 14.
        int startIndex = getItemCount();
            eventItemDatas.addAll(newDatas);
            notifyItemRangeInserted(startIndex, newDatas.size());
    }

    public void clear() {
        this.eventItemDatas.clear();
    }

    // create viewholder
    private static class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        TextView textViewEventName;
        TextView textViewEventDate;
        ImageView imageViewEventIcon;
        String event_url;
        Context context;

        EventViewHolder(View itemView,Context context) {
            super(itemView);
            this.textViewEventName= itemView.findViewById(R.id.txt_event_name);
            this.textViewEventDate = itemView.findViewById(R.id.txt_event_date);
            this.imageViewEventIcon= itemView.findViewById(R.id.img_event);
            this.context = context;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Starts WebActivity with the context passed into the adapter, using the URL set at this
         * row's most recent bind.
         */
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(context,WebActivity.class);
            intent.putExtra("webUrl",event_url);
        Log.d(TAG," xxxxxxxxx  WEBURL: " + event_url);
            context.startActivity(intent);
        }

        void setEventUrl(String event_url) {
            this.event_url = event_url;
        }

        /**
         * Returning false means the long press is not consumed.
         */
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }


}
