/*
 * Contract for a listing that has a cost and can be ended.
 */
package me.selsarel.lands.rent;

public interface Leasable {
    public double getCost();

    public void end();
}
