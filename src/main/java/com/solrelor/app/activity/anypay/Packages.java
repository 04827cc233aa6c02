/*
 * Holds a single package value as a double, which starts at 0.0 when no value is given.
 */
package com.solrelor.app.activity.anypay;

public class Packages {

    private double PackageValue;

    public Packages() {
        PackageValue = 0.0;
    }

    public Packages(double value) {
        this.PackageValue = value;
    }

    public double getPackageValue() {
        return this.PackageValue;
    }

    public void setPackageValue(double value) {
        this.PackageValue = value;
    }
}
