package me.selsarel.lands.api.nation;

import java.util.Collection;

import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.player.LandPlayer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A nation: lands under one capital land.
 */
public interface Nation extends MemberHolder {

    Land getCapital();

    void setCapital(@NotNull Land land);

    Collection<? extends Land> getLands();

    boolean isMember(@NotNull Land land);

    /**
     * Adds the land to the nation; false if that failed.
     *
     * @throws me.selsarel.lands.api.exceptions.LandAlreadyInNationException if the land is in a nation
     */
    boolean addLand(@NotNull Land land, @Nullable LandPlayer sender);

    boolean removeLand(@NotNull Land land, @Nullable LandPlayer sender);

    /**
     * The lands of the nation and of its allies.
     */
    @NotNull Collection<? extends Land> getAllianceLands();

    /**
     * The tax each land pays per chunk.
     */
    double getTax();

    void setTax(double tax);
}
