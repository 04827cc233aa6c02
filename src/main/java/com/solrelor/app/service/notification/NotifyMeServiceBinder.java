/*
 * Listens to one user's node in the Firebase Realtime Database and passes changes to a Handler as
 * Message objects. Callers set the context and handler first, then call InitFirebase. It builds a
 * ChildEventListener, checks that the session is logged in and that Firebase is initialised, and
 * attaches the listener at NOTIFICATION_NODE/<mobile>/data. Added and changed children are walked
 * one level deeper, and each unread record becomes a message with its key, type and ids. Removals,
 * moves and cancellation send only a key or a code, and RemoveUpdates detaches the stored
 * listener.
 */
package com.solrelor.app.service.notification;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.solrelor.app.AppConfig;
import com.solrelor.app.components.SessionManager;

import java.util.List;

public class NotifyMeServiceBinder extends Binder {
    private final static String DEBUG_TAG = AppConfig.APP_TAG + "NotiMeBind";
    private Context context = null;
    /**
     * Receives every message this class sends. It must be set before events arrive, because each
     * listener callback calls sendMessage on it with no null check.
     */
    private Handler mProgressUpdateHandler = null;

    /**
     * The what codes on outgoing messages. ADDED and CHANGED carry one bundle per unread record,
     * REMOVED and MOVED carry only a child key, and CANCELLED carries no data.
     */
    public static final int MESSAGE_DATABASE_ADDED = 1000;
    public static final int MESSAGE_DATABASE_CHANGED = 1001;
    public static final int MESSAGE_DATABASE_REMOVED = 1002;
    public static final int MESSAGE_DATABASE_MOVED = 1003;
    public static final int MESSAGE_DATABASE_CANCELLED = 1004;

    /**
     * Kept across InitFirebase calls, so persistence is set up only on the first successful call
     * and the root reference is reused.
     */
    private FirebaseDatabase mFirebaseDatabase = null;
    private DatabaseReference mDatabaseReference = null;
    /**
     * Set only when the listener is attached; RemoveFirebaseListener needs both it and the
     * listener to detach.
     */
    private DatabaseReference mNotifyMeDatabaseReference = null;
    private ChildEventListener mNotifyMeEventListener = null;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Handler getProgressUpdateHandler() {
        return mProgressUpdateHandler;
    }

    public void setProgressUpdateHandler(Handler progressUpdateHandler) {
        mProgressUpdateHandler = progressUpdateHandler;
    }

    public void RemoveUpdates() {
        RemoveFirebaseListener();
    }

    private void RemoveFirebaseListener() {
        // Both are non-null only after InitFirebase has reached the attach step; before that,
        // nothing happens.
        if (mNotifyMeDatabaseReference != null && mNotifyMeEventListener != null) {
            Log.d(DEBUG_TAG, "NotifyMeServiceBinder --> RemoveFirebaseListener");
            mNotifyMeDatabaseReference.removeEventListener(mNotifyMeEventListener);
        }
    }

    /**
     * Builds a new listener and then attaches it only for a logged-in session with an existing
     * FirebaseApp. The context must already be set, because SessionManager and getApps use it.
     * registerMobileNo becomes one path segment, for example "123" gives
     * NOTIFICATION_NODE/123/data.
     */
    public void InitFirebase(String registerMobileNo) {
        mNotifyMeEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Log.d(DEBUG_TAG, "NotifyMeServiceBinder --> onChildAdded");
                try {
                    // Each added child is a group, and its own children are the records, so
                    // HandleData sees grandchildren of the data node. The try wraps the whole
                    // loop, so one record that throws stops the remaining records of that group.
                    for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                        HandleData(postSnapshot, MESSAGE_DATABASE_ADDED);
                    }
                } catch (Exception ex) {
                    String errMsg = ex.getMessage();
                    Log.e(DEBUG_TAG, "onChildAdded Exception --> " + errMsg);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Log.d(DEBUG_TAG, "NotifyMeServiceBinder --> onChildChanged");
                try {
                    // Same walk as onChildAdded, tagged CHANGED. The snapshot holds the whole
                    // group, so every unread record in it is sent again, not only the one that
                    // changed.
                    for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                        HandleData(postSnapshot, MESSAGE_DATABASE_CHANGED);
                    }
                } catch (Exception ex) {
                    String errMsg = ex.getMessage();
                    Log.e(DEBUG_TAG, "onChildChanged Exception --> " + errMsg);
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                Log.d(DEBUG_TAG, "NotifyMeServiceBinder --> onChildRemoved");
                // This is the group's key, while added and changed messages carry each record's
                // own key; the records under the group are not read.
                String childKey = dataSnapshot.getKey();
                Log.d(DEBUG_TAG, "childKey --> " + childKey);

                Message message = new Message();
                message.what = MESSAGE_DATABASE_REMOVED;
                Bundle bundle = new Bundle();
                bundle.putString("Key", childKey);
                message.setData(bundle);
                mProgressUpdateHandler.sendMessage(message);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Log.d(DEBUG_TAG, "NotifyMeServiceBinder --> onChildMoved");
                // As with removal, only the group key is sent, with no record data.
                String childKey = dataSnapshot.getKey();
                Log.d(DEBUG_TAG, "childKey --> " + childKey);

                Message message = new Message();
                message.what = MESSAGE_DATABASE_MOVED;
                Bundle bundle = new Bundle();
                bundle.putString("Key", childKey);
                message.setData(bundle);
                mProgressUpdateHandler.sendMessage(message);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.d(DEBUG_TAG, "NotifyMeServiceBinder --> onCancelled");
                // Only the code is sent; the error detail goes to the log alone.
                Log.d(DEBUG_TAG, databaseError.toException().toString());

                Message message = new Message();
                message.what = MESSAGE_DATABASE_CANCELLED;
                mProgressUpdateHandler.sendMessage(message);
            }

