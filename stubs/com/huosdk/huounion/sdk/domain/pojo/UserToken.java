package com.huosdk.huounion.sdk.domain.pojo;

/** Stand-in for the game-channel SDK: the signed-in player's member id and token. */
public class UserToken {
    public String cp_mem_id;
    public String cp_user_token;
}
