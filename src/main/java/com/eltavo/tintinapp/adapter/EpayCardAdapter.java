/*
 * Shows the user's bound payment cards in a RecyclerView and lets the user delete a card or make
 * one the default. Rows are bound from an in-memory list. Tapping the remove or default icon opens
 * a confirmation dialog, which calls EpayManager with a VolleyCallback. On success the adapter
 * updates its list and defaultcard_index, empties the local card table, removes the
 * LAST_SYNC_EPAY_INFO preference and asks the RecyclerView to rebind. Both requests share one
 * progress-dialog field, which their callbacks dismiss.
 */
package com.eltavo.tintinapp.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EpaycardinfoDao;
import com.eltavo.tintinapp.manager.EpayManager;
import com.eltavo.tintinapp.model.EpayCardInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 信用卡CARD RECYCLER VIEW
 */
public class EpayCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static String TAG = "EpayCardAdapter";
    /**
     * Row index of the card currently marked default, or -1 when none is known. It is written when
     * a row whose isdefault is "Y" is bound, by doDefaultBindCard and by removeAt. removeAt
     * compares against it to decide whether the deleted card was the default.
     */
    private int defaultcard_index = -1;
    /**
     * The adapter's own list, whose order gives the row positions. The remove and default actions
     * edit it in place before notifying the RecyclerView.
     */
    private final ArrayList<EpayCardInfo> epayCardInfos = new ArrayList<>();
    private final Context context;
    /**
     * Both network actions share this field. Each action stores a new dialog here, and its
     * callback dismisses whatever the field holds when the response arrives.
     */
    private ProgressDialog pDialog;

    /**
     * Holds the row's views, looked up once when the holder is created, so each rebind only has to
     * set their values.
     */
    private static class EpayCardViewHolder extends RecyclerView.ViewHolder {

        TextView txt_epay_cardno;
        TextView txt_epay_name;
        TextView txt_epay_default;
        ImageView img_epay_cardtype;
        ImageView img_epay_default;
        ImageView img_epay_remove;
        RelativeLayout rrlayout_epay_bg;
        EpayCardInfo epayCardInfo;
        Context context;

        EpayCardViewHolder(View itemView, Context context) {
            super(itemView);
            txt_epay_cardno = itemView.findViewById(R.id.txt_epay_cardno);
            txt_epay_name = itemView.findViewById(R.id.txt_epay_name);
            txt_epay_default= itemView.findViewById(R.id.txt_epay_default);
            img_epay_cardtype = itemView.findViewById(R.id.img_epay_cardtype);
            img_epay_default = itemView.findViewById(R.id.img_epay_default);
            img_epay_remove = itemView.findViewById(R.id.img_epay_remove);
            rrlayout_epay_bg = itemView.findViewById(R.id.rrlayout_epay_bg);
            this.context = context;
        }

        public void setEpayCardInfo(EpayCardInfo epayCardInfo) {
            this.epayCardInfo = epayCardInfo;
        }
    }

    /**
     * A null array gives an empty adapter. Collections.addAll copies the element references into
     * the adapter's list, so later removals from this list leave the caller's array unchanged.
     */
    public EpayCardAdapter(EpayCardInfo[] epayCardInfos, Context context) {
       if (epayCardInfos != null) {
           Collections.addAll(this.epayCardInfos, epayCardInfos);
       }
       this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only to supply layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.frg_epay_card_item, parent, false);
        return new EpayCardViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder only ever creates EpayCardViewHolder, so this check holds for every
        // row here.
        if (holder instanceof EpayCardViewHolder) {
            final EpayCardViewHolder epayCardViewHolder = (EpayCardViewHolder) holder;
            epayCardViewHolder.setEpayCardInfo(epayCardInfos.get(position));

            TextView txt_epay_cardno = epayCardViewHolder.txt_epay_cardno;
            TextView txt_epay_name = epayCardViewHolder.txt_epay_name;
            TextView txt_epay_default = epayCardViewHolder.txt_epay_default;
            ImageView img_epay_cardtype = epayCardViewHolder.img_epay_cardtype;
            ImageView img_epay_default = epayCardViewHolder.img_epay_default;
            ImageView img_epay_remove = epayCardViewHolder.img_epay_remove;
            RelativeLayout rrlayout_epay_bg = epayCardViewHolder.rrlayout_epay_bg;

            String cardno = epayCardInfos.get(position).getCardno();
            // Every view is reset to VISIBLE first because a recycled holder may still be
            // INVISIBLE from an earlier card with an unknown type or a number that is not 16
            // characters.
            txt_epay_cardno.setVisibility(View.VISIBLE);
            txt_epay_name.setVisibility(View.VISIBLE);
            img_epay_cardtype.setVisibility(View.VISIBLE);
            img_epay_default.setVisibility(View.VISIBLE);
            img_epay_remove.setVisibility(View.VISIBLE);

            // position is captured at bind time, and the dialogs read the list with it only when
            // the user confirms. For that reason every list change is followed by
            // notifyDataSetChanged, which rebinds the rows and refreshes these captured positions.
            img_epay_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("刪除綁定卡片");
                    builder.setMessage("確定要刪除綁定卡片?");
                    // Not cancelable, so the dialog closes only through one of its two buttons.
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            "刪除",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    doDeleteBindCard(epayCardInfos.get(position).getMberno(), epayCardInfos.get(position).getToken(), position);
                                }
                            });

                    builder.setNegativeButton(
                            "取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    final AlertDialog dialog = builder.create();
                    // The dialog's buttons only exist once it is shown, so the positive button's
                    // colour is set in the show listener rather than through the builder.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.tintin_blue_29));
                        }
                    });
                    dialog.show();
                }
            });

            img_epay_default.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a card whose flag is exactly "N" opens the dialog. Tapping the current
                    // default ("Y"), or a card with any other value such as "", does nothing.
                    if (epayCardInfos.get(position).getIsdefault().equals("N")) {

                        String cardNo = "";
                        // Example: a card number of 4111111111111111 becomes "**** **** ****
                        // 1111". Any other length leaves cardNo empty, so the message shows empty
                        // quotes.
                        if (epayCardInfos.get(position).getCardno().length() == 16) {
                            cardNo = "**** **** **** " + epayCardInfos.get(position).getCardno().substring(12, 16);
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("設定預設支付卡片");
                        builder.setMessage("確定要設定\"" + cardNo + "\"為預設支付卡片?");
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                "設定預設卡片",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        doDefaultBindCard(epayCardInfos.get(position).getMberno(), epayCardInfos.get(position).getToken(), position);
                                    }
                                });

                        builder.setNegativeButton(
                                "取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        final AlertDialog dialog = builder.create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.tintin_blue_29));
                            }
                        });
                        dialog.show();
                    }
                }
            });

            // Uses the same 16-character rule as the dialog. A shorter or longer number is hidden
            // rather than masked, and INVISIBLE keeps its space in the layout.
            if (cardno.length() != 16) {
                txt_epay_cardno.setVisibility(View.INVISIBLE);
            } else {
                txt_epay_cardno.setText("**** **** **** " + cardno.substring(12, 16));
            }

            // Status is compared ignoring case. Any status other than "Y", including "", shows the
            // reserve field in place of the card name.
            if(!epayCardInfos.get(position).getStatus().equalsIgnoreCase("Y")){
                txt_epay_name.setText(epayCardInfos.get(position).getReserve());
            } else {
                // A non-empty cobranded value puts the "(聯名卡)" marker in front of the card name;
                // an empty one shows the plain name.
                if(epayCardInfos.get(position).getCobranded().isEmpty()) {
                    txt_epay_name.setText(epayCardInfos.get(position).getCardname());
                } else {
                    txt_epay_name.setText("(聯名卡)" + epayCardInfos.get(position).getCardname());
                }
            }

            // Codes "1" to "5" select the Visa, Mastercard, JCB, American Express and UnionPay
            // icons in that order. A null or any other code hides the icon.
            if (epayCardInfos.get(position).getCardtype() != null) {
                switch (epayCardInfos.get(position).getCardtype()) {
                    case "1":
                        img_epay_cardtype.setImageResource(R.drawable.ic_card_visa);
                        break;
                    case "2":
                        img_epay_cardtype.setImageResource(R.drawable.ic_card_mastercard);
                        break;
                    case "3":
                        img_epay_cardtype.setImageResource(R.drawable.ic_card_jcb);
                        break;
                    case "4":
                        img_epay_cardtype.setImageResource(R.drawable.ic_card_amex);
                        break;
                    case "5":
                        img_epay_cardtype.setImageResource(R.drawable.ic_card_unionpay);
                        break;
                    default:
                        img_epay_cardtype.setVisibility(View.INVISIBLE);
                        break;
                }
            } else {
                img_epay_cardtype.setVisibility(View.INVISIBLE);
            }

            // CHECK DEFAULT CARD
            if (epayCardInfos.get(position).getIsdefault().equals("Y")) {
                // The index is learned here only when the default row is bound, so it stays -1
                // until that row has been displayed.
                defaultcard_index = position;
                img_epay_default.setImageResource(R.drawable.checked);
                txt_epay_default.setText("預設卡片");
            } else {
                img_epay_default.setImageResource(R.drawable.not_checked);
                txt_epay_default.setText("設定為預設卡片");
            }

            // Colours cycle every three rows: positions 0, 3, 6 use blue_29; 1, 4, 7 use blue_40;
            // and 2, 5, 8 use blue_60. For example, position 4 gives 4 % 3 = 1, which is blue_40.
            // Because the colour depends on position, rows after a deleted one must be rebound to
            // keep the pattern.
            int newintval = position % 3; // modulus operator
            if (newintval == 0) {
                rrlayout_epay_bg.setBackgroundColor(context.getResources().getColor(R.color.tintin_blue_29));
            } else if (newintval == 1) {
                rrlayout_epay_bg.setBackgroundColor(context.getResources().getColor(R.color.tintin_blue_40));
            } else {
                rrlayout_epay_bg.setBackgroundColor(context.getResources().getColor(R.color.tintin_blue_60));
            }
        }
    }

    @Override
    public int getItemCount() {
        return epayCardInfos.size();
    }

    /**
     * Shows a blocking spinner and asks EpayManager to make the card with this member number and
     * token the default. On success it updates the isdefault flags in the list directly instead of
     * reloading it.
     */
    private void doDefaultBindCard(String mberno, String token, final int position) {
       pDialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
       pDialog.setMessage("設定預設支付卡片中, 請稍候");
       pDialog.setIndeterminate(false);
       pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
       // Not cancelable, so the user cannot tap other rows while the request is running.
       pDialog.setCancelable(false);
       pDialog.show();

       EpayManager epayManager = new EpayManager(this.context);
       epayManager.setPKCard(mberno, token,
               new VolleyCallback() {
                   @Override
                   public void onSuccess(Object result) {
                       pDialog.dismiss();
                       // The previous default is cleared first so only one card carries "Y". Every
                       // card is checked, since the old default may never have been bound.
                       for (EpayCardInfo info : epayCardInfos) {
                           if ("Y".equals(info.getIsdefault())) {
                               info.setIsdefault("N");
                           }
                       }

                       // position is the value captured when the row was bound, so it must still
                       // point at the same card in the list.
                       epayCardInfos.get(position).setIsdefault("Y");
                       defaultcard_index = position;

                       // CLEAR EPAYCARD SYNC TIME
                       // CLEAR EPAYCARD LOCAL DATABASE
                       SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                       // The local card table and its last-sync time are cleared because the
                       // cached copy no longer matches the server after the change.
                       EpaycardinfoDao epaycardinfoDao = new EpaycardinfoDao(context);
                       epaycardinfoDao.deleteAll();
                       sharedPref
                               .edit()
                               .remove("LAST_SYNC_EPAY_INFO")
                               .apply();

                       // A full rebind is needed because two rows change: the old default loses
                       // its check and the new one gains it.
                       notifyDataSetChanged();
                       // Whatever object the callback passes is shown through toString.
                       Toast.makeText(context, result.toString(), Toast.LENGTH_LONG).show();
                   }

                   @Override
                   public void onFailure(String result) {
                       pDialog.dismiss();
                       Log.e(TAG, " ON FAILURE: " + result);
                       Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                   }

                   @Override
                   public void on404Failure(String result) {
                       // A 404 is handled exactly like any other failure: the spinner is
                       // dismissed, the error is logged and the message is shown.
                       onFailure(result);
                   }
               }
       );
    }

    /**
     * Uses the same spinner and callback pattern as doDefaultBindCard, but calls deletePKCard and
     * reads the response as JSON to learn whether the server named a new default card.
     */
    private void doDeleteBindCard(String mberno, String token, final int position) {
        pDialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
        pDialog.setMessage("刪除綁定卡片中, 請稍候");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        EpayManager epayManager = new EpayManager(this.context);
        epayManager.deletePKCard(mberno, token,
                new VolleyCallback() {
                    @Override
                    public void onSuccess(Object result) {

                        pDialog.dismiss();
                        try {

                            // If the response is not JSON, the exception is thrown here and caught
                            // below, so no row is removed and the local cache is left as it was.
                            JSONObject jsonObject = new JSONObject(result.toString());

                            // A non-empty "data" value is passed on so removeAt can mark the new
                            // default. An empty or missing "data" removes the row with null.
                            if (jsonObject.has("data")) {
                                if (!jsonObject.getString("data").isEmpty()) {
                                    removeAt(position, jsonObject.getString("data"));
                                } else {
                                    removeAt(position, null);
                                }
                            } else {
                                removeAt(position, null);
                            }

                            // CLEAR EPAYCARD SYNC TIME
                            // CLEAR EPAYCARD LOCAL DATABASE
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                            EpaycardinfoDao epaycardinfoDao = new EpaycardinfoDao(context);
                            epaycardinfoDao.deleteAll();
                            sharedPref
                                    .edit()
                                    .remove("LAST_SYNC_EPAY_INFO")
                                    .apply();

                            // "description" is read only after the row was removed and the cache
                            // cleared. If it is missing, the JSONException skips just the toast.
                            String message = jsonObject.getString("description");
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                        } catch (JSONException je) {
                            Log.e(TAG, je.getMessage() != null ? je.getMessage() : "error");
                        }
                    }

                    @Override
                    public void onFailure(String result) {
                        // On failure the list, default index and cache are all left unchanged.
                        pDialog.dismiss();
                        Log.e(TAG, " ON FAILURE: " + result);
                        Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void on404Failure(String result) {
                        onFailure(result);
                    }
                }
        );
    }

    /*
     * 刪除卡片；jsonString 為回傳的新預設卡資料，沒有時為 null
     */
    private void removeAt(int position, String jsonString) {
        // With no returned data the row is simply removed. If it was the default, the index drops
        // to -1 and no row is marked default until the list is loaded again.
        if (jsonString == null) {
            if (epayCardInfos != null) {
                epayCardInfos.remove(position);
                if (position == defaultcard_index) {
                    defaultcard_index = -1;
                }
                // notifyItemRemoved runs the removal animation. notifyDataSetChanged then rebinds
                // the remaining rows so their captured click positions and background colours
                // match the new indexes.
                notifyItemRemoved(position);
                notifyDataSetChanged();
            }
        } else {
            // 刪除預設卡時，依回傳資料設定新的預設卡
            if (position == defaultcard_index) {
                try {
                    // The server's new default is matched to a listed card by token. Every card is
                    // compared, including the one being deleted, before anything is removed.
                    JSONObject jsonObject = new JSONObject(jsonString);
                    EpayCardInfo newEpayCardInfo = parseFromJSON(jsonObject);
                    if (epayCardInfos != null) {
                        for (int i = 0; i < epayCardInfos.size(); i++) {
                            Log.d(TAG, "epayCardInfos index checked: " + i);
                            // A null result from parseFromJSON matches nothing, so no card is
                            // marked default, but the deleted row is still removed below.
                            if (newEpayCardInfo != null && epayCardInfos.get(i).getToken().equals(newEpayCardInfo.getToken())) {
                                defaultcard_index = i;
                                epayCardInfos.get(i).setIsdefault("Y");
                            }
                        }

                        // The removal happens only after the search, so the loop saw the full
                        // list.
                        epayCardInfos.remove(position);
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                        EpaycardinfoDao epaycardinfoDao = new EpaycardinfoDao(context);
                        epaycardinfoDao.deleteAll();
                        sharedPref
                                .edit()
                                .remove("LAST_SYNC_EPAY_INFO")
                                .apply();

                        notifyItemRemoved(position);
                        notifyDataSetChanged();
                    }

                } catch (JSONException je) {
                    // A malformed "data" string lands here: nothing is removed and neither the
                    // list nor the cache changes.
                    Log.e(TAG, je.getMessage() != null ? je.getMessage() : "error");
                }
            } else {
                // When the deleted card was not the default, any returned data is ignored and only
                // the row is removed.
                if (epayCardInfos != null) {
                    epayCardInfos.remove(position);
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    EpaycardinfoDao epaycardinfoDao = new EpaycardinfoDao(context);
                    epaycardinfoDao.deleteAll();
                    sharedPref
                            .edit()
                            .remove("LAST_SYNC_EPAY_INFO")
                            .apply();

                    notifyItemRemoved(position);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds an EpayCardInfo from the server object. A missing text key becomes "", and a missing
     * date key becomes null. Dates must match yyyy-MM-dd HH:mm:ss, parsed with Locale.TAIWAN. Any
     * exception, including an unparsable date, is logged and returns null, the same result as a
     * null input.
     */
    private EpayCardInfo parseFromJSON(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
                EpayCardInfo epayCardInfo = new EpayCardInfo();

                epayCardInfo.setMberno(jsonObject.has("mberno") ? jsonObject.getString("mberno") : "");
                epayCardInfo.setToken(jsonObject.has("token") ? jsonObject.getString("token") : "");
                epayCardInfo.setOrderno(jsonObject.has("orderno") ? jsonObject.getString("orderno") : "");
                epayCardInfo.setStatus(jsonObject.has("status") ? jsonObject.getString("status") : "");
                epayCardInfo.setCardno(jsonObject.has("cardno") ? jsonObject.getString("cardno") : "");
                epayCardInfo.setCardname(jsonObject.has("cardname") ? jsonObject.getString("cardname") : "");
                epayCardInfo.setIsdefault(jsonObject.has("isdefault") ? jsonObject.getString("isdefault") : "");
                epayCardInfo.setUpdatedt(jsonObject.has("updatedt") ? simpleDateFormat.parse(jsonObject.getString("updatedt")) : null);
                epayCardInfo.setCreatedt(jsonObject.has("createdt") ? simpleDateFormat.parse(jsonObject.getString("createdt")) : null);
                epayCardInfo.setReserve(jsonObject.has("reserve") ? jsonObject.getString("reserve") : "");
                epayCardInfo.setCardtype(jsonObject.has("cardtype") ? jsonObject.getString("cardtype") : "");
                epayCardInfo.setBankno(jsonObject.has("bankno") ? jsonObject.getString("bankno") : "");
                epayCardInfo.setCobranded(jsonObject.has("cobranded") ? jsonObject.getString("cobranded") : "");

                return epayCardInfo;

            } catch (Exception e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            }
        }

        return null;
    }
}
