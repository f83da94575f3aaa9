package evdedex.anon.evdedex.romtransfer.expansion;

import evdedex.anon.evdedex.romtransfer.gamecube.GcGen3Data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A GBA ROM built on the Emerald expansion engine, read once in {@link #open} and answered from
 * tables afterwards. The GF ROM header at 0x100 gives the save layout and the species, item and
 * move tables; record strides and field offsets vary with the release and build options, so
 * they are found from known data (Bulbasaur's base stats, Pound's PP, ball names, the National
 * Dex data of {@link GcGen3Data}). The ability table is found by its first names.
 */
public final class ExpansionRom {

    public enum Family { V1_9, V1_15 }

    public static final String[] NATURE_NAMES = {
            "Hardy", "Lonely", "Brave", "Adamant", "Naughty", "Bold", "Docile", "Relaxed", "Impish", "Lax",
            "Timid", "Hasty", "Serious", "Jolly", "Naive", "Modest", "Mild", "Quiet", "Bashful", "Rash",
            "Calm", "Gentle", "Sassy", "Careful", "Quirky"};

    /** Type names by the engine's type id with TYPE_NONE = 0 (see {@link #canonicalType}). */
    private static final String[] TYPES = {"???", "Normal", "Fighting", "Flying", "Poison", "Ground", "Rock",
            "Bug", "Ghost", "Steel", "???", "Fire", "Water", "Grass", "Electric", "Psychic", "Ice", "Dragon",
            "Dark", "Fairy", "Stellar"};

    public static String typeName(int type) {
        return type >= 0 && type < TYPES.length ? TYPES[type] : "???";
    }

    public static final class SaveLayout {
        public final int[] sectorSize = new int[14];
        public final int[] sectorOffset = new int[14];
        public final int saveBlock2Size, saveBlock1Size, storageSize;
        public final int playerNameOffset, playerGenderOffset, trainerIdOffset;
        public final int partyCountOffset, partyOffset;

        SaveLayout(int sb2, int sb1, int storage, int playerName, int playerGender, int trainerId,
                   int partyCount, int party) {
            saveBlock2Size = sb2;
            saveBlock1Size = sb1;
            storageSize = storage;
            playerNameOffset = playerName;
            playerGenderOffset = playerGender;
            trainerIdOffset = trainerId;
            partyCountOffset = partyCount;
            partyOffset = party;
            chunks(0, 0, sb2);
            chunks(1, 4, sb1);
            chunks(5, 13, storage);
        }

        private void chunks(int first, int last, int size) {
            for (int id = first; id <= last; id++) {
                sectorOffset[id] = (id - first) * CHUNK;
                sectorSize[id] = Math.max(0, Math.min(CHUNK, size - sectorOffset[id]));
            }
        }

        /** Box 1..14, slot 0..29: offset of the 80-byte record inside PokemonStorage. */
        public int boxSlotOffset(int box, int slot) {
            return 4 + ((box - 1) * 30 + slot) * 80;
        }
    }

    private static final int HEADER = 0x100, CHUNK = 3968, MAX_IDS = 4096;
    /** Storage bytes in sector 13 when the ROM's slot table cannot be found (both known layouts). */
    private static final int DEFAULT_STORAGE_TAIL = 2400;
    /** Base PP of moves 1-12 (Pound .. Guillotine). */
    private static final int[] FIRST_PP = {35, 25, 10, 15, 20, 20, 15, 15, 15, 35, 30, 5};

    private final byte[] rom;
    private final String title;
    private final Family family;
    private final SaveLayout saveLayout;
    private final int nameLength;

    private final int speciesBase, speciesStride, numSpecies;
    private final String[] speciesNames;
    private final int dexOff, genderOff, growthOff, abilitiesOff, formTableOff, iconOff, iconPalOff;
    private final boolean oldTypeIds;
    private final int[] iconPalettes;

    private final Names moves, items, abilityNames;
    private final int movePpOff;
    private final int pokeBall;

    /** One name table: entry i's name, with its id and a showdown-id index. */
    private static final class Names {
        final String[] names;
        final Map<String, Integer> byId = new HashMap<>();
        final int base, stride;

        Names(String[] names, int base, int stride) {
            this.names = names;
            this.base = base;
            this.stride = stride;
            for (int i = 1; i < names.length; i++) {
                String id = ExpansionText.showdownId(names[i]);
                if (!id.isEmpty()) byId.putIfAbsent(id, i);
            }
        }

        static final Names NONE = new Names(new String[0], -1, 0);

        boolean valid(int i) { return i > 0 && i < names.length && !names[i].isEmpty(); }
        String name(int i) { return i >= 0 && i < names.length ? names[i] : ""; }
    }

    /** Null when the file is not an expansion ROM. */
    public static ExpansionRom open(Path path) throws IOException {
        return parse(Files.readAllBytes(path));
    }

    static ExpansionRom parse(byte[] data) {
        if (data.length < 0x200) return null;
        try {
            ExpansionRom rom = new ExpansionRom(data);
            return rom.numSpecies > 3 ? rom : null;
        } catch (RuntimeException notExpansion) {
            return null;
        }
    }

    private ExpansionRom(byte[] data) {
        this.rom = data;
        this.title = new String(data, 0xA0, 12, StandardCharsets.US_ASCII).replace("\0", "").trim();
        int v = data[HEADER + 0x76] & 0xFF;
        this.nameLength = v == 11 || v == 13 ? v - 1 : v == 10 || v == 12 ? v : 10;
        this.saveLayout = readSaveLayout();

        // Species table: the stride is where Bulbasaur, Ivysaur and Venusaur's base stats line up.
        speciesBase = pointer(HEADER + 0xBC);
        int stride = speciesBase < 0 ? -1 : findSpeciesStride();
        if (stride < 0) throw new IllegalStateException("no expansion species table");
        speciesStride = stride;
        int nameOff = findInlineText(1, new String[]{"Bulbasaur", "BULBASAUR"}, 2, new String[]{"Ivysaur", "IVYSAUR"});
        if (nameOff < 0) throw new IllegalStateException("no species names in the species table");
        int count = 1;
        for (int id = 1; id < MAX_IDS; id++) {
            int e = speciesBase + id * stride;
            if (e + stride > data.length) break;
            // A slot is empty (zero name) or named: text that starts with a letter or '?'.
            int c = u8(e + nameOff);
            if (!allZero(e + nameOff, nameLength + 1)
                    && ((c < 0xBB || c > 0xEE) && c != 0xAC || text(e + nameOff, nameLength + 1, false) == null)) break;
            count = id + 1;
        }
        String[] names = new String[count];
        names[0] = "";
        for (int id = 1; id < count; id++) {
            String n = text(speciesEntry(id) + nameOff, nameLength + 1, false);
            names[id] = n == null || statsZero(id) ? "" : n.trim();
        }
        while (count > 1 && names[count - 1].isEmpty()) count--;
        numSpecies = count;
        speciesNames = Arrays.copyOf(names, count);

        // Types: Bulbasaur is Grass/Poison, 12/3 with TYPE_NORMAL = 0 or 13/4 with TYPE_NONE = 0.
        oldTypeIds = u8(speciesEntry(1) + 6) == 12;
        family = oldTypeIds ? Family.V1_9 : Family.V1_15;

        abilityNames = findAbilities();
        dexOff = findDexOffset(nameOff);
        genderOff = findByteField(true);
        growthOff = findByteField(false);
        abilitiesOff = findAbilitiesOffset();
        formTableOff = findFormTableOffset();
        iconOff = findIconOffset();
        iconPalOff = iconOff < 0 ? -1 : findIconPaletteIndexOffset(iconOff);
        iconPalettes = iconPalOff < 0 ? null : findIconPalettes();

        Object[] m = findMoves();
        moves = (Names) m[0];
        movePpOff = (Integer) m[1];
        items = findItems();
        Integer poke = items.byId.get("pokeball");
        pokeBall = poke == null ? 4 : poke;
    }

    // ---- header / save layout ----

    private SaveLayout readSaveLayout() {
        int sb2 = s32(HEADER + 0x88), sb1 = s32(HEADER + 0x8C);
        if (sb2 <= 0 || sb2 > CHUNK || sb1 <= 3 * CHUNK || sb1 > 4 * CHUNK) {
            throw new IllegalStateException("implausible save block sizes");
        }
        int tail = findStorageTail(sb2, sb1);
        return new SaveLayout(sb2, sb1, 8 * CHUNK + tail, s32(HEADER + 0xA0), s32(HEADER + 0xA4),
                s32(HEADER + 0x9C), s32(HEADER + 0x90), s32(HEADER + 0x94));
    }

    /** The last storage chunk size from the ROM's 14-entry {offset, size} slot table. */
    private int findStorageTail(int sb2, int sb1) {
        int[] head = {0, sb2, 0, CHUNK, CHUNK, CHUNK, 2 * CHUNK, CHUNK, 3 * CHUNK, sb1 - 3 * CHUNK};
        outer:
        for (int o = 0; o + 56 <= rom.length; o += 4) {
            for (int i = 0; i < head.length; i++) if (u16(o + 2 * i) != head[i]) continue outer;
            for (int id = 5; id < 13; id++) {
                if (u16(o + 4 * id) != (id - 5) * CHUNK || u16(o + 4 * id + 2) != CHUNK) continue outer;
            }
            if (u16(o + 52) != 8 * CHUNK) continue;
            int tail = u16(o + 54);
            if (tail > 0 && tail <= CHUNK) return tail;
        }
        return DEFAULT_STORAGE_TAIL;
    }

    // ---- table discovery ----

    private int findSpeciesStride() {
        int[][] stats = {{45, 49, 49, 45, 65, 65}, {60, 62, 63, 60, 80, 80}, {80, 82, 83, 80, 100, 100}};
        outer:
        for (int s = 28; s <= 0x200; s += 4) {
            for (int i = 0; i < 3; i++) {
                int e = speciesBase + (i + 1) * s;
                if (e + 6 > rom.length) continue outer;
                for (int k = 0; k < 6; k++) if (u8(e + k) != stats[i][k]) continue outer;
            }
            return s;
        }
        return -1;
    }

    /** Offset inside a species entry where the first entry holds one of {@code a} and the second one of {@code b}. */
    private int findInlineText(int idA, String[] a, int idB, String[] b) {
        for (int o = 0; o < speciesStride - 4; o++) {
            for (int k = 0; k < a.length; k++) {
                if (matches(speciesEntry(idA) + o, a[k]) && matches(speciesEntry(idB) + o, b[k])) return o;
            }
        }
        return -1;
    }

    private int findDexOffset(int nameOff) {
        int[] ids = {1, 2, 3, 4, 25, 150};
        // cryId also equals the dex number for base species, but exceeds the dex size for forms
        // with their own cry; the later field wins between equals (natDexNum follows cryId).
        int best = -1, bestBounded = -1;
        for (int o = 0; o + 2 <= speciesStride; o += 2) {
            if (o + 2 > nameOff && o < nameOff + nameLength + 1) continue;
            boolean ok = true;
            for (int id : ids) ok &= id < numSpecies && u16(speciesEntry(id) + o) == id;
            if (!ok) continue;
            boolean bounded = true;
            for (int id = 1; id < numSpecies && bounded; id++) bounded = u16(speciesEntry(id) + o) <= 1025;
            best = o;
            if (bounded) bestBounded = o;
        }
        return bestBounded >= 0 ? bestBounded : best;
    }

    /** Gender ratio (true) or growth rate (false): the byte that agrees with National Dex 1-386 best. */
    private int findByteField(boolean gender) {
        int n = Math.min(numSpecies - 1, GcGen3Data.MAX_SPECIES);
        int best = -1, bestHits = 0;
        for (int o = 8; o < speciesStride; o++) {
            int hits = 0;
            for (int id = 1; id <= n; id++) {
                int want = gender ? GcGen3Data.genderRatio(id) : GcGen3Data.growthRate(id);
                if (u8(speciesEntry(id) + o) == want) hits++;
            }
            if (hits > bestHits) { bestHits = hits; best = o; }
        }
        return n > 0 && bestHits * 100 >= n * 85 ? best : -1;
    }

    private int findAbilitiesOffset() {
        String[] want = {"Overgrow", "Blaze", "Torrent"};
        int[] ids = {1, 4, 7};
        for (int o = 8; o + 6 <= speciesStride; o += 2) {
            boolean ok = true;
            for (int k = 0; k < 3 && ok; k++) {
                int a = ids[k] < numSpecies ? u16(speciesEntry(ids[k]) + o) : -1;
                ok = abilityNames.base >= 0 ? want[k].equals(abilityNames.name(a)) : a == 65 + k;
            }
            if (ok) return o;
        }
        return -1;
    }

    /** The formSpeciesIdTable pointer: none for Bulbasaur, a 0xFFFF-terminated list starting with
     *  the species itself for Venusaur and Pikachu. */
    private int findFormTableOffset() {
        for (int o = 0; o + 4 <= speciesStride; o += 4) {
            if (s32(speciesEntry(1) + o) != 0) continue;
            if (formList(speciesEntry(3) + o, 3) && formList(speciesEntry(25) + o, 25)) return o;
        }
        return -1;
    }

    private boolean formList(int field, int first) {
        int p = pointer(field);
        if (p < 0 || u16(p) != first) return false;
        for (int i = 1; i < 64 && p + 2 * i + 2 <= rom.length; i++) if (u16(p + 2 * i) == 0xFFFF) return true;
        return false;
    }

    /** The iconSprite pointer: uncompressed 4bpp 32x32 frames, mostly transparent, and not a u16
     *  list (whose high bytes are mostly zero). */
    private int findIconOffset() {
        int best = -1;
        double bestScore = 0;
        int n = Math.min(numSpecies - 1, 40);
        for (int o = 0; o + 4 <= speciesStride; o += 4) {
            if (o == formTableOff) continue;
            double sum = 0;
            int good = 0;
            int[] seen = new int[n];
            for (int id = 1; id <= n; id++) {
                int p = pointer(speciesEntry(id) + o);
                if (p < 0 || p + 0x400 > rom.length || u8(p) == 0x10) continue;
                // Two frames of 0x200 bytes each: icons of different species never overlap.
                boolean overlaps = false;
                for (int k = 0; k < good; k++) overlaps |= Math.abs(seen[k] - p) < 0x400;
                if (overlaps) continue;
                int zeroNibbles = 0, oddZero = 0, evenZero = 0;
                for (int i = 0; i < 0x400; i++) {
                    int b = u8(p + i);
                    if ((b & 0xF) == 0) zeroNibbles++;
                    if ((b >> 4) == 0) zeroNibbles++;
                    if (b == 0) { if ((i & 1) == 1) oddZero++; else evenZero++; }
                }
                double z = zeroNibbles / 2048.0;
                if (z >= 0.35 && oddZero - evenZero < 0x100) { seen[good++] = p; sum += z; }
            }
            if (n > 0 && good * 10 >= n * 9 && sum / good > bestScore) { bestScore = sum / good; best = o; }
        }
        return best;
    }

    /** iconPalIndex: after the icon/footprint pointers come four pic size/offset bytes (the sizes
     *  packed as two nibbles 1..8), then the byte whose low 3 bits pick the icon palette (0..5). */
    private int findIconPaletteIndexOffset(int icon) {
        int n = Math.min(numSpecies - 1, 60);
        for (int q = icon + 8; q < Math.min(speciesStride, icon + 24); q++) {
            int ok = 0;
            for (int id = 1; id <= n; id++) {
                int e = speciesEntry(id);
                if ((u8(e + q) & 7) <= 5 && u8(e + q) >> 6 == 0 && coords(u8(e + q - 4)) && coords(u8(e + q - 2))) ok++;
            }
            if (n > 0 && ok * 20 >= n * 19) return q;
        }
        return -1;
    }

    private static boolean coords(int b) {
        return (b >> 4) >= 1 && (b >> 4) <= 8 && (b & 0xF) >= 1 && (b & 0xF) <= 8;
    }

    /** Icon palette data offsets: the header's SpritePalette list when its tags run 0xDAC0.., else
     *  the first such list found in the ROM. */
    private int[] findIconPalettes() {
        int[] fromHeader = paletteList(pointer(HEADER + 0x40));
        if (fromHeader != null) return fromHeader;
        for (int o = 0; o + 48 <= rom.length; o += 4) {
            if (u16(o + 4) == 0xDAC0 && u16(o + 12) == 0xDAC1) {
                int[] list = paletteList(o);
                if (list != null) return list;
            }
        }
        return null;
    }

    private int[] paletteList(int table) {
        if (table < 0 || table + 48 > rom.length) return null;
        int[] out = new int[6];
        for (int i = 0; i < 6; i++) {
            out[i] = pointer(table + 8 * i);
            if (u16(table + 8 * i + 4) != 0xDAC0 + i || out[i] < 0 || out[i] + 32 > rom.length) return null;
        }
        return out;
    }

    /** The ability names: "Stench", "Drizzle", "Speed Boost", "Battle Armor" at one stride, stored
     *  inline or through pointers. */
    private Names findAbilities() {
        String[] first = {"Stench", "Drizzle", "Speed Boost", "Battle Armor"};
        byte[] stench = pattern(first[0]);
        for (int p = indexOf(stench, 0); p >= 0; p = indexOf(stench, p + 1)) {
            for (int s = 8; s <= 64; s++) {
                if (p - s < 0) break;
                if (matches(p + s, first[1]) && matches(p + 2 * s, first[2]) && matches(p + 3 * s, first[3])) {
                    return readNames(p - s, s, 0, false, 2048, Math.min(s, 32));
                }
            }
            // Pointer-held names: a table whose entries point at these strings.
            int target = 0x08000000 | p;
            for (int q = indexOfWord(target, 0); q >= 0; q = indexOfWord(target, q + 4)) {
                for (int s = 4; s <= 64; s += 4) {
                    int d = pointer(q + s);
                    if (d >= 0 && matches(d, first[1]) && q - s >= 0) {
                        return readNames(q - s, s, 0, true, 2048, 32);
                    }
                }
            }
        }
        return Names.NONE;
    }

    /** Moves: the stride and PP byte where moves 1-12 carry their base PP, with a name
     *  ("Pound", "Karate Chop") inline or by pointer. Returns {Names, ppOffset}. */
    private Object[] findMoves() {
        int base = pointer(HEADER + 0xCC);
        if (base < 0) return new Object[]{Names.NONE, -1};
        for (int s = 8; s <= 128; s += 4) {
            if (base + 13 * s > rom.length) break;
            for (int pp = 0; pp < s; pp++) {
                boolean ok = true;
                for (int i = 0; i < FIRST_PP.length && ok; i++) ok = u8(base + (i + 1) * s + pp) == FIRST_PP[i];
                if (!ok) continue;
                for (int o = 0; o + 4 <= s; o++) {
                    int a = base + s, b = base + 2 * s;
                    if (matches(a + o, "Pound") && matches(b + o, "Karate Chop")) {
                        return new Object[]{readNames(base, s, o, false, 2048, s - o), pp};
                    }
                    if ((o & 3) == 0 && matchesAt(pointer(a + o), "Pound") && matchesAt(pointer(b + o), "Karate Chop")) {
                        return new Object[]{readNames(base, s, o, true, 2048, 32), pp};
                    }
                }
            }
        }
        return new Object[]{Names.NONE, -1};
    }

    /** Items: the stride and name field where items 1 and 2 are named "Master Ball" and
     *  "Ultra Ball", inline or by pointer. */
    private Names findItems() {
        int base = pointer(HEADER + 0xC8);
        if (base < 0) return Names.NONE;
        for (int s = 16; s <= 128; s += 4) {
            if (base + 3 * s > rom.length) break;
            for (int o = 0; o + 4 <= s; o++) {
                int a = base + s + o, b = base + 2 * s + o;
                if (matches(a, "Master Ball") && matches(b, "Ultra Ball")) {
                    return readNames(base, s, o, false, 2048, Math.min(s - o, 32));
                }
                if ((o & 3) == 0 && matchesAt(pointer(a), "Master Ball") && matchesAt(pointer(b), "Ultra Ball")) {
                    return readNames(base, s, o, true, 2048, 32);
                }
            }
        }
        return Names.NONE;
    }

    /** Names of a table until the first entry that is neither text nor zero. */
    private Names readNames(int base, int stride, int off, boolean pointers, int max, int field) {
        String[] out = new String[max];
        int count = 0;
        for (int i = 0; i < max; i++) {
            int e = base + i * stride + off;
            if (e + Math.max(field, 4) > rom.length) break;
            String n = !pointers ? text(e, field, false) : s32(e) == 0 ? "" : text(pointer(e), 64, true);
            if (n == null && !pointers && allZero(e, Math.min(field, 4))) n = "";
            if (n == null) {
                if (i == 0) { out[0] = ""; count = 1; continue; }
                break;
            }
            out[i] = n.trim();
            count = i + 1;
        }
        return new Names(Arrays.copyOf(out, count), base, stride);
    }

    // ---- species ----

    public String title() { return title; }
    public Family family() { return family; }
    public SaveLayout saveLayout() { return saveLayout; }
    public int numSpecies() { return numSpecies; }
    public int pokemonNameLength() { return nameLength; }

    public boolean isValidSpeciesId(int id) { return id >= 0 && id < numSpecies; }

    public boolean isSpeciesEmpty(int id) { return !isValidSpeciesId(id) || speciesNames[id].isEmpty(); }

    public String speciesName(int id) { return isValidSpeciesId(id) ? speciesNames[id] : ""; }

    public int speciesRomDexNumber(int id) {
        return dexOff < 0 || !isValidSpeciesId(id) ? 0 : u16(speciesEntry(id) + dexOff);
    }

    /** The species flag bits are not located, so these report nothing (see {@link #speciesFlags}). */
    public boolean isMegaEvolution(int id) { return false; }
    public boolean isPrimalReversion(int id) { return false; }
    public boolean isGigantamax(int id) { return false; }
    public int battleFormChangeKind(int id) { return 0; }
    public int battleFormChangeSource(int id) { return 0; }
    /** -1: the flags word is not located, so callers skip their flag checks. */
    public long speciesFlags(int id) { return -1; }

    public int formBaseSpecies(int id) {
        if (formTableOff < 0 || !isValidSpeciesId(id)) return id;
        int p = pointer(speciesEntry(id) + formTableOff);
        if (p < 0) return id;
        int first = u16(p);
        return first > 0 && first < numSpecies ? first : id;
    }

    public int[] abilities(int species) {
        int[] out = new int[3];
        if (abilitiesOff < 0 || !isValidSpeciesId(species)) return out;
        for (int i = 0; i < 3; i++) out[i] = u16(speciesEntry(species) + abilitiesOff + 2 * i);
        return out;
    }

    public int resolveAbility(int species, int abilityNum) {
        int[] slots = abilities(species);
        int a = abilityNum >= 0 && abilityNum < 3 ? slots[abilityNum] : 0;
        for (int i = 0; a == 0 && i < 3; i++) a = slots[i];
        return a;
    }

    public String abilityShowdownId(int ability) {
        return ability <= 0 ? "" : ExpansionText.showdownId(abilityName(ability));
    }

    public String abilityName(int ability) { return abilityNames.name(ability); }

    /** Gender ratio (0 male, 254 female, 255 genderless, else female threshold), -1 if unknown. */
    int genderRatio(int species) {
        if (genderOff >= 0 && isValidSpeciesId(species)) return u8(speciesEntry(species) + genderOff);
        int dex = speciesRomDexNumber(species);
        return dex >= 1 && dex <= GcGen3Data.MAX_SPECIES ? GcGen3Data.genderRatio(dex) : -1;
    }

    /** Growth rate 0..5, -1 if unknown. */
    int growthRate(int species) {
        if (growthOff >= 0 && isValidSpeciesId(species)) return u8(speciesEntry(species) + growthOff);
        int dex = speciesRomDexNumber(species);
        return dex >= 1 && dex <= GcGen3Data.MAX_SPECIES ? GcGen3Data.growthRate(dex) : -1;
    }

    /** A stored type id as the TYPE_NONE = 0 numbering {@link #typeName} uses. */
    int canonicalType(int type) { return oldTypeIds ? type + 1 : type; }

    int speciesType1(int species) {
        return isValidSpeciesId(species) ? canonicalType(u8(speciesEntry(species) + 6)) : 0;
    }

    // ---- moves ----

    public boolean isValidMove(int move) { return moves.valid(move); }
    public String moveName(int move) { return moves.name(move); }
    public String moveShowdownId(int move) { return isValidMove(move) ? ExpansionText.showdownId(moveName(move)) : null; }

    public int findMoveByShowdownId(String id) {
        Integer m = id == null ? null : moves.byId.get(id);
        return m == null ? 0 : m;
    }

    public int movePP(int move) {
        return movePpOff < 0 || !isValidMove(move) ? 0 : u8(moves.base + move * moves.stride + movePpOff);
    }

    public int maxPP(int move, int ppUps) {
        int base = movePP(move);
        return base + base * Math.max(0, Math.min(3, ppUps)) / 5;
    }

    // ---- items ----

    public boolean isValidItem(int item) { return items.valid(item); }
    public String itemName(int item) { return items.name(item); }
    public String itemShowdownId(int item) { return ExpansionText.showdownId(itemName(item)); }

    public int findItemByShowdownId(String id) {
        Integer i = id == null ? null : items.byId.get(id);
        return i == null ? 0 : i;
    }

    /** Ball field to ball item id: ball ids are item ids (1..27); anything else is a Poke Ball. */
    public int effectiveBall(int ballField) {
        return ballField >= 1 && ballField <= 27 && isValidItem(ballField) && itemShowdownId(ballField).endsWith("ball")
                ? ballField : pokeBall;
    }

    public String ballName(int ballField) { return itemName(effectiveBall(ballField)); }

    // ---- icons ----

    /** Frame 0 of the species icon as 32x32 ARGB (row-major, index 0 transparent), or null. */
    public int[] iconFrame0Argb(int species) {
        if (iconPalettes == null || !isValidSpeciesId(species)) return null;
        int e = speciesEntry(species);
        int data = pointer(e + iconOff);
        int pal = u8(e + iconPalOff) & 7;
        if (data < 0 || data + 0x200 > rom.length || pal >= iconPalettes.length) return null;
        int[] colors = new int[16];
        for (int i = 0; i < 16; i++) colors[i] = argb(u16(iconPalettes[pal] + 2 * i));
        int[] out = new int[32 * 32];
        for (int tile = 0; tile < 16; tile++) {
            for (int py = 0; py < 8; py++) {
                for (int px = 0; px < 8; px += 2) {
                    int b = u8(data + tile * 32 + py * 4 + px / 2);
                    int at = ((tile / 4) * 8 + py) * 32 + (tile % 4) * 8 + px;
                    out[at] = (b & 0xF) == 0 ? 0 : colors[b & 0xF];
                    out[at + 1] = (b >> 4) == 0 ? 0 : colors[b >> 4];
                }
            }
        }
        return out;
    }

    private static int argb(int c) {
        int r = (c & 0x1F) * 255 / 31, g = ((c >> 5) & 0x1F) * 255 / 31, b = ((c >> 10) & 0x1F) * 255 / 31;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    // ---- bytes ----

    private int speciesEntry(int id) { return speciesBase + id * speciesStride; }

    private boolean statsZero(int id) { return allZero(speciesEntry(id), 6); }

    private boolean allZero(int off, int len) {
        for (int i = 0; i < len; i++) if (rom[off + i] != 0) return false;
        return true;
    }

    private byte[] pattern(String s) {
        return Arrays.copyOf(ExpansionText.encode(s, s.length() + 1, false), s.length() + 1);
    }

    private boolean matches(int off, String s) {
        byte[] p = pattern(s);
        if (off < 0 || off + p.length > rom.length) return false;
        for (int i = 0; i < p.length; i++) if (rom[off + i] != p[i]) return false;
        return true;
    }

    private boolean matchesAt(int off, String s) { return off >= 0 && matches(off, s); }

    /** Text of at most {@code max} bytes; null when a byte has no glyph, or (if {@code terminated})
     *  when no 0xFF ends it inside the field. */
    private String text(int off, int max, boolean terminated) {
        if (off < 0) return null;
        int end = Math.min(rom.length, off + max);
        int n = 0;
        while (off + n < end && u8(off + n) != 0xFF) n++;
        if (terminated && off + n >= end) return null;
        String s = ExpansionText.decode(rom, off, n);
        return s.contains("{") ? null : s;
    }

    private int indexOf(byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i + p.length <= rom.length; i++) {
            for (int k = 0; k < p.length; k++) if (rom[i + k] != p[k]) continue outer;
            return i;
        }
        return -1;
    }

    private int indexOfWord(int word, int from) {
        for (int i = (Math.max(0, from) + 3) & ~3; i + 4 <= rom.length; i += 4) if (s32(i) == word) return i;
        return -1;
    }

    /** File offset of a GBA ROM pointer (0x08/0x09 xxxxxx) stored at {@code off}, or -1. */
    private int pointer(int off) {
        if (off < 0 || off + 4 > rom.length) return -1;
        int v = s32(off);
        int high = v >>> 24;
        int target = v & 0x1FFFFFF;
        return (high == 0x08 || high == 0x09) && target < rom.length ? target : -1;
    }

    private int u8(int off) { return rom[off] & 0xFF; }

    private int u16(int off) { return (rom[off] & 0xFF) | (rom[off + 1] & 0xFF) << 8; }

    private int s32(int off) { return u16(off) | u16(off + 2) << 16; }
}
