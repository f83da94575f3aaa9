/*
 * Writes a Pokemon imported from a Switch save back into a save of the same Switch game family.
 * previewRefusal decides from the archived origin tag and the live Pokemon alone whether it may
 * go. send repeats that check, reads the save's trainer, and has rebuild patch the archived record
 * with live values. The record then goes to the Let's Go, Legends Z-A or HomeSaveWriter writer.
 * rebuild relies on the per-format offsets in L and on HomeData or the Let's Go personal table for
 * growth, abilities, PP and stats, while rememberOriginSave stores the importing save's trainer so
 * that handler can later tell a trip home from a new handler.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Pokemon;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord.SourceGame;
import evdedex.anon.evdedex.romtransfer.SwitchPokeCrypto.Format;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;

/**
 * Sends a Pokemon that came from a Switch save back into a save of the same Switch game, rebuilt from its
 * archived record and its live values, through the existing save writers. Pokemon from older games are not
 * its business: HOME carries those. Also holds the Let's Go helpers HOME uses.
 */
public final class SwitchReturn {
    private SwitchReturn() {}

    /** Result of a send; {@code refusal} is null when it was written, and then box/slot say where. */
    public record Sent(String refusal, List<String> notes, int box, int slot) {
        public boolean ok() {
            return refusal == null;
        }
    }

    /** A Let's Go record that can't be built; the message is for the player. */
    public static final class Refusal extends Exception {
        public Refusal(String message) {
            // No cause, no suppressed exceptions and no stack trace; the exception only carries
            // the player-facing message.
            super(message, null, false, false);
        }
    }

    /**
     * Same order as the IV and EV storage used by unpackIVs and by the EV loop in rebuild.
     */
    private static final Stats[] STATS = {Stats.HP, Stats.ATTACK, Stats.DEFENCE, Stats.SPEED, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE};

    /** Offsets that differ between the layouts: moves, PP, PP Ups, current HP, IVs, status, nickname, handler name, handler gender, OT name, language, hyper training. */
    private record L(int moves, int pp, int ups, int hp, int iv, int status, int nick, int ht, int hg, int ot, int lang, int hyper) {}

    /**
     * Sword/Shield and Brilliant Diamond/Shining Pearl share this layout.
     */
    private static final L G8 = new L(0x72, 0x7A, 0x7E, 0x8A, 0x8C, 0x94, 0x58, 0xA8, 0xC2, 0xF8, 0xE2, 0x126);
    /**
     * Differs from G8 only in the status and language offsets.
     */
    private static final L G9 = new L(0x72, 0x7A, 0x7E, 0x8A, 0x8C, 0x90, 0x58, 0xA8, 0xC2, 0xF8, 0xD5, 0x126);
    private static final L LA = new L(0x54, 0x5C, 0x86, 0x92, 0x94, 0x9C, 0x60, 0xB8, 0xD2, 0x110, 0xF2, 0x13E);
    private static final L GG = new L(0x5A, 0x62, 0x66, 0xF0, 0x74, 0xE8, 0x40, 0x78, 0x92, 0xB0, 0xE3, 0xDE);

    /**
     * The switch has no default, so every Format must map to a layout or it won't compile.
     */
    private static L lay(Format f) {
        return switch (f) {
            case PK8, PB8 -> G8;
            case PK9, PA9 -> G9;
            case PA8 -> LA;
            case PB7 -> GG;
        };
    }

    public static boolean isSwitch(SourceGame g) {
        // A null game is not a Switch game.
        return g != null && SwitchToPokemonConverter.formatOf(g.family) != null;
    }

    /** The HOME game data of a format; null for Let's Go, which HOME's tables don't cover. */
    public static HomeData.Game gameOf(Format f) {
        return switch (f) {
            case PK8 -> HomeData.Game.SWSH;
            case PB8 -> HomeData.Game.BDSP;
            case PA8 -> HomeData.Game.PLA;
            case PK9 -> HomeData.Game.SV;
            case PA9 -> HomeData.Game.ZA;
            case PB7 -> null;
        };
    }

