// Stand-in for the portal's pages and API on port 443 of the address the hosts file gives the .example hosts.
// Answers are computed from the data file and the request; every JSON answer is one line with HTTP 200.
package com.solrelor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class PortalServer
{
    private static final String STARTED = "portal.server.started";
    private static final String PAGE_SCRIPT = "<script>"
            + "function AppLog(s){document.getElementById('log').textContent+=s+'\\n';}"
            + "function OnAppStart(){AppLog('OnAppStart');}"
            + "function OnAppRestart(){AppLog('OnAppRestart');}"
            + "function OnAppResume(){AppLog('OnAppResume');}"
            + "function OnAppBackPressed(x){AppLog('OnAppBackPressed '+x);}"
            + "function OnPageFinished(){AppLog('OnPageFinished');}"
            + "function UpdateLocationResult(lat,lng){AppLog('UpdateLocationResult '+lat+','+lng);}"
            + "function OnReceiveOTP(text){AppLog('OnReceiveOTP '+text);}"
            + "function ShowProgress(show){AppLog('ShowProgress '+show);}"
            + "function ImageDataFromDevice(data,elementId){AppLog('ImageDataFromDevice '+elementId);"
            + "var e=document.getElementById(elementId);if(e){e.value=data;}}"
            + "</script>";
    private static final Pattern PART_NAME = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"");
    private static final Pattern PART_FILE = Pattern.compile("filename=\"([^\"]*)\"");

    private static JSONObject data;

    public static synchronized void start()
    {
        if (System.getProperty(STARTED) != null)
        {
            return;
        }
        try
        {
            String path = System.getProperty("portal.data", "stubs/server/portal-data.json");
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("portal.example"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.createContext("/", PortalServer::handle);
            server.start();
            System.setProperty(STARTED, "true");
        }
        catch (Exception e)
        {
            throw new IllegalStateException("PortalServer start failed: " + e, e);
        }
    }

    // The server's live state, for tests
    public static JSONObject data()
    {
        return data;
    }

    private static void handle(HttpExchange exchange)
    {
        String type = "application/json; charset=utf-8";
        byte[] answer;
        try
        {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (data)
            {
                Map<String, String> p = params(exchange, body);
                if (name.equals("paymentImage.php"))
                {
                    type = "image/png";
                    answer = paymentImage(p);
                }
                else
                {
                    JSONObject json = api(name, p);
                    if (json == null)
                    {
                        type = "text/html; charset=utf-8";
                        answer = page(name, exchange).getBytes(StandardCharsets.UTF_8);
                    }
                    else
                    {
                        answer = json.toString(1).getBytes(StandardCharsets.UTF_8);
                    }
                }
            }
        }
        catch (Exception e)
        {
            answer = ("{\"success\":false,\"description\":" + JSONObject.quote("Server error: " + e) + "}").getBytes(StandardCharsets.UTF_8);
        }
        try
        {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        }
        catch (Exception e)
        {
            exchange.close();
        }
    }

    // Query string plus the form-urlencoded or multipart body; a multipart file comes as FileParam, FileName, Base64Data.
    private static Map<String, String> params(HttpExchange exchange, byte[] body) throws Exception
    {
        Map<String, String> p = new HashMap<>();
        form(p, exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.startsWith("multipart/form-data"))
        {
            form(p, new String(body, StandardCharsets.UTF_8));
            return p;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary)))
        {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0)
            {
                continue;
            }
            String head = part.substring(0, split);
            byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = PART_NAME.matcher(head);
            Matcher file = PART_FILE.matcher(head);
            if (!name.find())
            {
                continue;
            }
            if (file.find())
            {
                p.put("FileParam", name.group(1));
                p.put("FileName", file.group(1));
                p.put("Base64Data", Base64.getEncoder().encodeToString(value));
            }
            else
            {
                p.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static void form(Map<String, String> p, String text) throws Exception
    {
        if (text == null || text.isEmpty())
        {
            return;
        }
        for (String pair : text.split("&"))
        {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            p.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    // Returns null for anything that is not an API, which is then served as a page.
    private static JSONObject api(String name, Map<String, String> p) throws Exception
    {
        JSONObject m;
        switch (name)
        {
            case "login.php":
                m = find("username", p.get("username"));
                if (m == null || !m.getString("password").equals(p.get("password")))
                {
                    return answer(false, "Invalid username or password.");
                }
                return answer(true, "Welcome back, " + m.getString("fullname") + ".").put("user", new JSONObject()
                        .put("id", m.getInt("id")).put("uname", m.getString("username")).put("email", m.getString("email")));
            case "facebookLogin.php":
                m = find("fbuserid", p.get("FacebookUserId"));
                return answer(true, m == null ? "This Facebook account is not registered." : "Welcome back, " + m.getString("fullname") + ".")
                        .put("UserId", m == null ? 0 : m.getInt("id")).put("Username", m == null ? "" : m.getString("username"));
            case "getAppInfo.php":
                return answer(true, "Latest version code " + data.getJSONObject("app").getInt("versionCode") + ", installed " + p.get("AppVersion") + ".")
                        .put("versionCode", data.getJSONObject("app").getInt("versionCode"));
            case "getplaystoreversion.php":
                return answer(true, "Store version.").put("AppVersion", data.getJSONObject("app").getString("storeVersion"));
            case "activateDevice.php":
            case "oneSignalUpdateDevice.php":
            case "oneSignalUpdateSubscription.php":
            case "updateDeviceSubscription.php":
            case "updateDeviceInfo.php":
            case "facebookUpdateKeyhash.php":
            case "upload.php":
                m = find("id", p.get("UserId"));
                if (m == null)
                {
                    return answer(false, "Unknown member " + p.get("UserId") + ".");
                }
                list(name.equals("upload.php") ? "uploads" : "telemetry", m).put(new JSONObject(p).put("Endpoint", name));
                return answer(true, name.equals("upload.php") ? "File " + p.get("FileParam") + " uploaded." : "Recorded for " + m.getString("username") + ".");
            case "getNavigationMenus.php":
                return navigationMenus(find("id", p.get("UserId")));
            case "getNavMenus.php":
                return navMenus(p);
            case "notificationStatusUpdate.php":
                JSONArray notifications = list("notifications", find("id", p.get("UserId")));
                for (int i = 0; i < notifications.length(); i++)
                {
                    if (notifications.getJSONObject(i).getString("database_key").equals(p.get("NodeKey")))
                    {
                        notifications.getJSONObject(i).put("read", true).put("updates", notifications.getJSONObject(i).optInt("updates") + 1);
                        return answer(true, "Notification " + p.get("NodeKey") + " marked as read.");
                    }
                }
                return answer(false, "Notification " + p.get("NodeKey") + " not found.");
            case "passwordChanges.php":
                m = find("id", p.get("UserId"));
                boolean changed = m == null || !m.getString("password").equals(p.get("Password"));
                return answer(true, changed ? "Password has changed." : "Password is unchanged.").put("HasChanged", changed);
            case "otpsubmitverificationdata.php":
                m = auth(p);
                if (m == null)
                {
                    return answer(false, "Invalid user or password.");
                }
                m.put("verified_phone", p.get("PhoneNumber"));
                return answer(true, "Phone number " + p.get("PhoneNumber") + " verified.");
            case "getNotifications.php":
                m = find("id", p.get("UserId"));
                if (m == null)
                {
                    return answer(false, "Unknown member " + p.get("UserId") + ".");
                }
                return answer(true, list("notifications", m).length() + " notifications.").put("Results", list("notifications", m));
            case "getProfileData.php":
                return collections(find("username", p.get("username")));
            case "saveProfileData.php":
                m = find("username", p.get("username"));
                if (m == null)
                {
                    return answer(false, "Unknown member " + p.get("username") + ".");
                }
                m.put("fullname", p.get("fullname")).put("email", p.get("email")).put("ic", p.get("identity")).put("handphone", p.get("mobilephone"));
                if (p.containsKey("profileData"))
                {
                    m.put("picture", p.get("profileData"));
                }
                return answer(true, "Profile has been updated.");
            case "getMemberData.php":
                return collections(find("id", p.get("NewAuthUserId")));
            case "getMemberQRCodeInfo.php":
                m = find("id", p.get("BarcodeValue"));
                if (m == null)
                {
                    return answer(false, "Merchant " + p.get("BarcodeValue") + " not found.");
                }
                // The app shows merchant_name: a member who is no merchant is shown by full name
                JSONObject info = collections(m);
                info.getJSONObject("collections").put("merchant_name", m.optString("merchant_name", m.getString("fullname")));
                return info;
            case "getMemberWalletBalance.php":
                return walletBalance(find("id", p.get("UserId")), p);
            case "shoppingPayment.php":
                return payment(p);
            case "shoppingList.php":
                m = find("id", p.get("UserId"));
                if (m == null)
                {
                    return answer(false, "Unknown member " + p.get("UserId") + ".");
                }
                JSONArray results = new JSONArray();
                for (int i = 0; i < data.getJSONArray("payments").length(); i++)
                {
                    JSONObject row = data.getJSONArray("payments").getJSONObject(i);
                    if (row.getInt("UserId") == m.getInt("id"))
                    {
                        results.put(new JSONObject(row.toString()));
                        results.getJSONObject(results.length() - 1).remove("ImageCapture");
                    }
                }
                return answer(true, results.length() + " payments.").put("Results", results);
            case "impayServices.php":
                if (find("id", p.get("UserId")) == null || !"services".equals(p.get("RequestCode")))
                {
                    return answer(false, "Unknown member or request code.");
                }
                return answer(true, "Services.").put("Results", data.getJSONArray("impay"));
            case "anypayOperators.php":
                return anypayOperators(auth(p));
            case "anypayPayment.php":
                return anypayPayment(p);
            case "logfbuser.php":
                m = find("id", p.get("uid"));
                if (m == null)
                {
                    return answer(false, "Unknown member " + p.get("uid") + ".");
                }
                m.put("fbuserid", p.get("fbuserid"));
                return answer(true, "Facebook user " + p.get("fbuserid") + " linked to " + m.getString("username") + ".");
            case "fbshareclickprocess.php":
                return shareClick(p);
            case "fbsharelinkupdate.php":
                m = find("id", p.get("uid"));
                if (m == null)
                {
                    return answer(false, "Unknown member " + p.get("uid") + ".");
                }
                list("fbLinkShares", m).put(new JSONObject(p));
                return answer(true, "Share " + p.get("clickid") + " recorded.");
            case "registerMember.php":
                return register(p);
            case "activateCard.php":
                return activateCard(p);
            default:
                return null;
        }
    }

    private static JSONObject answer(boolean success, String description) throws Exception
    {
        return new JSONObject().put("success", success).put("description", description);
    }

    // The member whose field equals the value (ids compare as text).
    private static JSONObject find(String field, String value) throws Exception
    {
        JSONArray members = data.getJSONArray("members");
        for (int i = 0; i < members.length(); i++)
        {
            if (members.getJSONObject(i).optString(field).equals(value))
            {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject auth(Map<String, String> p) throws Exception
    {
        JSONObject m = find("id", p.get("UserId"));
        return m != null && m.getString("password").equals(p.get("Password")) ? m : null;
    }

    // The member's list under data[key][id], created when missing; an empty list for no member.
    private static JSONArray list(String key, JSONObject m) throws Exception
    {
        if (m == null)
        {
            return new JSONArray();
        }
        if (!data.has(key))
        {
            data.put(key, new JSONObject());
        }
        JSONObject lists = data.getJSONObject(key);
        String id = m.optString("id");
        if (!lists.has(id))
        {
            lists.put(id, new JSONArray());
        }
        return lists.getJSONArray(id);
    }

    private static JSONObject collections(JSONObject m) throws Exception
    {
        if (m == null)
        {
            return answer(false, "Member not found.");
        }
        return answer(true, "Member " + m.getString("username") + ".").put("collections", new JSONObject()
                .put("id", m.getInt("id")).put("uname", m.getString("username")).put("fullname", m.getString("fullname"))
                .put("email", m.getString("email")).put("phone", m.getString("phone")).put("handphone", m.getString("handphone"))
                .put("ic", m.getString("ic")).put("upline_username", m.getString("upline")).put("country_code", m.getString("country_code"))
                .put("merchant_name", m.optString("merchant_name")).put("merchant_logo", m.optString("merchant_logo")));
    }

    private static JSONObject navigationMenus(JSONObject m) throws Exception
    {
        JSONArray results = new JSONArray();
        for (int i = 0; i < data.getJSONArray("navigationMenus").length(); i++)
        {
            JSONObject item = new JSONObject(data.getJSONArray("navigationMenus").getJSONObject(i).toString());
            item.put("Visible", item.getBoolean("Visible") && (m != null || !item.getBoolean("Auth")));
            item.remove("Auth");
            results.put(item);
        }
        return answer(true, results.length() + " menus.").put("results", results);
    }

    private static JSONObject navMenus(Map<String, String> p) throws Exception
    {
        JSONArray results = new JSONArray(data.getJSONArray("navMenus").toString());
        for (int i = 0; i < results.length(); i++)
        {
            JSONArray items = results.getJSONObject(i).getJSONArray("Items");
            for (int j = 0; j < items.length(); j++)
            {
                JSONObject item = items.getJSONObject(j);
                if (p.containsKey(item.getString("ResTitle")))
                {
                    item.put("Title", p.get(item.getString("ResTitle")));
                }
            }
        }
        return answer(true, results.length() + " menu groups.").put("results", results);
    }

    private static double balance(JSONObject m, String currency, String method) throws Exception
    {
        JSONObject wallets = data.getJSONObject("wallets").optJSONObject(m.optString("id"));
        return wallets == null || wallets.optJSONObject(currency) == null ? 0 : wallets.getJSONObject(currency).optDouble(method, 0);
    }

    private static void credit(JSONObject m, String currency, String method, double amount) throws Exception
    {
        JSONObject wallets = data.getJSONObject("wallets");
        if (!wallets.has(m.optString("id")))
        {
            wallets.put(m.optString("id"), new JSONObject());
        }
        if (!wallets.getJSONObject(m.optString("id")).has(currency))
        {
            wallets.getJSONObject(m.optString("id")).put(currency, new JSONObject());
        }
        wallets.getJSONObject(m.optString("id")).getJSONObject(currency).put(method, Math.round((balance(m, currency, method) + amount) * 100) / 100.0);
    }

    private static String methodName(String code) throws Exception
    {
        JSONArray methods = data.getJSONArray("paymentMethods");
        for (int i = 0; i < methods.length(); i++)
        {
            if (methods.getJSONObject(i).getString("Code").equals(code))
            {
                return methods.getJSONObject(i).getString("Name");
            }
        }
        return "wallet " + code;
    }

    private static String money(String currency, double amount)
    {
        return currency + " " + String.format(Locale.US, "%.2f", amount);
    }

    private static JSONObject walletBalance(JSONObject m, Map<String, String> p) throws Exception
    {
        if (m == null)
        {
            return answer(false, "Unknown member " + p.get("UserId") + ".");
        }
        JSONArray methods = new JSONArray();
        for (int i = 0; i < data.getJSONArray("paymentMethods").length(); i++)
        {
            JSONObject method = data.getJSONArray("paymentMethods").getJSONObject(i);
            if (!method.optBoolean("cash") || "1".equals(p.get("ShowCashMode")))
            {
                methods.put(new JSONObject().put("Code", method.getString("Code")).put("Name", method.getString("Name")));
            }
        }
        JSONArray mine = new JSONArray();
        JSONObject balances = new JSONObject();
        JSONObject wallets = data.getJSONObject("wallets").optJSONObject(m.optString("id"));
        for (int i = 0; i < data.getJSONArray("currencies").length(); i++)
        {
            JSONObject currency = data.getJSONArray("currencies").getJSONObject(i);
            String code = currency.getString("Code");
            if (wallets != null && wallets.has(code))
            {
                mine.put(currency);
            }
            balances.put(code, new JSONObject());
            for (int j = 0; j < methods.length(); j++)
            {
                balances.getJSONObject(code).put(methods.getJSONObject(j).getString("Code"), balance(m, code, methods.getJSONObject(j).getString("Code")));
            }
        }
        return answer(true, "Wallets of " + m.getString("username") + ".").put("MyCurrencies", mine).put("AllCurrencies", data.getJSONArray("currencies"))
                .put("PaymentMethods", methods).put("WalletBalance", balances)
                .put("DefaultCurrency", data.getString("defaultCurrency")).put("DefaultMethod", data.getString("defaultMethod"));
    }

    private static JSONObject payment(Map<String, String> p) throws Exception
    {
        JSONObject payer = find("id", p.get("UserId"));
        JSONObject merchant = find("id", p.get("MerchantId"));
        String currency = p.get("CurrencyCode");
        String method = p.get("PaymentMode");
        double amount = Double.parseDouble(p.get("TotalPayment"));
        if (payer == null)
        {
            return answer(false, "Unknown member " + p.get("UserId") + ".");
        }
        if (merchant == null)
        {
            return answer(false, "Merchant " + p.get("MerchantId") + " not found.");
        }
        if (amount <= 0)
        {
            return answer(false, "Invalid payment amount.");
        }
        if (balance(payer, currency, method) < amount)
        {
            return answer(false, "Insufficient balance in " + methodName(method) + " (" + money(currency, balance(payer, currency, method)) + ").");
        }
        credit(payer, currency, method, -amount);
        credit(merchant, currency, method, amount);
        JSONArray payments = data.getJSONArray("payments");
        int id = payments.length() == 0 ? 1 : payments.getJSONObject(payments.length() - 1).getInt("ShoppingId") + 1;
        Date now = new Date();
        JSONObject row = new JSONObject().put("ShoppingId", id).put("UserId", payer.getInt("id")).put("MerchantId", merchant.getInt("id"))
                .put("CurrencyCode", currency).put("TotalPaid", amount).put("PaymentMode", Integer.parseInt(method)).put("PaymentStatus", 1)
                .put("MerchantName", merchant.optString("merchant_name", merchant.getString("fullname"))).put("PaymentDate", date("yyyy-MM-dd HH:mm:ss", now))
                .put("PaymentTimestamp", Long.toString(now.getTime() / 1000)).put("PaymentDateDesc", date("d MMM yyyy, h:mm a", now))
                .put("PaymentModeDesc", methodName(method)).put("TotalPaidDesc", money(currency, amount))
                .put("BillNumber", p.containsKey("BillNumber") ? p.get("BillNumber") : "").put("Description", p.containsKey("Description") ? p.get("Description") : "")
                .put("ApprovalDescription", "Approved").put("ChildKey", "shop" + id)
                .put("ImageUrl", p.containsKey("ImageCapture") ? "https://portal.example/app/api/paymentImage.php?ShoppingId=" + id : "")
                .put("LinkText", "").put("ApprovalImageUrl", "").put("IsMobileReload", "1".equals(p.get("IsMobileReload")) ? 1 : 0)
                .put("Latitude", p.get("Latitude")).put("Longitude", p.get("Longitude")).put("ImageCapture", p.get("ImageCapture"));
        payments.put(row);
        return answer(true, "Paid " + money(currency, amount) + " to " + merchant.optString("merchant_name", merchant.getString("fullname")) + ".").put("MemberShoppingId", id);
    }

    private static String date(String pattern, Date date)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static byte[] paymentImage(Map<String, String> p) throws Exception
    {
        JSONArray payments = data.getJSONArray("payments");
        for (int i = 0; i < payments.length(); i++)
        {
            if (payments.getJSONObject(i).optString("ShoppingId").equals(p.get("ShoppingId")) && payments.getJSONObject(i).has("ImageCapture"))
            {
                return Base64.getMimeDecoder().decode(payments.getJSONObject(i).getString("ImageCapture"));
            }
        }
        return new byte[0];
    }

    private static JSONObject anypayOperators(JSONObject m) throws Exception
    {
        if (m == null)
        {
            return answer(false, "Invalid user or password.");
        }
        JSONArray buttons = new JSONArray();
        JSONObject wallets = data.getJSONObject("wallets").has(m.optString("id")) ? data.getJSONObject("wallets").getJSONObject(m.optString("id")) : new JSONObject();
        for (Iterator<String> currencies = wallets.keys(); currencies.hasNext(); )
        {
            String currency = currencies.next();
            for (int i = 0; i < data.getJSONArray("paymentMethods").length(); i++)
            {
                JSONObject method = data.getJSONArray("paymentMethods").getJSONObject(i);
                if (!method.optBoolean("cash") && wallets.getJSONObject(currency).has(method.getString("Code")))
                {
                    buttons.put(new JSONObject().put("Code", currency + "-" + method.getString("Code")).put("Currency", currency)
                            .put("Name", method.getString("Name")).put("Balance", balance(m, currency, method.getString("Code"))));
                }
            }
        }
        JSONArray results = new JSONArray(data.getJSONArray("anypay").toString());
        for (int i = 0; i < results.length(); i++)
        {
            JSONArray operators = results.getJSONObject(i).getJSONArray("Operators");
            for (int j = 0; j < operators.length(); j++)
            {
                operators.getJSONObject(j).put("Category", results.getJSONObject(i).getInt("CategoryId"));
            }
        }
        return answer(true, results.length() + " categories.").put("ButtonWallets", buttons).put("Results", results);
    }

    private static JSONObject anypayPayment(Map<String, String> p) throws Exception
    {
        JSONObject m = auth(p);
        if (m == null)
        {
            return answer(false, "Invalid user or password.");
        }
        JSONObject operator = null;
        for (int i = 0; i < data.getJSONArray("anypay").length(); i++)
        {
            JSONArray operators = data.getJSONArray("anypay").getJSONObject(i).getJSONArray("Operators");
            for (int j = 0; j < operators.length(); j++)
            {
                if (operators.getJSONObject(j).getString("Code").equals(p.get("OperatorCode")))
                {
                    operator = operators.getJSONObject(j);
                }
            }
        }
        String wallet = p.containsKey("WalletCode") ? p.get("WalletCode") : "";
        String currency = wallet.contains("-") ? wallet.substring(0, wallet.indexOf('-')) : "";
        String method = wallet.substring(wallet.indexOf('-') + 1);
        double amount = Double.parseDouble(p.get("PaymentValue"));
        if (operator == null)
        {
            return answer(false, "Operator " + p.get("OperatorCode") + " not found.");
        }
        if (amount <= 0)
        {
            return answer(false, "Invalid payment value.");
        }
        if (operator.getInt("ReferenceRequired") == 1 && (!p.containsKey("ReferenceNumber") || p.get("ReferenceNumber").isEmpty()))
        {
            return answer(false, "Reference number is required.");
        }
        if (balance(m, currency, method) < amount)
        {
            return answer(false, "Insufficient balance in " + methodName(method) + " (" + money(currency, balance(m, currency, method)) + ").");
        }
        credit(m, currency, method, -amount);
        list("anypayPayments", m).put(new JSONObject(p).put("Timestamp", System.currentTimeMillis() / 1000));
        return answer(true, "Paid " + money(currency, amount) + " to " + operator.getString("Name") + " for " + p.get("ReferenceNumber") + ".");
    }

    private static JSONObject shareClick(Map<String, String> p) throws Exception
    {
        JSONObject m = find("id", p.get("uid"));
        if (m == null)
        {
            return answer(false, "Unknown member " + p.get("uid") + ".");
        }
        if (!data.has("fbClicks"))
        {
            data.put("fbClicks", new JSONObject());
        }
        if (!p.containsKey("clickid") || p.get("clickid").isEmpty() || data.getJSONObject("fbClicks").has(p.get("clickid")))
        {
            return answer(false, "Click " + p.get("clickid") + " is invalid or already credited.");
        }
        JSONObject share = data.getJSONObject("fbShare");
        data.getJSONObject("fbClicks").put(p.get("clickid"), new JSONObject(p));
        credit(m, share.getString("currency"), share.getString("method"), share.getDouble("credit"));
        return answer(true, "Credited " + money(share.getString("currency"), share.getDouble("credit")) + " for click " + p.get("clickid") + ".");
    }

    private static JSONObject register(Map<String, String> p) throws Exception
    {
        String username = p.containsKey("username") ? p.get("username").trim() : "";
        String introducer = p.containsKey("introducer") ? p.get("introducer").trim() : "";
        if (username.isEmpty() || !p.containsKey("password") || p.get("password").isEmpty())
        {
            return answer(false, "Username and password are required.");
        }
        if (find("username", username) != null)
        {
            return answer(false, "Username " + username + " is already taken.");
        }
        if (!introducer.isEmpty() && find("username", introducer) == null)
        {
            return answer(false, "Introducer " + introducer + " not found.");
        }
        JSONArray members = data.getJSONArray("members");
        int id = 0;
        for (int i = 0; i < members.length(); i++)
        {
            id = Math.max(id, members.getJSONObject(i).getInt("id"));
        }
        id++;
        members.put(new JSONObject().put("id", id).put("username", username).put("password", p.get("password"))
                .put("email", p.containsKey("email") ? p.get("email") : "").put("fullname", p.containsKey("fullname") ? p.get("fullname") : "")
                .put("phone", "").put("handphone", p.containsKey("phone") ? p.get("phone") : "")
                .put("ic", "").put("upline", introducer).put("country_code", p.containsKey("country_code") ? p.get("country_code") : ""));
        return answer(true, "Member " + username + " has been registered.").put("NewAuthUserId", id);
    }

    private static JSONObject activateCard(Map<String, String> p) throws Exception
    {
        JSONObject m = auth(p);
        if (m == null)
        {
            return answer(false, "Invalid user or password.");
        }
        JSONArray cards = data.getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++)
        {
            JSONObject card = cards.getJSONObject(i);
            if (card.getString("number").equals(p.get("CardNumber")))
            {
                if (card.getBoolean("active"))
                {
                    return answer(false, "Card " + p.get("CardNumber") + " is already active.");
                }
                card.put("active", true).put("member", m.getInt("id"));
                return answer(true, "Card " + p.get("CardNumber") + " has been activated.");
            }
        }
        return answer(false, "Card " + p.get("CardNumber") + " not found.");
    }

    // A small HTML page titled by the file name, greeting the member named by the app's smartcv headers.
    private static String page(String name, HttpExchange exchange) throws Exception
    {
        JSONObject m = find("id", exchange.getRequestHeaders().getFirst("smartcvuser"));
        String title = name.isEmpty() ? "index" : name.replace(".php", "");
        String greeting = name.equals("logoutfromapp.php") ? "You have signed out."
                : m != null && m.getString("password").equals(exchange.getRequestHeaders().getFirst("smartcvpassword"))
                ? "Hello, " + m.getString("fullname") + "." : "Hello, guest.";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>" + PAGE_SCRIPT + "</head><body><h1>" + title
                + "</h1><p id=\"greeting\">" + greeting.replace("<", "&lt;") + "</p><pre id=\"log\"></pre></body></html>";
    }
}
