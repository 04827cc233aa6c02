package com.solrelor.app.components.imagepicker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Grid adapter: one square image per item.
 */
public class ImagePickerItemAdapter extends BaseAdapter
{
    private Context mContext;
    private List<ImagePickerModel> itemList;

    public ImagePickerItemAdapter(Context context, List<ImagePickerModel> itemList)
    {
        this.mContext = context;
        this.itemList = itemList;
    }

    @Override
    public int getCount()
    {
        return itemList.size();
    }

    @Override
    public ImagePickerModel getItem(int position)
    {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null)
        {
            int size = (int) (100 * mContext.getResources().getDisplayMetrics().density);
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        }
        Picasso.get().load(new File(getItem(position).getAbsolutePath())).fit().centerCrop().into(imageView);
        return imageView;
    }
}
