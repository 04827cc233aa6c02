/*
 * Plain holder for one profile row, filled from a cursor by ProfileDBConnection reads and copied
 * into ContentValues by create and update. Each field matches a PROFILE column one to one, except
 * listPosition, which no database code reads or writes. Getters and setters do nothing but read
 * and assign, so none of them checks or changes a value.
 */
package com.solrelor.app.storage;

public class ProfileData
{
    /**
     * Mirrors _ID. It stays 0 until create stores the insert result or a read fills it, and it
     * becomes -1 if that insert failed.
     */
    private long id;
    /**
     * Stored in the USERID column and set by callers; unlike id, the database never generates it.
     */
    private long UserId;
    private String UserName;
    private String Fullname;
    private String SponsorUserName;
    private String SponsorFullname;
    private String Identity;
    /**
     * Kept as text exactly as given; nothing here parses or checks its format.
     */
    private String RegistrationDate;
    private String MobileNumber;
    private String ContactNumber;
    /**
     * Held as int to match the INTEGER column SHOW_CONTACT; it defaults to 0 when a new object or
     * a missed LoadByUserName lookup has no row behind it.
     */
    private int ShowContact;
    private String Email;
    private String Address;
    private String PostalCode;
    private String City;
    private String State;
    private String Country;
    private String Facebook;
    private String Twitter;
    private String BankName;
    private String BankBranch;
    private String BankSwift;
    private String AccountName;
    private String AccountNumber;

    /**
     * Not listed in COLUMNS or written by create or update, so it stays 0 on every object freshly
     * read from the database.
     */
    private int listPosition = 0;

    public long getId() {
        return id;
    }

    /**
     * create calls this with the value returned by the insert, including -1 on failure, so the
     * object then carries whatever the insert reported.
     */
    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return UserId;
    }

    public void setUserId(long userId) {
        UserId = userId;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getFullname() {
        return Fullname;
    }

    public void setFullname(String fullname) {
        Fullname = fullname;
    }

    public String getSponsorUserName() {
        return SponsorUserName;
    }

    public void setSponsorUserName(String sponsorUserName) {
        SponsorUserName = sponsorUserName;
    }

    public String getSponsorFullname() {
        return SponsorFullname;
    }

    public void setSponsorFullname(String sponsorFullname) {
        SponsorFullname = sponsorFullname;
    }

    public String getIdentity() {
        return Identity;
    }

    public void setIdentity(String identity) {
        Identity = identity;
    }

    public String getRegistrationDate() {
        return RegistrationDate;
    }

    public void setRegistrationDate(String registrationDate) {
        RegistrationDate = registrationDate;
    }

    public String getMobileNumber() {
        return MobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        MobileNumber = mobileNumber;
    }

    public String getContactNumber() {
        return ContactNumber;
    }

    public void setContactNumber(String contactNumber) {
        ContactNumber = contactNumber;
    }

    public int getShowContact() {
        return ShowContact;
    }

    public void setShowContact(int showContact) {
        ShowContact = showContact;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getPostalCode() {
        return PostalCode;
    }

    public void setPostalCode(String postalCode) {
        PostalCode = postalCode;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

    public String getCountry() {
        return Country;
    }

    public void setCountry(String country) {
        Country = country;
    }

    public String getFacebook() {
        return Facebook;
    }

    public void setFacebook(String facebook) {
        Facebook = facebook;
    }

    public String getTwitter() {
        return Twitter;
    }

    public void setTwitter(String twitter) {
        Twitter = twitter;
    }

    public String getBankName() {
        return BankName;
    }

    public void setBankName(String bankName) {
        BankName = bankName;
    }

    public String getBankBranch() {
        return BankBranch;
    }

    public void setBankBranch(String bankBranch) {
        BankBranch = bankBranch;
    }

    public String getBankSwift() {
        return BankSwift;
    }

    public void setBankSwift(String bankSwift) {
        BankSwift = bankSwift;
    }

    public String getAccountName() {
        return AccountName;
    }

    public void setAccountName(String accountName) {
        AccountName = accountName;
    }

    public String getAccountNumber() {
        return AccountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        AccountNumber = accountNumber;
    }

    public int getListPosition() {
        return listPosition;
    }

    /**
     * Only changes this object in memory; nothing in ProfileDBConnection stores or reads it.
     */
    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }
}
