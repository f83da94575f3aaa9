package evdedex.anon.evdedex.romtransfer.expansion;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Pokemon Expansion save-file handling: reads the logical save streams,
 * decodes the party and the PC box storage, and writes individual box slots
 * back.
 *
 * The file starts with 28 sectors of 0x1000 bytes, forming two 14-sector
 * slots, each holding one generation of the save. Every sector carries a
 * 116-byte SaveBlock3 chunk at 0xF80, followed by id / checksum / signature /
 * counter at 0xFF4..0xFFF. Within a slot sectors are identified by their id,
 * not by their position; a new generation goes into the other slot, rotated
 * by one position against the previous one. Sector id 0 holds SaveBlock2,
 * ids 1..4 SaveBlock1 and ids 5..13 PokemonStorage.
 */
public final class ExpansionSave
{
    public static final int SLOT_SECTORS = 14;
    public static final int SECTOR = 0x1000;
    /**
     * 2 * 14 * 0x1000 = 0x1C000 = 114688 bytes, covering both slots.
     */
    public static final int MIN_SIZE = 2 * SLOT_SECTORS * SECTOR;         // 0x1C000

    private final ExpansionRom rom;
    private final ExpansionRom.SaveLayout layout;
    private final byte[] image;
    private final SlotInfo[] slots = new SlotInfo[2];
    private final int activeSlot;

    private final byte[] saveBlock2Data;
    private final byte[] saveBlock1Data;
    private final byte[] storageData;

    /** Result of checking one of the two generations. */
    public static final class SlotInfo
    {
        public final int slot;
        /** All 14 distinct sector ids present and every checksum correct. */
        public boolean valid;
        /** At least one sector signature was found (otherwise the slot is empty). */
        public boolean anySignature;
        /** Save counter of the slot's valid sectors, -1 if none; the higher one wins when both slots are valid. */
        public long counter;
        /** physicalOfId[id] = index of that sector within the slot (0..13), or -1. */
        public final int[] physicalOfId = new int[SLOT_SECTORS];
        /** human readable problems, empty if valid */
        public final List<String> problems = new ArrayList<>();
        /** irregularities that do not make the slot invalid: duplicate sector
         *  ids within a slot or differing counters between its sectors. */
        public final List<String> warnings = new ArrayList<>();

        SlotInfo(int slot)
        {
            this.slot = slot;
            Arrays.fill(this.physicalOfId, -1);
        }

        @Override
        public String toString()
        {
            return String.format("slot %c: %s counter=%d%s%s", ('A' + this.slot),
                this.valid ? "VALID (14/14 sectors: signature + checksum)" : (this.anySignature ? "INVALID" : "EMPTY"),
                this.counter,
                this.problems.isEmpty() ? "" : " problems " + this.problems,
                this.warnings.isEmpty() ? "" : " warnings " + this.warnings);
        }
    }

    /** Parse an emulator save file. */
    public static ExpansionSave read(ExpansionRom rom, Path sav) throws IOException
    {
        return parse(rom, Files.readAllBytes(sav));
    }

    /** Parse a raw image (at least 0x1C000 bytes). */
    public static ExpansionSave parse(ExpansionRom rom, byte[] image)
    {
        // The input is cloned, so later changes to the caller's array do not affect this save.
        return new ExpansionSave(rom, image.clone());
    }

