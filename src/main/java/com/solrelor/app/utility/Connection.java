package com.solrelor.app.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class Connection
{
    public static boolean IsOnline(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    // POSTs the parameters form-urlencoded; returns the answer, or the error
    public static String SendPost(String url, JSONObject params)
    {
        try
        {
            StringBuilder body = new StringBuilder();
            Iterator<String> keys = params.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append("=")
                    .append(URLEncoder.encode(params.get(key).toString(), "UTF-8"));
            }
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();

            int responseCode = conn.getResponseCode();
            if (responseCode != HttpsURLConnection.HTTP_OK)
            {
                return "Response Error: " + responseCode;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder answer = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null)
            {
                answer.append(line);
            }
            in.close();
            return answer.toString();
        }
        catch (Exception e)
        {
            return "Exception: " + e.getMessage();
        }
    }
}
