// Stand-in for SpaceNavigationView (not served here): only the members this app calls.
package com.luseen.spacenavigation;

public interface SpaceOnClickListener
{
    void onCentreButtonClick();

    void onItemClick(int itemIndex, String itemName);

    void onItemReselected(int itemIndex, String itemName);
}
