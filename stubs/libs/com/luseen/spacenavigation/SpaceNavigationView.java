// Stand-in for SpaceNavigationView (not served here): only the members this app calls.
package com.luseen.spacenavigation;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of one ImageView per item with the centre button in the middle. The first item starts
 * selected; clicking the selected item again reports a reselection. Clicking the centre button
 * deselects the items when it is selectable.
 */
public class SpaceNavigationView extends LinearLayout
{
    private final List<SpaceItem> spaceItems = new ArrayList<>();
    private final List<ImageView> itemViews = new ArrayList<>();
    private final ImageView centreButton;
    private SpaceOnClickListener spaceOnClickListener;
    private SpaceOnLongClickListener spaceOnLongClickListener;
    private boolean centreButtonSelectable;
    private int currentSelectedItem = 0;

    public SpaceNavigationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        centreButton = new ImageView(context);
        centreButton.setOnClickListener(v ->
        {
            if (centreButtonSelectable) select(-1);
            if (spaceOnClickListener != null) spaceOnClickListener.onCentreButtonClick();
        });
        centreButton.setOnLongClickListener(v ->
        {
            if (spaceOnLongClickListener != null) spaceOnLongClickListener.onCentreButtonLongClick();
            return true;
        });
        addView(centreButton, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    /** Nothing is restored: the selection starts at the first item. */
    public void initWithSaveInstanceState(Bundle savedInstanceState)
    {
    }

    public void addSpaceItem(SpaceItem spaceItem)
    {
        final int index = spaceItems.size();
        spaceItems.add(spaceItem);
        ImageView itemView = new ImageView(getContext());
        // Only the icon is shown and the item name is never displayed. The library shows the name
        // as a label with the icon unless it is set to show icons only.
        itemView.setImageResource(spaceItem.getItemIcon());
        itemView.setOnClickListener(v -> changeCurrentItem(index));
        itemView.setOnLongClickListener(v ->
        {
            if (spaceOnLongClickListener != null) spaceOnLongClickListener.onItemLongClick(index, spaceItem.getItemName());
            return true;
        });
        itemViews.add(itemView);
        addView(itemView, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        removeView(centreButton);
        addView(centreButton, spaceItems.size() / 2);
        select(currentSelectedItem);
    }

    public void setCentreButtonIcon(int centreButtonIcon)
    {
        centreButton.setImageResource(centreButtonIcon);
    }

    public void setCentreButtonColor(int centreButtonColor)
    {
        centreButton.setBackgroundColor(centreButtonColor);
    }

    /**
     * Ignored in this stub, whereas the library applies this colour to the centre button's ripple.
     */
    public void setCentreButtonRippleColor(int centreButtonRippleColor)
    {
    }

    public void setCentreButtonSelectable(boolean isSelectable)
    {
        centreButtonSelectable = isSelectable;
    }

    /**
     * Ignored because this stub draws no badges, while the library can show badge counts on items.
     */
    public void shouldShowFullBadgeText(boolean shouldShowBadgeWithNinePlus)
    {
    }

    public void setSpaceOnClickListener(SpaceOnClickListener spaceOnClickListener)
    {
        this.spaceOnClickListener = spaceOnClickListener;
    }

    public void setSpaceOnLongClickListener(SpaceOnLongClickListener spaceOnLongClickListener)
    {
        this.spaceOnLongClickListener = spaceOnLongClickListener;
    }

    /** Same as clicking item index: onItemReselected if it is already selected, else onItemClick. */
    public void changeCurrentItem(int indexToChange)
    {
        boolean reselected = indexToChange == currentSelectedItem;
        select(indexToChange);
        if (spaceOnClickListener == null) return;
        if (reselected) spaceOnClickListener.onItemReselected(indexToChange, spaceItems.get(indexToChange).getItemName());
        else spaceOnClickListener.onItemClick(indexToChange, spaceItems.get(indexToChange).getItemName());
    }

    private void select(int index)
    {
        currentSelectedItem = index;
        for (int i = 0; i < itemViews.size(); i++)
        {
            itemViews.get(i).setSelected(i == index);
        }
        centreButton.setSelected(index == -1);
    }
}