    private ExpansionSave(ExpansionRom rom, byte[] img)
    {
        this.rom = rom;
        this.layout = rom.saveLayout();
        this.image = img;
        // The size check runs before checkSlot, which reads footers up to offset 0x1C000.
        if (img.length < MIN_SIZE)
        {
            throw new IllegalStateException("save too small: " + img.length + " bytes (need >= 0x1C000)");
        }
        for (int s = 0; s < 2; ++s)
        {
            this.slots[s] = checkSlot(img, s, this.layout);
        }
        SlotInfo a = this.slots[0];
        SlotInfo b = this.slots[1];
        // A valid slot wins over an invalid one. With both valid the higher
        // counter wins; a wrap from 0xFFFFFFFF to 0 counts 0 as the newer one.
        int active;
        if (a.valid && b.valid)
        {
            // Both valid with counters 0xFFFFFFFF and 0 means the counter wrapped. Adding one to
            // each and masking to 32 bits turns 0xFFFFFFFF into 0 and 0 into 1, so the slot
            // holding 0 compares higher and wins. For a=0xFFFFFFFF, b=0: aPlus=0, bPlus=1, so
            // active=1.
            if ((a.counter == 0xFFFFFFFFL && b.counter == 0L) || (a.counter == 0L && b.counter == 0xFFFFFFFFL))
            {
                long bPlus = (b.counter + 1) & 0xFFFFFFFFL;
                long aPlus = (a.counter + 1) & 0xFFFFFFFFL;
                active = (aPlus < bPlus) ? 1 : 0;
            }
            else { active = (a.counter < b.counter) ? 1 : 0; }
        }
        else if (a.valid) active = 0;
        else if (b.valid) active = 1;
        else
        {
            throw new IllegalStateException("no valid save slot for " + rom.title() + " layout: " + a + " / " + b);
        }
        this.activeSlot = active;

        // Streams are assembled once from the active slot; accessors hand out copies.
        this.saveBlock2Data = this.assemble(0, 0, layout.saveBlock2Size);
        this.saveBlock1Data = this.assemble(1, 4, layout.saveBlock1Size);
        this.storageData = this.assemble(5, 13, layout.storageSize);
    }

    static SlotInfo checkSlot(byte[] img, int slot, ExpansionRom.SaveLayout layout)
    {
        SlotInfo info = new SlotInfo(slot);
        int validMask = 0;
        long counter = -1L;
        for (int k = 0; k < SLOT_SECTORS; ++k)
        {
            int base = (slot * SLOT_SECTORS + k) * SECTOR;
            int id = u16(img, base + 0xFF4);
            int checksum = u16(img, base + 0xFF6);
            long signature = u32(img, base + 0xFF8);
            long counter32 = u32(img, base + 0xFFC);
            // Without the signature the sector does not count as present, and its id and checksum
            // are not examined.
            if (signature != 0x08012025L)
            {
                info.problems.add("phys" + k + ":no signature");
                continue;
            }
            info.anySignature = true;
            // The id is checked before it indexes sectorSize and physicalOfId; u16 never returns a
            // negative value.
            if (id >= SLOT_SECTORS)
            {
                info.problems.add("phys" + k + ":bad id " + id);
                continue;
            }
            int calc = sectorChecksum(img, base, layout.sectorSize[id]);
            if (calc != checksum)
            {
                info.problems.add(String.format("id%d:checksum %04X!=%04X", id, checksum, calc));
                continue;
            }
            // With a duplicate id, the later physical copy overwrites physicalOfId and its
            // counter, so the last valid copy is the one used.
            if ((validMask & (1 << id)) != 0) { info.warnings.add("duplicate sector id " + id); }
            validMask |= 1 << id;
            info.physicalOfId[id] = k;
            if (counter >= 0 && counter != counter32) { info.warnings.add("counter mismatch " + counter + "/" + counter32); }
            counter = counter32;
        }
        info.counter = counter;
        // (1 << 14) - 1 = 0x3FFF, meaning every id 0..13 was seen with a correct checksum.
        info.valid = (validMask == (1 << SLOT_SECTORS) - 1);
        if (!info.valid)
        {
            for (int id = 0; id < SLOT_SECTORS; ++id)
            {
                if ((validMask & (1 << id)) == 0) { info.problems.add("missing/invalid id " + id); }
            }
        }
        return info;
    }

    /** Word sum of the first {@code size} bytes of a sector, folded to 16 bits. */
    public static int sectorChecksum(byte[] data, int offset, int size)
    {
        long sum = 0;
        // Only whole 32-bit words are summed; up to 3 trailing bytes of size are ignored.
        for (int i = 0; i < size / 4; ++i)
        {
            sum += u32(data, offset + 4 * i);
        }
        sum &= 0xFFFFFFFFL;
        // Halves are added after truncating to 32 bits. For example, sum 0x0001FFFF gives 0x0001 +
        // 0xFFFF = 0x10000, which folds to 0.
        return (int) (((sum >>> 16) + sum) & 0xFFFF);
    }

    private int sectorFileOffset(int slot, int id)
    {
        // This needs every id of the slot present; it is only called for the active slot, which is
        // valid by construction.
        return (slot * SLOT_SECTORS + this.slots[slot].physicalOfId[id]) * SECTOR;
    }

