/*
 * Carries a war declaration's two sides as ULIDs, plus the optional player who sent or revoked it.
 * It is built either from the live declaration or from JSON, and toJson writes it back under the
 * keys attacker, defender and sender.
 */
package me.selsarel.lands.data.event.war;

import com.google.gson.JsonObject;

import java.util.UUID;

import me.selsarel.lands.common.json.data.event.EventData;
import me.selsarel.lands.core.util.JsonUtils;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.war.declaration.AbstractWar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A war declaration was sent or revoked: the ULIDs of its two sides, and the player who did it,
 * if any.
 */
public class DeclarationSentEvent extends EventData<AbstractWar> {

    public final UlidValue attackerUlid;
    public final UlidValue defenderUlid;
    @Nullable
    public final UUID sender;

    public DeclarationSentEvent(@NotNull AbstractWar declaration, @Nullable UUID sender) {
        super(declaration);
        this.attackerUlid = declaration.getAttackerHolder().getUlid();
        this.defenderUlid = declaration.getDefenderHolder().getUlid();
        this.sender = sender;
    }

    /**
     * Reads the base fields from json2; json must hold attacker and defender as ULID strings.
     */
    public DeclarationSentEvent(@NotNull JsonObject json2, @NotNull JsonObject json) {
        super(json2);
        this.attackerUlid = UlidValue.parse(json.get("attacker").getAsString());
        this.defenderUlid = UlidValue.parse(json.get("defender").getAsString());
        this.sender = JsonUtils.getUuid(json, "sender");
    }

    @Override
    @NotNull
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("attacker", attackerUlid.toString());
        json.addProperty("defender", defenderUlid.toString());

        // When there is no sender, the key is left out rather than written as null, so a revoke
        // with no player yields JSON holding only the two sides.
        if (sender != null) {
            json.addProperty("sender", sender.toString());
        }

        return json;
    }
}
