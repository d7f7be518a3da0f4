/*
 * Gson model of the user. PrefUtils also stores it as JSON. VIP and speed-boost state are worked
 * out against the device clock each time they are asked for, so they can change without a new
 * fetch.
 */
package com.aldenia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user as user/info and user/login return it. Times are Unix seconds.
 */
public class User {

    @SerializedName("id")
    private int id;
    @SerializedName("username")
    private String username;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("email")
    private String email;
    @SerializedName("avatar")
    private String avatar;
    /**
     * 0 means no VIP; 1 to 4 map to the texts in getVipLevelText.
     */
    @SerializedName("vip_level")
    private int vipLevel;
    @SerializedName("vip_expire")
    private long vipExpire;
    @SerializedName("speed_expire")
    private long speedExpire;
    @SerializedName("total_storage")
    private long totalStorage;
    @SerializedName("used_storage")
    private long usedStorage;

    public String getUsername() { return username; }
    public String getNickname() { return nickname; }
    public String getAvatar() { return avatar; }
    public int getVipLevel() { return vipLevel; }
    public long getVipExpire() { return vipExpire; }
    public long getTotalStorage() { return totalStorage; }
    public long getUsedStorage() { return usedStorage; }

    /**
     * Level 4 is permanent; levels 1-3 count only while vip_expire is still ahead.
     */
    public boolean isVipActive() {
        // For example, level 2 whose vipExpire has passed gives false, level 4 with vipExpire 0
        // gives true, and level 0 gives false whatever the expiry.
        return vipLevel > 0 && (vipLevel == 4 || vipExpire > now());
    }

    public String getVipLevelText() {
        switch (vipLevel) {
            case 1: return "月度会员";
            case 2: return "季度会员";
            case 3: return "年度会员";
            case 4: return "永久会员";
            // Covers level 0 and any level outside 1 to 4.
            default: return "普通用户";
        }
    }

    public boolean isSpeedBoostActive() {
        // Independent of VIP level; a speedExpire of 0 or in the past gives false.
        return speedExpire > now();
    }

    private static long now() {
        // Millisecond clock converted to whole seconds to match the server's Unix-second times.
        return System.currentTimeMillis() / 1000;
    }
}