    private byte[] assemble(int firstId, int lastId, int size)
    {
        byte[] out = new byte[size];
        for (int id = firstId; id <= lastId; ++id)
        {
            int src = this.sectorFileOffset(this.activeSlot, id);
            // The last sector of a stream may hold less than sectorSize bytes; the min copies only
            // what remains of the stream.
            System.arraycopy(this.image, src, out, this.layout.sectorOffset[id],
                Math.min(this.layout.sectorSize[id], size - this.layout.sectorOffset[id]));
        }
        return out;
    }

    // ---------------------------------------------------------------
    // read access
    // ---------------------------------------------------------------

    public ExpansionRom rom() { return this.rom; }
    /**
     * A copy is returned because writes are built from this image.
     */
    public byte[] image() { return this.image.clone(); }
    public int activeSlot() { return this.activeSlot; }
    public long saveCounter() { return this.slots[this.activeSlot].counter; }
    public SlotInfo slotInfo(int slot) { return this.slots[slot]; }
    /** Rotation of the active generation: the physical index of sector id 0. */
    public int lastWrittenSector() { return this.slots[this.activeSlot].physicalOfId[0]; }

    /** Reassembled SaveBlock1 (trainer party lives at {@link ExpansionRom.SaveLayout#partyOffset}). */
    public byte[] saveBlock1() { return this.saveBlock1Data.clone(); }
    /** Reassembled SaveBlock2 (trainer card = {@link #trainerName}, {@link #trainerId}). */
    public byte[] saveBlock2() { return this.saveBlock2Data.clone(); }
    /** Reassembled PokemonStorage: current box (u8 @0), box names (9 bytes each @ 0x8344), 420 x 80 slots from @0x4. */
    public byte[] pokemonStorage() { return this.storageData.clone(); }

    /** Trainer name as written in the save (decoded with the ROM charmap). */
    public String trainerName()
    {
        return ExpansionText.decode(this.saveBlock2Data, this.layout.playerNameOffset, 8);
    }
    /** Raw 7 name bytes (for verbatim rewrites). */
    public byte[] trainerNameRaw()
    {
        return Arrays.copyOfRange(this.saveBlock2Data, this.layout.playerNameOffset, this.layout.playerNameOffset + 7);
    }
    /** Full 32-bit trainer id. */
    public long trainerId() { return u32(this.saveBlock2Data, this.layout.trainerIdOffset); }
    /**
     * Only the lowest bit of the gender byte is used.
     */
    public int trainerGender() { return this.saveBlock2Data[this.layout.playerGenderOffset] & 1; }

    /** Party count (SaveBlock1 offset {@link ExpansionRom.SaveLayout#partyCountOffset}). */
    public int partyCount() { return this.saveBlock1Data[this.layout.partyCountOffset] & 0xFF; }

    /** Raw 100-byte party record at slot 0..5, may be empty. */
    public byte[] partyRecord(int slot)
    {
        if (slot < 0 || slot >= 6) { throw new IllegalArgumentException("party slot " + slot); }
        // For example, slot 2 starts 200 bytes after partyOffset.
        int o = this.layout.partyOffset + slot * 100;
        return Arrays.copyOfRange(this.saveBlock1Data, o, o + 100);
    }

    /** The first {@link #partyCount()} party slots decoded. */
    public List<ExpansionMon> party()
    {
        List<ExpansionMon> list = new ArrayList<>();
        // The count byte can read up to 255, but only 6 party records exist.
        for (int i = 0; i < Math.min(6, this.partyCount()); ++i)
        {
            list.add(ExpansionMonCodec.decode(this.rom, this.partyRecord(i), 0, i));
        }
        return list;
    }

    /** Raw 80-byte box record. */
    public byte[] boxRecord(int box, int slot)
    {
        int o = this.layout.boxSlotOffset(box, slot);
        return Arrays.copyOfRange(this.storageData, o, o + 80);
    }

    public ExpansionMon boxMon(int box, int slot)
    {
        return ExpansionMonCodec.decode(this.rom, this.boxRecord(box, slot), box, slot);
    }

    /** A slot is empty when all 80 bytes are 0 (= the game's "empty slot" marker). */
    public boolean isSlotEmpty(int box, int slot)
    {
        byte[] r = this.boxRecord(box, slot);
        for (byte b : r) { if (b != 0) { return false; } }
        return true;
    }

