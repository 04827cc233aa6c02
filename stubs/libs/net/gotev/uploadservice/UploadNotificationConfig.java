// Stand-in for uploadservice 3.x (not served here): only the members this app calls.
package net.gotev.uploadservice;

/** No notification is shown. */
public class UploadNotificationConfig
{
    public UploadNotificationConfig setTitleForAllStatuses(String title)
    {
        return this;
    }
}
