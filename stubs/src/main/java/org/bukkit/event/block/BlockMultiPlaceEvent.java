// Stand-in for the server API: a player places an item that sets more than one block (a bed, a
// door). It shares the handler list of BlockPlaceEvent, so BlockPlaceEvent handlers see it too;
// a dispatcher hands it only to handlers whose parameter type it is an instance of.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class BlockMultiPlaceEvent extends BlockPlaceEvent {

    public BlockMultiPlaceEvent(@NotNull Block placedBlock, @NotNull Player player, @NotNull ItemStack itemInHand) {
        super(placedBlock, player, itemInHand);
    }
}
