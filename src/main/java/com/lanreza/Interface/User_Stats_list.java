/*
 * A list of User_Stats with linear, case-insensitive lookups that return the first matching index
 * or -1.
 */
package com.lanreza.Interface;

import java.util.ArrayList;

public class User_Stats_list extends ArrayList<User_Stats> {


    public User_Stats_list() {
    }

    /**
     * Each entry's u_id must be non-null, since it is the receiver of equalsIgnoreCase.
     */
    public int find_u_id(String u_id) {

        for (int i = 0; i < this.size(); i++) {
            if(this.get(i).u_id.equalsIgnoreCase(u_id)) return i;
        }
        return -1;
    }

    public int find_u_name(String u_name) {

        for (int i = 0; i < this.size(); i++) {
            if(this.get(i).u_name.equalsIgnoreCase(u_name)) return i;
        }
        return -1;

    }

}
