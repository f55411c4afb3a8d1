/*
 * Shows one ranked entry of a sorting on a wall sign, and can place a player head beside it. Each
 * constructor registers the board through the superclass; the JSON form adds a "place" key to the
 * superclass's fields. update first calls ensureValid, which drops boards whose block is no longer
 * a wall sign. It then writes either the configured "none" lines or the sorting's parsed lines for
 * this place and pushes the sign state. Last, if enabled in config, it places a head next to the
 * sign, turned opposite to the sign's facing, and fills its skin from the entry's owner.
 */
package me.selsarel.lands.signs;

import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.sorting.Sorting;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.sorting.SortingContextBase;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.type.WallSign;

public class LeaderboardSign extends SortedBlockBoard {
    /**
     * Rank position passed to the sorting both to fetch the entry and to build its sign lines;
     * saved under the "place" key.
     */
    private final int place;

    public LeaderboardSign(SortingContextBase<?> board, Sorting<?> type, int place, OfflineBlockCoordinate coordinate) {
        super(board, type, coordinate);
        this.place = place;
    }

    public LeaderboardSign(SortingContextBase<?> board, Sorting<?> type, int place, Location location) {
        this(board, type, place, new OfflineBlockCoordinate(location));
    }

    public LeaderboardSign(SortingContextBase<?> board, Sorting<?> type, JsonObject jsonObject) {
        super(board, type, jsonObject);
        // Requires a "place" member; a missing key leaves Gson's get returning null, so getAsInt
        // throws.
        this.place = jsonObject.get("place").getAsInt();
    }

    public int getPlace() {
        return place;
    }

    @Override
    public BoardType getType() {
        return BoardType.SIGN;
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }

        Location location = this.coordinate.toLocation();

        if (location == null) {
            return false;
        }

        // A standing sign has other block data than WallSign, so it fails here, and ensureValid
        // then unregisters the board.
        return location.getBlock().getBlockData() instanceof WallSign;
    }

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = super.toJson();
        jsonObject.addProperty("place", this.place);
        return jsonObject;
    }

    @Override
    public void update() {
        // False either when the chunk is unloaded, where the board is kept for a later update, or
        // when the board is invalid, where it has already been removed.
        if (!ensureValid()) {
            return;
        }

        Location location = this.coordinate.toLocation();

        if (location == null) {
            return;
        }

        Block block = location.getBlock();
        // The cast relies on ensureValid having confirmed the block data is a WallSign, whose
        // block state is a Sign.
        Sign sign = (Sign) block.getState();
        Object entry = this.sorting.get(getPlace());

        if (entry == null) {
            List<String> none = Messages.getInstance().getStringList("sign.top.none");

            // A sign has four lines, so extra message lines are dropped; a shorter message leaves
            // the remaining lines as they were.
            for (int i = 0; i < Math.min(4, none.size()); i++) {
                sign.setLine(i, none.get(i));
            }
        } else {
            String[] lines = this.sorting.handleParseSignLines(getPlace());

            // Every returned line is written, so the sorting is expected to return no more than
            // four.
            for (int i = 0; i < lines.length; i++) {
                sign.setLine(i, lines[i]);
            }
        }

        // force=true applies the state even if the block type differs; applyPhysics=false skips
        // neighbour physics updates.
        sign.update(true, false);
        LandsConfig config = LandsConfig.getInstance();

        // heads
        if (config.getBoolean("top-lands.sign.head.enabled")) {
            // When false the head goes on the block directly above the sign; when true it goes on
            // top of the block the sign hangs on, which is one step opposite the facing.
            boolean above = config.getBoolean("top-lands.sign.head.above");
            // Each branch turns the head to the opposite of the facing. Example: facing NORTH with
            // above=true puts the head one block south and one up, rotated SOUTH.
            BlockFace facing = ((WallSign) block.getBlockData()).getFacing();

            Block head;
            Rotatable data;

            if (facing == BlockFace.NORTH) {
                if (!above) {
                    head = block.getRelative(BlockFace.UP);
                } else {
                    head = block.getRelative(BlockFace.SOUTH).getRelative(BlockFace.UP);
                }

                head.setType(Material.PLAYER_HEAD);
                // Read after setType so it is the head's data; the rotation is not written back to
                // the block here but handed to updateHead.
                data = (Rotatable) head.getBlockData();
                data.setRotation(BlockFace.SOUTH);
            } else if (facing == BlockFace.EAST) {
                if (!above) {
                    head = block.getRelative(BlockFace.UP);
                } else {
                    head = block.getRelative(BlockFace.WEST).getRelative(BlockFace.UP);
                }

                head.setType(Material.PLAYER_HEAD);
                data = (Rotatable) head.getBlockData();
                data.setRotation(BlockFace.WEST);
            } else if (facing == BlockFace.SOUTH) {
                if (!above) {
                    head = block.getRelative(BlockFace.UP);
                } else {
                    head = block.getRelative(BlockFace.NORTH).getRelative(BlockFace.UP);
                }

                head.setType(Material.PLAYER_HEAD);
                data = (Rotatable) head.getBlockData();
                data.setRotation(BlockFace.NORTH);
            } else {
                if (!above) {
                    head = block.getRelative(BlockFace.UP);
                } else {
                    head = block.getRelative(BlockFace.EAST).getRelative(BlockFace.UP);
                }

                head.setType(Material.PLAYER_HEAD);
                data = (Rotatable) head.getBlockData();
                data.setRotation(BlockFace.EAST);
            }

            try {
                // The owner UID is passed only when the entry is a MemberHolder; an empty place or
                // another entry type passes null. Reflection errors are logged and do not stop the
                // update.
                Lands.getPlugin().getVersion().updateHead((Skull) head.getState(), entry instanceof MemberHolder ? ((MemberHolder) entry).getOwnerUID() : null, data);
            } catch (InvocationTargetException | InstantiationException | ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
                LandsLogger.error("NMS failed during head leaderboard update.", e);
            }
        }
    }
}
