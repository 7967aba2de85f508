/*
 * Holds one friend entry, with the friend's index, ids, name and version, plus a list of per-game
 * counters that the constructor sizes to MainGamePanel.game_count.
 */
package com.lanreza.FirebaseMultiplayer;

import com.lanreza.MainGamePanel;

import java.util.ArrayList;

public class FireFriendShip {

    public FireFriendShip(int friend_ind, String friendship_id, String friend_id, String friend_name) {
        this.friend_ind = friend_ind;
        this.friend_id = friend_id;
        this.friendship_id = friendship_id;
        this.friend_name = friend_name;
        // gamestats gets exactly game_count entries, so indexes 0 to game_count - 1 exist from the
        // start.
        for (int ii=0;ii<MainGamePanel.game_count;ii++) {
            gamestats.add(new GameStats());
        }
    }
    public int friend_ind = 0;
    public String friendship_id = "";
    public String friend_id = "";
    public String friend_ver = "";
    public String friend_name = "";
    public ArrayList<GameStats> gamestats = new ArrayList<>();

    /**
     * An inner, non-static class, so each GameStats is tied to a FireFriendShip instance.
     */
    public class GameStats {
        public long tc=0;
        public long u1w = 0;
        public long u1gw = 0;
        public long u1bgw = 0;
        public long u1p = 0;
        public long u2w = 0;
        public long u2gw = 0;
        public long u2bgw = 0;
        public long u2p = 0;
    }
}
