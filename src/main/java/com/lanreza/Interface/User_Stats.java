/*
 * Holds one user's id, name and two Long values, all set by the constructor.
 */
package com.lanreza.Interface;

public class User_Stats {
    public String u_id;
    public String u_name;
    public Long u_value;
    public Long u_proc;


    public User_Stats(String id, String name, Long value, Long proc) {
        u_id = id;
        u_name = name;
        u_value = value;
        u_proc = proc;
    }
}
