// Stand-in for Towny's API (com.palmergames.bukkit.towny.exceptions.TownyException): thrown when a
// Towny object cannot give what is asked, e.g. a town without a spawn.
package com.palmergames.bukkit.towny.exceptions;

public class TownyException extends Exception {

    public TownyException(String message) {
        super(message);
    }
}
