/*
 * Shows a list of shops, each row with name, address, a tappable phone line, opening hours, three
 * badges and an optional picture. Shops are copied from the array given to the constructor.
 * onBindViewHolder first hands the holder the ShopLocForm at its position and then fills each view
 * from it. The holder's click handler reads that stored form. Tapping the phone line opens a
 * confirm dialog whose dial button starts the dialer, and tapping the row's rrlayout view starts
 * ShopMapActivity with the form as an extra.
 */
package com.eltavo.tintinapp.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.activity.ShopMapActivity;
import com.eltavo.tintinapp.model.ShopLocForm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class ShopAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ShopAdapter";

    private final ArrayList<ShopLocForm> shopItemDatas = new ArrayList<>();
    private final Context context;

    public ShopAdapter(ShopLocForm[] ShopLocFormArray, Context context) {
        // A null array leaves the list empty; the list is created at its declaration, so it is
        // never null.
        if (ShopLocFormArray != null)
            Collections.addAll(this.shopItemDatas, ShopLocFormArray);
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ShopViewHolder myShopViewHolder;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.frg_shop_list_item, parent, false);
        // The adapter's context, not the parent's, is given to the holder for its dialogs and
        // activity starts.
        myShopViewHolder = new ShopViewHolder(view, this.context);
        return myShopViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ShopViewHolder) {
            ShopViewHolder ShopViewHolder = (ShopViewHolder) holder;
            // The form is stored before any view is filled, so a reused holder's clicks act on
            // this row's shop, not the one it showed before.
            ShopViewHolder.setShopLocForm(this.shopItemDatas.get(position));

            TextView txtShopName = ShopViewHolder.txtShopName;
            TextView txtShopAddr = ShopViewHolder.txtShopAddr;
            TextView txtShopTel = ShopViewHolder.txtShopTel;
            TextView txtShopTime = ShopViewHolder.txtShopTime;
            TextView txt_isnhi = ShopViewHolder.txt_isnhi;
            TextView txt_isltc = ShopViewHolder.txt_isltc;
            TextView txt_ispark = ShopViewHolder.txt_ispark;
            ImageView img_shop = ShopViewHolder.img_shop;

            txtShopName.setText(this.shopItemDatas.get(position).getShop_name());
            txtShopAddr.setText(""+this.shopItemDatas.get(position).getShop_addr());


            // The phone line is the emoji_tel string, a space and the phone number; the whole text
            // is then underlined and colored blue so it reads as a link.
            String tel = this.context.getResources().getString(R.string.emoji_tel) +" "+this.shopItemDatas.get(position).getShop_phone();
            Spannable word = new SpannableString(tel);
            word.setSpan(new UnderlineSpan(), 0, word.length(), 0);
            word.setSpan(new ForegroundColorSpan(this.context.getResources().getColor(R.color.md_blue_A400)),
                    0, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtShopTel.setText(word);

            // Hours are the opening and closing values joined by a tilde; for example 09:00 and
            // 21:00 give the emoji_time string followed by " 09:00~21:00".
            String time = this.context.getResources().getString(R.string.emoji_time) +" "
                    +this.shopItemDatas.get(position).getShop_onBus() + "~" +this.shopItemDatas.get(position).getShop_offBus();
            word = new SpannableString(time);
            txtShopTime.setText(word);


            // Values 1 and 2 both show the parking badge and 0 hides it; any other value leaves
            // whatever visibility the reused row had from its last bind.
            if (this.shopItemDatas.get(position).getShop_park() == 0) {       // 無停車場
                txt_ispark.setVisibility(View.GONE);
            }else if (this.shopItemDatas.get(position).getShop_park() == 1) {
                txt_ispark.setVisibility(View.VISIBLE);
            }else if (this.shopItemDatas.get(position).getShop_park() == 2) {
                txt_ispark.setVisibility(View.VISIBLE);
            }


            // Both badges are set in both branches on every bind, since rows are recycled and
            // would otherwise keep a previous shop's state.
            if(this.shopItemDatas.get(position).isHiShop() ) {
                txt_isnhi.setVisibility(View.VISIBLE);
            }else {
                txt_isnhi.setVisibility(View.GONE);
            }
            if(this.shopItemDatas.get(position).isLtc()) {
                txt_isltc.setVisibility(View.VISIBLE);
            }else {
                txt_isltc.setVisibility(View.GONE);
            }

            // Only a non-null, non-empty picurl is loaded, so an empty address never becomes a
            // Glide request.
            if (this.shopItemDatas.get(position).getPicurl() != null
                    && !this.shopItemDatas.get(position).getPicurl().isEmpty())
            {
                String picUrl = this.shopItemDatas.get(position).getPicurl();

                // The hourly signature makes the cached image refresh once per hour
                Glide.with(this.context)
                        .load(picUrl)
                        .signature(new ObjectKey(new SimpleDateFormat
                                ("yyyyMMddHH", Locale.TAIWAN).format(new Date())))
                        .dontTransform()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .placeholder(R.drawable.loading_placeholder)
                        .into(img_shop);
            } else {
                // Clearing cancels any load still running for this view, so a late picture for a
                // previous shop cannot land here, and the null drawable removes the old image.
                Glide.with(this.context).clear(img_shop);
                img_shop.setImageDrawable(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        //這邊請回傳全部要顯示的 item 數量。
        //這邊回傳 shopItemDatas 的數量即可。
        return this.shopItemDatas.size();
    }

    /**
     * 實作ShopViewHolder，對應到 frg_shop_list_item.xml。
     */
    private static class ShopViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener{
        /**
         * Views are looked up once here and reused on every bind; clicks come only from the phone
         * line and rrlayout, and onClick tells them apart by view id.
         */
        TextView txtShopName, txtShopAddr, txtShopTel, txtShopTime, txt_isnhi, txt_isltc, txt_ispark;
        ImageView img_shop;
        LinearLayout llayout_icon;
        RelativeLayout rrlayout;
        ShopLocForm shopLocForm;

        Context context;

        ShopViewHolder(View itemView, Context context) {
            super(itemView);

            this.txtShopName = itemView.findViewById(R.id.txt_shop_name);
            this.txtShopAddr = itemView.findViewById(R.id.txt_shop_addr);
            this.txtShopTel = itemView.findViewById(R.id.txt_shop_tel);
            this.txtShopTime = itemView.findViewById(R.id.txt_shop_time);
            this.txt_isnhi = itemView.findViewById(R.id.txt_isnhi);
            this.txt_isltc = itemView.findViewById(R.id.txt_isltc);
            this.txt_ispark = itemView.findViewById(R.id.txt_ispark);
            this.img_shop = itemView.findViewById(R.id.img_shop);
            this.llayout_icon = itemView.findViewById(R.id.llayout_icon);
            this.rrlayout = itemView.findViewById(R.id.rrlayout);

            // Only these two views get listeners, so taps elsewhere in the row do nothing.
            this.txtShopTel.setOnClickListener(this);
            this.rrlayout.setOnClickListener(this);
            this.context =context;
        }

        @Override
        public void onClick(View v){
            if(v.getId() == R.id.txt_shop_tel){
                this.phoneCall(this.shopLocForm.getShop_phone(),this.shopLocForm.getShop_name());
            }
            else if(v.getId() == R.id.rrlayout){
                this.switchToGMap(this.shopLocForm);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }

        void setShopLocForm(ShopLocForm shopLocForm) {
            this.shopLocForm = shopLocForm;
        }


        /**
         * Asks before dialing: the message names the shop and the number, Cancel just dismisses,
         * and the dial button starts ACTION_DIAL, which opens the dialer with the number filled in
         * rather than placing the call.
         */
        private void phoneCall(String phone_no, String shopname){

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("安心"+shopname+"\n電話："+phone_no);
            builder.setCancelable(true);
            builder.setPositiveButton("撥號",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                                phoneIntent.setData(Uri.parse("tel: " + phone_no));
                                context.startActivity(phoneIntent);
                            } catch (SecurityException e) {
                                // A SecurityException from startActivity is only logged, with a
                                // fallback text when it has no message, so the tap on the dial
                                // button does not crash the app.
                                Log.e(TAG,(e.getMessage()!=null)?e.getMessage():"error");
                            }
                        }
                    });
            builder.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            // The dialog is created rather than shown first because its buttons exist only once it
            // is shown; the OnShowListener colors both at that point, and alertD is final so the
            // listener can reach it.
            final AlertDialog alertD = builder.create();
            alertD.setOnShowListener(
                    new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            alertD.getButton(DialogInterface.BUTTON_NEGATIVE)
                                    .setTextColor(context.getResources().
                                            getColor(R.color.tintin_blue_29));
                            alertD.getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setTextColor(context.getResources().
                                            getColor(R.color.tintin_blue_29));
                        }
                    });
            alertD.show();
        }

        /**
         * The form travels as an extra under the key "ShopLocform", which ShopMapActivity must
         * read with that exact spelling; putExtra accepts it only because ShopLocForm is
         * Serializable or Parcelable.
         */
        private void switchToGMap(ShopLocForm shopLocForm) {
            Intent intent = new Intent();
            intent.setClass(context, ShopMapActivity.class);
            intent.putExtra("ShopLocform", shopLocForm);
            context.startActivity(intent);
        }
    }

}
