/*
 * Binds a list of operator categories to RecyclerView rows that show only the category name. Each
 * row view created is also added to a list, so callers can fetch row views in creation order
 * through getItemView.
 */
package com.solrelor.app.activity.anypay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrelor.app.R;

import java.util.ArrayList;
import java.util.List;

public class OperatorCategoriesAdapter extends RecyclerView.Adapter<OperatorCategoriesAdapter.MyViewHolder> {

    private static final String DEBUG_TAG = "AnypayCatTesto";

    private List<OperatorCategories> operatorCategoryList;
    /**
     * Grows by one on every onCreateViewHolder call and is never cleared. getItemView reads it by
     * index in creation order.
     */
    private List<View> viewHolders = new ArrayList<View>();

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView CategoryName;

        public MyViewHolder(View view) {
            super(view);
            // The holder is stored as the view's tag, so code that has only a row view, such as
            // one from getItemView, can reach its holder.
            view.setTag(this);
            CategoryName = view.findViewById(R.id.TextViewAnypayCategory);
        }
    }

    public OperatorCategoriesAdapter(List<OperatorCategories> operatorCategoryList) {
        this.operatorCategoryList = operatorCategoryList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_anypay_operator_categories, parent, false);
        viewHolders.add(view);
        return new MyViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return operatorCategoryList.size();
    }

    /**
     * Returns null for any key at or past the number of views created; for example, with 4 views
     * created, key 4 gives null.
     */
    public View getItemView(int key) {
        if ( key >= viewHolders.size() )
            return null;
        return viewHolders.get(key);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The row count and each row's name come from the list given to the constructor, which the
        // adapter reads directly.
        OperatorCategories operatorCategory = operatorCategoryList.get(position);
        holder.CategoryName.setText(operatorCategory.getCategoryName());
    }
}
