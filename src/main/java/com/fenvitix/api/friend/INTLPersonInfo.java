/*
 * Holds one person's profile; INTLFriendResult keeps these in friend_info_list_.
 */
package com.fenvitix.api.friend;

public class INTLPersonInfo {
    public String openid_ = "";
    public String user_name_ = "";
    public int gender_;
    public String picture_url_ = "";
    public String country_ = "";
    public String city_ = "";
}
