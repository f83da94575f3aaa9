package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.abilities.CommonAbilityType;
import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.abilities.HiddenAbilityType;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies a requested ability to a transferred Cobblemon Pokemon,
 * either by ability name or by ability slot. Any failure leaves the
 * Pokemon unchanged.
 */
public final class AbilityIntent {

    private AbilityIntent() {}

    /**
     * Set the destination ability by its Cobblemon name
     * ("overgrow", "static"). Names not in the form's ability pool
     * leave the Pokemon as-is.
     */
    public static void byName(Pokemon p, String abilityId) {
        try {
            if (abilityId == null || abilityId.isEmpty()) return;
            // Already has the requested ability: nothing to do.
            if (abilityId.equals(p.getAbility().getName())) return;
            for (PotentialAbility pa : p.getForm().getAbilities()) {
                // The first pool entry with a matching name wins, and the new ability keeps that
                // entry's pool priority.
                if (abilityId.equals(pa.getTemplate().getName())) {
                    p.updateAbility(pa.getTemplate().create(false, pa.getPriority()));
                    return;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Set the destination ability by slot.
     *
     * <p>Slots 0 and 1 pick the form's common abilities in pool order;
     * slot 2 picks the first {@link HiddenAbilityType} ability. Slot 1
     * falls back to the only common ability when there is just one.
     * A missing slot leaves the ability untouched.
     */
    public static void bySlot(Pokemon p, int slot) {
        try {
            List<PotentialAbility> common = new ArrayList<>();
            PotentialAbility hidden = null;
            for (PotentialAbility pa : p.getForm().getAbilities()) {
                // Only abilities whose type is exactly the common or hidden instance are counted;
                // any other type is ignored.
                if (pa.getType() == CommonAbilityType.INSTANCE) common.add(pa);
                else if (pa.getType() == HiddenAbilityType.INSTANCE && hidden == null) hidden = pa;
            }
            PotentialAbility pick = null;
            // Slot 2 always means hidden, even when the form lists three or more common abilities.
            if (slot == 2) {
                pick = hidden;
            } else if (slot >= 0 && slot < common.size()) {
                pick = common.get(slot);
            } else if (slot == 1 && common.size() == 1) {
                pick = common.get(0);
            }
            if (pick == null) return;
            // Skipping an unchanged ability keeps the existing ability object in place.
            if (pick.getTemplate().getName().equals(p.getAbility().getName())) return;
            p.updateAbility(pick.getTemplate().create(false, pick.getPriority()));
        } catch (Throwable ignored) {}
    }
}
