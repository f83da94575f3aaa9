package evdedex.anon.evdedex.romtransfer.pmd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The Pokémon storage: a fixed array of bit-packed slot records in the loaded
 * block. Menu boxes ({@value SLOTS_PER_BOX} slots per box) are a display grouping
 * over this array.
 *
 * <p>Identity facts (hero, partner, active team) are recovered read-only: Sky
 * keeps the hero and partner at slots 0 and 1, Red Rescue Team is searched for the
 * leader/partner joined-at locations. They are used to guard {@link #erase}.
 */
public final class PmdStorage {

    /** Slots per menu box. Display grouping only, not a capacity rule. */
    public static final int SLOTS_PER_BOX = 30;

    /** RRT joined-at locations of the leader and the partner. */
    static final int RRT_JOIN_LEADER = 64, RRT_JOIN_PARTNER = 65;
    /** Sky's joined-at sentinels for the hero/partner (dungeon 0xD6 / 0xD7). */
    static final int EOS_JOINED_QUESTION_MARKS = 0xD6, EOS_JOINED_BEACH = 0xD7;

    /** Sky slots 0-4 are the hero, the partner and three special-episode slots. */
    static final int EOS_RESERVED_SLOTS = 5;

    private final PmdSave save;
    private final PmdSave.Game game;
    private final int slots, slotBits;
    /**
     * Bit position of slot 0 in the working copy, fixed to the loaded block.
     */
    private final long base;
    /** Slot indices of the hero and partner (-1 when unknown/absent). */
    private final int heroIndex, partnerIndex;
    /** Slots on the live active team; Sky additionally exposes the special-episode team. */
    private final List<Integer> activeTeam, specialEpisodeTeam;
    private final List<String> identityNotes;

    /**
     * Identity and team facts are read once here; later put and erase do not update them.
     */
    PmdStorage(PmdSave save) {
        this.identityNotes = new ArrayList<>();
        this.save = save;
        this.game = save.game();
        this.slots = save.slotCount();
        this.slotBits = save.slotBits();
        // These fields must be set before get() is called below, since get depends on them.
        this.base = save.storageBit(save.loadedBlockOffset());
        byte[] d = save.work;
        int block = save.loadedBlockOffset();

        if (game == PmdSave.Game.EXPLORERS_OF_SKY) {
            // Hero at slot 0, partner at slot 1, cross-checked against the header
            // and the joined-at markers.
            this.heroIndex = 0;
            this.partnerIndex = 1;
            PmdPokemon hero = get(0), partner = get(1);
            if (hero == null) {
                identityNotes.add("slot 0 (hero) is empty");
            } else {
                if (hero.metDungeon() != EOS_JOINED_QUESTION_MARKS) {
                    identityNotes.add("slot 0 joined-at is " + hero.metDungeon() + ", not "
                            + EOS_JOINED_QUESTION_MARKS + " (\"???\")");
                }
                if (!hero.name().equals(save.headerPlayerName())) {
                    identityNotes.add("slot 0 name \"" + hero.name() + "\" != header player name \""
                            + save.headerPlayerName() + "\"");
                }
            }
            if (partner == null) {
                identityNotes.add("slot 1 (partner) is empty");
            } else if (partner.metDungeon() != EOS_JOINED_BEACH) {
                identityNotes.add("slot 1 joined-at is " + partner.metDungeon() + ", not "
                        + EOS_JOINED_BEACH + " (\"Beach\")");
            }
            // Active team = the four roster positions plus the enabled active-team entries.
            LinkedHashSet<Integer> main = new LinkedHashSet<>();
            // The roster begins at bit 1 of byte 0x83D1, not on a byte boundary.
            long roster = (block + 0x83D1L) * 8 + 1;
            for (int i = 0; i < 4; i++) {
                // Each entry is read as a signed short so 0xFFFF becomes -1, and the range check
                // drops it.
                int idx = (short) PmdSave.readBits(d, roster + 16L * i, 16);
                if (idx >= 0 && idx < slots) {
                    main.add(idx);
                }
            }
            // The set removes slots listed in both the roster and the active entries and keeps
            // first-seen order.
            main.addAll(activeCopies(d, (block + 0x83D9L) * 8 + 1));
            this.activeTeam = List.copyOf(main);
            // Special episodes keep a separate four-entry active team at 0x84F4.
            this.specialEpisodeTeam = List.copyOf(activeCopies(d, (block + 0x84F4L) * 8 + 2));
        } else {
            // Hero and partner are the slots that joined at the leader/partner locations.
            int hero = -1, partner = -1;
            // The first slot found for each location wins; later ones are only noted.
            for (int i = 0; i < slots; i++) {
                PmdPokemon p = get(i);
                if (p == null) {
                    continue;
                }
                if (p.metDungeon() == RRT_JOIN_LEADER) {
                    if (hero >= 0) {
                        identityNotes.add("more than one Pokemon joined at the leader location ("
                                + hero + ", " + i + ")");
                    } else {
                        hero = i;
                    }
                } else if (p.metDungeon() == RRT_JOIN_PARTNER) {
                    if (partner >= 0) {
                        identityNotes.add("more than one Pokemon joined at the partner location ("
                                + partner + ", " + i + ")");
                    } else {
                        partner = i;
                    }
                }
            }
            this.heroIndex = hero;
            this.partnerIndex = partner;
            // Active team = six 16-bit slot indices after the storage area, followed
            // by the 16-bit leader slot.
            long p = base + (long) slots * slotBits + 4L * (1 + slotBits);
            LinkedHashSet<Integer> team = new LinkedHashSet<>();
            for (int i = 0; i < 6; i++) {
                int idx = (short) PmdSave.readBits(d, p + 16L * i, 16);
                if (idx >= 0 && idx < slots) {
                    team.add(idx);
                }
            }
            // The leader entry follows the six team entries: 6 * 16 = 96 bits.
            int leader = (short) PmdSave.readBits(d, p + 96, 16);
            if (hero < 0) {
                identityNotes.add("no Pokemon joined at the leader location (" + RRT_JOIN_LEADER + ")");
            }
            if (partner < 0) {
                identityNotes.add("no Pokemon joined at the partner location (" + RRT_JOIN_PARTNER + ")");
            }
            // When no hero was found, hero is -1, so a leader of -1 raises no note.
            if (leader != hero) {
                identityNotes.add("team leader slot " + leader + " is not the hero slot " + hero);
            }
            this.activeTeam = List.copyOf(team);
            this.specialEpisodeTeam = List.of();
        }
    }

    /** Slot indices of the enabled entries in a four-entry Sky active-team array (546 bits each). */
    private List<Integer> activeCopies(byte[] d, long start) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Entries are 546 bits apart. The slot index is the 10 bits starting 38 bits in, so
            // 0..1023; values at or above slots are dropped.
            long p = start + 546L * i;
            if (PmdSave.readBits(d, p, 1) != 0) {
                int idx = (int) PmdSave.readBits(d, p + 4 + 1 + 29 + 4, 10);
                if (idx < slots) {
                    out.add(idx);
                }
            }
        }
        return out;
    }

    // ---- shape ----

    public PmdSave.Game game() {
        return game;
    }

    public int capacity() {
        return slots;
    }

    public int boxCount() {
        // Ceiling division: Sky has 555 slots, giving 19 boxes, the last one partial; RRT has 413,
        // giving 14.
        return (slots + SLOTS_PER_BOX - 1) / SLOTS_PER_BOX;
    }

    /** Menu-box number (1-based) a slot falls in — display grouping only. */
    public static int box(int index) {
        // Index 30 is box 2, slot 1; indexOf is the inverse and does not range-check.
        return index / SLOTS_PER_BOX + 1;
    }

    public static int slotInBox(int index) {
        return index % SLOTS_PER_BOX + 1;
    }

    public static int indexOf(int box, int slot) {
        return (box - 1) * SLOTS_PER_BOX + (slot - 1);
    }

    // ---- slots ----

    private long slotBit(int index) {
        if (index < 0 || index >= slots) {
            throw new IndexOutOfBoundsException("storage index " + index + " of " + slots);
        }
        return base + (long) index * slotBits;
    }

    /** The slot's raw record bits, copied to a whole-byte array. */
    private byte[] rawSlot(int index) {
        long p = slotBit(index);
        // 362 bits need 46 bytes; the spare top bits of the last byte stay zero in the fresh
        // array.
        byte[] r = new byte[(slotBits + 7) / 8];
        PmdSave.copyBits(save.work, p, r, 0, slotBits);
        return r;
    }

    /** The Pokemon at a slot, or {@code null} if the slot is empty. */
    public PmdPokemon get(int index) {
        // The record is built from a copy, so the returned object does not alias the working copy.
        PmdPokemon p = new PmdPokemon(game, index, rawSlot(index));
        return p.present() ? p : null;
    }

    public boolean isEmpty(int index) {
        return get(index) == null;
    }

    /** Every occupied slot, in storage order. */
    public List<PmdPokemon> all() {
        List<PmdPokemon> list = new ArrayList<>();
        for (int i = 0; i < slots; i++) {
            PmdPokemon p = get(i);
            if (p != null) {
                list.add(p);
            }
        }
        return list;
    }

    public int count() {
        return all().size();
    }

    public int firstFreeIndex() {
        // Skipping Sky's slots 0-4 matches putRefusal, so a returned index can be used with put.
        // Returns -1 when storage is full.
        int first = game == PmdSave.Game.EXPLORERS_OF_SKY ? EOS_RESERVED_SLOTS : 0;
        for (int i = first; i < slots; i++) {
            if (isEmpty(i)) {
                return i;
            }
        }
        return -1;
    }

    // ---- identity / protection queries ----

    /** The hero's slot index (Sky: always 0), or -1. */
    public int heroIndex() {
        return heroIndex;
    }

    public int partnerIndex() {
        return partnerIndex;
    }

    public boolean isHero(int index) {
        return index == heroIndex;
    }

    public boolean isPartner(int index) {
        return index == partnerIndex;
    }

    public List<Integer> activeTeam() {
        return activeTeam;
    }

    public boolean isInActiveTeam(int index) {
        return activeTeam.contains(index);
    }

    /** Sky's special-episode team (empty outside Sky). */
    public List<Integer> specialEpisodeTeam() {
        return specialEpisodeTeam;
    }

    /** Sky slots 2-4, kept for special episodes and protected from erasing. */
    public boolean isReserved(int index) {
        // Only slots 2-4 count; slots 0 and 1 are refused as hero and partner.
        return game == PmdSave.Game.EXPLORERS_OF_SKY
                && index >= EOS_RESERVED_SLOTS - 3 && index < EOS_RESERVED_SLOTS;
    }

    /** Anything about identity the model could not recover (empty list = healthy). */
    public List<String> identityNotes() {
        return Collections.unmodifiableList(identityNotes);
    }

    // ---- mutations ----

    /**
     * The reason {@link #erase} would refuse, or {@code null} if deleting this slot
     * is permitted: out-of-range and empty slots, the hero, the partner, members of
     * the active team, and Sky's reserved/special-episode slots are refused.
     */
    public String eraseRefusal(int index) {
        if (index < 0 || index >= slots) {
            return "index " + index + " is outside storage (0-" + (slots - 1) + ")";
        }
        // Emptiness is checked first, so an empty hero slot is reported as empty.
        if (isEmpty(index)) {
            return "slot " + index + " is already empty";
        }
        if (isHero(index)) {
            return "slot " + index + " is the hero";
        }
        if (isPartner(index)) {
            return "slot " + index + " is the partner";
        }
        if (isInActiveTeam(index)) {
            return "slot " + index + " is on the active team";
        }
        if (specialEpisodeTeam.contains(index) || isReserved(index)) {
            return "slot " + index + " belongs to a special episode";
        }
        return null;
    }

    /** Empty the slot. Refuses per {@link #eraseRefusal}. */
    public PmdPokemon erase(int index) {
        String why = eraseRefusal(index);
        if (why != null) {
            throw new IllegalStateException(why);
        }
        // The record is taken before clearing so the caller gets the old contents.
        PmdPokemon removed = get(index);
        long p = slotBit(index);
        // The record is cleared in 32-bit chunks; the last chunk of a 362-bit record is 10 bits.
        for (int done = 0; done < slotBits; done += 32) {
            PmdSave.writeBits(save.work, p + done, Math.min(32, slotBits - done), 0);
        }
        return removed;
    }

    /**
     * The reason {@link #put} would refuse, or {@code null} if the slot can be
     * written: out-of-range slots, missing, wrong-game or empty records and
     * occupied slots are rejected, and for Sky every slot below five as well.
     */
    public String putRefusal(int index, PmdPokemon record) {
        if (index < 0 || index >= slots) {
            return "index " + index + " is outside storage (0-" + (slots - 1) + ")";
        }
        if (record == null) {
            return "no record";
        }
        if (record.game() != game) {
            return "record is from " + record.game().title + ", save is " + game.title;
        }
        if (!record.present()) {
            return "record is an empty slot";
        }
        if (!isEmpty(index)) {
            return "slot " + index + " is occupied";
        }
        // This rule is stricter than isReserved: all of Sky's slots 0-4 are refused, even when
        // empty.
        if (game == PmdSave.Game.EXPLORERS_OF_SKY && index < EOS_RESERVED_SLOTS) {
            return "slot " + index + " is reserved for the hero/partner/special episodes";
        }
        return null;
    }

    /**
     * Place a Pokémon record (from another save of the same game) at a slot.
     * Refuses per {@link #putRefusal}; occupied slots are never overwritten.
     */
    public void put(int index, PmdPokemon record) {
        String why = putRefusal(index, record);
        if (why != null) {
            throw new IllegalStateException(why);
        }
        // Writes only the working copy; nothing reaches the output until encode.
        PmdSave.copyBits(record.rawBytes(), 0, save.work, slotBit(index), slotBits);
    }
}
