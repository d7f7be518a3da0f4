/*
 * Gson model of one card in the shop list. It holds plain fields, and isSpeedCard tells the two
 * card kinds apart.
 */
package com.aldenia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * A shop card: type "speed" (duration in days) or "space" (value in bytes).
 */
public class ShopItem {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("type")
    private String type;
    @SerializedName("price")
    private double price;
    @SerializedName("original_price")
    private double originalPrice;
    @SerializedName("value")
    private long value;
    @SerializedName("duration")
    private int duration;
    @SerializedName("description")
    private String description;

    public int getId() { return id; }
    public String getName() { return name; }
    public double getPrice() { return price; }
    public double getOriginalPrice() { return originalPrice; }
    public long getValue() { return value; }
    public int getDuration() { return duration; }
    public String getDescription() { return description; }

    public boolean isSpeedCard() {
        // An exact, case-sensitive match: null, "space" or any other value all count as not a
        // speed card.
        return "speed".equals(type);
    }
}
