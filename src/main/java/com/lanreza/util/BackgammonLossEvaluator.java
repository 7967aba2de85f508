/*
 * Decides, by enumerating dice rolls, whether a side's backgammon loss can no longer be avoided.
 * isLossFinalAndUnchangeable applies cheap preconditions and then calls simulateDeepFutureRolls.
 * That method tries each of the 21 distinct rolls on a fresh board copy and asks
 * canProgressRecursive whether some roll sequence of up to maxDepth turns allows a progressing
 * move. canPlayerProgress judges a single roll: it checks bar entry when p1bs is positive,
 * otherwise whether a checker sits on the point the die bears off. The board is 24 points of 5
 * ints, where index 0 is the owner and index 2 is the checker count.
 */
package com.lanreza.util;

public class BackgammonLossEvaluator {
    /**
     * Result flags start false and are only ever set true; simulationsRun counts the rolls fully
     * tried before any early return.
     */
    public static class OutcomeStats {
        public boolean canWin = false;
        public boolean canAvoidBackgammon = false;
        public boolean canAvoidGammon = false;
        public int simulationsRun = 0;
    }

    public boolean isLossFinalAndUnchangeable(int[][] field, int p1bs, int p2bs, int out, int turn, int maxDepth) {
        // The loss can only be final when out is at least 15 and p2bs is zero; otherwise this
        // returns false without simulating.
        if (out < 15 || p2bs > 0) return false;
        // Turn 1's home range is points 18..23; the other side's is 0..5.
        int s = (turn == 1) ? 18 : 0, e = (turn == 1) ? 23 : 5;
        boolean hInHome = false;
        for (int i = s; i <= e; i++) { int[] p = field[i]; if (p[0] == turn && p[2] > 0) { hInHome = true; break; } }
        // With nothing in p1bs and no turn checker in that range, the loss is not treated as
        // final.
        if (p1bs == 0 && !hInHome) return false;
        return !simulateDeepFutureRolls(field, p1bs, p2bs, out, turn, maxDepth).canAvoidBackgammon;
    }

    public OutcomeStats simulateDeepFutureRolls(int[][] field, int p1bs, int p2bs, int out, int turn, int maxDepth) {
        OutcomeStats stats = new OutcomeStats();
        stats.simulationsRun = 0;
        // These are the six doubles followed by the fifteen mixed pairs, so each unordered roll is
        // tried once.
        int[][] opts = {{1,1},{2,2},{3,3},{4,4},{5,5},{6,6},{1,2},{1,3},{1,4},{1,5},{1,6},{2,3},{2,4},{2,5},{2,6},{3,4},{3,5},{3,6},{4,5},{4,6},{5,6}};
        for(int[] rv : opts) {
            int d1 = rv[0], d2 = rv[1];
            boolean iD = (d1 == d2);
            // Each roll gets its own copy, but nothing in the recursion moves checkers on it.
            int[][] fCopy = deepCopy(field);
            if (canProgressRecursive(fCopy, p1bs, p2bs, turn, d1, d2, iD, maxDepth)) {
                stats.canAvoidBackgammon = true;
                // A win needs the remaining checkers plus p1bs to fit in moves per turn times
                // maxDepth. For example, a double with maxDepth 2 allows 8 and a mixed roll allows
                // 4.
                if (countCheckers(fCopy, turn) + p1bs <= (iD ? 4 : 2) * maxDepth) { stats.canWin = true; return stats; }
                if (p2bs > 0) stats.canAvoidGammon = true;
            }
            stats.simulationsRun++;
        }
        return stats;
    }

    private boolean canProgressRecursive(int[][] fCopy, int p1bs, int p2bs, int pn, int d1, int d2, boolean isD, int dep) {
        if (dep == 0) return false;
        if (canPlayerProgress(fCopy, p1bs, p2bs, d1, d2, isD, pn)) return true;
        // When this roll gives no progress, all 21 rolls are retried one level shallower, so the
        // worst case grows as 21 to the power of the depth.
        int[][] opts = {{1,1},{2,2},{3,3},{4,4},{5,5},{6,6},{1,2},{1,3},{1,4},{1,5},{1,6},{2,3},{2,4},{2,5},{2,6},{3,4},{3,5},{3,6},{4,5},{4,6},{5,6}};
        for(int[] r : opts) {
            if (canProgressRecursive(deepCopy(fCopy), p1bs, p2bs, pn, r[0], r[1], (r[0] == r[1]), dep - 1)) return true;
        }
        return false;
    }

    private int[][] deepCopy(int[][] o) { int[][] c = new int[24][5]; for(int i = 0; i < 24; i++) System.arraycopy(o[i], 0, c[i], 0, 5); return c; }

    private int countCheckers(int[][] f, int pl) { int t = 0; for (int i = 0; i < 24; i++) if (f[i][0] == pl) t += f[i][2]; return t; }

    private boolean canPlayerProgress(int[][] field, int p1bs, int p2bs, int d1, int d2, boolean isD, int turn) {
        // For turn 1 the scan runs from point 0 up to 5; for the other side it runs from 23 down
        // to 17.
        int dir = (turn == 1) ? -1 : 1, bOff = (turn == 1) ? 5 : 17, cStart = (turn == 1) ? 0 : 23;
        if (p1bs > 0) {
            for (int m = 0; m < (isD ? 4 : 2); m++) {
                // Even move indices use d1 and odd ones use d2. For turn 1 the entry point is
                // 24-v, so a 3 enters at 21; for the other side it is v-1, so a 3 enters at 2.
                int v = (m % 2 == 0) ? d1 : d2, t = (turn == 1) ? (24 - v) : (v - 1);
                if (isPositionEnterable(field, t, turn)) return true;
            }
            return false;
        }
        int[] diceArr = {d1, d2};
        for (int diceVal : diceArr) {
            for (int i = cStart; turn == 1 ? i <= bOff : i >= bOff; i -= dir) {
                int[] pt = field[i];
                // The die must equal the checker's distance from the edge: i+1 for turn 1 (a
                // checker on point 2 needs a 3), otherwise 24-i.
                if (pt[0] == turn && pt[2] > 0 && (turn == 1 ? i + 1 : 24 - i) == diceVal) return true;
            }
        }
        return false;
    }

    /**
     * A point is enterable when it is on the board and does not hold two or more opposing
     * checkers.
     */
    private boolean isPositionEnterable(int[][] f, int t, int pl) { int op = (pl == 1) ? 2 : 1; return t >= 0 && t <= 23 && (f[t][0] != op || f[t][2] <= 1); }
}
