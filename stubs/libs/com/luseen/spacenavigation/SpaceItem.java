// Stand-in for SpaceNavigationView (not served here): only the members this app calls.
package com.luseen.spacenavigation;

public class SpaceItem
{
    private final String itemName;
    private final int itemIcon;

    public SpaceItem(String itemName, int itemIcon)
    {
        this.itemName = itemName;
        this.itemIcon = itemIcon;
    }

    public String getItemName()
    {
        return itemName;
    }

    public int getItemIcon()
    {
        return itemIcon;
    }
}
