// Stand-in for SpaceNavigationView (not served here): only the members this app calls.
package com.luseen.spacenavigation;

public interface SpaceOnLongClickListener
{
    void onCentreButtonLongClick();

    void onItemLongClick(int itemIndex, String itemName);
}
