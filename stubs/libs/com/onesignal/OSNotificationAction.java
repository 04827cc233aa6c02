// Stand-in for OneSignal 3.x (not served here): only the members this app calls.
package com.onesignal;

public class OSNotificationAction
{
    public enum ActionType
    {
        Opened, ActionTaken
    }

    public ActionType type;
    public String actionID;

    OSNotificationAction(ActionType type, String actionID)
    {
        this.type = type;
        this.actionID = actionID;
    }
}
