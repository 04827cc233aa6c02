/*
 * Feeds a list view with one row per ShoppingData item, inflating the feed_item layout and filling
 * in the merchant name, date text, HTML descriptions, attachment pictures, a link and a status
 * icon. getCount and getItem read the shared feedItems list. getView looks up the row's views on
 * every call, then shows or hides each optional part depending on whether its field is empty. The
 * list passed to the constructor is held by reference, so the adapter reflects whatever that list
 * holds when the host asks for rows.
 */
package com.solrelor.app.shopping;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.solrelor.app.AppConfig;
import com.solrelor.app.R;

import java.util.List;

import me.relex.photodraweeview.PhotoDraweeView;

public class FeedListAdapter extends BaseAdapter
{
    /**
     * Log tag made of a fixed prefix joined with the app-wide tag, so entries from this adapter
     * can be filtered together.
     */
    private static final String DEBUG_TAG = "FeedList" + AppConfig.APP_TAG;

    /**
     * Used only to obtain the layout inflater lazily in getView.
     */
    private Activity activity;
    private LayoutInflater inflater;
    private List<ShoppingData> feedItems;

    /**
     * Both arguments are stored as given; a null list makes getCount return 0 through its catch.
     */
    public FeedListAdapter(Activity activity, List<ShoppingData> feedItems)
    {
        this.activity = activity;
        this.feedItems = feedItems;
    }

    public int getCount()
    {
        int LocalResult = 0;

        // Any failure, such as a null list, is logged and the count stays 0, so the host shows an
        // empty list instead of failing.
        try
        {
            LocalResult = this.feedItems.size();
        }
        catch (Exception e)
        {
            Log.e(DEBUG_TAG, "FeedListAdapter --> getCount --> Exception");
        }

        return LocalResult;
    }

    public Object getItem(int location)
    {
        // On failure the result is the boxed Integer 0 rather than a ShoppingData, so a caller
        // that casts the item must expect this when location is outside 0..size-1 or the list is
        // null.
        Object LocalResult = 0;

        try
        {
            LocalResult = this.feedItems.get(location);
        }
        catch (Exception e)
        {
            Log.e(DEBUG_TAG, "FeedListAdapter --> getItem --> Exception");
        }

        return LocalResult;
    }

