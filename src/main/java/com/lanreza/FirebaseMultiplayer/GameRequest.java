/*
 * Mutable holder of request, friendship and friend ids, friend name and vg, defaulting to empty
 * and zero.
 */
package com.lanreza.FirebaseMultiplayer;

public class GameRequest {
    public String request_id = "";
    public String friendship_id = "";
    public String friend_id = "";
    public String friend_name = "";
    public long vg = 0;
}