            private void HandleData(DataSnapshot dataSnapshot, int messageId) {
                // Values come back in whatever type the database stores, such as String or Long,
                // so they are read as Object and converted through toString.
                Object datatype = dataSnapshot.child("DataType").getValue();
                Object readFlag = dataSnapshot.child("ReadFlag").getValue();
                String childKey = dataSnapshot.getKey();

                // A missing ReadFlag leaves readFlag null and throws here, which the caller's
                // catch logs. Only records whose ReadFlag is 0 produce a message; read records are
                // passed over silently.
                int intReadFlag = Integer.parseInt(readFlag.toString());
                if (intReadFlag == 0) {
                    // DataType must be a number or numeric text: null, or text such as "abc",
                    // throws NumberFormatException and ends the caller's loop. The parsed number
                    // is the default type, kept when no branch below matches.
                    int intDataType = Integer.parseInt(datatype.toString());
                    int intNotificationType = intDataType;

                    // A String value is compared with the app's data-type codes, while Integer and
                    // Long values are compared with the notification type numbers.
                    if (datatype instanceof String) {
                        if (datatype.equals(AppConfig.NOTIFYME_DATATYPE_APP_SHOPPING)) {
                            intNotificationType = AppConfig.NOTIFICATION_TYPE_SHOPPING;
                        } else if (datatype.equals(AppConfig.NOTIFYME_DATATYPE_APP_NOTIFICATION)) {
                            intNotificationType = AppConfig.NOTIFICATION_TYPE_NORMAL;
                        }
                    } else if (datatype instanceof Integer) {
                        if (Integer.parseInt(datatype.toString()) == AppConfig.NOTIFICATION_TYPE_NORMAL) {
                            intNotificationType = AppConfig.NOTIFICATION_TYPE_NORMAL;
                        } else if (Integer.parseInt(datatype.toString()) == AppConfig.NOTIFICATION_TYPE_SHOPPING) {
                            intNotificationType = AppConfig.NOTIFICATION_TYPE_SHOPPING;
                        }
                    } else if (datatype instanceof Long) {
                        if (Long.parseLong(datatype.toString()) == AppConfig.NOTIFICATION_TYPE_NORMAL) {
                            intNotificationType = AppConfig.NOTIFICATION_TYPE_NORMAL;
                        } else if (Long.parseLong(datatype.toString()) == AppConfig.NOTIFICATION_TYPE_SHOPPING) {
                            intNotificationType = AppConfig.NOTIFICATION_TYPE_SHOPPING;
                        }
                    }

                    Log.d(DEBUG_TAG, "intNotificationType --> " + intNotificationType);

                    // Shopping records also carry a payment status and a merchant name. A missing
                    // numeric field defaults to 0, and MerchantName may be null.
                    if (intNotificationType == AppConfig.NOTIFICATION_TYPE_SHOPPING) {
                        Object paymentStatusValue = dataSnapshot.child("PaymentStatus").getValue();
                        Object shoppingIdValue = dataSnapshot.child("ShoppingId").getValue();
                        final String merchantName = dataSnapshot.child("MerchantName").getValue(String.class);
                        int intPaymentStatus = 0;
                        int intShoppingId = 0;

                        if (paymentStatusValue != null) {
                            intPaymentStatus = Integer.parseInt(paymentStatusValue.toString());
                        }
                        if (shoppingIdValue != null) {
                            intShoppingId = Integer.parseInt(shoppingIdValue.toString());
                        }
                        // Example: PaymentStatus 2, no ShoppingId and NotificationId 57 give
                        // ShoppingId 57, NotificationId 57 and PaymentStatus 2. If both ids are
                        // absent, both stay 0.
                        if (intShoppingId == 0) {
                            // Fall back to NotificationId when no ShoppingId is set
                            Object notifyIdValue = dataSnapshot.child("NotificationId").getValue();
                            if (notifyIdValue != null) {
                                intShoppingId = Integer.parseInt(notifyIdValue.toString());
                            }
                        }
                        Log.d(DEBUG_TAG, "Shopping NotificationId --> " + intShoppingId);

                        Message message = new Message();
                        message.what = messageId;
                        Bundle bundle = new Bundle();
                        bundle.putString("Key", childKey);
                        bundle.putInt("DataType", intNotificationType);
                        bundle.putInt("ShoppingId", intShoppingId);
                        // Both id keys get the same resolved value, so a receiver reading either
                        // key sees the same id.
                        bundle.putInt("NotificationId", intShoppingId);
                        bundle.putInt("PaymentStatus", intPaymentStatus);
                        bundle.putString("MerchantName", merchantName);
                        message.setData(bundle);
                        mProgressUpdateHandler.sendMessage(message);
                    } else {
                        // Other types put NotificationId, or 0 when it is absent, under both id
                        // keys, and send no PaymentStatus or MerchantName.
                        Object notifyIdValue = dataSnapshot.child("NotificationId").getValue();
                        int intNotificationId = 0;
                        if (notifyIdValue != null) {
                            intNotificationId = Integer.parseInt(notifyIdValue.toString());
                        }
                        Log.d(DEBUG_TAG, "NotificationId --> " + intNotificationId);

                        Message message = new Message();
                        message.what = messageId;
                        Bundle bundle = new Bundle();
                        bundle.putString("Key", childKey);
                        bundle.putInt("DataType", intNotificationType);
                        bundle.putInt("NotificationId", intNotificationId);
                        bundle.putInt("ShoppingId", intNotificationId);
                        message.setData(bundle);
                        mProgressUpdateHandler.sendMessage(message);
                    }
                } // End --> if (intReadFlag == 0)
            }
        };
        // Any exception during setup, including from SessionManager, is logged and swallowed, so
        // the caller is not told whether the listener was attached.
        try {
            SessionManager sessionManager = new SessionManager(context);
            if (sessionManager.isLoggedIn()) {
                // With no initialised FirebaseApp, the listener is built but never attached, and
                // only an error is logged.
                List<FirebaseApp> firebaseApps = FirebaseApp.getApps(context);
                if (!firebaseApps.isEmpty()) {
                    if (mFirebaseDatabase == null) {
                        mFirebaseDatabase = FirebaseDatabase.getInstance();
                        try {
                            // Persistence can be enabled only before the database instance is
                            // first used; a later attempt throws, and that is logged and ignored.
                            mFirebaseDatabase.setPersistenceEnabled(true);
                        } catch (Exception ex) {
                            Log.e(DEBUG_TAG, "NotifyMeServiceBinder --> InitFirebase --> setPersistenceEnabled Exception");
                        }
                    }
                    if (mDatabaseReference == null) {
                        mDatabaseReference = mFirebaseDatabase.getReference();
                    }
                    if (mDatabaseReference != null) {
                        String NotifyMeNode = AppConfig.NOTIFICATION_NODE + "/" + registerMobileNo + "/data";
                        Log.d(DEBUG_TAG, "NotifyMeServiceBinder --> InitFirebase --> NotifyMeNode --> " + NotifyMeNode);

                        // child accepts a slash-separated path, so this reaches the nested data
                        // node in one step.
                        mNotifyMeDatabaseReference = mDatabaseReference.child(NotifyMeNode);
                        mNotifyMeDatabaseReference.addChildEventListener(mNotifyMeEventListener);
                    }
                } else {
                    Log.e(DEBUG_TAG, "NotifyMeServiceBinder --> InitFirebase --> Firebase needs to be initialize");
                }
            } else {
                // Remove Firebase listener
                RemoveUpdates();
            }
        } catch (Exception ex) {
            Log.e(DEBUG_TAG, "NotifyMeServiceBinder --> InitFirebase --> Exception");
            Log.e(DEBUG_TAG, ex.getMessage());
        }
    }
}
