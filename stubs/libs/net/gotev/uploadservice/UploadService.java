// Stand-in for uploadservice 3.x (not served here): only the members this app calls.
package net.gotev.uploadservice;

public class UploadService
{
    public static String NAMESPACE;
}