    /** All occupied box mons, box-major, slot order within a box. */
    public List<ExpansionMon> boxMons()
    {
        List<ExpansionMon> list = new ArrayList<>();
        for (int box = 1; box <= 14; ++box)
        {
            for (int s = 0; s < 30; ++s)
            {
                if (!this.isSlotEmpty(box, s)) { list.add(this.boxMon(box, s)); }
            }
        }
        return list;
    }

    /** Party mons first, then all occupied box mons. */
    public List<ExpansionMon> allMons()
    {
        List<ExpansionMon> list = this.party();
        list.addAll(this.boxMons());
        return list;
    }

    /** Box name from the 9-byte array at the end of PokemonStorage (offset 0x8344). */
    public String boxName(int box)
    {
        // Box 1 starts at 0x8344 and box 14 at 0x8344 + 13*9 = 0x83BD.
        return ExpansionText.decode(this.storageData, 0x8344 + (box - 1) * 9, 9);
    }

    /** The current box (1..14), stored 0-based in the first storage byte. */
    public int currentBox() { return (this.storageData[0] & 0xFF) + 1; }

    /** All empty box slots as {@code [box 1..14, slot 0..29]}. */
    public List<int[]> emptySlots()
    {
        List<int[]> list = new ArrayList<>();
        for (int box = 1; box <= 14; ++box)
        {
            for (int s = 0; s < 30; ++s)
            {
                if (this.isSlotEmpty(box, s)) { list.add(new int[]{box, s}); }
            }
        }
        return list;
    }

    /** Index into a {@code Map<Integer, byte[]>} of {@link #buildImageWithBoxRecords}: {@code (box-1)*30 + slot}. */
    public static int slotKey(int box, int slot)
    {
        if (box < 1 || box > 14 || slot < 0 || slot >= 30)
        {
            throw new IllegalArgumentException("box " + box + " slot " + slot);
        }
        // For example, box 2 slot 5 gives 35; writeBoxRecords inverts this with key/30 + 1 and
        // key%30.
        return (box - 1) * 30 + slot;
    }

    // ---------------------------------------------------------------
    // writing
    // ---------------------------------------------------------------

    /** Result of {@link #buildImageWithBoxRecords} / {@link #writeBoxRecords}. */
    public static final class WriteResult
    {
        public Path path;
        public int oldSlot;
        public int newSlot;
        public int rotation;
        public long oldCounter;
        public long newCounter;
        public int recordsChanged;
        public List<String> verification = new ArrayList<>();

        @Override
        public String toString()
        {
            return String.format("%s: slot %c counter %d -> slot %c counter %d (rotation %d), %d record(s) changed; %s",
                this.path == null ? "(image)" : this.path.getFileName(),
                ('A' + this.oldSlot), this.oldCounter, ('A' + this.newSlot), this.newCounter,
                this.rotation, this.recordsChanged, this.verification);
        }
    }

    /**
     * Produce a new-generation image with overwritten box records.
     * {@code changes} maps {@link #slotKey(int,int)} -> 80-byte raw box record
     * (or {@code null} to clear that slot); values are copied verbatim into
     * the PC storage, every other byte of the save stays as in the input image.
     */
    public byte[] buildImageWithBoxRecords(Map<Integer, byte[]> changes, WriteResult info)
    {
        byte[] newStorage = this.storageData.clone();
        for (Map.Entry<Integer, byte[]> e : changes.entrySet())
        {
            int key = e.getKey();
            // The first 4 storage bytes precede the slot array. For example, key 35 (box 2, slot
            // 5) gives offset 4 + 35*80 = 2804.
            int offset = 4 + key * 80;
            // The check comes before any array access, so a bad key throws before newStorage is
            // modified.
            if (key < 0 || key >= 420) { throw new IllegalArgumentException("slot key " + key); }
            if (e.getValue() == null)
            {
                Arrays.fill(newStorage, offset, offset + 80, (byte) 0); // empty slot: all zero
                continue;
            }
            if (e.getValue().length != 80) { throw new IllegalArgumentException("box record must be 80 bytes"); }
            System.arraycopy(e.getValue(), 0, newStorage, offset, 80);
        }
        return this.buildGeneration(this.saveBlock2Data, this.saveBlock1Data, newStorage, info);
    }

