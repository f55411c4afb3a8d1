/*
 * Lists the lands of one player as buttons on a Bedrock simple form, with each button opening that
 * land's own form. A LandList built from the same filter and player loads the lands and gives the
 * item count. Each index is then turned into a button in addEntry. The button's message key
 * depends on whether the land is the target's current edit land or is owned by the target, and
 * camps show a remaining time where other lands show their nation.
 */
package me.selsarel.lands.bedrock.player.forms;

import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.gui.menu.lands.list.player.LandList;
import me.selsarel.lands.gui.land.forms.LandForm;
import me.selsarel.lands.camp.Camp;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.model.state.form.FormLayout;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.gui.button.impl.form.FormButton;
import me.selsarel.lands.util.MessageUtils;

import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

public class LandSelectForm extends SimpleFormMenu {

    /**
     * Holds the loaded lands; addEntry reads its lands list by index, so indexes stay valid only
     * while this list is not reloaded.
     */
    private final LandList<FormMenu<SimpleForm.Builder, SimpleForm>, FormLayout, FlagValue, FormButton> landForm;

    public LandSelectForm(@NotNull LandPlayerBase filter, LandPlayerBase player) {
        super("player_lands", filter, player);
        // Assigned before init() so that any override init reaches (loadItems, getItemCount) finds
        // the list and not null.
        this.landForm = new LandList<>(this, filter, player);

        this.init();
    }

    @Override
    protected void addButtons() {

    }

    @Override
    protected void loadItems() {
        // Buttons come from the land list, which is why addButtons() is left empty.
        this.landForm.loadItems();
    }

    @Override
    protected int getItemCount() {
        // The button count is the land list's count, and addEntry is expected to get indexes below
        // it.
        return this.landForm.getItemCount();
    }

    @Override
    protected void addEntry(int buttonId, int index) {
        // The target is cast to LandPlayerBase to read its edit land, which may be null, in which
        // case no land equals it.
        ClaimedLand land = this.landForm.lands.get(index);
        ClaimedLand editLand = ((LandPlayerBase) target).getEditLandRef();

        // The camp branch casts the land to Camp for its remaining time. Example: if the target
        // owns the camp but is editing another land, the key is "camp_own"; if it is editing this
        // camp, it is "camp_edit".
        if (land.getLandType() == LandType.CAMP) {
            FormButtons.add(this, land.equals(editLand) ? "camp_edit" : land.isOwner(target.getUID()) ? "camp_own" : "camp", new String[]{
                    "{land}",
                    "{chunks}",
                    "{max-chunks}",
                    "{time}"
            }, () -> new String[]{
                    land.getColorName(),
                    String.valueOf(land.getChunkCountNoFlags()),
                    MessageUtils.formatLimit(land.getMaxChunks(), this.getMessages()),
                    ((Camp) land).getRemainingText((PlayerData) viewer)
            }, response -> {
                // Opens the selected land's form for the same viewer and target, with false as its
                // last argument.
                new LandForm(this.viewer, target, land, false).open();
                return false;
            });
        } else {
            // The nation is read once when the button is added, while the other values are only
            // built when the supplier runs.
            NationImpl nation = land.getNation();
            // Keys follow the camp branch: "land_edit", then "land_own", then "land". A land with
            // no nation shows the "value.none" message instead of a nation name.
            FormButtons.add(this, land.equals(editLand) ? "land_edit" : land.isOwner(target.getUID()) ? "land_own" : "land", new String[]{
                    "{land}",
                    "{chunks}",
                    "{max-chunks}",
                    "{nation}"
            }, () -> new String[]{
                    land.getColorName(),
                    String.valueOf(land.getChunkCountNoFlags()),
                    MessageUtils.formatLimit(land.getMaxChunks(), this.getMessages()),
                    (nation == null ? this.getMessages().getString("value.none") : nation.getColorName())
            }, response -> {
                new LandForm(this.viewer, target, land, false).open();
                return false;
            });
        }
    }
}
