/*
 * Holds the arguments of one Lambda call. AmazonManager.CallLambdaFunction fills it through the
 * setters from matching JSON keys and passes it to the invoker proxy. Fields never set keep the
 * Java defaults of 0, null or false, so keys a caller omits arrive as those defaults.
 */
package com.obsavik.util.aws;

public class LambdaParam {
    /**
     * Field names match the JSON keys read in CallLambdaFunction; for example "support_id" reaches
     * support_id through setSupport_id.
     */
    private int id;
    private String model;
    private int delete;
    private int support_id;

    private int target_id;
    private int follower;
    private int lang;
    private int appeal;
    private String name;
    private int avatar;
    private int lv;
    private int duration;
    private int coin;
    private int dtime;
    private String receipt;
    private String signature;
    private String gameid;
    /**
     * The only boolean field, read from JSON with getBoolean.
     */
    private boolean allow_duplicate;
    private int remove_ad;
    private int diamond;

    /**
     * Getters return the stored value unchanged, or the default if its setter was never called.
     */
    public int getCoin() {
        return coin;
    }
    public int getDiamond() {
        return diamond;
    }
    public int getDuration() {
        return duration;
    }
    public int getId() {
        return id;
    }
    public int getLang() {
        return lang;
    }
    public int getLv() {
        return lv;
    }
    public String getName() {
        return name;
    }
    public int getRemoveAd() {
        return remove_ad;
    }

    /**
     * Setters store values as given, with no validation or range check, so a negative coin or an
     * empty name is kept.
     */
    public void setAllowDuplicate(boolean allow_duplicate) {
        this.allow_duplicate = allow_duplicate;
    }
    public void setAppeal(int appeal) {
        this.appeal = appeal;
    }
    public void setAvatar(int avatar) {
        this.avatar = avatar;
    }
    public void setCoin(int coin) {
        this.coin = coin;
    }
    public void setDelete(int delete) {
        this.delete = delete;
    }
    public void setDiamond(int diamond) {
        this.diamond = diamond;
    }
    public void setDtime(int dtime) {
        this.dtime = dtime;
    }
    public void setDuration(int duration) {
        this.duration = duration;
    }
    public void setFollower(int follower) {
        this.follower = follower;
    }
    public void setGameid(String gameid) {
        this.gameid = gameid;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setLang(int lang) {
        this.lang = lang;
    }
    public void setLv(int lv) {
        this.lv = lv;
    }
    public void setModel(String model) {
        this.model = model;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }
    public void setRemoveAd(int remove_ad) {
        this.remove_ad = remove_ad;
    }
    public void setSignature(String signature) {
        this.signature = signature;
    }
    public void setSupport_id(int support_id) {
        this.support_id = support_id;
    }
    public void setTarget_id(int target_id) {
        this.target_id = target_id;
    }
}
