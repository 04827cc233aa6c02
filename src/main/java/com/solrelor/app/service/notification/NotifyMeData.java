/*
 * Data model for a payment record: buyer name, shopping id, payment status, amount paid, payment
 * time as text and a data type. Each value has a getter and setter pair, so Firebase can map the
 * class to and from database fields.
 */
package com.solrelor.app.service.notification;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Database fields with no matching property are dropped during mapping instead of producing
 * warnings.
 */
@IgnoreExtraProperties
public class NotifyMeData {
    private String BuyerName;
    private int ShoppingId;
    private int PaymentStatus;
    /**
     * Boxed, so an absent amount stays null rather than becoming 0.0.
     */
    private Double TotalPaid;
    private String PaymentDateTime;
    private String DataType;

    public String getBuyerName() {
        return BuyerName;
    }
    public void setBuyerName(String buyerName) {
        this.BuyerName = buyerName;
    }

    public int getShoppingId() {
        return ShoppingId;
    }
    public void setShoppingId(int shoppingId) {
        this.ShoppingId = shoppingId;
    }

    public int getPaymentStatus() {
        return PaymentStatus;
    }
    public void setPaymentStatus(int paymentStatus) {
        this.PaymentStatus = paymentStatus;
    }

    public Double getTotalPaid() {
        return TotalPaid;
    }
    public void setTotalPaid(Double totalPaid) {
        this.TotalPaid = totalPaid;
    }

    public String getPaymentDateTime() {
        return PaymentDateTime;
    }
    public void setPaymentDateTime(String paymentDateTime) {
        this.PaymentDateTime = paymentDateTime;
    }

    public String getDataType() { return DataType; }
    public void setDataType(String dataType) { this.DataType = dataType; }
}
