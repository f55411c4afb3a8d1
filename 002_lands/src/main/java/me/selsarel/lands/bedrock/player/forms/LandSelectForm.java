package me.selsarel.lands.bedrock.player.forms;

import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.gui.menu.lands.list.player.LandList;
import me.selsarel.lands.gui.land.forms.LandForm;
import me.selsarel.lands.camp.Camp;
import me.selsarel.lands.UhzX.RLHXh.invite.NationImpl;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.gui.content.entry.list.ListEntry;
import me.selsarel.lands.framework.gui.content.limit.text.Limitations;
import me.selsarel.lands.framework.gui.holder.form.AbstractForm;
import me.selsarel.lands.framework.gui.holder.form.FormAdapter;
import me.selsarel.lands.framework.gui.item.list.form.FormSender;
import me.selsarel.lands.framework.gui.item.list.form.ListItem;
import me.selsarel.lands.util.MessageUtils;

import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

/**
 * Form that lists a player's lands and camps; clicking an entry sends a detail form for that land.
 */
public class LandSelectForm extends AbstractForm {

    private final LandList<FormAdapter<SimpleForm.Builder, SimpleForm>, Limitations, ListEntry, ListItem> landForm;

    public LandSelectForm(@NotNull LandPlayerBase filter, LandPlayerBase player) {
        super("player_lands", filter, player);
        // Assigned before init() runs, so anything init triggers can already read landForm.
        this.landForm = new LandList<>(this, filter, player);

        this.init();
    }

    @Override
    protected void setup() {

    }

    @Override
    protected void addButtons() {
        // Buttons come from the land list, which is why setup() is left empty.
        this.landForm.refresh();
    }

    @Override
    protected int getLandCount() {
        return this.landForm.count();
    }

    @Override
    protected void onClick(int buttonId, int index) {
        // index must lie within landForm.lands; the list is read as it stands at click time.
        ClaimedLand land = this.landForm.lands.get(index);
        ClaimedLand editLand = ((LandPlayerBase) player).getEditLandRef();

        if (land.getLandType() == LandType.CAMP) {
            // Key precedence: the land being edited wins over ownership, and ownership over the
            // plain key. The cast to Camp is made only for lands of type CAMP.
            FormSender.send(this, land.equals(editLand) ? "camp_edit" : land.isOwner(player.getUID()) ? "camp_own" : "camp", new String[]{
                    "{land}",
                    "{chunks}",
                    "{max-chunks}",
                    "{time}"
            }, () -> new String[]{
                    land.getColorName(),
                    String.valueOf(land.getChunkCountNoFlags()),
                    MessageUtils.formatLimit(land.getMaxChunks(), this.getLanguage()),
                    ((Camp) land).getRemainingText((PlayerData) plugin)
            }, response -> {
                // Either choice on the detail form opens the full land form, not in edit mode.
                new LandForm(this.plugin, player, land, false).open();
                return false;
            });
        } else {
            // A land without a nation shows the language's "value.none" in the {nation} slot.
            NationImpl nation = land.getNation();
            // Placeholder keys and values pair up by position, so both arrays must keep the same
            // order and length.
            FormSender.send(this, land.equals(editLand) ? "land_edit" : land.isOwner(player.getUID()) ? "land_own" : "land", new String[]{
                    "{land}",
                    "{chunks}",
                    "{max-chunks}",
                    "{nation}"
            }, () -> new String[]{
                    land.getColorName(),
                    String.valueOf(land.getChunkCountNoFlags()),
                    MessageUtils.formatLimit(land.getMaxChunks(), this.getLanguage()),
                    (nation == null ? this.getLanguage().getString("value.none") : nation.getColorName())
            }, response -> {
                new LandForm(this.plugin, player, land, false).open();
                return false;
            });
        }
    }
}
