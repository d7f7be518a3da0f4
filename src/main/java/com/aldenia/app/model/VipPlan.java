/*
 * Gson model of one VIP plan, filled from the plans list and read only through its getters.
 */
package com.aldenia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * A VIP plan from vip/plans. Duration is in days, 0 meaning permanent; storage is in bytes.
 */
public class VipPlan {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    /**
     * Prices are kept as doubles as they arrive; nothing in this class rounds them.
     */
    @SerializedName("price")
    private double price;
    @SerializedName("original_price")
    private double originalPrice;
    @SerializedName("duration")
    private int duration;
    @SerializedName("storage")
    private long storage;
    @SerializedName("description")
    private String description;

    public int getId() { return id; }
    public String getName() { return name; }
    public double getPrice() { return price; }
    public double getOriginalPrice() { return originalPrice; }
    public int getDuration() { return duration; }
    public long getStorage() { return storage; }
    public String getDescription() { return description; }
}
