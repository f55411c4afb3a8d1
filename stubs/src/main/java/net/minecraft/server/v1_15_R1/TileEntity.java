// Stand-in for the server internals (1.15 mapping): the data a block keeps besides its type (a
// chest's items, a head's owner); the base of TileEntitySkull.
package net.minecraft.server.v1_15_R1;

public abstract class TileEntity {
}
