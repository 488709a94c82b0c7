/*
 * Holds the game's shared tuning numbers and lookup tables, each a static switch from an integer
 * type to a value, with 0 or an empty string for types outside its range. Pet reads several of
 * them: render uses animInterval for its animation pace, think uses getScoreRate for passive
 * score, getSpeed for the waiting bonus and for randomAction, and getFoodPrice and getFoodScore to
 * settle a meal. rollFood draws a food type from foodWeights, and both food lookups take that
 * index. All fields are public, mutable statics, so a change is seen by every reader at once.
 */
package core;

/**
 * 游戏配置表
 */
public class GameTables {
    /**
     * Pet.render takes animTimer modulo this value, so it must stay above zero or rendering throws
     * ArithmeticException.
     */
    public static int animInterval = 3;
    public static int leaveTicks = 4000;
    public static int arrivalInterval = 400;
    public static int maxWait = 1000;
    public static int mealTicks = 200;


    /**
     * Weights for rollFood total exactly 100, so every roll of 1..100 maps to one of indices
     * 0..19.
     */
    public static int[] foodWeights = new int[]{6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4};

    /**
     * Thresholds are strict, so a score of exactly 500 is still level 1 and 501 is level 2. A
     * score of 9001 or more reaches the cap of 5, and zero or a negative score gives 1.
     */
    public static int levelFromScore(int score) {
        if (score > 9000) return 5;
        if (score > 4000) return 4;
        if (score > 1500) return 3;
        if (score > 500) return 2;
        return 1;
    }
    /**
     * Types 4 and 5 share the cap of 5. Any other value, including 0, falls to 2, the same as type
     * 1.
     */
    public static int getMaxPets(int type) {
        switch (type) {
            case 1: return 2;
            case 2: return 3;
            case 3: return 4;
            case 4: return 5;
            case 5: return 5;
            default: return 2;
        }
    }
    /**
     * Covers types 0 to 14. Any other type gets an empty string rather than null.
     */
    public static String getLabel(int type) {
        switch (type) {
            case 0: return "\u6863\u9709\u5b7d";
            case 1: return "\u250b\u7b32\ue228";
            case 2: return "\u817b";
            case 3: return "\ue7b6\u80b6";
            case 4: return "\ue652\ue66d";
            case 5: return "\ue03b\u7c58";
            case 6: return "\ue606\ufe39\u66f0";
            case 7: return "\u2560\u3046";
            case 8: return "\u6863\u54e9";
            case 9: return "\ue1b2";
            case 10: return "\ue6db\u3089\u91dc";
            case 11: return "\u03ba\ue6dd";
            case 12: return "\u82f3\ue056\ue134";
            case 13: return "\ue013\u8c6a";
            case 14: return "\u7b67\u5b7d";
            default: return "";
        }
    }


    /**
     * Prices never fall as the type rises, from 1500 for type 0 to 10000 for type 14. An unknown
     * type costs 0.
     */
    public static int getDevelopPrice(int type) {
        switch (type) {
            case 0: return 1500;
            case 1: return 2000;
            case 2: return 2500;
            case 3: return 3000;
            case 4: return 3000;
            case 5: return 3500;
            case 6: return 3500;
            case 7: return 3500;
            case 8: return 4000;
            case 9: return 4000;
            case 10: return 4000;
            case 11: return 4000;
            case 12: return 8000;
            case 13: return 8000;
            case 14: return 10000;
            default: return 0;
        }
    }

    /**
     * Maps types 0 to 14 onto levels 1 to 5. An unknown type gets 0, which is below every real
     * level.
     */
    public static int getHireLevel(int type) {
        switch (type) {
            case 0: return 1;
            case 1: return 1;
            case 2: return 1;
            case 3: return 1;
            case 4: return 1;
            case 5: return 2;
            case 6: return 2;
            case 7: return 2;
            case 8: return 2;
            case 9: return 3;
            case 10: return 3;
            case 11: return 3;
            case 12: return 4;
            case 13: return 4;
            case 14: return 5;
            default: return 0;
        }
    }

    /**
     * Pet.think adds this rate whenever its tick is a multiple of 1000, starting at tick 0. Type
     * 8, for example, earns 5 points on ticks 0, 1000, 2000 and so on.
     */
    public static int getScoreRate(int type) {
        switch (type) {
            case 0: return 1;
            case 1: return 2;
            case 2: return 3;
            case 3: return 4;
            case 4: return 2;
            case 5: return 3;
            case 6: return 2;
            case 7: return 3;
            case 8: return 5;
            case 9: return 4;
            case 10: return 3;
            case 11: return 2;
            case 12: return 4;
            case 13: return 3;
            case 14: return 5;
            default: return 0;
        }

    }

    /**
     * Real types range from 2 to 5. Pet.randomAction maps speed 5 to 3 or 4 and speed 2 to 1, 2 or
     * 3, while an unknown type's 0 makes it return 0. The waiting bonus is speed times 10, so type
     * 6 earns 50.
     */
    public static int getSpeed(int type) {
        switch (type) {
            case 0: return 2;
            case 1: return 2;
            case 2: return 2;
            case 3: return 2;
            case 4: return 4;
            case 5: return 4;
            case 6: return 5;
            case 7: return 4;
            case 8: return 2;
            case 9: return 3;
            case 10: return 4;
            case 11: return 5;
            case 12: return 4;
            case 13: return 5;
            case 14: return 5;
            default: return 0;
        }
    }

