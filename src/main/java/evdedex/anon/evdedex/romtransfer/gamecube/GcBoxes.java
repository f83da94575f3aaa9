package evdedex.anon.evdedex.romtransfer.gamecube;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Colosseum/XD PC boxes: 3 boxes (Colosseum) or 8 (XD), 30 slots
 * each.
 *
 * Each box is 20 bytes of header (starting with the 16-byte box name)
 * followed by 30 records of the game's stored format
 * ({@link GcPokemon.Format#CK3} or {@link GcPokemon.Format#XK3}).
 */
public final class GcBoxes
{
    public static final int SLOTS_PER_BOX = 30;
    private static final int BOX_HEADER = 20;

    private final GcSave save;
    private final GcPokemon.Format format;

    GcBoxes(GcSave save)
    {
        this.save = save;
        format = save.game() == GcSave.Game.COLOSSEUM ? GcPokemon.Format.CK3 : GcPokemon.Format.XK3;
    }

    public int boxCount()
    {
        return save.game() == GcSave.Game.COLOSSEUM ? 3 : 8;
    }

    public GcPokemon.Format format()
    {
        return format;
    }

    public int recordSize()
    {
        return format.size;
    }

    /**
     * A non-empty slot with its coordinates.
     */
    public record Entry(int box, int slot, GcPokemon pokemon)
    {
    }

    private int boxStart(int box)
    {
        checkBox(box);
        // Boxes and slots are 1-based. Each box spans its 20-byte header plus 30 records, so box 2
        // starts at boxAreaOffset + 20 + 30 * record size.
        return save.boxAreaOffset() + (box - 1) * (BOX_HEADER + SLOTS_PER_BOX * format.size);
    }

    public int offsetOf(int box, int slot)
    {
        if (slot < 1 || slot > SLOTS_PER_BOX)
            throw new IllegalArgumentException("slot " + slot + " (1-" + SLOTS_PER_BOX + ")");
        // Records follow the box header back to back. Slot 1 is at the header end, and each later
        // slot is one record size further.
        return boxStart(box) + BOX_HEADER + (slot - 1) * format.size;
    }

    public String boxName(int box)
    {
        return GcText.decode(save.slot(), boxStart(box), 16);
    }

    public boolean isEmpty(int box, int slot)
    {
        // A slot counts as empty exactly when its first 16-bit field (the species) is zero. put
        // rejects species-0 records, so this test always agrees with what put writes.
        return GcSave.u16(save.slot(), offsetOf(box, slot)) == 0;
    }

    /**
     * The raw bytes of a slot.
     */
    public byte[] raw(int box, int slot)
    {
        int o = offsetOf(box, slot);
        return Arrays.copyOfRange(save.slot(), o, o + format.size);
    }

    public GcPokemon get(int box, int slot)
    {
        // Empty slots come back as null and are not decoded.
        return isEmpty(box, slot) ? null : GcPokemon.decode(raw(box, slot), save);
    }

    public List<Entry> list()
    {
        List<Entry> out = new ArrayList<>();
        for (int b = 1; b <= boxCount(); b++)
            for (int s = 1; s <= SLOTS_PER_BOX; s++)
            {
                GcPokemon p = get(b, s);
                if (p != null)
                    out.add(new Entry(b, s, p));
            }
        return out;
    }

    public int count(int box)
    {
        int n = 0;
        for (int s = 1; s <= SLOTS_PER_BOX; s++)
            if (!isEmpty(box, s))
                n++;
        return n;
    }

    /**
     * A stored-layout empty record: all zeros but status = $02, plus
     * $FF at 0xD0 and $FFFFFF9C at 0xDC in CK3, or $FF at 0x15 in XK3.
     */
    public byte[] emptyRecord()
    {
        byte[] e = new byte[format.size];
        // Every empty record carries status 0x02 at 0x10, whatever the format. The rest of the
        // layout follows below.
        e[0x10] = 0x02;
        if (format == GcPokemon.Format.CK3)
        {
            e[0xD0] = (byte) 0xFF;
            e[0xDC] = (byte) 0xFF;
            e[0xDD] = (byte) 0xFF;
            e[0xDE] = (byte) 0xFF;
            e[0xDF] = (byte) 0x9C;
        } else
            e[0x15] = (byte) 0xFF;
        return e;
    }

    /**
     * Clear a slot. Refuses an already-empty slot as a safety net
     * against bad import coordinates.
     */
    public void erase(int box, int slot)
    {
        // Both erase and put fail before writing anything, so a rejected call leaves the save
        // unchanged.
        if (isEmpty(box, slot))
            throw new IllegalStateException("Box " + box + " slot " + slot + " is already empty");
        // Overwriting with the empty template zeroes the species, so isEmpty reports this slot as
        // vacant afterwards.
        System.arraycopy(emptyRecord(), 0, save.slot(), offsetOf(box, slot), format.size);
    }

    /**
     * Place a stored-layout record into an empty slot, copied as is.
     */
    public void put(int box, int slot, byte[] storedRecord)
    {
        if (storedRecord == null || storedRecord.length != format.size)
            throw new IllegalArgumentException(format + " record must be " + format.size + " bytes");
        // The length and species checks come before the occupancy check. A bad record is therefore
        // reported as such even when the target slot is full.
        if (GcSave.u16(storedRecord, 0) == 0)
            throw new IllegalArgumentException("Record has species 0 (an empty record)");
        if (!isEmpty(box, slot))
            throw new IllegalStateException("Box " + box + " slot " + slot + " is occupied");
        System.arraycopy(storedRecord, 0, save.slot(), offsetOf(box, slot), format.size);
    }

    /**
     * First vacant slot as {@code {box, slot}}, or null when full.
     */
    public int[] firstEmpty()
    {
        // Scans box by box, then slot by slot. The result is the lowest vacant box, and the lowest
        // slot within it.
        for (int b = 1; b <= boxCount(); b++)
            for (int s = 1; s <= SLOTS_PER_BOX; s++)
                if (isEmpty(b, s))
                    return new int[]{b, s};
        return null;
    }

    private void checkBox(int box)
    {
        if (box < 1 || box > boxCount())
            throw new IllegalArgumentException("box " + box + " (1-" + boxCount() + ")");
    }
}
