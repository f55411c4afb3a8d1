/*
 * Resolves text placeholders for a player into land, nation, war, economy and combat values. The
 * constructor fills an immutable map from identifier to an anonymous Placeholder, and
 * parsePlaceholder is the entry point. It normalizes the identifier and strips an optional
 * _length(n) cap. Identifiers starting with top_ go to the sorting contexts and those starting
 * with limit_ go to the permission limits; any other identifier loses a _here or _any suffix and
 * is looked up in the map. Each Placeholder finds its subject through the shared helpers getLand,
 * getArea, getRole, getNation and getWarLand, which all read the data manager captured when the
 * object is built.
 */
package me.selsarel.lands.integration.placeholder.core;

import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.permission.limit.PermissionLimits;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.Lands;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.role.impl.AbstractRole;
import me.selsarel.lands.economy.EconomyTask;
import me.selsarel.lands.sorting.SortingContextBase;
import me.selsarel.lands.util.ChunkCosts;
import me.selsarel.lands.util.MessageUtils;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.LandCategory;
import me.selsarel.lands.api.land.enums.LandGetMode;
import me.selsarel.lands.api.sorting.Sorting;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.enums.WarStatus;

import net.md_5.bungee.api.ChatColor;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandsPlaceholders {
    /**
     * Captured once, when the object is constructed, so the plugin's data manager must already
     * exist at that point; every placeholder and lookup helper reads players, lands and areas
     * through this reference.
     */
    private final LandsDataManager database = Lands.getPlugin().getDatabase();
    /**
     * Keys are identifiers after the _length cap and the _here/_any suffix have been removed by
     * parsePlaceholder; the map is immutable once the constructor finishes.
     */
    private final Map<String, Placeholder> placeholders;

    public LandsPlaceholders() {
        // Guava's builder throws when build() runs if the same key was put twice, so every
        // identifier added below must be distinct.
        final ImmutableMap.@NotNull Builder<String, Placeholder> builder = new ImmutableMap.Builder<>();
        builder.put("land", new Placeholder() {
            @Override
            public String resolve(Player player, boolean here, boolean any, boolean value) {
                final Land land = getLand(player, here);
                // Uses the command form of the name; the fallback is the wilderness text when
                // _here was given (the player stands outside any claim) and value.none otherwise
                // (no primary land), with colors stripped in both cases.
                return land != null ? land.getCMDName() : (here ? ChatColor.stripColor(getMessages(player).getString("wilderness")) : ChatColor.stripColor(getMessages(player).getString("value.none")));
            }
        })
                .put("land_name", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final Land land = getLand(player, here);
                        // Unlike "land", the colored display name is returned and the fallback
                        // messages keep their color codes.
                        return land != null ? land.getColorName() : (here ? getMessages(player).getString("wilderness") : getMessages(player).getString("value.none"));
                    }
                })
                .put("land_icon", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final ClaimedLand land = getLand(player, here);
                        // Returns the material name of the land's icon item, or the name of AIR
                        // when no land is found, so the result is always a valid material name.
                        return land != null ? land.getIcon().getType().toString() : Material.AIR.toString();
                    }
                })
                .put("land_id", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final Land land = getLand(player, here);
                        // The fallback is the text "0" rather than a message, so numeric consumers
                        // always get a number.
                        return land == null ? "0" : String.valueOf(land.getId());
                    }
                })
                .put("land_ulid", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final Land land = getLand(player, here);
                        // Returns the literal text "null" when no land is found, not a Java null,
                        // so parsePlaceholder still treats the identifier as recognized.
                        return land == null ? "null" : land.getULID().toString();
                    }
                })
                .put("land_name_plain", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final Land land = getLand(player, here);
                        // The land's raw name is returned as it is; only the fallback message has
                        // its colors stripped.
                        return land != null ? land.getName() : ChatColor.stripColor(here ? getMessages(player).getString("wilderness") : getMessages(player).getString("value.none"));
                    }
                })
                .put("land_name_cmd", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final Land land = getLand(player, here);
                        // Produces the same output as the "land" entry: the command name, or a
                        // stripped fallback message.
                        return land != null ? land.getCMDName() : ChatColor.stripColor(here ? getMessages(player).getString("wilderness") : getMessages(player).getString("value.none"));
                    }
                })
                .put("land_bool", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        // With _here this tells whether the player stands inside a claim; without
                        // it, whether the player has a primary land.
                        return String.valueOf(getLand(player, here) != null);
                    }
                })
                .put("land_category", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final Land land = getLand(player, here);
                        // Two separate fallbacks to value.none: no land found, or a land that has
                        // no category assigned.
                        if (land == null) return getMessages(player).getString("value.none");

                        final LandCategory category = land.getCategory();
                        return category == null ? getMessages(player).getString("value.none") : category.getName();
                    }
                })
                .put("nation_bool", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        // Honors the _any suffix, so "nation_bool_any" is true when any of the
                        // player's lands belongs to a nation, even if the primary land does not.
                        return String.valueOf(getNation(player, here, any) != null);
                    }
                })
                .put("land_trusted_bool", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final AbstractArea area = getArea(player, here);
                        // Without _here the area is the primary land's area at the player's
                        // position, so this is false when the player stands outside their primary
                        // land.
                        return String.valueOf(area != null && area.isTrusted(player.getUniqueId()));
                    }
                })
                .put("land_owner", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final Land land = getLand(player, here);
                        // The owner's name comes from the name cache keyed by the owner's UUID.
                        return land != null ? LandsLogger.getInstance().getNameCache().getName(land.getOwnerUID()) : getMessages(player).getString("value.none");
                    }
                })
                .put("land_members_online_amount", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final Land land = getLand(player, here);
                        // Counts only players currently online in the land, not all members.
                        return land == null ? "0" : String.valueOf(land.getOnlinePlayers().size());
                    }
                })
                .put("land_members_online", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final Land land = getLand(player, here);
                        if (land == null) return getMessages(player).getString("value.none");

                        // The separator is appended only when another name follows, so three
                        // players give "a, b, c" with no trailing comma; a land with nobody online
                        // yields an empty string rather than value.none.
                        final StringBuilder builder = new StringBuilder();
                        final Iterator<Player> iterator = land.getOnlinePlayers().iterator();

                        while (iterator.hasNext()) {
                            builder.append(iterator.next().getName());
                            if (iterator.hasNext()) builder.append(", ");
                        }

                        return builder.toString();
                    }
                })
                .put("land_role", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean strict) {
                        // The here flag is passed as getRole's strict argument: without _here this
                        // is the role in the primary land, with _here the role in the area under
                        // the player.
                        final AbstractRole role = getRole(player, here);
                        return role != null ? role.getColorName() : getMessages(player).getString("value.none");
                    }
                })
                .put("land_role_color", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean strict) {
                        final AbstractRole role = getRole(player, here);
                        // With no role the visitor role's display name supplies the color, so
                        // visitors still get one; when colorOf finds no color the placeholder
                        // returns an empty string.
                        ChatColor color = role == null ? Messages.colorOf(Lands.getPlugin().getRolesConfig().getVisitorRole().getDisplayName()) : Messages.colorOf(role.getColorName());
                        return color == null ? "" : color.toString();
                    }
                })
                .put("land_members", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final ClaimedLand land = getLand(player, here);
                        // Member count of the land, or 0 when none is found.
                        return land != null ? String.valueOf(land.getMembersAmount()) : String.valueOf(0);
                    }
                })
                .put("land_balance", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean strict) {
                        // When land banks are enabled the land's own balance display is used;
                        // otherwise the player's personal account balance is shown, and _here
                        // makes no difference.
                        if (Lands.getPlugin().getEconomy().hasLandBank()) {
                            final ClaimedLand land = getLand(player, here);
                            return land != null ? land.getBalanceDisplay() : NumberFormatter.format(0.0);
                        } else {
                            return NumberFormatter.format(Lands.getPlugin().getEconomy().getBalance(Bukkit.getOfflinePlayer(player.getUniqueId())));
                        }
                    }
                })
                .put("land_balance_short", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean strict) {
                        if (Lands.getPlugin().getEconomy().hasLandBank()) {
                            final ClaimedLand land = getLand(player, here);
                            // Formats the raw land balance with the short formatter, while
                            // land_balance uses the land's own display string.
                            return land != null ? NumberFormatter.formatShort(land.getBalance()) : NumberFormatter.formatShort(0.0);
                        } else {
                            return NumberFormatter.formatShort(Lands.getPlugin().getEconomy().getBalance(Bukkit.getOfflinePlayer(player.getUniqueId())));
                        }
                    }
                })
                .put("land_chunks", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final ClaimedLand land = getLand(player, here);
                        // Chunk count from getChunkCountNoFlags, or "0" when no land is found.
                        return land != null ? String.valueOf(land.getChunkCountNoFlags()) : "0";
                    }
                })
                .put("land_chunks_max", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final ClaimedLand land = getLand(player, here);
                        final PermissionLimits limits = LandsLogger.getInstance().getPermissionLimits();
                        // Without a land the player's permission limit for lands.chunks is shown,
                        // which is the cap a new land would get; otherwise the land's own maximum
                        // is formatted.
                        return limits.format(player, land == null ? limits.getLimit(player, "lands.chunks").getValue() : land.getMaxChunks());
                    }
                })
                .put("land_chunks_remaining", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final ClaimedLand land = getLand(player, here);
                        // With _here and no land the player is in the wilderness, so "0"; without
                        // _here and no land the permission limit display is shown instead.
                        if (land == null) {
                            return here ? "0" : LandsLogger.getInstance().getPermissionLimits().getDisplay(player, "lands.chunks");
                        }

                        // Counts the land's chunks in the player's current world only. Example:
                        // maximum 50, 47 counted gives 3, formatted for the player's locale; 50 or
                        // more counted gives "0", never a negative number.
                        final int remaining = land.getMaxChunks() - land.countChunks(player.getWorld(), true);
                        return remaining > 0 ? MessageUtils.formatLimit(remaining, GuiLocale.getLocale(player)) : "0";
                    }
                })
                .put("land_tax", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final AbstractArea area = getArea(player, here);
                        // Tax comes from the area, not the land, so without _here it is the tax of
                        // the primary land's area at the player's position, and 0 when the player
                        // stands outside it.
                        return area != null ? NumberFormatter.format(area.getTax()) : String.valueOf(0);
                    }
                })
                .put("land_upkeep", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final ClaimedLand land = getLand(player, here);
                        // Upkeep costs formatted as a number, or 0 without a land.
                        return land != null ? NumberFormatter.format(land.getUpkeepCosts()) : String.valueOf(0);
                    }
                })
                .put("land_chunk_cost_next", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final ClaimedLand land;
                        // This entry is the only one in the map that uses the fourth resolve
                        // argument, which it forwards to getFlagResultImpl; parsePlaceholder
                        // always passes true.
                        if (!here) {
                            // Without _here the land comes from getFlagResultImpl with LAND_CLAIM and EDIT,
                            // and the result is cast to ClaimedLand.
                            land = (ClaimedLand) database.getLandPlayer(player).getFlagResultImpl(Flags.LAND_CLAIM, LandGetMode.EDIT, false, null, value).getValue();
                        } else {
                            // With _here the land is the one the player stands in, as for the
                            // other placeholders.
                            land = getLand(player, true);
                        }

                        // The cost comes from ChunkCosts for this player and land; "0" when no
                        // land is resolved.
                        return land != null ? NumberFormatter.format(ChunkCosts.getChunkCost(player, land)) : "0";
                    }
                })
                .put("land_level", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final ClaimedLand land = getLand(player, here);

                        // The level name is localized for the player's land data.
                        return land == null ? getMessages(player).getString("value.none") : land.getLevelRaw().getLocalizedName(database.getLandPlayer(player));
                    }
                })
                .put("land_level_index", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final ClaimedLand land = getLand(player, here);

                        // Numeric level index, 0 when there is no land.
                        return land == null ? "0" : String.valueOf(land.getLevelRaw().getIndex());
                    }
                })
                .put("land_level_next", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final ClaimedLand land = getLand(player, here);

                        // A null next level means the land is already at the highest level, which
                        // falls through to value.none.
                        if (land != null && land.getLevelRaw().next != null) {
                            return land.getLevelRaw().next.getLocalizedName(database.getLandPlayer(player));
                        }

                        return getMessages(player).getString("value.none");
                    }
                })
                .put("land_level_next_index", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final ClaimedLand land = getLand(player, here);

                        if (land != null && land.getLevelRaw().next != null) {
                            // Index of the next level; "0" both without a land and at the highest
                            // level.
                            return String.valueOf(land.getLevelRaw().next.getIndex());
                        }
                        return "0";
                    }
                })
                .put("land_color", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final ClaimedLand land = getLand(player, here);
                        // An empty string, rather than a message, is returned so the result can be
                        // placed in front of other text without leaving visible words.
                        if (land == null) return "";

                        final ChatColor color = Messages.colorOf(land.getColorName());
                        return color == null ? "" : color.toString();
                    }
                })
                .put("land_shield", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final ClaimedLand land = getLand(player, here);
                        // The shield display is built from the player's data, passed through a
                        // cast to PlayerData.
                        return land == null ? getMessages(player).getString("value.none") : land.getShieldDisplay((PlayerData) database.getLandPlayer(player));
                    }
                })
                .put("lands", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        // Ignores _here and _any. Joins the names of every land the player belongs
                        // to with ", ", giving an empty string when there are none.
                        return database.getLandPlayer(player).getLandSet().stream().map(AbstractMemberHolder::getName).collect(Collectors.joining(", "));
                    }
                })
                .put("lands_amount", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        // Total size of the player's land set, owned and trusted together.
                        return String.valueOf(database.getLandPlayer(player).getLandSet().size());
                    }
                })
                .put("lands_own", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final LandPlayerBase landPlayer = database.getLandPlayer(player);
                        final UUID uid = landPlayer.getUID();
                        // lands_own and lands_trusted split the same land set by isOwner. Example:
                        // a player in three lands who owns one gets lands_own_amount 1 and
                        // lands_trusted_amount 2.
                        return landPlayer.getLandSet().stream().filter(land -> land.isOwner(uid)).map(AbstractMemberHolder::getName).collect(Collectors.joining(", "));
                    }
                })
                .put("lands_own_amount", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final LandPlayerBase landPlayer = database.getLandPlayer(player);
                        final UUID uid = landPlayer.getUID();
                        return String.valueOf(landPlayer.getLandSet().stream().filter(land -> land.isOwner(uid)).count());
                    }
                })
                .put("lands_trusted", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final LandPlayerBase landPlayer = database.getLandPlayer(player);
                        final UUID uid = landPlayer.getUID();
                        // The complement of lands_own: lands the player belongs to but does not
                        // own.
                        return landPlayer.getLandSet().stream().filter(land -> !land.isOwner(uid)).map(AbstractMemberHolder::getName).collect(Collectors.joining(", "));
                    }
                })
                .put("lands_trusted_amount", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final LandPlayerBase landPlayer = database.getLandPlayer(player);
                        final UUID uid = landPlayer.getUID();
                        return String.valueOf(landPlayer.getLandSet().stream().filter(land -> !land.isOwner(uid)).count());
                    }
                })
                .put("land_area_name", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final AbstractArea area = getArea(player, here);
                        // Names the area (possibly a sub-area) rather than the land, with the same
                        // fallbacks as land_name.
                        return area != null ? area.getColorName() : (here ? getMessages(player).getString("wilderness") : getMessages(player).getString("value.none"));
                    }
                })
                .put("land_area_name_plain", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final AbstractArea area = getArea(player, here);
                        return area != null ? area.getName() : ChatColor.stripColor(here ? getMessages(player).getString("wilderness") : getMessages(player).getString("value.none"));
                    }
                })
                .put("next_tax", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        // Formats when the next tax run happens for this player.
                        return EconomyTask.formatNextRun(database.getLandPlayer(player));
                    }
                })
                .put("next_upkeep", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final LandPlayerBase landPlayer = database.getLandPlayer(player);
                        // Upkeep timing is computed across all of the player's lands together.
                        return EconomyTask.formatUpkeepFor(landPlayer, landPlayer.getLandSet());
                    }
                })
                .put("nation", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final NationImpl nation = getNation(player, here, any);
                        // getNation honors _any; the wilderness text appears only when _here was
                        // given and no nation was found.
                        return nation == null ? (here ? ChatColor.stripColor(getMessages(player).getString("wilderness")) : ChatColor.stripColor(getMessages(player).getString("value.none"))) : nation.getCMDName();
                    }
                })
                .put("nation_name", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final NationImpl nation = getNation(player, here, any);
                        return nation == null ? (here ? getMessages(player).getString("wilderness") : getMessages(player).getString("value.none")) : nation.getColorName();
                    }
                })
                .put("nation_name_plain", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final NationImpl nation = getNation(player, here, any);
                        return nation != null ? nation.getName() : ChatColor.stripColor(here ? getMessages(player).getString("wilderness") : getMessages(player).getString("value.none"));
                    }
                })
                .put("nation_id", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final NationImpl nation = getNation(player, here, any);
                        // The nation's ULID key as text, or the literal text "null".
                        return nation == null ? "null" : nation.getUlidKey().toString();
                    }
                })
                .put("nation_level", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final NationImpl nation = getNation(player, here, any);
                        // Level data for nations comes from getLevelInfo2, localized for the
                        // player.
                        return nation == null ? getMessages(player).getString("value.none") : nation.getLevelInfo2().getLocalizedName(database.getLandPlayer(player));
                    }
                })
                .put("nation_level_index", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final NationImpl nation = getNation(player, here, any);
                        return nation == null ? "0" : String.valueOf(nation.getLevelInfo2().getIndex());
                    }
                })
                .put("nation_level_next", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final NationImpl nation = getNation(player, here, any);

                        // value.none covers both no nation and a nation already at the highest
                        // level.
                        if (nation == null || nation.getLevelInfo2().nextLevel == null) {
                            return getMessages(player).getString("value.none");
                        }

                        return nation.getLevelInfo2().nextLevel.getLocalizedName(database.getLandPlayer(player));
                    }
                })
                .put("nation_level_next_index", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final NationImpl nation = getNation(player, here, any);

                        if (nation == null || nation.getLevelInfo2().nextLevel == null) {
                            return "0";
                        }

                        return String.valueOf(nation.getLevelInfo2().nextLevel.getIndex());
                    }
                })
                .put("nation_shield", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean strict) {
                        final NationImpl nation = getNation(player, here, any);
                        // The war shield is formatted for the player's land data.
                        return nation == null ? getMessages(player).getString("value.none") : nation.getFormattedWarshield(database.getLandPlayer(player));
                    }
                })
                .put("nation_color", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final NationImpl nation = getNation(player, here, any);
                        // Empty on no nation, so it is safe to prefix onto other text, as with
                        // land_color.
                        if (nation == null) return "";

                        final ChatColor color = Messages.colorOf(nation.getColorName());
                        return color == null ? "" : color.toString();
                    }
                })
                .put("affiliation", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final ClaimedLand land = getLand(player, here);

                        if (land == null) {
                            return getMessages(player).getString("value.none");
                        }

                        final NationImpl nation = land.getNation();

                        // Without a nation only {land} is filled. With a nation replaceEach fills
                        // {nation} and {land} in one pass, so text inserted for one token is not
                        // scanned again for the other.
                        return nation == null ? getMessages(player).getString("affiliation.land").replace("{land}", land.getColorName())
                                : StringUtils.replaceEach(getMessages(player).getString("affiliation.nation"), new String[]{"{nation}", "{land}"}, new String[]{nation.getColorName(), land.getColorName()});
                    }
                })
                .put("affiliation_color", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final ClaimedLand land = getLand(player, here);
                        if (land == null) return "";

                        final NationImpl nation = land.getNation();

                        // A nation's color takes precedence over the land's color; the land color
                        // is used only when the land has no nation.
                        final ChatColor color = nation == null ? Messages.colorOf(land.getColorName()) : Messages.colorOf(nation.getColorName());
                        return color == null ? "" : color.toString();
                    }
                })
                .put("war_enemy", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        // getWarLand returns null both when there is no land and when the land is
                        // not at war, so both cases give value.none.
                        final ClaimedLand land = getWarLand(player, here);
                        if (land == null) return getMessages(player).getString("value.none");

                        // Shows the name of the opposing side in the land's war.
                        return land.getWar().getEnemy(land).getWarName(database.getLandPlayer(player));
                    }
                })
                .put("war_time", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final ClaimedLand land = getWarLand(player, here);
                        // Without a war a zero duration is still formatted, in the player's time
                        // format, so the output keeps the same shape.
                        if (land == null) return TimeFormatter.format(database.getLandPlayer(player), 0L);

                        return land.getWar().getTimeLeftFormatted(database.getLandPlayer(player));
                    }
                })
                .put("war_state", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean strict) {
                        final ClaimedLand land = getWarLand(player, here);
                        if (land == null) return getMessages(player).getString("value.none");

                        // Only FIGHT maps to the fight message; every other status shows the
                        // preparation message.
                        return getMessages(player).getString("wars.state." + (land.getWar().getState() == WarStatus.FIGHT ? "fight" : "preparation"));
                    }
                })
                .put("combat-tag", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean value) {
                        final LandPlayerBase base = database.getLandPlayer(player);
                        // The message key is chosen by whether the player currently has a combat
                        // tag.
                        return getMessages(player).getString("w" + (base.getCombatTag() == null ? "no" : "yes"));
                    }
                })
                .put("combat-tag_bool", new Placeholder() {
                    @Override
                    public String resolve(Player player, boolean here, boolean any, boolean strict) {
                        // "true" while the player carries a combat tag.
                        return String.valueOf(database.getLandPlayer(player).getCombatTag() != null);
                    }
                });

        this.placeholders = builder.build();
    }

    /**
     * Team objects are compared by reference: the same team gives the ally message, anything else
     * the enemy message. If getTeam returns null for both players the references match and the
     * result is ally. The message is taken in landPlayer's locale.
     */
    public String getRelation(@NotNull War war, LandPlayerBase landPlayer, LandPlayerBase other) {
        return war.getTeam(landPlayer) == war.getTeam(other) ? Messages.getMessages(landPlayer).getString("relation.ally") : Messages.getMessages(landPlayer).getString("relation.enemy");
    }

    /**
     * Matches "_length(" followed by one or more digits and ")", anywhere in the identifier; only
     * digits are accepted, so the cap can never be negative.
     */
    private static final Pattern maxLengthPattern = Pattern.compile("_length\\([0-9]+\\)");

    @NotNull
    public Map<String, Placeholder> getPlaceholders() {
        // Returns the immutable map itself, so callers cannot add entries.
        return placeholders;
    }

    /**
     * Null cap or input already short enough returns the input unchanged; otherwise keeps the
     * first maxLength characters. Example: "Kingdom" with 4 gives "King", and a cap of 0 gives an
     * empty string.
     */
    private String truncate(String input, @Nullable Integer maxLength) {
        return maxLength == null || input.length() <= maxLength ? input : input.substring(0, maxLength);
    }

    /**
     * Returns null for a null player or an unrecognized identifier, and a readable error text for
     * a malformed top_, limit_ or length cap. Every successful result passes through truncate.
     */
    public String parsePlaceholder(Player player, String identifier) {
        if (player == null) return null;

        // Normalized first so the cap, prefix and suffix checks below run on the normalized form.
        identifier = ConfigUtil.normalize(identifier);

        final Matcher regexMatcher = maxLengthPattern.matcher(identifier);
        Integer maxLength;

        // Only the first _length(n) occurrence is removed and applied.
        if (regexMatcher.find()) {
            String pattern = identifier.substring(regexMatcher.start(), regexMatcher.end());

            //remove the regex pattern
            final int length = identifier.length() - 1;
            // Cuts the matched text out of the identifier. Example: "land_name_length(5)" ends
            // with the match, so nothing is appended and "land_name" remains;
            // "land_length(8)_here" keeps its tail, giving "land_here".
            identifier = identifier.substring(0, regexMatcher.start()) + (length > regexMatcher.end() ? identifier.substring(regexMatcher.end(), length + 1) : "");

            //parse length
            pattern = pattern.substring(pattern.indexOf('(') + 1, pattern.indexOf(')'));

            try {
                // Digits too large for an int, such as twelve nines, throw NumberFormatException
                // and produce the error text instead of a value.
                maxLength = Integer.parseInt(pattern);
            } catch (NumberFormatException e) {
                return "Invalid max length number: " + pattern;
            }
        } else {
            maxLength = null;
        }

        // The top_ and limit_ forms are handled before map lookup, so no map key starting with
        // these prefixes would ever be reached.
        if (identifier.startsWith("top_")) {
            // Example: "top_a_b_3_c" splits into context "a", sorting "b", place 3 and attribute
            // "c". Parts after the fifth are ignored, so an attribute containing an underscore is
            // cut at its first underscore.
            final String[] split = identifier.split("_");
            if (split.length < 5) {
                return "Incorrect usage. View the wiki for more information. Format: lands_top_<context>_<sorting>_<place>_<attribute>";
            }

            final SortingContextBase context = Lands.getPlugin().getSortingTask().getContext(split[1]);
            if (context == null) {
                return "Context not found: " + split[1];
            }

            final Sorting sorting = context.getSortingModeById(split[2]);
            if (sorting == null) {
                return "Sorting not found: " + split[2];
            }

            final int place;
            try {
                // A non-numeric place, or one too large for an int, returns an error text.
                place = Integer.parseInt(split[3]);
            } catch (NumberFormatException e) {
                return "Invalid place: " + split[3];
            }

            // Places are 1-based; 0 and negatives are refused before the context is asked for an
            // entry.
            if (place < 1) {
                return "Place can't be smaller than 1.";
            }

            // The context builds the line for the requested place and attribute, which is then
            // capped.
            return truncate(context.getEntryLine(player, split[4], sorting, place), maxLength);
        } else if (identifier.startsWith("limit_")) {
            // "limit_" alone splits into a single element, because String.split drops trailing
            // empty strings, so it gets the usage text.
            final String[] args = identifier.split("_");
            if (args.length < 2) {
                return "Format: lands_limit_<permission>";
            }

            // Every underscore after the prefix becomes a dot. Example: "limit_lands_chunks" asks
            // for the permission limit "lands.chunks".
            final String permission = identifier.substring("limit_".length()).replace("_", ".");

            return truncate(LandsLogger.getInstance().getPermissionLimits().getDisplay(player, permission),
                    maxLength);
        } else {
            final boolean here;
            final boolean any;

            // _here is checked first and the two suffixes exclude each other; only the last suffix
            // is removed, so "land_any_here" leaves "land_any", which has no map entry.
            if (identifier.endsWith("_here")) {
                here = true;
                any = false;

                // Removes the five characters of "_here".
                identifier = identifier.substring(0, identifier.length() - 5);
            } else {
                here = false;

                if (identifier.endsWith("_any")) {
                    any = true;
                    // Removes the four characters of "_any".
                    identifier = identifier.substring(0, identifier.length() - 4);
                } else {
                    any = false;
                }
            }

            final @Nullable Placeholder placeholder = placeholders.get(identifier);
            if (placeholder != null) {
                // The fourth argument is always true on this path.
                return truncate(placeholder.resolve(player, here, any, true), maxLength);
            }
        }

        // Reached only when no map entry matched the remaining identifier.
        return null;
    }

    /**
     * Without here this is the player's primary land; with here it is the parent land of the area
     * at the player's location, or null in the wilderness.
     */
    public ClaimedLand getLand(Player player, boolean here) {
        if (!here) {
            return database.getLandPlayer(player).getPrimaryLand();
        } else {
            final AbstractArea area = database.getAreaAt(player.getLocation());
            return area != null ? area.getParent() : null;
        }
    }

    /**
     * Without here the area is looked up inside the primary land at the player's position, so it
     * is null when the player has no primary land or stands outside it.
     */
    public AbstractArea getArea(Player player, boolean here) {
        if (!here) {
            final ClaimedLand land = database.getLandPlayer(player).getPrimaryLand();
            return land == null ? null : land.getAreaAt(player.getLocation());
        } else {
            return database.getAreaAt(player.getLocation());
        }
    }

    /**
     * Callers pass their here flag as strict: false reads the role from the primary land, true
     * reads it from the area under the player.
     */
    public AbstractRole getRole(Player player, boolean strict) {
        if (!strict) {
            final ClaimedLand land = database.getLandPlayer(player).getPrimaryLand();
            return land == null ? null : land.getRole(player.getUniqueId());
        } else {
            final AbstractArea area = database.getAreaAt(player.getLocation());
            return area == null ? null : area.getRole(player.getUniqueId());
        }
    }

    @Nullable
    public NationImpl getNation(Player player, boolean strict, boolean any) {
        final @Nullable ClaimedLand land = getLand(player, strict);

        if (land != null && land.getNation() != null)
            return land.getNation();
        else if (any) {
            // Returns the first nation found while iterating the land set, so with several nations
            // the result depends on the set's iteration order.
            for (ClaimedLand it : database.getLandPlayer(player).getLandSet()) {
                NationImpl nation = it.getNation();
                if (nation != null) return nation;
            }
        }

        return null;
    }

    @Nullable
    public ClaimedLand getWarLand(Player player, boolean here) {
        final ClaimedLand land = getLand(player, here);
        return land == null || !land.isInWar() ? null : land;
    }

    /**
     * Base for each map entry; the instances are stateless and shared across players.
     */
    public static abstract class Placeholder {
        /**
         * here and any come from the identifier suffix, and strict is always true when called from
         * parsePlaceholder; implementations return the text to display and are not meant to return
         * null for a recognized identifier.
         */
        public abstract String resolve(Player player, boolean here, boolean any, boolean strict);

        /**
         * Gives every entry the player's message set, so fallback texts follow the player's
         * locale.
         */
        protected final Messages getMessages(Player player) {
            return Messages.getMessages(player);
        }
    }
}
