/*
 * Binds operator models to RecyclerView rows that show each operator's name and logo, with the
 * logo loaded through Fresco's SimpleDraweeView. A tap on a row goes to the listener set with
 * setOnItemClickListener, along with the row layout and the position given when the row was bound.
 * When an operator's clear-cache flag is set, binding first blanks the image and drops Fresco's
 * caches so the logo is fetched again.
 */
package com.solrelor.app.activity.anypay;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.solrelor.app.R;

import java.util.ArrayList;
import java.util.List;

public class OperatorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context ctx;
    private OnLoadMoreListener onLoadMoreListener;
    private OnItemClickListener mOnItemClickListener;

    /**
     * The constructor replaces this empty list with the caller's list and keeps that list itself.
     * Changes the caller makes to it show up after the usual RecyclerView notify calls.
     */
    private List<Operators> operatorsList = new ArrayList<>();

    public OperatorsAdapter(Context ctx, List<Operators> operatorsList) {
        this.operatorsList = operatorsList;
        this.ctx = ctx;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.onLoadMoreListener = mOnLoadMoreListener;
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView DraweeAnypayOperatorLogo;
        public TextView OperatorName;
        public View LayoutAnypayOperator;

        public MyViewHolder(View view) {
            super(view);
            DraweeAnypayOperatorLogo = view.findViewById(R.id.DraweeAnypayOperatorLogo);
            OperatorName = view.findViewById(R.id.TextViewAnypayOperatorName);
            LayoutAnypayOperator = view.findViewById(R.id.LayoutAnypayOperator);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_anypay_operators, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return operatorsList.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        Operators operators = operatorsList.get(position);

        // onCreateViewHolder always returns a MyViewHolder, so this check passes for every row.
        if (viewHolder instanceof MyViewHolder) {
            MyViewHolder holder = (MyViewHolder)viewHolder;
            holder.OperatorName.setText(operators.getOperatorName());

            Uri emptyUri = Uri.EMPTY;
            String imgurl = operators.getOperatorLogo();
            Uri logoUri = imgurl.contains("http") ? Uri.parse(imgurl) : Uri.parse(imgurl);

            // With the flag set, the view is first pointed at an empty URI, the logo's cache
            // entries are evicted and all of Fresco's caches are cleared, so the load below
            // fetches the logo again. This happens on every bind of that row, for example each
            // time it scrolls back into view.
            if ( operators.getClearCache() ) {
                holder.DraweeAnypayOperatorLogo.setImageURI(emptyUri.toString());
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                imagePipeline.evictFromCache(logoUri);
                imagePipeline.clearCaches();
            }
            // Loads the logo from the string exactly as given, whether or not the caches were
            // cleared above.
            holder.DraweeAnypayOperatorLogo.setImageURI(imgurl);

            // A new listener is attached on each bind. It reports the position passed to this
            // bind, and nothing happens until a listener has been set.
            holder.LayoutAnypayOperator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null)
                        mOnItemClickListener.onItemClick(v, position);
                }
            });
        }
    }

    /**
     * Receives the tapped row layout and the position it had when bound.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int position);
    }
}