    /**
     * Internal: compose the new generation from the three given logical streams
     * (written at their offsets into the in-slot layout), with the SaveBlock3
     * chunks taken unchanged from the old generation; everything goes into the
     * INACTIVE slot, rotated by lastWrittenSector+1, with a fresh
     * signature/counter/checksum.
     */
    private byte[] buildGeneration(byte[] newSaveBlock2, byte[] newSaveBlock1, byte[] newStorage,
        WriteResult info)
    {

        // Starting from a full copy keeps the old slot and everything past sector 28
        // byte-identical. verifyNewImage relies on this.
        byte[] out = this.image.clone();
        // The counter is masked to 32 bits, so 0xFFFFFFFF becomes 0. This is the wrap case the
        // constructor resolves in favour of 0.
        long newCounter = (this.slots[this.activeSlot].counter + 1) & 0xFFFFFFFFL;
        // Writing only the inactive slot leaves the current generation readable if the new one
        // turns out bad.
        int newSlot = 1 - this.activeSlot;
        // lastWrittenSector is the physical index of id 0 in the active slot, so the new
        // generation starts one position later. For example, old id 0 at physical 13 gives
        // rotation 0. verifyNewImage checks exactly this rule.
        int rotation = (this.lastWrittenSector() + 1) % SLOT_SECTORS;

        for (int id = 0; id < SLOT_SECTORS; ++id)
        {
            byte[] sec = new byte[SECTOR];
            byte[] src = (id == 0) ? newSaveBlock2 : (id <= 4 ? newSaveBlock1 : newStorage);
            // sec starts zeroed, so bytes between the stream chunk and 0xF80 are always zero in a
            // rebuilt sector.
            System.arraycopy(src, this.layout.sectorOffset[id], sec, 0, this.layout.sectorSize[id]);
            int sb3Src = this.sectorFileOffset(this.activeSlot, id) + 0xF80;
            // The SaveBlock3 chunk is taken from the same sector id in the old generation, not the
            // same physical position, because the two slots are rotated against each other.
            System.arraycopy(this.image, sb3Src, sec, 0xF80, 116); // SaveBlock3 chunk, verbatim
            w16(sec, 0xFF4, id);
            // The checksum covers only the first sectorSize[id] bytes, the same range checkSlot
            // recomputes. The footer fields written around it are outside that range, so their
            // order does not matter.
            w16(sec, 0xFF6, sectorChecksum(sec, 0, this.layout.sectorSize[id]));
            w32(sec, 0xFF8, 0x08012025L);
            w32(sec, 0xFFC, newCounter);
            // Sector id goes to physical position (id + rotation) mod 14 in the other slot. With
            // rotation 3, id 0 lands at position 3 and id 13 at position 2.
            int target = (newSlot * SLOT_SECTORS + ((id + rotation) % SLOT_SECTORS)) * SECTOR;
            System.arraycopy(sec, 0, out, target, SECTOR);
        }
        if (info != null)
        {
            info.oldSlot = this.activeSlot;
            info.newSlot = newSlot;
            info.oldCounter = this.slots[this.activeSlot].counter;
            info.newCounter = newCounter;
            info.rotation = rotation;
        }
        return out;
    }

