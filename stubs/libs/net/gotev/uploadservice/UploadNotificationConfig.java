// Stand-in for uploadservice 3.x (not served here): only the members this app calls.
package net.gotev.uploadservice;

/** Kept by the request; no notification is shown. */
public class UploadNotificationConfig
{
    private String title;

    public UploadNotificationConfig setTitleForAllStatuses(String title)
    {
        this.title = title;
        return this;
    }
}