    /**
     * Only types 0 to 9 have a price, so types 10 to 14 return 0 here.
     */
    public static int getTrainPrice(int type) {
        switch (type) {
            case 0: return 3000;
            case 1: return 6000;
            case 2: return 8000;
            case 3: return 10000;
            case 4: return 12000;
            case 5: return 15000;
            case 6: return 17000;
            case 7: return 20000;
            case 8: return 22000;
            case 9: return 25000;
            default: return 0;
        }
    }

    /**
     * Types 0 to 9 map to levels 1 to 4, and any other type gets 0.
     */
    public static int getTrainLevel(int type) {
        switch (type) {
            case 0: return 1;
            case 1: return 2;
            case 2: return 2;
            case 3: return 2;
            case 4: return 3;
            case 5: return 3;
            case 6: return 3;
            case 7: return 4;
            case 8: return 4;
            case 9: return 4;
            default: return 0;
        }
    }
    /**
     * Width shrinks as the type rises (33, 25, 15, 10) and holds the same values as
     * getDevelopZoneWidth for every type.
     */
    public static int getTrainZoneWidth(int type) {
        switch (type) {
            case 0: return 33;
            case 1: return 33;
            case 2: return 33;
            case 3: return 25;
            case 4: return 25;
            case 5: return 15;
            case 6: return 15;
            case 7: return 15;
            case 8: return 10;
            case 9: return 10;
            default: return 0;
        }
    }

    /**
     * Rises from 5000 to 35000 over types 0 to 9, with types 3 and 4 both at 12000.
     */
    public static int getHirePrice(int type) {
        switch (type) {
            case 0: return 5000;
            case 1: return 7000;
            case 2: return 9000;
            case 3: return 12000;
            case 4: return 12000;
            case 5: return 15000;
            case 6: return 20000;
            case 7: return 25000;
            case 8: return 30000;
            case 9: return 35000;
            default: return 0;
        }
    }

    /**
     * Returns the same value as getCount for every type.
     */
    public static int getDevelopLevel(int type) {
        switch (type) {
            case 0: return 1;
            case 1: return 2;
            case 2: return 2;
            case 3: return 2;
            case 4: return 2;
            case 5: return 3;
            case 6: return 3;
            case 7: return 3;
            case 8: return 4;
            case 9: return 4;
            default: return 0;
        }
    }

    public static int getDevelopZoneWidth(int type) {
        switch (type) {
            case 0: return 33;
            case 1: return 33;
            case 2: return 33;
            case 3: return 25;
            case 4: return 25;
            case 5: return 15;
            case 6: return 15;
            case 7: return 15;
            case 8: return 10;
            case 9: return 10;
            default: return 0;
        }
    }
    /**
     * Types 0 to 9 map to 1 to 4, and any other type gives 0.
     */
    public static int getCount(int type) {
        switch (type) {
            case 0: return 1;
            case 1: return 2;
            case 2: return 2;
            case 3: return 2;
            case 4: return 2;
            case 5: return 3;
            case 6: return 3;
            case 7: return 3;
            case 8: return 4;
            case 9: return 4;
            default: return 0;
        }
    }
    /**
     * A roll of 1..6 gives 0, and 7..12 gives 1. The final return is reachable only if the
     * foodWeights total less than 100.
     */
    public static int rollFood() {
        // Gives a roll from 1 to 100, one value for each unit of the 100 total weight, assuming
        // randomInt(n) returns 0 to n−1.
        int roll = Utils.randomInt(100) + 1;
        for (int i = 0; i < foodWeights.length; i++) {
            roll -= foodWeights[i];
            // With a roll of 13, subtracting 6 three times leaves 7, then 1, then −5, so index 2
            // is chosen. A roll of 100 reaches zero only at the last weight, which gives index 19.
            if (roll <= 0) return i;
        }
        return 0;
    }
    /**
     * Pet.think adds this up for each guest at a table. Foods 7 and 18 give 2 plus 4, which is 6
     * points.
     */
    public static int getFoodScore(int type) {
        switch (type) {
            case 0: return 1;
            case 1: return 1;
            case 2: return 1;
            case 3: return 1;
            case 4: return 1;
            case 5: return 1;
            case 6: return 1;
            case 7: return 2;
            case 8: return 2;
            case 9: return 2;
            case 10: return 2;
            case 11: return 2;
            case 12: return 2;
            case 13: return 3;
            case 14: return 3;
            case 15: return 3;
            case 16: return 3;
            case 17: return 3;
            case 18: return 4;
            case 19: return 4;
            default: return 0;
        }
    }
    /**
     * Pet.think adds these into the bill for each guest. Foods 7 and 18 cost 200 plus 500, which
     * is 700, and an unknown type adds 0.
     */
    public static int getFoodPrice(int type) {
        switch (type) {
            case 0: return 150;
            case 1: return 150;
            case 2: return 150;
            case 3: return 150;
            case 4: return 150;
            case 5: return 200;
            case 6: return 200;
            case 7: return 200;
            case 8: return 200;
            case 9: return 250;
            case 10: return 250;
            case 11: return 250;
            case 12: return 300;
            case 13: return 300;
            case 14: return 300;
            case 15: return 300;
            case 16: return 400;
            case 17: return 400;
            case 18: return 500;
            case 19: return 500;
            default: return 0;
        }
    }
}