    /**
     * Independent read-back verification of a candidate image: the new
     * generation must become the active one, all 28 sectors re-checksum, the
     * new active slot must decode to exactly the expected streams and box
     * records, and the old generation must be byte-identical.
     *
     * @return list of problems (empty = verified)
     */
    public List<String> verifyNewImage(byte[] newImage, Map<Integer, byte[]> changes)
    {
        List<String> problems = new ArrayList<>();
        ExpansionSave parsed;
        try
        {
            // parse copies the image and throws when neither slot is valid; that failure is
            // reported as a problem instead of propagating.
            parsed = ExpansionSave.parse(this.rom, newImage);
        }
        catch (RuntimeException ex)
        {
            problems.add("new image does not parse: " + ex.getMessage());
            return problems;
        }
        if (parsed.activeSlot == this.activeSlot) { problems.add("new generation is not in the other slot"); }
        // The expected counter wraps the same way as in buildGeneration.
        if (parsed.saveCounter() != ((this.saveCounter() + 1) & 0xFFFFFFFFL))
        {
            problems.add("counter " + parsed.saveCounter() + " != " + (this.saveCounter() + 1));
        }
        for (int s = 0; s < 2; ++s)
        {
            if (!parsed.slots[s].valid) { problems.add("slot " + s + " invalid: " + parsed.slots[s]); }
        }
        if (!parsed.slots[parsed.activeSlot].warnings.isEmpty())
        {
            problems.add("new slot irregular: " + parsed.slots[parsed.activeSlot].warnings);
        }
        // The new id 0 must sit one physical position after the old one, modulo 14.
        if (parsed.lastWrittenSector() != (this.lastWrittenSector() + 1) % SLOT_SECTORS)
        {
            problems.add("rotation is not gLastWrittenSector+1");
        }
        // old generation untouched
        int oldSlotOffset = this.activeSlot * SLOT_SECTORS * SECTOR;
        int oldSlotLen = SLOT_SECTORS * SECTOR;
        if (!Arrays.equals(Arrays.copyOfRange(this.image, oldSlotOffset, oldSlotOffset + oldSlotLen),
            Arrays.copyOfRange(newImage, oldSlotOffset, oldSlotOffset + oldSlotLen)))
        {
            problems.add("previous generation was modified");
        }
        // sectors 28+ (Hall of Fame / Trainer Hill / recorded battle) untouched
        if (!Arrays.equals(Arrays.copyOfRange(this.image, 2 * SLOT_SECTORS * SECTOR, this.image.length),
            Arrays.copyOfRange(newImage, 2 * SLOT_SECTORS * SECTOR, newImage.length)))
        {
            problems.add("sectors 28+ (Hall of Fame / Trainer Hill / recorded battle) changed");
        }
        // SaveBlock2 / SaveBlock1 unchanged
        if (!Arrays.equals(this.saveBlock2Data, parsed.saveBlock2Data)) { problems.add("SaveBlock2 changed"); }
        if (!Arrays.equals(this.saveBlock1Data, parsed.saveBlock1Data)) { problems.add("SaveBlock1 (party, bag, flags...) changed"); }
        // SaveBlock3 chunks: verbatim copy
        for (int id = 0; id < SLOT_SECTORS; ++id)
        {
            // SaveBlock3 chunks are compared by sector id, because the same id sits at different
            // physical positions in the two generations.
            int a = this.sectorFileOffset(this.activeSlot, id) + 0xF80;
            int b = parsed.sectorFileOffset(parsed.activeSlot, id) + 0xF80;
            if (!Arrays.equals(this.image, a, a + 116,
                newImage, b, b + 116))
            {
                problems.add("SaveBlock3 chunk of sector id " + id + " changed");
            }
        }
        // storage: expected records written, everything else unchanged
        byte[] expect = this.storageData.clone();
        for (Map.Entry<Integer, byte[]> e : changes.entrySet())
        {
            int offset = 4 + e.getKey() * 80;
            if (e.getValue() == null) { Arrays.fill(expect, offset, offset + 80, (byte) 0); }
            else { System.arraycopy(e.getValue(), 0, expect, offset, 80); }
        }
        if (!Arrays.equals(expect, parsed.storageData))
        {
            int diffs = 0;
            for (int i = 0; i < expect.length; ++i) { if (expect[i] != parsed.storageData[i]) { ++diffs; } }
            problems.add("PokemonStorage differs from expected in " + diffs + " bytes");
        }
        // written records checksum-valid after write-back
        for (Map.Entry<Integer, byte[]> e : changes.entrySet())
        {
            if (e.getValue() == null) { continue; }
            ExpansionMon m = ExpansionMonCodec.decode(this.rom, parsed.boxRecord(e.getKey() / 30 + 1, e.getKey() % 30), 0, 0);
            if (!m.checksumValid) { problems.add("written record " + e.getKey() + " has a bad checksum"); }
        }
        return problems;
    }

    // ---------------------------------------------------------------
    // convenience facade: validate -> build -> verify -> atomic write-back
    // ---------------------------------------------------------------

