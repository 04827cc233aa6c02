/*
 * Shows a list of NotificationsList rows in a RecyclerView. Each row inflates
 * row_notifications_list and fills its title and created-date text views. The adapter keeps the
 * caller's list rather than copying it, so count and binding follow later changes, but the view
 * redraws only after a notify call reaches the adapter.
 */
package com.solrelor.app.service.notification;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrelor.app.R;

import java.util.List;

public class NotificationsListAdapter extends RecyclerView.Adapter<NotificationsListAdapter.MyViewHolder> {

    /**
     * Read on every count and bind, so it must not be null.
     */
    private List<NotificationsList> notifyList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView Title;
        public TextView CreatedDate;

        public MyViewHolder(View view) {
            super(view);
            Title = view.findViewById(R.id.NotificationTitle);
            CreatedDate = view.findViewById(R.id.NotificationCreatedDate);
        }
    }

    public NotificationsListAdapter(List<NotificationsList> notifyList) {
        this.notifyList = notifyList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_notifications_list, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // position always lies within 0 to size minus 1, since RecyclerView takes the range from
        // getItemCount.
        NotificationsList row = notifyList.get(position);
        holder.Title.setText(row.getTitle());
        holder.CreatedDate.setText(row.getCreatedDate());
    }

    @Override
    public int getItemCount() {
        return notifyList.size();
    }
}
