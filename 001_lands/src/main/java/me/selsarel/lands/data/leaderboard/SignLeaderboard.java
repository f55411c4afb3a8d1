/*
 * Leaderboard entry drawn on a wall sign, showing one ranked place from its sorting and,
 * optionally, a player head nearby. update first checks validity. It then writes the
 * "sign.top.none" message lines when the place is empty, or the sorting's parsed sign lines
 * otherwise, and pushes the sign state. If the head option is on in config, it places a player
 * head relative to the sign's facing and sets its owner to the placed holder's owner UID, or to
 * none. The place number is stored in JSON beside the base fields.
 */
package me.selsarel.lands.data.leaderboard;

import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import me.selsarel.lands.Lands;
import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.util.message.Messages2;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.sorting.Sorting;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.core.location.SavedLocation;
import me.selsarel.lands.sorting.LeaderboardContext;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.type.WallSign;

public class SignLeaderboard extends LeaderboardEntry {

    /**
     * Rank shown by this sign, passed to sorting.get and handleParseSignLines; the sorting decides
     * its index base.
     */
    private final int place;
    public SignLeaderboard(final LeaderboardContext<?> host, final Sorting<?> sorting, final int place, final SavedLocation savedLocation) {
        super(host, sorting, savedLocation);
        this.place = place;
    }

    public SignLeaderboard(final LeaderboardContext<?> host, final Sorting<?> sorting, final int place, final Location location) {
        this(host, sorting, place, new SavedLocation(location));
    }

    public SignLeaderboard(final LeaderboardContext<?> host, final Sorting<?> sorting, final JsonObject json) {
        super(host, sorting, json);
        // Read after super has already registered the entry; a missing "place" key makes json.get
        // return null and this line throw.
        this.place = json.get("place").getAsInt();
    }

    public int getPlace() {
        return this.place;
    }

    @Override
    public LeaderboardType getType() {
        return LeaderboardType.SIGN;
    }

    @Override
    public boolean isValid() {
        // Also requires the block to still be a wall sign, so a broken or replaced sign makes
        // checkValid remove this entry.
        if (!super.isValid()) {
            return false;
        }

        final Location location = this.location.toLocation();
        return (location.getBlock().getBlockData() instanceof WallSign);
    }

    @Override
    public JsonObject toJson() {
        final JsonObject json = super.toJson();
        json.addProperty("place", this.place);
        return json;
    }

    @Override
    public void update() {
        if (!this.checkValid()) {
            return;
        }

        final Block block = this.location.toLocation().getBlock();
        // The cast holds because checkValid just confirmed the block data is a WallSign.
        final Sign sign = (Sign) block.getState();
        final Object object = this.sorting.get(this.getPlace());
        if (object == null) {
            final List<String> list = Messages2.getInstance().getList("sign.top.none");
            // Capped at four because a sign face has four lines; extra message lines are ignored,
            // and a shorter list leaves the remaining lines as they were.
            for (int i = 0; i < Math.min(4, list.size()); i++) {
                final String line = list.get(i);
                sign.setLine(i, line);
            }

        } else {
            // Lines from the sorting are written as given, with no cap on their count here.
            final String[] lines = this.sorting.handleParseSignLines(this.getPlace());
            for (int i = 0; i < lines.length; i++) {
                final String line = lines[i];
                sign.setLine(i, line);
            }
        }

        // Forces the state onto the block without a physics update, before any head is placed.
        sign.update(true, false);

        final LandsConfig config = LandsConfig.getInstance();
        if (config.getBoolean("top-lands.sign.head.enabled")) {
            final boolean above = config.getBoolean("top-lands.sign.head.above");
            // Facing is where the sign's front points; the wall it hangs on lies in the opposite
            // direction.
            final BlockFace face = ((WallSign) block.getBlockData()).getFacing();

            // the head goes either right above the sign or above the block the sign hangs on
            final Block head;
            final Rotatable rotatable;
            // Example: a NORTH-facing sign hangs on the block to its SOUTH. With above set, the
            // head goes one block up from that wall block, otherwise one up from the sign, and is
            // rotated SOUTH. Any facing other than the three named falls into the last branch.
            if (face == BlockFace.NORTH) {
                head = (above ? block.getRelative(BlockFace.SOUTH).getRelative(BlockFace.UP) : block.getRelative(BlockFace.UP));
                // setType replaces whatever block is there, and the block data is read afterwards
                // so the Rotatable cast applies to the new head.
                head.setType(Material.PLAYER_HEAD);
                rotatable = (Rotatable) head.getBlockData();
                rotatable.setRotation(BlockFace.SOUTH);
            } else if (face == BlockFace.EAST) {
                head = (above ? block.getRelative(BlockFace.WEST).getRelative(BlockFace.UP) : block.getRelative(BlockFace.UP));
                head.setType(Material.PLAYER_HEAD);
                rotatable = (Rotatable) head.getBlockData();
                rotatable.setRotation(BlockFace.WEST);
            } else if (face == BlockFace.SOUTH) {
                head = (above ? block.getRelative(BlockFace.NORTH).getRelative(BlockFace.UP) : block.getRelative(BlockFace.UP));
                head.setType(Material.PLAYER_HEAD);
                rotatable = (Rotatable) head.getBlockData();
                rotatable.setRotation(BlockFace.NORTH);
            } else {
                head = (above ? block.getRelative(BlockFace.EAST).getRelative(BlockFace.UP) : block.getRelative(BlockFace.UP));
                head.setType(Material.PLAYER_HEAD);
                rotatable = (Rotatable) head.getBlockData();
                rotatable.setRotation(BlockFace.EAST);
            }

            try {
                // Any object that is not a MemberHolder, including null for an empty place, passes
                // a null owner.
                Lands.getPlugin().getVersion().setSkullOwner((Skull) head.getState(), (object instanceof MemberHolder) ? ((MemberHolder) object).getOwnerUID() : null, rotatable);
            } catch (InvocationTargetException | InstantiationException | ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
                LandsLog.error("NMS failed during head leaderboard update.", e);
            }
        }
    }
}
