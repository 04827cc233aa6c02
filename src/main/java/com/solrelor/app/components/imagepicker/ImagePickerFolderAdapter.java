package com.solrelor.app.components.imagepicker;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Keeps the caller's list itself. Each row is a TextView with the folder name.
 */
public class ImagePickerFolderAdapter extends RecyclerView.Adapter<ImagePickerFolderAdapter.MyViewHolder>
{
    private List<ImagePickerModel> folderList;

    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        public TextView FolderName;

        public MyViewHolder(TextView view)
        {
            super(view);
            FolderName = view;
        }
    }

    public ImagePickerFolderAdapter(List<ImagePickerModel> folderList)
    {
        this.folderList = folderList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        TextView textView = new TextView(parent.getContext());
        int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new MyViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position)
    {
        holder.FolderName.setText(folderList.get(position).getFolderName());
    }

    @Override
    public int getItemCount()
    {
        return folderList.size();
    }
}