    private static SourceGame origin(CompoundTag origin) {
        try {
            // A stored name that is not a SourceGame constant gives null, which isSwitch treats as
            // not Switch.
            return SourceGame.valueOf(origin.getString("sourceGame"));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    private static String label(SourceGame g) {
        return switch (g.family) {
            case SWITCH_SWSH -> "Sword/Shield";
            case SWITCH_LGPE -> "Let's Go Pikachu/Eevee";
            case SWITCH_BDSP -> "Brilliant Diamond/Shining Pearl";
            case SWITCH_PLA -> "Legends: Arceus";
            case SWITCH_SV -> "Scarlet/Violet";
            // Any family not listed above gets the Z-A label.
            default -> "Legends: Z-A";
        };
    }

    /** True when a Switch-origin Pokemon is headed for a Switch game; asked before HOME. */
    public static boolean handles(CompoundTag origin, SourceGame target) {
        return origin != null && isSwitch(target) && isSwitch(origin(origin));
    }

    /** Why it can't go back, decided without the save; null when it can. */
    public static String previewRefusal(CompoundTag origin, SourceGame target, Pokemon p) {
        SourceGame from = origin == null ? null : origin(origin);
        if (!isSwitch(from) || !isSwitch(target)) return "This isn't a Switch game it can go back to.";
        // For example, a Sword/Shield Pokemon can't go into Scarlet/Violet.
        if (from.family != target.family)
            return "It came from " + label(from) + ", so it can only go back into " + label(from) + ".";
        Format f = SwitchToPokemonConverter.formatOf(from.family);
        byte[] raw = origin.getByteArray("rawRecord");
        // The archived record must be exactly the stored length that rebuild starts from.
        if (raw.length != f.stored)
            return "Its complete origin record is missing. Re-import it from the original save with this build first.";
        if (p.getHeldItem$common() != null && !p.getHeldItem$common().isEmpty())
            return "Take its held item off first; items don't go back with it.";
        String name = p.getSpecies().getName();
        int species = p.getSpecies().getNationalPokedexNumber();
        // A REFUSE row stops the preview with the table's own note.
        Gen89FormTable.Row row = formRow(p, raw, f);
        if (row != null && row.status() == Gen89FormTable.Status.REFUSE) return row.note();
        int form = formOf(row, p, raw, f);
        HomeData.Game g = gameOf(f);
        // Let's Go presence comes from HomeTransfer.lgpePresent, because HomeData has no Let's Go
        // game.
        if (g == null ? !HomeTransfer.lgpePresent(species, form) : !HomeData.isPresentInGame(g, species, form))
            return name + (form != 0 ? " in this form" : "") + " isn't in " + label(target) + ".";
        List<String> bad = new ArrayList<>();
        // Every live move is checked, so one message can name all the moves the target lacks.
        for (Move m : p.getMoveSet().getMoves())
            if (!usable(g, Gen89IdTables.moveId(m.getName()))) bad.add(m.getDisplayName().getString());
        if (!bad.isEmpty())
            return name + " knows " + String.join(", ", bad) + ", which " + label(target) + " doesn't have. Forget "
                    + (bad.size() == 1 ? "it" : "them") + " first.";
        if (p.getMoveSet().getMoves().isEmpty()) return name + " knows no moves.";
        // 12 is the most characters writeName stores.
        if (p.getNickname() != null && p.getNickname().getString().length() > 12)
            return "Its nickname is longer than 12 characters. Shorten it first.";
        return null;
    }

    private static boolean usable(HomeData.Game g, int move) {
        // For Let's Go, a move is usable when it has a base PP; otherwise its id must be between 1
        // and maxMove and not dummied.
        return g == null ? lgpeMove(move) : move > 0 && move <= g.maxMove && !HomeData.isDummied(g, move);
    }

    private static int storedSpecies(byte[] d, Format f) {
        int s = SwitchPokeCrypto.u16(d, 8);
        // Scarlet/Violet and Z-A store their own species numbers, which are mapped to the national
        // number here.
        return f == Format.PK9 || f == Format.PA9 ? ScarletVioletSaveReader.nationalSpecies(s) : s;
    }

    private static int storedForm(byte[] d, Format f) {
        // Let's Go keeps the form in the upper five bits of byte 0x1D; for example, 0x0B gives
        // form 1. The other formats hold a 16-bit form at 0x24.
        return f == Format.PB7 ? (d[0x1D] & 0xFF) >>> 3 : SwitchPokeCrypto.u16(d, 0x24);
    }

    private static Gen89FormTable.Row formRow(Pokemon p, byte[] raw, Format f) {
        // The archived form is passed as a hint only when the species hasn't changed; after an
        // evolution, -1 is passed instead.
        boolean same = storedSpecies(raw, f) == p.getSpecies().getNationalPokedexNumber();
        return Gen89FormTable.outbound(p.getSpecies().getNationalPokedexNumber(), p.getForm() == null ? null : p.getForm().getName(),
                p.getAspects() == null ? Set.of() : p.getAspects(), same ? storedForm(raw, f) : -1);
    }

    /** The table's form for the live look; without a row, the archived form when the species is unchanged, else 0. */
    private static int formOf(Gen89FormTable.Row row, Pokemon p, byte[] raw, Format f) {
        // For example, with no row and an unchanged species, the archived form is kept.
        if (row != null) return row.form();
        return storedSpecies(raw, f) == p.getSpecies().getNationalPokedexNumber() ? storedForm(raw, f) : 0;
    }

    /** Writes the Pokemon into the save (box <= 0 = first empty slot; Let's Go always appends). */
    public static Sent send(Pokemon p, CompoundTag archived, SourceGame target, Path save, int box, int slot) {
        List<String> notes = new ArrayList<>();
        String why = previewRefusal(archived, target, p);
        // A refusal echoes back the caller's box and slot unchanged.
        if (why != null) return new Sent(why, notes, box, slot);
        Format f = SwitchToPokemonConverter.formatOf(target.family);
        HomeTransfer.Target t = HomeTransfer.Target.of(target);
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(save);
        } catch (IOException e) {
            return new Sent("Couldn't read that save.", notes, box, slot);
        }
        // The other formats need the save to be detected as this same target; otherwise the
        // trainer is null and the send is refused.
        HomeTransfer.Trainer tr = f == Format.PB7 ? LetsGoSaveReader.trainerOf(bytes)
                : f == Format.PA9 ? LegendsZASaveDetector.trainerOf(bytes)
                : HomeSaveWriter.detect(bytes) == t ? HomeSaveWriter.trainerOf(bytes, t) : null;
        if (tr == null) return new Sent("That file isn't a " + label(target) + " save.", notes, box, slot);
        // rebuild needs the trainer, because handler decides the handling trainer fields from it.
        byte[] rec = rebuild(p, archived, t, f, tr, notes);
        HomeData.Game g = gameOf(f);
        // Handed to the Z-A and HomeSaveWriter writers as a species and form test: null accepts,
        // and any other value is the reason for refusing.
        Function<byte[], String> check = d -> g == null || HomeData.isPresentInGame(g, storedSpecies(d, f), storedForm(d, f))
                ? null : "species " + storedSpecies(d, f) + " form " + storedForm(d, f) + " isn't in " + label(target);
        if (f == Format.PB7) {
            LetsGoSaveWriter.Result out = LetsGoSaveWriter.append(save, rec);
            if (!out.ok()) return new Sent("The save wasn't changed: " + out.status() + " - " + out.detail(), notes, box, slot);
            notes.add("Let's Go keeps its Pokemon in one list, so it went in after the last one");
            // The 0-based list index becomes a 1-based box and slot at 30 per box; for example,
            // index 45 becomes box 2, slot 16.
            return new Sent(null, notes, out.index() / 30 + 1, out.index() % 30 + 1);
        }
        if (f == Format.PA9) {
            LegendsZASaveWriter.Outcome o = LegendsZASaveWriter.depositChecked(save, rec, box, slot, check);
            return sent(o.ok(), o.status() == LegendsZASaveWriter.Status.SLOT_OCCUPIED, o.toString(), o.box(), o.slot(), notes);
        }
        HomeSaveWriter.Outcome o = HomeSaveWriter.depositChecked(save, t, rec, box, slot, check);
        return sent(o.ok(), o.status() == HomeSaveWriter.Status.SLOT_OCCUPIED, o.toString(), o.box(), o.slot(), notes);
    }

    private static Sent sent(boolean ok, boolean occupied, String detail, int box, int slot, List<String> notes) {
        if (ok) return new Sent(null, notes, box, slot);
        // An occupied slot gets its own message that asks for an empty one.
        return new Sent(occupied ? "That box slot isn't empty (box " + box + " slot " + slot + "). Pick an empty one."
                : "The save wasn't changed: " + detail, notes, box, slot);
    }

    /** The archived record with the live species, form, EXP, ability, mint, EVs, IVs, moves and nickname, ready to write. */
    private static byte[] rebuild(Pokemon p, CompoundTag archived, HomeTransfer.Target t, Format f, HomeTransfer.Trainer tr,
            List<String> notes) {
        byte[] raw = archived.getByteArray("rawRecord");
        // Legends: Arceus uses the stored length only; the others are padded with zeros to party
        // length so the party fields below can be written.
        byte[] d = Arrays.copyOf(raw, f == Format.PA8 ? f.stored : f.party);
        L l = lay(f);
        HomeData.Game g = gameOf(f);
        int species = p.getSpecies().getNationalPokedexNumber(), form = formOf(formRow(p, raw, f), p, raw, f);
        boolean evolved = species != storedSpecies(raw, f);
        // Exactly one of pi and gg is set: HomeData for HOME games, the Let's Go table when g is
        // null.
        HomeData.Personal pi = g == null ? null : HomeData.personal(g, species, form);
        GgPersonal gg = g == null ? GgPersonal.of(species, form) : null;
        int growth = g == null ? gg.expGrowth() : pi.expGrowth();

        SwitchPokeCrypto.put16(d, 8, f == Format.PK9 || f == Format.PA9 ? ScarletVioletSaveReader.internalSpecies(species) : species);
        // Keeps the low three bits of 0x1D and puts the form in the upper five.
        if (f == Format.PB7) d[0x1D] = (byte) (d[0x1D] & 7 | form << 3);
        else SwitchPokeCrypto.put16(d, 0x24, form);
        // EXP is clamped between 0 and the growth rate's level-100 total, and the level is derived
        // from the clamped value.
        long exp = Math.min(Math.max(0, p.getExperience()), UpwardData.expForLevel(growth, 100));
        put32(d, 0x10, exp);
        int level = UpwardData.levelFromExp(growth, exp);
        // The archived held item is kept only when the heldItemNotGiven flag is set; otherwise the
        // item is cleared.
        SwitchPokeCrypto.put16(d, 0x0A, archived.getBoolean("heldItemNotGiven") ? SwitchPokeCrypto.u16(raw, 0x0A) : 0);

        // Ability: the live one when the form has it in a slot, else the archived slot's ability of the form.
        int numberAt = f == Format.PB7 ? 0x15 : 0x16, slot = (d[numberAt] & 7) >> 1;
        if (slot > 2) slot = 0;
        int live = p.getAbility() == null ? 0 : Gen89IdTables.abilityId(p.getAbility().getName());
        // When the live ability isn't in the current slot, slots 0 to 2 are searched, and the
        // search stops once it is found.
        for (int i = 0; i < 3 && live != 0 && abilityAt(pi, gg, slot) != live; i++) if (abilityAt(pi, gg, i) == live) slot = i;
        int ability = abilityAt(pi, gg, slot);
        if (live != 0 && ability != live) notes.add("its ability became " + Gen89IdTables.ability(ability) + " (the form's ability in that slot)");
        if (f == Format.PB7) d[0x14] = (byte) ability;
        else SwitchPokeCrypto.put16(d, 0x14, ability);
        // Writes the slot back as a one-hot bit, so slot 1 becomes 2, keeping the byte's other
        // bits.
        d[numberAt] = (byte) (d[numberAt] & ~7 | 1 << slot);

        int mint = p.getMintedNature() == null ? -1 : Gen89IdTables.natureId(p.getMintedNature().getName().getPath());
        // Byte 0x21 takes the minted nature if there is one, or else a copy of byte 0x20; Let's Go
        // has no such byte.
        if (f != Format.PB7) d[0x21] = (byte) (mint >= 0 ? mint : d[0x20]);
        int[] ivs = new int[6], evs = new int[6];
        // Only bit 30 of the old IV word survives; the IVs and bit 31 are rebuilt below.
        long iv32 = SwitchPokeCrypto.u32(d, l.iv) & 1L << 30;
        int hyper = 0;
        for (int i = 0; i < 6; i++) {
            ivs[i] = Math.max(0, Math.min(31, p.getIvs().getOrDefault(STATS[i])));
            // IV i fills bits 5i to 5i + 4.
            iv32 |= (long) ivs[i] << 5 * i;
            // Hyper-training bit i follows HYPER_ORDER, not STATS.
            if (p.getIvs().isHyperTrained(SwitchToPokemonConverter.HYPER_ORDER[i])) hyper |= 1 << i;
            // Let's Go keeps the record's own bytes from 0x1E and writes nothing; the other
            // formats clamp EVs to 0 to 252 and write them at 0x26.
            evs[i] = f == Format.PB7 ? d[0x1E + i] & 0xFF : Math.max(0, Math.min(252, p.getEvs().getOrDefault(STATS[i])));
            if (f != Format.PB7) d[0x26 + i] = (byte) evs[i];
        }
        d[l.hyper] = (byte) hyper;

        String nick = p.getNickname() == null ? "" : p.getNickname().getString();
        // Bit 31 of the archived IV word is the nickname flag.
        boolean wasNicknamed = (SwitchPokeCrypto.u32(raw, l.iv) >>> 31) != 0;
        if (!nick.isEmpty()) {
            iv32 |= 1L << 31;
            writeName(d, l.nick, nick);
        } else if (wasNicknamed || evolved) {
            try {
                String n = HomeData.speciesNameImportHome(species, d[l.lang] & 0xFF);
                if (!n.isEmpty()) writeName(d, l.nick, n);
            } catch (RuntimeException noNames) {
                notes.add("its name could not be reset to the species name");
            }
        }
        put32(d, l.iv, iv32);

        List<Move> moves = p.getMoveSet().getMoves();
        for (int i = 0; i < 4; i++) {
            Move m = i < moves.size() ? moves.get(i) : null;
            int id = m == null ? 0 : Gen89IdTables.moveId(m.getName());
            // Legends: Arceus and Z-A get no PP Ups; the other formats clamp them to 0 to 3.
            int ups = m == null || f == Format.PA8 || f == Format.PA9 ? 0 : Math.max(0, Math.min(3, m.getRaisedPpStages()));
            // For Let's Go, max PP is base * (5 + ups) / 5; for example, base 35 with 3 ups gives
            // 56. Current PP is clamped to this maximum.
            int max = g == null ? lgpePp(id) * (5 + ups) / 5 : HomeData.maxPP(g, id, ups);
            SwitchPokeCrypto.put16(d, l.moves + 2 * i, id);
            d[l.pp + i] = (byte) (m == null ? 0 : Math.max(0, Math.min(max, m.getCurrentPp())));
            d[l.ups + i] = (byte) ups;
        }

        // Runs before the stats, because finishPb7 reads the friendship that handler may reset.
        handler(d, f, l, tr, archived, g == null ? gg.baseFriendship() : pi.baseFriendship(), notes);

        if (t != null) {
            int tera = p.getTeraType() == null ? -1 : Gen89IdTables.teraId(p.getTeraType().getId().getPath());
            HomeTransfer.applyCobblemonValues(d, t, -1, p.getDmaxLevel(), p.getGmaxFactor(), tera);
        }
        // On Scarlet/Violet, byte 0x11F is capped at the new level.
        if (f == Format.PK9 && (d[0x11F] & 0xFF) > level) d[0x11F] = (byte) level;
        if (f == Format.PA9) {
            // Z-A party stats come from LegendsZAStats, and the record returns from here.
            LegendsZAStats.refreshPartyStats(d);
            return d;
        }
        if (f == Format.PB7) finishPb7(d, gg, level);
        else if (f != Format.PA8) {
            // Stats are computed from base stats, IVs, EVs, the hyper mask, the level and the
            // nature at 0x21, which is the minted one when set.
            int[] st = HomeStats.mainline(pi.baseStats(), ivs, evs, hyper, level, d[0x21] & 0xFF);
            // Party level goes at 0x148 and the six stats from 0x14A; current HP is set to full
            // and status cleared. Legends: Arceus gets none of these.
            d[0x148] = (byte) level;
            for (int i = 0; i < 6; i++) SwitchPokeCrypto.put16(d, 0x14A + 2 * i, st[i]);
            SwitchPokeCrypto.put16(d, l.hp, st[0]);
            put32(d, l.status, 0);
        }
        // The checksum comes last, after every field has been written.
        SwitchPokeCrypto.put16(d, 6, SwitchPokeCrypto.checksum(d, f));
        return d;
    }

    private static int abilityAt(HomeData.Personal pi, GgPersonal gg, int slot) {
        return pi != null ? pi.ability(slot) : gg.ability(slot);
    }

    /**
     * Handling trainer: unchanged when it goes back to the save it came from; the OT again when the save's
     * player is its OT; otherwise the save's player becomes its handler (new handler: memories cleared,
     * friendship from the base value).
     */
    private static void handler(byte[] d, Format f, L l, HomeTransfer.Trainer tr, CompoundTag archived, int baseFriendship, List<String> notes) {
        CompoundTag from = archived.getCompound("originSaveTrainer");
        // The same save it came from, matched by name, TID and SID, leaves the handler fields
        // untouched.
        if (from.getString("name").equals(tr.name()) && from.getInt("tid") == tr.tid16() && from.getInt("sid") == tr.sid16()) return;
        // The handler flag sits at 0x93 in Let's Go, and two bytes past the handler gender
        // elsewhere.
        int handlerAt = f == Format.PB7 ? 0x93 : l.hg + 2;
        // When the save's player is the OT, the flag is cleared and the OT handles it again.
        if (SwitchRecordCodec.name(d, l.ot, 12).equals(tr.name()) && SwitchPokeCrypto.u16(d, 0x0C) == tr.tid16()
                && SwitchPokeCrypto.u16(d, 0x0E) == tr.sid16()) {
            d[handlerAt] = 0;
            return;
        }
        // Memories and friendship are reset only when the handler's gender or name differs; a
        // matching handler keeps them.
        if ((d[l.hg] & 0xFF) != tr.gender() || !SwitchRecordCodec.name(d, l.ht, 12).equals(tr.name())) {
            // The trainer's raw 26-byte name buffer is copied when it has one.
            if (tr.nameBuffer() != null) System.arraycopy(tr.nameBuffer(), 0, d, l.ht, 26);
            else writeName(d, l.ht, tr.name());
            d[l.hg] = (byte) tr.gender();
            int fr = f == Format.PB7 ? 0xA2 : l.hg + 6;
            d[fr] = (byte) baseFriendship;
            // Clears the bytes after friendship: fr + 2 to fr + 8 for Let's Go, fr + 1 to fr + 6
            // otherwise.
            Arrays.fill(d, fr + (f == Format.PB7 ? 2 : 1), fr + (f == Format.PB7 ? 8 : 6), (byte) 0);
            notes.add(tr.name() + " becomes its handling trainer");
        }
        // Let's Go has no handler language byte.
        if (f != Format.PB7) d[l.hg + 1] = (byte) tr.language();
        d[handlerAt] = 1;
    }

    private static void writeName(byte[] d, int off, String s) {
        // 26 bytes hold 13 units, but at most 12 characters are written, so a 0 terminator always
        // remains.
        Arrays.fill(d, off, off + 26, (byte) 0);
        for (int i = 0; i < Math.min(12, s.length()); i++) SwitchPokeCrypto.put16(d, off + 2 * i, s.charAt(i));
    }

    private static void put32(byte[] d, int o, long v) {
        // Little-endian: the low half goes first.
        SwitchPokeCrypto.put16(d, o, (int) v);
        SwitchPokeCrypto.put16(d, o + 2, (int) (v >>> 16));
    }

    /** Records where the Pokemon's Switch save came from (its player), for a later return. Never throws. */
    public static void rememberOriginSave(Pokemon p, SourceGame g, Path save) {
        try {
            byte[] b = Files.readAllBytes(save);
            Format f = SwitchToPokemonConverter.formatOf(g.family);
            HomeTransfer.Trainer tr = f == Format.PB7 ? LetsGoSaveReader.trainerOf(b)
                    : f == Format.PA9 ? LegendsZASaveDetector.trainerOf(b) : HomeSaveWriter.trainerOf(b, HomeTransfer.Target.of(g));
            // Without a readable trainer, nothing is stored.
            if (tr == null) return;
            CompoundTag persistent = p.getPersistentData();
            // The existing origin compound is updated and put back, so its other keys are kept.
            CompoundTag origin = persistent.getCompound(RomOriginData.ROOT_KEY);
            CompoundTag who = new CompoundTag();
            who.putString("name", tr.name());
            who.putInt("tid", tr.tid16());
            who.putInt("sid", tr.sid16());
            who.putInt("gender", tr.gender());
            who.putInt("language", tr.language());
            who.putInt("version", tr.version());
            who.putString("file", save.getFileName().toString());
            origin.put("originSaveTrainer", who);
            persistent.put(RomOriginData.ROOT_KEY, origin);
        } catch (IOException | RuntimeException ignored) {
            // bookkeeping only: without it a return simply treats the save's player as a new handler
        }
    }

    // ---------------------------------------------------------------------------------------------------
    //  Let's Go
    // ---------------------------------------------------------------------------------------------------

    private static final class PP {
        /** Base PP by move id in Let's Go; 0 = the move isn't in the game. */
        static final byte[] GG = HomeData.bytes("pp_gg.bin");
    }

    private static int lgpePp(int move) {
        // Id 0 and ids outside the table give 0, which means not present.
        return move > 0 && move < PP.GG.length ? PP.GG[move] & 0xFF : 0;
    }

    /** Whether the move (national move id) is one Let's Go Pikachu/Eevee has. */
    public static boolean lgpeMove(int moveId) {
        return lgpePp(moveId) != 0;
    }

    /** Absolute height of a PB7 from the personal height and the height scalar. */
    public static float pb7Height(int personalHeight, int heightScalar) {
        // The height ratio runs from 0.6 at scalar 0 to about 1.4 at scalar 255.
        return heightRatio(heightScalar) * personalHeight;
    }

    /** Absolute weight of a PB7 from the personal weight and both scalars. */
    public static float pb7Weight(int personalWeight, int heightScalar, int weightScalar) {
        // The weight ratio runs from 0.8 at scalar 0 to about 1.2 at scalar 255, and is multiplied
        // by the height ratio.
        float weightRatio = (weightScalar & 0xFF) / 255f * 0.40000004f + 0.8f;
        return heightRatio(heightScalar) * (weightRatio * personalWeight);
    }

    private static float heightRatio(int heightScalar) {
        return (heightScalar & 0xFF) / 255f * 0.79999995f + 0.6f;
    }

    /**
     * Completes HOME's PB7 base: moves (those Let's Go has), PP, no AVs, party level, stats and CP, checksum.
     * The result is the decrypted 0x104-byte record {@link LetsGoSaveWriter#append} takes.
     */
    public static byte[] buildPb7Home(Pokemon p, byte[] pb7Base, SourceGame target, List<String> notes) throws Refusal {
        byte[] d = Arrays.copyOf(pb7Base, Format.PB7.party);
        List<Integer> ids = new ArrayList<>();
        for (Move m : p.getMoveSet().getMoves()) {
            int id = Gen89IdTables.moveId(m.getName());
            // Keeps the first four distinct moves that Let's Go has.
            if (lgpeMove(id) && !ids.contains(id) && ids.size() < 4) ids.add(id);
        }
        if (ids.isEmpty()) throw new Refusal(p.getSpecies().getName() + " knows no move that Let's Go has.");
        for (int i = 0; i < 4; i++) {
            int id = i < ids.size() ? ids.get(i) : 0;
            SwitchPokeCrypto.put16(d, 0x5A + 2 * i, id);
            d[0x62 + i] = (byte) lgpePp(id);
            // PP Ups are zeroed, so the PP written is the base PP.
            d[0x66 + i] = 0;
        }
        // Bytes 0x24 to 0x29 are the AVs that finishPb7 adds to the stats; they are cleared here.
        Arrays.fill(d, 0x24, 0x2A, (byte) 0);
        // The personal row comes from the stored species and the form in 0x1D, and the level from
        // the stored EXP.
        GgPersonal gg = GgPersonal.of(SwitchPokeCrypto.u16(d, 8), (d[0x1D] & 0xFF) >>> 3);
        finishPb7(d, gg, UpwardData.levelFromExp(gg.expGrowth(), SwitchPokeCrypto.u32(d, 0x10)));
        SwitchPokeCrypto.put16(d, 6, SwitchPokeCrypto.checksum(d, Format.PB7));
        return d;
    }

    /** Let's Go party data: status, level, stats (friendship-boosted, plus AVs), current HP and CP. */
    private static void finishPb7(byte[] d, GgPersonal gg, int level) {
        int[] iv = SwitchRecordCodec.unpackIVs(SwitchPokeCrypto.u32(d, 0x74)), base = gg.baseStats();
        // When the handler flag at 0x93 is 0, friendship is read from 0xCA; otherwise from 0xA2,
        // where handler writes the base friendship.
        int friendship = (d[0x93] == 0 ? d[0xCA] : d[0xA2]) & 0xFF;
        // Friendship 255 gives 110 and friendship 0 gives 100; the non-HP stats are scaled by this
        // value / 100.
        int scalar = (int) ((friendship / 255f / 10f + 1f) * 100f);
        int sum = 0, avSum = 0;
        for (int i = 0; i < 6; i++) {
            // v = (iv + 2 * base) * level / 100. HP becomes v + 10 + level, and the other stats
            // are the nature-amplified v + 5.
            int av = d[0x24 + i] & 0xFF, v = (iv[i] + 2 * base[i]) * level / 100;
            int plain = i == 0 ? v + 10 + level : HomeStats.amplify(d[0x1C] & 0xFF, i, v + 5) * scalar / 100;
            // The stored stat includes the AV, but sum counts the plain stat only.
            SwitchPokeCrypto.put16(d, 0xF2 + 2 * i, plain + av);
            sum += plain;
            avSum += av;
        }
        put32(d, 0xE8, 0);
        d[0xEC] = (byte) level;
        // Current HP is set to the HP stat just written.
        SwitchPokeCrypto.put16(d, 0xF0, SwitchPokeCrypto.u16(d, 0xF2));
        // CP is sum * 6 * level / 100 plus the AV bonus, capped at 10000. For example, sum 300 at
        // level 50 with no AVs gives 900.
        float cp = sum * 6f;
        cp *= level;
        cp /= 100f;
        int awake = avSum == 0 ? 0 : (int) (avSum * (level * 4f / 100f + 2f));
        SwitchPokeCrypto.put16(d, 0xFE, Math.min(10000, awake + (int) cp));
    }

    /** One row of the Let's Go personal table; base stats in personal order HP, Atk, Def, Spe, SpA, SpD; height in cm, weight in hg. */
    public record GgPersonal(int[] baseStats, int expGrowth, int[] abilities, int baseFriendship, int genderRatio,
            int height, int weight, int formCount) {
        private static final Map<Integer, GgPersonal> ROWS = load();

        /** The row of a species and form; the base form's row for a form the table lacks. */
        public static GgPersonal of(int species, int form) {
            // Keyed by species * 64 + form; a missing form falls back to the base form, then to
            // row 0.
            GgPersonal r = ROWS.get(species * 64 + form);
            return r != null ? r : ROWS.getOrDefault(species * 64, ROWS.get(0));
        }

        /** Number of forms Let's Go has for the species; 1 without forms. */
        public static int formCount(int species) {
            GgPersonal r = ROWS.get(species * 64);
            // Always at least 1.
            return r == null ? 1 : Math.max(1, r.formCount);
        }

        public int ability(int slot) {
            return abilities[slot];
        }

        private static Map<Integer, GgPersonal> load() {
            Map<Integer, GgPersonal> m = new HashMap<>();
            // Lines are tab-separated numbers; blank lines and lines starting with # are skipped.
            for (String line : new String(HomeData.bytes("personal_gg.tsv"), StandardCharsets.UTF_8).split("\n")) {
                if (line.isBlank() || line.startsWith("#")) continue;
                int[] v = Arrays.stream(line.trim().split("\t")).mapToInt(Integer::parseInt).toArray();
                // Columns: species, form, six base stats, growth, three abilities, friendship,
                // gender ratio, height, weight, form count.
                m.put(v[0] * 64 + v[1], new GgPersonal(Arrays.copyOfRange(v, 2, 8), v[8], Arrays.copyOfRange(v, 9, 12),
                        v[12], v[13], v[14], v[15], v[16]));
            }
            return m;
        }
    }
}
