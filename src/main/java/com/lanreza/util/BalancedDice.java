/*
 * Rolls two dice per player and nudges the results so that each player's recent sums drift toward
 * 7 and neither player pulls ahead in doubles. rollTwoDiceForPlayer stores the raw sum in a
 * per-player window of the last 50 sums. adjustDiceValues then re-rolls toward the target once
 * that window is full, and balanceDoubles may re-roll a double. Both overwrite the newest window
 * entry with the final sum. Any player number other than 1 uses player 2's state.
 */
package com.lanreza.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class BalancedDice {
    public static BalancedDice balancedDice = new BalancedDice();
    private final SecureRandom random = new SecureRandom();
    private final List<Integer> player1Rolls = new ArrayList<>(), player2Rolls = new ArrayList<>();
    private int player1DoublesCount = 0, player2DoublesCount = 0;
    private static final int MAX_RECENT_ROLLS = 50, TARGET_AVERAGE = 7;

    public int[] rollTwoDiceForPlayer(int player) {
        int d1 = rollSingleDie(), d2 = rollSingleDie();
        List<Integer> r = getPlayerRolls(player);
        // The oldest sum is dropped as soon as a 51st arrives, keeping the window at 50.
        r.add(d1 + d2); if (r.size() > MAX_RECENT_ROLLS) r.remove(0);
        int[] a = adjustDiceValues(player, d1, d2);
        // Doubles are counted from the adjusted pair, not from the raw roll.
        if (a[0] == a[1]) { if (player == 1) player1DoublesCount++; else player2DoublesCount++; }
        return a;
    }

    private int[] adjustDiceValues(int player, int d1, int d2) {
        List<Integer> r = getPlayerRolls(player);
        // Until the window holds 50 sums, only the doubles rule applies.
        if (r.size() < MAX_RECENT_ROLLS) return balanceDoubles(player, new int[]{d1, d2});
        int n = 0; double a = r.stream().mapToInt(Integer::intValue).average().orElse(0.0);
        // There are at most 10 passes. Each pass takes the min with a fresh die when the average
        // is high, or the max when it is low. For example, an average of 7.8 can only lower a 6
        // and a 5.
        while (n < 10 && Math.abs(a - TARGET_AVERAGE) > 0.5) {
            if (a > TARGET_AVERAGE) { d1 = Math.min(d1, rollSingleDie()); d2 = Math.min(d2, rollSingleDie()); }
            else if (a < TARGET_AVERAGE) { d1 = Math.max(d1, rollSingleDie()); d2 = Math.max(d2, rollSingleDie()); }
            r.set(r.size() - 1, d1 + d2); a = r.stream().mapToInt(Integer::intValue).average().orElse(0.0); n++;
        }
        return balanceDoubles(player, new int[]{d1, d2});
    }

    private int[] balanceDoubles(int p, int[] a) {
        int pc = p == 1 ? player1DoublesCount : player2DoublesCount, oc = p == 1 ? player2DoublesCount : player1DoublesCount;
        // Only a player with more doubles than the opponent has a double re-rolled, and only once,
        // so the new pair may itself be a double.
        if (pc > oc && a[0] == a[1]) { a[0] = rollSingleDie(); a[1] = rollSingleDie(); List<Integer> r = getPlayerRolls(p); r.set(r.size() - 1, a[0] + a[1]); } return a;
    }
    private List<Integer> getPlayerRolls(int p) { return p == 1 ? player1Rolls : player2Rolls; }
    private int rollSingleDie() { return random.nextInt(6) + 1; }
    public void printPlayerRolls() { System.out.println("Player 1 rolls: " + player1Rolls + ", Doubles: " + player1DoublesCount); System.out.println("Player 2 rolls: " + player2Rolls + ", Doubles: " + player2DoublesCount); }
}
