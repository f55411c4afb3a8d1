package me.selsarel.lands.gui.holder.area;

import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.bedrock.sync.Claimant;

/**
 * A menu that shows one area. When the area's land is replaced by a new instance, the menu is
 * given the area of the same ULID in the new land (see ClaimantHelper).
 */
public interface AreaHolder extends Claimant<AbstractArea> {
}
