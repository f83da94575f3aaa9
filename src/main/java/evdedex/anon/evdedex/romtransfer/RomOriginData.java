/*
 * Records where a transferred Pokémon came from in one compound under ROOT_KEY in its persistent
 * data. stash and stashLegacy build a new compound and replace the old one, carrying over only the
 * secret seed, so they must run before the helpers that add single entries, or those entries are
 * lost. stashMetLocationName and stashVisibleMoveSlots write into the compound read returns
 * without storing it again, and do nothing if none exists yet. toTag converts arbitrary extra
 * values into NBT for stashExtras.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.Collection;
import java.util.Map;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class RomOriginData {

    /**
     * Must stay equal to RomOriginMemory's own key, which reads the same compound from serialised
     * NBT.
     */
    static final String ROOT_KEY = "evdedex_rom_origin";

    public static final String SECRET_SEED = "secretSeed";

    public static final String EXTRAS_KEY = "extras";

    private RomOriginData() {}

    public static void stash(Pokemon pokemon, RomPokemonRecord record) {
        // Species id is taken from the Pokémon as it now is, not from the record.
        CompoundTag tag = tagFor(record, pokemon.getSpecies().showdownId());
        if (pokemon.getForm() != null) tag.putString("arrivedForm", pokemon.getForm().getName());
        // Must run before the put below, while the old compound is still in place to read.
        carrySecretSeed(pokemon, tag);
        pokemon.getPersistentData().put(ROOT_KEY, tag);
    }

    /**
     * Masked to the low 32 bits, so -1L is stored as 4294967295; creates the compound if absent.
     */
    public static void stashSecretSeed(Pokemon pokemon, long seed) {
        CompoundTag persistent = pokemon.getPersistentData();
        CompoundTag tag = persistent.contains(ROOT_KEY) ? persistent.getCompound(ROOT_KEY) : new CompoundTag();
        tag.putLong(SECRET_SEED, seed & 0xFFFFFFFFL);
        persistent.put(ROOT_KEY, tag);
    }

    private static void carrySecretSeed(Pokemon pokemon, CompoundTag fresh) {
        CompoundTag old = read(pokemon);
        // A seed already in the fresh compound wins over the old one.
        if (old != null && old.contains(SECRET_SEED) && !fresh.contains(SECRET_SEED)) {
            fresh.putLong(SECRET_SEED, old.getLong(SECRET_SEED));
        }
    }

    public static void markHeldItemNotGiven(Pokemon pokemon) {
        CompoundTag persistent = pokemon.getPersistentData();
        CompoundTag tag = persistent.contains(ROOT_KEY) ? persistent.getCompound(ROOT_KEY) : new CompoundTag();
        tag.putBoolean("heldItemNotGiven", true);
        persistent.put(ROOT_KEY, tag);
    }

    /**
     * Scalars are always written, arrays and strings only when non-null, so readers must allow
     * those keys to be missing.
     */
    static CompoundTag tagFor(RomPokemonRecord record, String originSpeciesId) {
        CompoundTag tag = new CompoundTag();
        tag.putString("sourceGame", record.sourceGame.name());
        tag.putString("originSpeciesId", originSpeciesId);
        tag.putString("dataCompleteness", record.dataCompleteness.name());
        tag.putInt("rawSpeciesIndex", record.rawSpeciesIndex);
        tag.putInt("level", record.level);
        tag.putInt("experience", record.experience);
        tag.putInt("heldItemIndex", record.heldItemIndex);
        tag.putInt("friendship", record.friendship);
        tag.putInt("ballIndex", record.ballIndex);
        if (record.nature != null) tag.putString("nature", record.nature);
        if (record.moveIndices != null) tag.put("moveIndices", new IntArrayTag(record.moveIndices));
        if (record.evs != null) tag.put("evs", new IntArrayTag(record.evs));
        if (record.ivs != null) tag.put("ivs", new IntArrayTag(record.ivs));
        if (record.nickname != null) tag.putString("nickname", record.nickname);
        if (record.otName != null) tag.putString("otName", record.otName);
        tag.putBoolean("shiny", record.shiny);
        tag.putInt("abilityIndexOrId", record.abilityIndexOrId);
        tag.putLong("pid", record.pid);
        tag.putLong("otid", record.otid);
        // Splits otid into halves: 0x00013039 gives trainerId 12345 and secretId 1.
        tag.putInt("trainerId", (int) (record.otid & 0xFFFFL));
        tag.putInt("secretId", (int) ((record.otid >>> 16) & 0xFFFFL));
        tag.putInt("originBoxNumber", record.boxNumber);
        tag.putInt("originSlotNumber", record.slotNumber);
        tag.putInt("pokerus", record.pokerus);
        tag.putInt("metLocationRaw", record.metLocationRaw);
        tag.putInt("levelMet", record.levelMet);
        tag.putInt("gameOfOriginRaw", record.gameOfOriginRaw);
        tag.putInt("otGender", record.otGender);
        if (record.contestStats != null) tag.put("contestStats", new IntArrayTag(record.contestStats));
        tag.putLong("ribbonsRaw", record.ribbonsRaw);
        if (record.rawRecord != null) tag.putByteArray("rawRecord", record.rawRecord);
        return tag;
    }

    /**
     * Writes legacyGameLabel instead of sourceGame, always marks completeness as SPECIES_ONLY, and
     * stores the id given as trainerId with no secretId; it replaces the whole compound like
     * stash.
     */
    public static void stashLegacy(Pokemon pokemon, String legacyGameLabel, int rawSpeciesIndex,
                                   int level, int experience, int heldItemIndex, int friendship,
                                   int[] moveIndices, int[] ivs, String nickname, String otName,
                                   int otId, boolean shiny, int boxNumber, int slotNumber) {
        CompoundTag tag = new CompoundTag();
        tag.putString("legacyGameLabel", legacyGameLabel);
        tag.putString("dataCompleteness", RomPokemonRecord.Completeness.SPECIES_ONLY.name());
        tag.putInt("rawSpeciesIndex", rawSpeciesIndex);
        tag.putInt("level", level);
        tag.putInt("experience", experience);
        tag.putInt("heldItemIndex", heldItemIndex);
        tag.putInt("friendship", friendship);
        if (moveIndices != null) tag.put("moveIndices", new IntArrayTag(moveIndices));
        if (ivs != null) tag.put("ivs", new IntArrayTag(ivs));
        if (nickname != null) tag.putString("nickname", nickname);
        if (otName != null) tag.putString("otName", otName);
        tag.putInt("trainerId", otId);
        tag.putBoolean("shiny", shiny);
        tag.putInt("originBoxNumber", boxNumber);
        tag.putInt("originSlotNumber", slotNumber);
        carrySecretSeed(pokemon, tag);
        pokemon.getPersistentData().put(ROOT_KEY, tag);
    }

    /**
     * Ignored when the name is empty or no compound was stashed yet.
     */
    public static void stashMetLocationName(Pokemon pokemon, String locationName) {
        if (locationName == null || locationName.isEmpty()) return;
        CompoundTag tag = read(pokemon);
        if (tag == null) return;
        tag.putString("metLocationName", locationName);
    }

    public static void stashVisibleMoveSlots(Pokemon pokemon, int[] slots) {
        CompoundTag tag = read(pokemon);
        if (tag == null || slots == null) return;
        tag.put("visibleMoveSlots", new IntArrayTag(slots));
    }

    /**
     * vintageOf is set only for a non-blank id; the flag is set either way.
     */
    public static void markVintage(Pokemon pokemon, String baseSpeciesId) {
        CompoundTag persistent = pokemon.getPersistentData();
        CompoundTag tag = persistent.contains(ROOT_KEY) ? persistent.getCompound(ROOT_KEY) : new CompoundTag();
        tag.putBoolean("vintage", true);
        if (baseSpeciesId != null && !baseSpeciesId.isBlank()) tag.putString("vintageOf", baseSpeciesId);
        persistent.put(ROOT_KEY, tag);
    }

    /**
     * Merges into any existing extras bag, so repeated calls add keys and overwrite equal ones;
     * null values are dropped.
     */
    public static void stashExtras(Pokemon pokemon, Map<String, ?> extras) {
        if (pokemon == null || extras == null || extras.isEmpty()) return;
        CompoundTag persistent = pokemon.getPersistentData();
        CompoundTag tag = persistent.contains(ROOT_KEY) ? persistent.getCompound(ROOT_KEY) : new CompoundTag();
        CompoundTag bag = tag.contains(EXTRAS_KEY) ? tag.getCompound(EXTRAS_KEY) : new CompoundTag();
        for (Map.Entry<String, ?> entry : extras.entrySet()) {
            Tag value = toTag(entry.getValue());
            if (value != null) bag.put(entry.getKey(), value);
        }
        tag.put(EXTRAS_KEY, bag);
        persistent.put(ROOT_KEY, tag);
    }

    public static void stashSourceRecord(Pokemon pokemon, String format, byte[] raw) {
        if (pokemon == null || raw == null || raw.length == 0) return;
        CompoundTag persistent = pokemon.getPersistentData();
        CompoundTag tag = persistent.contains(ROOT_KEY) ? persistent.getCompound(ROOT_KEY) : new CompoundTag();
        // Cloned so later changes to the caller's array do not reach the stored tag; a null format
        // is stored as "".
        tag.putByteArray("sourceRecord", raw.clone());
        tag.putString("sourceRecordFormat", format == null ? "" : format);
        persistent.put(ROOT_KEY, tag);
    }

    /**
     * Returns null only for null input; tags and arrays are copied, maps and collections are
     * converted recursively, and any other type falls back to its string form.
     */
    static Tag toTag(Object value) {
        if (value == null)                       return null;
        if (value instanceof Tag nbt)            return nbt.copy();
        // Booleans become a ByteTag of 1 or 0.
        if (value instanceof Boolean flag)       return ByteTag.valueOf(flag);
        if (value instanceof Byte byteValue)     return ByteTag.valueOf(byteValue);
        if (value instanceof Short shortValue)   return ShortTag.valueOf(shortValue);
        if (value instanceof Integer intValue)   return IntTag.valueOf(intValue);
        if (value instanceof Long longValue)     return LongTag.valueOf(longValue);
        if (value instanceof Float floatValue)   return FloatTag.valueOf(floatValue);
        if (value instanceof Double doubleValue) return DoubleTag.valueOf(doubleValue);
        if (value instanceof String text)        return StringTag.valueOf(text);
        if (value instanceof int[] ints)         return new IntArrayTag(ints.clone());
        if (value instanceof long[] longs)       return new LongArrayTag(longs.clone());
        if (value instanceof byte[] bytes)       return new ByteArrayTag(bytes.clone());
        if (value instanceof Map<?, ?> map) {
            CompoundTag out = new CompoundTag();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Tag inner = toTag(e.getValue());
                // Map keys are turned into strings; entries with null values are skipped.
                if (inner != null) out.put(String.valueOf(e.getKey()), inner);
            }
            return out;
        }
        if (value instanceof Collection<?> list) {
            ListTag out = new ListTag();
            for (Object e : list) {
                Tag inner = toTag(e);
                if (inner == null) continue;
                // NBT lists hold one element type, set by the first element; a mismatching element
                // is retried as a string and dropped if still mismatching, so [1, "a", 2.0] yields
                // just [1].
                if (!out.isEmpty() && out.getElementType() != inner.getId())
                    inner = StringTag.valueOf(String.valueOf(e));
                if (!out.isEmpty() && out.getElementType() != inner.getId()) continue;
                out.add(inner);
            }
            return out;
        }
        return StringTag.valueOf(String.valueOf(value));
    }

    public static void stashFingerprint(Pokemon pokemon, String fingerprint) {
        CompoundTag persistent = pokemon.getPersistentData();
        CompoundTag tag = persistent.contains(ROOT_KEY) ? persistent.getCompound(ROOT_KEY) : new CompoundTag();
        // A later call overwrites the previous fingerprint.
        tag.putString("transferFingerprint", fingerprint);
        persistent.put(ROOT_KEY, tag);
    }

    /**
     * Returns null when nothing was stashed; callers holding the result change the stored data
     * directly.
     */
    public static CompoundTag read(Pokemon pokemon) {
        CompoundTag persistent = pokemon.getPersistentData();
        return persistent.contains(ROOT_KEY) ? persistent.getCompound(ROOT_KEY) : null;
    }
}
