/*
 * Parcelable model for one operator: code, name, logo path, numeric category, a JSON array of
 * packages, a cache-clearing flag and a reference-required value. OperatorsAdapter shows the name
 * and logo, and uses the flag to decide whether cached logo images are dropped before loading. The
 * parcel carries the code, name, logo, category and reference value in a fixed order, which
 * writeToParcel and the Parcel constructor must share.
 */
package com.solrelor.app.activity.anypay;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;

public class Operators implements Parcelable {

    private String OperatorCode;
    private String OperatorName;
    private String OperatorLogo;
    private JSONArray Packages;
    private boolean ClearCache;
    private int OperatorCategory;
    /**
     * The main constructor does not set this, so it is 0 until setReferenceRequired is called or a
     * parcel supplies it.
     */
    private int ReferenceRequired;

    /**
     * Arguments come in the order code, category, name, logo, which differs from the field order,
     * so callers must match it. ReferenceRequired is left at 0.
     */
    public Operators(String code, int category, String name, String logo, JSONArray pkgs, boolean clearcache) {
        this.OperatorCode = code;
        this.OperatorCategory = category;
        this.OperatorName = name;
        this.OperatorLogo = logo;
        this.Packages = pkgs;
        this.ClearCache = clearcache;
    }

    public String getOperatorCode() {
        return OperatorCode;
    }

    public void setOperatorCode(String value) {
        this.OperatorCode = value;
    }

    public String getOperatorName() {
        return OperatorName;
    }

    public void setOperatorName(String value) {
        this.OperatorName = value;
    }

    public String  getOperatorLogo() {
        return OperatorLogo;
    }

    public void setOperatorLogo(String value) {
        this.OperatorLogo = value;
    }

    public JSONArray getPackages() {
        return Packages;
    }

    public void setPackages(JSONArray value) {
        this.Packages = value;
    }

    public boolean getClearCache() {
        return ClearCache;
    }

    public void setClearCache(boolean value) {
        this.ClearCache = value;
    }

    public int getOperatorCategory() {
        return OperatorCategory;
    }

    public void setOperatorCategory(int value) {
        this.OperatorCategory = value;
    }

    public int getReferenceRequired() {
        return ReferenceRequired;
    }

    public void setReferenceRequired(int value) {
        this.ReferenceRequired = value;
    }

    /**
     * Rebuilds instances through the Parcel constructor. Android looks up a Parcelable's creator
     * by the static field name CREATOR.
     */
    public final static Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Operators createFromParcel(Parcel in) {
            return new Operators(in);
        }

        @Override
        public Operators[] newArray(int size) {
            return new Operators[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes three strings and then two ints. The Parcel constructor must read them back in
        // exactly this order, and any field added here needs a matching read there.
        out.writeString(OperatorCode);
        out.writeString(OperatorName);
        out.writeString(OperatorLogo);
        out.writeInt(OperatorCategory);
        out.writeInt(ReferenceRequired);
    }

    /**
     * Reads in writeToParcel's order. Packages and ClearCache are not in the parcel, so an
     * instance built here has them null and false.
     */
    public Operators(Parcel in) {
        OperatorCode = in.readString();
        OperatorName = in.readString();
        OperatorLogo = in.readString();
        OperatorCategory = in.readInt();
        ReferenceRequired = in.readInt();
    }
}