    /**
     * Write one raw 80-byte box record into {@code sav}: the bytes are written
     * verbatim into a new generation with fresh checksums. The image is
     * verified after construction AND by reading the written file back; any
     * mismatch refuses the write. Unless {@code allowOverwrite} is set the
     * target slot must be empty.
     */
    public static WriteResult writeBoxRecord(ExpansionRom rom, Path sav, int box, int slot,
        byte[] record, boolean allowOverwrite) throws IOException
    {
        return writeBoxRecords(rom, sav, Collections.singletonMap(slotKey(box, slot), record), allowOverwrite);
    }

    /**
     * Clear a box slot to the all-zero empty marker.
     * Same atomic safety as {@link #writeBoxRecord}.
     */
    public static WriteResult eraseBoxSlot(ExpansionRom rom, Path sav, int box, int slot) throws IOException
    {
        Map<Integer, byte[]> m = new TreeMap<>();
        m.put(slotKey(box, slot), null);
        return writeBoxRecords(rom, sav, m, true);
    }

    /** Write several box records (each 80 bytes, map key = {@link #slotKey}) in one generation. */
    public static WriteResult writeBoxRecords(ExpansionRom rom, Path sav, Map<Integer, byte[]> changes,
        boolean allowOverwrite) throws IOException
    {
        // These exact bytes are passed on as the expected current content for the pre-move
        // comparison.
        byte[] before = Files.readAllBytes(sav);
        ExpansionSave save = ExpansionSave.parse(rom, before);
        // With duplicate ids or differing counters it is ambiguous which sector copy is current,
        // so no new generation is built on top of it.
        if (!save.slots[save.activeSlot].warnings.isEmpty())
        {
            throw new IOException("refusing to write " + sav + ": active slot is irregular "
                + save.slots[save.activeSlot].warnings);
        }
        for (Map.Entry<Integer, byte[]> e : changes.entrySet())
        {
            int box = e.getKey() / 30 + 1;
            int slot = e.getKey() % 30;
            // Decoding the key and re-encoding it rejects keys outside 0..419. For example, -1
            // gives slot -1 and 420 gives box 15, and both throw.
            slotKey(box, slot); // range check
            byte[] rec = e.getValue();
            // A null record means clear the slot. It skips the content and occupancy checks, so
            // allowOverwrite does not affect it.
            if (rec == null) { continue; }
            if (rec.length != 80) { throw new IllegalArgumentException("box record must be 80 bytes (box " + box + " slot " + slot + ")"); }
            // Records are decoded before anything is built, so empty, bad-checksum or
            // unknown-species records never reach the image.
            ExpansionMon m = ExpansionMonCodec.decode(rom, rec, box, slot);
            if (m.empty) { throw new IllegalArgumentException("record for box " + box + " slot " + slot + " is empty; use eraseBoxSlot"); }
            if (!m.checksumValid) { throw new IllegalArgumentException("record for box " + box + " slot " + slot + " has a bad checksum"); }
            if (rom.isSpeciesEmpty(m.speciesId))
            {
                throw new IllegalArgumentException("record species " + m.speciesId + " is empty in this ROM");
            }
            if (!allowOverwrite && !save.isSlotEmpty(box, slot))
            {
                throw new IllegalStateException("box " + box + " slot " + slot + " is occupied ("
                    + save.boxMon(box, slot).speciesName + ")");
            }
        }
        WriteResult result = new WriteResult();
        // Build and verify happen entirely in memory; the file on disk is touched only after
        // verification found no problems.
        byte[] newImage = save.buildImageWithBoxRecords(changes, result);
        List<String> problems = save.verifyNewImage(newImage, changes);
        if (!problems.isEmpty())
        {
            throw new IOException("refusing to write " + sav + ": verification failed " + problems);
        }
        atomicReplace(sav, newImage, before);
        // Independent post-write re-read of the actual file; a mismatch is
        // reported as an error instead of passing silently.
        byte[] after = Files.readAllBytes(sav);
        // The file is re-read after the move to catch a change the pre-move comparison could not
        // see.
        if (!Arrays.equals(after, newImage))
        {
            throw new IOException("file content after write does not match the verified image: " + sav);
        }
        result.path = sav;
        result.recordsChanged = changes.size();
        result.verification.add("parsed back: new generation active, all 28 sectors valid, previous generation intact, only the requested slots changed");
        return result;
    }

