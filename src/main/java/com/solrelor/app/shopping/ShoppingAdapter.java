/*
 * Binds a list of ShoppingData to RecyclerView rows built from row_shopping_list, showing the
 * merchant name, date text, an HTML-rendered description, a status word and a payment picture.
 * onCreateViewHolder inflates a row and caches its views in MyViewHolder. onBindViewHolder then
 * fills those cached views for the item at the given position.
 */
package com.solrelor.app.shopping;

import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.solrelor.app.R;

import java.util.List;

public class ShoppingAdapter extends RecyclerView.Adapter<ShoppingAdapter.MyViewHolder> {

        /**
         * Held by reference and read directly; it must be non-null because getItemCount calls
         * size() without a check.
         */
        private List<ShoppingData> mShoppingData;

        /**
         * Looks up the row's views once, when the holder is created, so binding does not repeat
         * findViewById.
         */
        static class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView mTextViewShoppingListMerchantName, mTextViewShoppingListDate, mTextViewShoppingListStatus, mTextViewShoppingListDescription;

            private SimpleDraweeView mDraweeShoppingListPaymentPicture;

            public MyViewHolder(View view) {
                super(view);

                mTextViewShoppingListMerchantName = view.findViewById(R.id.TextViewShoppingListMerchantName);
                mTextViewShoppingListDate = view.findViewById(R.id.TextViewShoppingListDate);

                mTextViewShoppingListStatus = view.findViewById(R.id.TextViewShoppingListStatus);

                mTextViewShoppingListDescription = view.findViewById(R.id.TextViewShoppingListDescription);

                mDraweeShoppingListPaymentPicture = view.findViewById(R.id.DraweeShoppingListPaymentPicture);
            }
        }


        @Override
        public int getItemCount() {
            return mShoppingData.size();
        }

        public ShoppingAdapter(List<ShoppingData> shoppingList) {
            this.mShoppingData = shoppingList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the parent with attachToRoot false gives the row layout params from the
            // RecyclerView while leaving it to the RecyclerView to attach the row.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_shopping_list, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            ShoppingData LocalShoppingData = mShoppingData.get(position);

            String LocalPaymentDate_Description = LocalShoppingData.getPaymentDateTimeDescription();

            String LocalPaymentDescription = LocalShoppingData.getPaymentDescription();

            // The description is parsed as HTML with no custom image getter or tag handler, so
            // only the standard tag handling applies.
            Spanned LocalSpanDescription = Html.fromHtml(LocalPaymentDescription, null, null);

            // Set data.
            holder.mTextViewShoppingListMerchantName.setText(LocalShoppingData.getMerchantName());
            holder.mTextViewShoppingListDate.setText(LocalPaymentDate_Description);
            holder.mTextViewShoppingListDescription.setText(LocalSpanDescription);

            // Status 1 shows Success; any other value, 0 included, shows Pending.
            if (LocalShoppingData.getPaymentStatus() == 1)
            {
                holder.mTextViewShoppingListStatus.setText("Success");
            }
            else
            {
                holder.mTextViewShoppingListStatus.setText("Pending");
            }

            // A recycled row keeps no old picture. Only a null URL skips loading. An empty string
            // still passes this check and is parsed as a URI.
            holder.mDraweeShoppingListPaymentPicture.setImageURI("");
            if (LocalShoppingData.getImageUrl() != null) {

                String LocalShoppingImageUrl = LocalShoppingData.getImageUrl();

                Uri UriImage = Uri.parse(LocalShoppingImageUrl);

                holder.mDraweeShoppingListPaymentPicture.setImageURI(UriImage);
            }

        }
}
