/*
 * Holds one operator category: its numeric id, its display name, a reference-required flag and a
 * list of JSON arrays for its operators, with plain getters and setters. OperatorCategoriesAdapter
 * reads only the name, to label each row.
 */
package com.solrelor.app.activity.anypay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OperatorCategories {

    private int Category;
    /**
     * No constructor sets this, so it stays 0 until setReferenceRequired is called.
     */
    private int ReferenceRequired;
    private String CategoryName;
    private List<JSONArray> Operators;

    /**
     * The default instance has category 0, no name and an empty operator list that callers can add
     * to.
     */
    public OperatorCategories() {
        Category = 0;
        CategoryName = null;
        Operators = new ArrayList<>();
    }

    /**
     * Leaves Operators unset, so getOperators returns null until setOperators is called.
     */
    public OperatorCategories(int Category, String CategoryName) {
        this.Category = Category;
        this.CategoryName = CategoryName;
    }

    /**
     * Keeps the given list itself, so later changes to that list show through getOperators.
     */
    public OperatorCategories(int Category, String CategoryName, List<JSONArray> Operators) {
        this.Category = Category;
        this.CategoryName = CategoryName;
        this.Operators = Operators;
    }

    public int getCategory() {
        return Category;
    }

    public void setCategory(int category) {
        this.Category = category;
    }

    public int getReferenceRequired() { return ReferenceRequired; }

    public void setReferenceRequired(int ReferenceRequired) { this.ReferenceRequired = ReferenceRequired; }

    public String getCategoryName() {
        return CategoryName;
    }

    public void setCategoryName(String CategoryName) {
        this.CategoryName = CategoryName;
    }

    public List<JSONArray> getOperators() {
        return Operators;
    }

    public void setOperators(List<JSONArray> Operators) {
        this.Operators = Operators;
    }
}