    /**
     * Atomically replace {@code target} with {@code data}: write+fsync a
     * sibling temp file, then move it over the target (ATOMIC_MOVE when the
     * filesystem allows it, plain REPLACE move otherwise). Before the move it
     * re-reads the current target and refuses if it differs from
     * {@code expectedCurrent} (e.g. an emulator saved concurrently). Retries
     * briefly when another process holds the target open.
     */
    public static void atomicReplace(Path target, byte[] data, byte[] expectedCurrent) throws IOException
    {
        Path abs = target.toAbsolutePath();
        // The temp file is created in the target's own directory so the move stays on one
        // filesystem, which ATOMIC_MOVE requires.
        Path tmp = Files.createTempFile(abs.getParent(), abs.getFileName().toString() + ".", ".tmp");
        try
        {
            try (FileChannel ch = FileChannel.open(tmp, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING))
            {
                ByteBuffer bb = ByteBuffer.wrap(data);
                // A single channel write may write only part of the buffer, so the loop repeats
                // until nothing remains.
                while (bb.hasRemaining()) { ch.write(bb); }
                // Data and metadata are forced to disk before the rename, so a crash after the
                // move cannot leave a renamed but unwritten file.
                ch.force(true);
            }
            // Attempts run 1..14 with a 150 ms sleep between busy failures, at most 13 sleeps,
            // roughly 2 s in total.
            for (int attempt = 1; ; ++attempt)
            {
                try
                {
                    // The comparison runs inside the loop, so every retry re-checks the current
                    // file before moving.
                    if (expectedCurrent != null && Files.exists(abs))
                    {
                        // Best-effort external-modification check immediately
                        // before the swap; a change during the move itself is
                        // caught by the caller's post-write re-read.
                        byte[] now = Files.readAllBytes(abs);
                        // The thrown IOException is not a FileSystemException, so it escapes the
                        // retry loop at once and the temp file is deleted in finally.
                        if (!Arrays.equals(now, expectedCurrent))
                        {
                            throw new IOException("save file changed on disk while preparing the write (emulator saved?): " + abs);
                        }
                    }
                    try
                    {
                        Files.move(tmp, abs, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    }
                    catch (AtomicMoveNotSupportedException atomicEx)
                    {
                        // This fallback replaces the target with a non-atomic move. Content is
                        // still checked by the caller's re-read.
                        Files.move(tmp, abs, StandardCopyOption.REPLACE_EXISTING);
                    }
                    return;
                }
                catch (FileSystemException fse)
                {
                    boolean busy = (fse instanceof AccessDeniedException)
                        || String.valueOf(fse.getMessage()).contains("used by another process")
                        || String.valueOf(fse.getReason()).contains("used by another process");
                    // The interrupt flag is restored before rethrowing the original failure rather
                    // than retrying.
                    if (busy && attempt < 14) { try { Thread.sleep(150); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); throw fse; } continue; }
                    throw fse;
                }
            }
        }
        finally
        {
            // After a successful move the temp path no longer exists, so this only removes a
            // leftover after a failure.
            Files.deleteIfExists(tmp);
        }
    }

    /** Save-file diagnosis for debugging/dumps: both slots' state. */
    public static List<String> describeSlots(ExpansionRom rom, byte[] image)
    {
        List<String> list = new ArrayList<>();
        // checkSlot is used directly, so this also reports saves where neither slot is valid,
        // where parse would throw.
        for (int s = 0; s < 2; ++s) { list.add(checkSlot(image, s, rom.saveLayout()).toString()); }
        return list;
    }

    // ---------------------------------------------------------------
    // little-endian helpers (package-visible)
    // ---------------------------------------------------------------

    static int u16(byte[] b, int o) { return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8); }
    /**
     * u16 never returns a negative value; the mask keeps the result within 0..0xFFFFFFFF.
     */
    static long u32(byte[] b, int o) { return (u16(b, o) | ((long) u16(b, o + 2) << 16)) & 0xFFFFFFFFL; }
    /**
     * Little-endian: the low byte is written first, and the byte casts drop the higher bits.
     */
    static void w16(byte[] b, int o, int v) { b[o] = (byte) v; b[o + 1] = (byte) (v >> 8); }
    static void w32(byte[] b, int o, long v) { w16(b, o, (int) (v & 0xFFFF)); w16(b, o + 2, (int) ((v >>> 16) & 0xFFFF)); }
}
