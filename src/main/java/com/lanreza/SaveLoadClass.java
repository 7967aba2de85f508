/*
 * Serializable holder of a name, two Integer values and a list of Integer lists, defaulting to
 * empty or zero.
 */
package com.lanreza;

import java.io.Serializable;
import java.util.ArrayList;

public class SaveLoadClass implements Serializable {

	private static final long serialVersionUID = 1L;

	public String Name="";
	public Integer Type=0;
	public Integer Direction=0;
	public ArrayList<ArrayList<Integer>> SaveLoadArray = new ArrayList<ArrayList<Integer>>();;
	

}