    public long getItemId(int position)
    {
        // Row ids are just positions, so an id names a different item once the list is reordered
        // or shortened.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {

        // The inflater is fetched once, when the first row is drawn, and reused for later rows.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused as is, which is why each optional view below is explicitly set
        // visible or gone for every item; otherwise it would keep the previous item's state.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.feed_item, null);

        // Views are looked up on every call because no holder is cached on the row.
        TextView TextViewShoppingFeedProfileName = convertView.findViewById(R.id.TextViewShoppingFeedProfileName);
        TextView TextViewShoppingFeedTimestamp = convertView.findViewById(R.id.TextViewShoppingFeedTimestamp);
        TextView TextViewShoppingFeedLinkText = convertView.findViewById(R.id.TextViewShoppingFeedLinkText);
        TextView TextViewShoppingFeedDescription = convertView.findViewById(R.id.TextViewShoppingFeedDescription);
        TextView TextViewShoppingFeedApprovalDescription = convertView.findViewById(R.id.TextViewShoppingFeedApprovalDescription);
        TableRow TableRowShoppingAttachment = convertView.findViewById(R.id.TableRowShoppingFeedAttachment);
        TableRow TableRowShoppingFeedMerchantApproval = convertView.findViewById(R.id.TableRowShoppingFeedMerchantApproval);

        SimpleDraweeView DraweeShoppingFeedProfilePic = convertView.findViewById(R.id.DraweeShoppingFeedProfilePic);
        PhotoDraweeView PhotoDraweeViewShoppingFeedAttachment = convertView.findViewById(R.id.PhotoDraweeViewShoppingFeedAttachment);
        PhotoDraweeView PhotoDraweeViewShoppingFeedApprovalAttachment = convertView.findViewById(R.id.PhotoDraweeViewShoppingFeedApprovalAttachment);
        try {

            // feedItems is read directly here, so an out-of-range position or a null list ends in
            // the catch at the bottom.
            ShoppingData LocalShoppingData = this.feedItems.get(position);

            String LocalImageUrl = LocalShoppingData.getImageUrl();
            String LocalLinkText = LocalShoppingData.getLinkText();

            String LocalPaymentDescription = LocalShoppingData.getPaymentDescription();

            String LocalApprovalDescription =  LocalShoppingData.getApprovalDescription();
            String LocalApprovalImageUrl = LocalShoppingData.getApprovalImageUrl();


            // Both icons are drawable resource ids wrapped in res-scheme URIs, so the drawee view
            // can load them the same way as other image URIs.
            Uri LocalUriSuccessIcon = (new Uri.Builder())
                    .scheme("res")
                    .path(String.valueOf(R.drawable.success))
                    .build();

            Uri LocalUriWarningIcon = (new Uri.Builder())
                    .scheme("res")
                    .path(String.valueOf(R.drawable.warning))
                    .build();

            TextViewShoppingFeedProfileName.setText(LocalShoppingData.getMerchantName());
            TextViewShoppingFeedTimestamp.setText(LocalShoppingData.getPaymentDateTimeDescription());

            // The approval row and both its children start hidden. A non-empty approval text or a
            // non-empty approval image URL makes the row visible, and only the matching child is
            // shown.
            TableRowShoppingFeedMerchantApproval.setVisibility(View.GONE);
            TextViewShoppingFeedApprovalDescription.setVisibility(View.GONE);
            PhotoDraweeViewShoppingFeedApprovalAttachment.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(LocalApprovalDescription))
            {
                TextViewShoppingFeedApprovalDescription.setText(Html.fromHtml(LocalApprovalDescription));
                TableRowShoppingFeedMerchantApproval.setVisibility(View.VISIBLE);
                TextViewShoppingFeedApprovalDescription.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(LocalApprovalImageUrl))
            {
                PhotoDraweeViewShoppingFeedApprovalAttachment.setPhotoUri(Uri.parse(LocalApprovalImageUrl));

                TableRowShoppingFeedMerchantApproval.setVisibility(View.VISIBLE);
                PhotoDraweeViewShoppingFeedApprovalAttachment.setVisibility(View.VISIBLE);
            }

            // TextUtils.isEmpty treats null and the empty string alike, so a missing description
            // hides the text view.
            if (TextUtils.isEmpty(LocalPaymentDescription))
            {
                TextViewShoppingFeedDescription.setVisibility(View.GONE);
            }
            else
            {
                TextViewShoppingFeedDescription.setText(Html.fromHtml(LocalPaymentDescription));
                TextViewShoppingFeedDescription.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(LocalImageUrl))
            {
                TableRowShoppingAttachment.setVisibility(View.GONE);
                PhotoDraweeViewShoppingFeedAttachment.setVisibility(View.GONE);
            }
            else
            {
                PhotoDraweeViewShoppingFeedAttachment.setPhotoUri(Uri.parse(LocalImageUrl));

                TableRowShoppingAttachment.setVisibility(View.VISIBLE);
                PhotoDraweeViewShoppingFeedAttachment.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(LocalLinkText))
            {
                TextViewShoppingFeedLinkText.setVisibility(View.GONE);
                // Clearing the text as well keeps a recycled row from holding on to the previous
                // link.
                TextViewShoppingFeedLinkText.setText("");
            }
            else
            {
                // The same HTML-encoded text serves as both the anchor target and its label, so
                // characters such as &, < or quotes cannot break the generated markup; for example
                // a&b is written as a&amp;b and displayed as a&b.
                TextViewShoppingFeedLinkText.setText(Html.fromHtml("<a href=\"" + TextUtils.htmlEncode(LocalLinkText) + "\">" + TextUtils.htmlEncode(LocalLinkText) + "</a>"));
                TextViewShoppingFeedLinkText.setVisibility(View.VISIBLE);
            }

            // Status 1 selects the success icon; every other value, including 0 and negatives,
            // shows the warning icon.
            if (LocalShoppingData.getPaymentStatus() == 1)
            {
                DraweeShoppingFeedProfilePic.setImageURI(LocalUriSuccessIcon);
            }
            else
            {
                DraweeShoppingFeedProfilePic.setImageURI(LocalUriWarningIcon);
            }

        }
        catch(Exception e) {
            // If anything above throws, the exception message is written into the description view
            // and the row is still returned.
            TextViewShoppingFeedDescription.setText(e.getMessage());
        }

        return convertView;
    }
}
