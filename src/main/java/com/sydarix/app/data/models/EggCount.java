/*
 * Plain holder pairing a total egg count with a damaged count.
 */
package com.sydarix.app.data.models;

public class EggCount {
    public int total;
    public int damage;

    @Override
    public String toString() {
        return total + "Eggs and "+ damage + "Damage";
    }
}
