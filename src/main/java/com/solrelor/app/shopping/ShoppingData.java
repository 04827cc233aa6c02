/*
 * Holds one shopping payment record as plain fields with a getter and setter each, and does no
 * validation or conversion. Both shopping adapters read it. The merchant name, date text, payment
 * description, status and image URL drive every row, while the feed rows also use the link text
 * and the approval fields. Several values exist both as raw numbers and as separate ready-made
 * description strings, and the setters do not keep those pairs in step.
 */
package com.solrelor.app.shopping;

public class ShoppingData
{
    private int ShoppingId;

    private int PaymentMethod;
    private String PaymentMethodDescription;
    /**
     * Both adapters treat 1 as a completed payment and every other value as not completed.
     */
    private int PaymentStatus;
    private float TotalPaid;
    private String TotalPaidDescription;
    private long PaymentDateTime;
    private String PaymentDate;
    private String PaymentTimestamp;
    /**
     * Shown as-is as the row's date or timestamp text; it is set independently of PaymentDateTime,
     * PaymentDate and PaymentTimestamp.
     */
    private String PaymentDateTimeDescription;
    private String BillNumber;
    private String ChildKey;

    private String MerchantName;

    /**
     * May contain HTML, because both adapters render it with Html.fromHtml; the feed hides it when
     * it is null or empty.
     */
    private String PaymentDescription;
    /**
     * HTML text; when it is non-empty, the feed shows the approval row with this text.
     */
    private String ApprovalDescription;

    /**
     * The feed hides its attachment when this is null or empty, while the list adapter parses any
     * non-null value, even an empty one.
     */
    private String ImageUrl;
    /**
     * Used in the feed, after HTML-escaping, as both the target and the label of a link.
     */
    private String LinkText;

    /**
     * A non-empty value shows the approval picture in the feed.
     */
    private String ApprovalImageUrl;


    public String getMerchantName() {
        return MerchantName;
    }

    public void setMerchantName(String MerchantName) {
        this.MerchantName = MerchantName;
    }


    public String getChildKey() {
        return ChildKey;
    }

    public void setChildKey(String ChildKey) {
        this.ChildKey = ChildKey;
    }

    public int getShoppingId() {
        return ShoppingId;
    }

    public void setShoppingId(int ShoppingId) {
        this.ShoppingId = ShoppingId;
    }

    public int getPaymentMethod() {
        return PaymentMethod;
    }

    public void setPaymentMethod(int PaymentMethod) {
        this.PaymentMethod = PaymentMethod;
    }

    public int getPaymentStatus() {
        return PaymentStatus;
    }

    public void setPaymentStatus(int PaymentStatus) {
        this.PaymentStatus = PaymentStatus;
    }

    public String getPaymentMethodDescription() {
        return PaymentMethodDescription;
    }

    public void setPaymentMethodDescription(String PaymentMethodDescription) {
        this.PaymentMethodDescription = PaymentMethodDescription;
    }

    public float getTotalPaid() {
        return TotalPaid;
    }

    public void setTotalPaid(float TotalPaid) {
        this.TotalPaid = TotalPaid;
    }

    public String getTotalPaidDescription() {
        return TotalPaidDescription;
    }

    public void setTotalPaidDescription(String TotalPaidDescription) {
        this.TotalPaidDescription = TotalPaidDescription;
    }

    public long getPaymentDateTime() {
        return PaymentDateTime;
    }

    public void setPaymentDateTime(long PaymentDateTime) {
        this.PaymentDateTime = PaymentDateTime;
    }

    public String getPaymentDate() {
        return PaymentDate;
    }

    public void setPaymentDate(String PaymentDate) {
        this.PaymentDate = PaymentDate;
    }

    public String getPaymentTimestamp() {
        return PaymentTimestamp;
    }

    public void setPaymentTimestamp(String PaymentTimestamp) {
        this.PaymentTimestamp = PaymentTimestamp;
    }

    public String getPaymentDateTimeDescription() {
        return PaymentDateTimeDescription;
    }

    public void setPaymentDateTimeDescription(String PaymentDateTimeDescription) {
        this.PaymentDateTimeDescription = PaymentDateTimeDescription;
    }

    public String getBillNumber() {
        return BillNumber;
    }

    public void setBillNumber(String BillNumber) {
        this.BillNumber = BillNumber;
    }

    public String getPaymentDescription() {
        return PaymentDescription;
    }

    public void setPaymentDescription(String PaymentDescription) {
        this.PaymentDescription = PaymentDescription;
    }

    public String getApprovalDescription() {
        return ApprovalDescription;
    }

    public void setApprovalDescription(String ApprovalDescription) {
        this.ApprovalDescription = ApprovalDescription;
    }


    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String ImageUrl) {
        this.ImageUrl = ImageUrl;
    }


    public String getLinkText() {
        return LinkText;
    }

    public void setLinkText(String LinkText) {
        this.LinkText = LinkText;
    }


    public String getApprovalImageUrl() {
        return ApprovalImageUrl;
    }

    public void setApprovalImageUrl(String ApprovalImageUrl) {
        this.ApprovalImageUrl = ApprovalImageUrl;
    }


}
