/*
 * Holds one game's rating values, ranking positions and ranking lists, which EloRating2 fills per
 * game for the rating view.
 */
package com.lanreza.FirebaseMultiplayer;

import com.google.firebase.firestore.ListenerRegistration;
import com.lanreza.Interface.User_Stats_list;

public class user_elo {
    public String game_id = "";
    public Long ELO_CM = 0L, ELO_ALL=0L;
    public int POS_ALL = 0;
    public int POS_CM = 0;
    public User_Stats_list list_all = new User_Stats_list();
    public User_Stats_list list_cm = new User_Stats_list();

    ListenerRegistration regall = null;
    ListenerRegistration regcm = null;

}
