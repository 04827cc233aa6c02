/*
 * Central constants for the app: notification channel and type codes, navigation link kinds,
 * activity request codes, package names of other apps, web pages and server endpoints. Every
 * endpoint is built from one private API base. Two helpers decide by scheme and host whether a URL
 * belongs to the portal. Nothing here holds state, and every member is static.
 */
package com.solrelor.app;

public class AppConfig
{
    public static final String APP_TAG = "SolreLor";

    public static final int APP_TYPE = 1;

    public static final String LANGUAGE_MALAY = "ms";

    // Notifications
    public static final String NOTIFICATION_CHANNEL_ID = "com.solrelor.app.notification";
    public static final String NOTIFICATION_NODE = "notifyme";

    /**
     * String forms of the data-type codes; they carry the same numbers as NOTIFICATION_TYPE_NORMAL
     * and NOTIFICATION_TYPE_SHOPPING below.
     */
    public static final String NOTIFYME_DATATYPE_APP_NOTIFICATION = "1";
    public static final String NOTIFYME_DATATYPE_APP_SHOPPING = "2";

    /**
     * Values of the "DataType" extra read by ActivityNotification: only NOTIFICATION_TYPE_SHOPPING
     * (2) makes it match records by shopping_id, while 1, 3 and 4 all match by notification_id.
     */
    public static final int NOTIFICATION_TYPE_NORMAL = 1;
    public static final int NOTIFICATION_TYPE_SHOPPING = 2;
    public static final int NOTIFICATION_TYPE_MERCHANT_SHOPPING = 3;
    public static final int NOTIFICATION_TYPE_MALL_SHOPPING = 4;

    // Navigation menu link types
    public static final int NAVIGATION_MENU_LINK_TYPE_INTERNAL = 1;
    public static final int NAVIGATION_MENU_LINK_TYPE_WEB = 2;
    public static final int NAVIGATION_MENU_LINK_TYPE_CUSTOMTAB = 3;

    // Request codes
    public static final int REQUEST_ACTIVITY_IMAGE_CAPTURE = 101;
    public static final int REQUEST_ACTIVITY_PICK_FILE = 1001;
    public static final int REQUEST_ACTIVITY_BARCODE_SCANNER_MERCHANT = 2001;
    public static final int REQUEST_ACTIVITY_BARCODE_SCANNER_PAYMENT = 2002;
    public static final int REQUEST_ACTIVITY_CLICK_SHARE = 3000;
    public static final int REQUEST_ACTIVITY_LINK_SHARE = 3001;

    // Packages
    public static final String GOOGLE_CHROME_PACKAGE_NAME = "com.android.chrome";
    public static final String GOOGLE_MAPS_PACKAGE_NAME = "com.google.android.apps.maps";
    public static final String YOUTUBE_PACKAGE_NAME = "com.google.android.youtube";
    public static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    public static final String WHATSAPP_BUSINESS_PACKAGE_NAME = "com.whatsapp.w4b";
    public static final String TELEGRAM_PACKAGE_NAME = "org.telegram.messenger";

    // Web pages
    public static final String URL_HOMEPAGE = "https://portal.example/app/index.php";
    public static final String URL_SYOKNYA_HOMEPAGE = "https://portal.example/app/dashboard.php";
    public static final String URL_REFERRAL = "https://portal.example/app/referral.php";
    public static final String URL_ACTIVATION = "https://portal.example/app/activation.php";
    public static final String URL_ANDROID_MOBILE_SOCIAL = "https://portal.example";
    public static final String GOOGLE_PLAY_APP_URL = "https://play.google.com/store/apps/details?id=com.solrelor.app";

    // Services
    private static final String URL_API = "https://portal.example/app/api/";

    /**
     * Each endpoint is a constant expression of URL_API and a literal, so Java folds it at compile
     * time and the classes that use it receive the finished string.
     */
    public static final String URL_APP_INFO = URL_API + "getAppInfo.php";
    public static final String URL_ACTIVATE_DEVICE = URL_API + "activateDevice.php";
    public static final String URL_ONE_SIGNAL_UPDATE_DEVICE = URL_API + "oneSignalUpdateDevice.php";
    public static final String URL_ONE_SIGNAL_UPDATE_SUBSCRIPTION = URL_API + "oneSignalUpdateSubscription.php";
    public static final String URL_NOTIFICATION_STATUS_UPDATE = URL_API + "notificationStatusUpdate.php";
    public static final String URL_FACEBOOK_UPDATE_KEYHASH = URL_API + "facebookUpdateKeyhash.php";
    public static final String URL_FACEBOOK_LOGIN = URL_API + "facebookLogin.php";
    public static final String URL_LOGIN = URL_API + "login.php";
    public static final String URL_PASSWORD_CHANGES = URL_API + "passwordChanges.php";
    public static final String URL_GET_JSON_NOTIFICATIONS = URL_API + "getNotifications.php";
    public static final String URL_GET_PROFILE_DATA_JSON = URL_API + "getProfileData.php";
    public static final String URL_SAVE_PROFILE_DATA_JSON = URL_API + "saveProfileData.php";
    public static final String URL_GET_MEMBER_DATA_JSON = URL_API + "getMemberData.php";
    public static final String URL_GET_MEMBER_WALLET_BALANCE = URL_API + "getMemberWalletBalance.php";
    public static final String URL_SHOPPING_PAYMENT = URL_API + "shoppingPayment.php";
    public static final String URL_SHOPPING_LIST = URL_API + "shoppingList.php";
    public static final String URL_ANYPAY_OPERATORS = URL_API + "anypayOperators.php";
    public static final String URL_ANYPAY_PAYMENT = URL_API + "anypayPayment.php";
    public static final String URL_IMPAY_SERVICES = URL_API + "impayServices.php";
    public static final String URL_REGISTER_MEMBER = URL_API + "registerMember.php";
    public static final String URL_ACTIVATE_CARD = URL_API + "activateCard.php";

    /**
     * query is appended unchanged, so it has to bring its own leading '?' and encoding; with json
     * the suffix begins with '&', so query should already hold a parameter. Example: query "?id=5"
     * with json true gives the API base plus "getMemberQRCodeInfo.php?id=5&format=json".
     */
    public static String GetMemberQRCodeInfo(String query, boolean json)
    {
        return URL_API + "getMemberQRCodeInfo.php" + query + (json ? "&format=json" : "");
    }

    // The portal's own hosts, whose pages stay in the main screen's WebView
    public static boolean IsPortalHost(String host)
    {
        return "portal.example".equals(host) || "portal-net.example".equals(host) || "shop.portal.example".equals(host);
    }

    // The portal's own pages: only they get the member's details and the device's location
    public static boolean IsPortalUrl(String url)
    {
        android.net.Uri uri = android.net.Uri.parse(url);
        return "https".equals(uri.getScheme()) && IsPortalHost(uri.getHost());
    }
}
