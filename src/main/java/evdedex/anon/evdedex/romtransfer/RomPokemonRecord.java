package evdedex.anon.evdedex.romtransfer;

import java.nio.file.Path;

/**
 * Source-independent record for a Pokémon read from a game save, so the same downstream
 * code can consume Pokémon from Essentials games, GBA games and hacks, DS, 3DS and Switch saves.
 */
public final class RomPokemonRecord {

    public enum SourceGame {
        // ===== Pokémon Essentials =====
        INFINITE_FUSION(Family.ESSENTIALS),
        INSURGENCE(Family.ESSENTIALS),
        INFINITY(Family.ESSENTIALS),
        XENOVERSE(Family.ESSENTIALS),
        // ===== Game Boy / Game Boy Color =====
        RED(Family.GB_LEGACY), BLUE(Family.GB_LEGACY), YELLOW(Family.GB_LEGACY),
        GOLD(Family.GB_LEGACY), SILVER(Family.GB_LEGACY), CRYSTAL(Family.GB_LEGACY),
        PRISM(Family.GB_LEGACY),
        // ===== GBA / GameCube =====
        FIRERED(Family.GBA_VANILLA), LEAFGREEN(Family.GBA_VANILLA),
        RUBY(Family.GBA_VANILLA), SAPPHIRE(Family.GBA_VANILLA), EMERALD(Family.GBA_VANILLA),
        SNAKEWOOD(Family.GBA_VANILLA),
        CLOVER(Family.GBA_VANILLA),
        BLAZING_EMERALD(Family.GBA_VANILLA),
        ULTRA_FIRE_RED_XD(Family.GBA_VANILLA),
        GAIA(Family.GBA_VANILLA),
        COLOSSEUM(Family.GBA_VANILLA), POKEMON_XD(Family.GBA_VANILLA),
        // ===== GBA hacks with their own family =====
        RADICAL_RED(Family.GBA_RADICAL_RED),
        UNBOUND(Family.GBA_UNBOUND),
        // ===== Nintendo DS =====
        DIAMOND(Family.GEN4_5_NDS), PEARL(Family.GEN4_5_NDS), PLATINUM(Family.GEN4_5_NDS),
        HEARTGOLD(Family.GEN4_5_NDS), SOULSILVER(Family.GEN4_5_NDS),
        BLACK(Family.GEN4_5_NDS), WHITE(Family.GEN4_5_NDS), BLACK2(Family.GEN4_5_NDS), WHITE2(Family.GEN4_5_NDS),
        // DS ROM hacks
        VOLT_WHITE_2_REDUX(Family.GEN4_5_NDS), BLAZE_BLACK_2_REDUX(Family.GEN4_5_NDS),
        // ===== Nintendo 3DS =====
        POKEMON_X(Family.GEN6_3DS), POKEMON_Y(Family.GEN6_3DS),
        OMEGA_RUBY(Family.GEN6_3DS), ALPHA_SAPPHIRE(Family.GEN6_3DS),
        POKEMON_SUN(Family.GEN6_3DS), POKEMON_MOON(Family.GEN6_3DS),
        ULTRA_SUN(Family.GEN6_3DS), ULTRA_MOON(Family.GEN6_3DS),
        // ===== Nintendo Switch =====
        SWORD(Family.SWITCH_SWSH), SHIELD(Family.SWITCH_SWSH),
        LETS_GO_PIKACHU(Family.SWITCH_LGPE), LETS_GO_EEVEE(Family.SWITCH_LGPE),
        BRILLIANT_DIAMOND(Family.SWITCH_BDSP), SHINING_PEARL(Family.SWITCH_BDSP),
        LEGENDS_ARCEUS(Family.SWITCH_PLA),
        SCARLET(Family.SWITCH_SV), VIOLET(Family.SWITCH_SV),
        LEGENDS_ZA(Family.SWITCH_ZA),
        // ===== GBA expansion romhacks =====
        HEART_AND_SOUL(Family.GBA_EXPANSION),
        LAZARUS(Family.GBA_EXPANSION),
        // Generic placeholder for any other expansion-based GBA hack.
        EXPANSION_HACK(Family.GBA_EXPANSION),
        // ===== Pokémon Mystery Dungeon =====
        PMD_RED_RESCUE_TEAM(Family.PMD),
        PMD_EXPLORERS_OF_SKY(Family.PMD),
        /**
         * Although it is listed last, this constant is in the DS family, so family checks treat it
         * like the other DS games. It still has no trade bucket.
         */
        RENEGADE_PLATINUM(Family.GEN4_5_NDS);

        public final Family family;

        SourceGame(Family family) {
            this.family = family;
        }

        /**
         * True when this source-game save supports the "Return to ROM" feature.
         * Game Boy and Essentials sources do not.
         */
        public boolean supportsReturnToRom() {
            // The result depends on family alone, so every other family, including any family
            // added later, supports Return to ROM unless it is excluded here.
            if (family == Family.GB_LEGACY) return false;
            if (family == Family.ESSENTIALS) return false;
            return true;
        }

        /**
         * Returns the trade bucket this game belongs to, or {@code null} for sources that
         * don't belong to any bucket.
         */
        public InterconnectGroup interconnectGroup() {
            // Only the listed retail games get a bucket. Hacks in the same family, such as
            // SNAKEWOOD or RENEGADE_PLATINUM, return null, as does every Game Boy, Essentials,
            // Switch and Mystery Dungeon source, so callers must check for null. The Black and
            // White games form their own bucket, separate from the other DS games.
            switch (this) {
                case FIRERED: case LEAFGREEN: case RUBY: case SAPPHIRE: case EMERALD:
                case COLOSSEUM: case POKEMON_XD:
                    return InterconnectGroup.GBA_TRADEABLE;
                case DIAMOND: case PEARL: case PLATINUM: case HEARTGOLD: case SOULSILVER:
                    return InterconnectGroup.DS_TRADEABLE;
                case BLACK: case WHITE: case BLACK2: case WHITE2:
                    return InterconnectGroup.BW_TRADEABLE;
                case POKEMON_X: case POKEMON_Y: case OMEGA_RUBY: case ALPHA_SAPPHIRE:
                    return InterconnectGroup.XY_TRADEABLE;
                case POKEMON_SUN: case POKEMON_MOON: case ULTRA_SUN: case ULTRA_MOON:
                    return InterconnectGroup.SM_TRADEABLE;
                default:
                    return null;
            }
        }
    }

    /** Source generation family. */
    public enum Family {
        GB_LEGACY,
        ESSENTIALS,
        GBA_VANILLA,
        GBA_RADICAL_RED,
        GBA_UNBOUND,
        GEN4_5_NDS,
        GEN6_3DS,
        SWITCH_SWSH,
        SWITCH_LGPE,
        SWITCH_BDSP,
        SWITCH_PLA,
        SWITCH_SV,
        SWITCH_ZA,
        GBA_EXPANSION,
        PMD,
    }

    /** Source completeness — how much of the source data we can read. */
    public enum Completeness {
        FULL,
        SPECIES_ONLY
    }

    /** Trade bucket: games in the same bucket can trade with each other. */
    public enum InterconnectGroup {
        GBA_TRADEABLE,
        DS_TRADEABLE,
        BW_TRADEABLE,
        XY_TRADEABLE,
        SM_TRADEABLE;
    }

    /** Which game's save this came from. */
    public final SourceGame sourceGame;

    public final Completeness dataCompleteness;

    // ===== Species + PKM data =====
    /** Raw species ID on the source side, not translated. */
    public final int rawSpeciesIndex;
    public final int level;
    public final int experience;

    public final int heldItemIndex;
    public final int friendship;
    public final int ballIndex;

    public final String nature;
    /** Move indices in source-game move-ID space. */
    public final int[] moveIndices;
    public final int[] evs;
    public final int[] ivs;
    public final String nickname;
    public final String otName;

    public final boolean shiny;
    public final int abilityIndexOrId;

    // ===== Save-file fields =====
    public final long pid;              // personality value
    public final long otid;             // original trainer ID
    public final int boxNumber;
    public final int slotNumber;
    public final int pokerus;
    public final int metLocationRaw;
    public final int levelMet;
    public final int gameOfOriginRaw;
    public final int otGender;
    public final int[] contestStats;
    /** Ribbon bitmask. */
    public final long ribbonsRaw;

    /** Copy of the original record bytes, or null when there is none. */
    public final byte[] rawRecord;

    // ===== Pipeline plumbing =====
    public int[] ppUps;
    /**
     * The plumbing fields are not final and neither constructor sets them; later stages assign
     * them after construction.
     */
    public int[] ppBase;
    public Path romPath;
    public boolean nicknameIsDefault;
    public byte[] sourceRecord;
    public String sourceRefusal;
    public boolean shadow;

    public RomPokemonRecord(SourceGame sourceGame, Completeness dataCompleteness, int rawSpeciesIndex, int level,
                            int experience, int heldItemIndex, int friendship, int ballIndex,
                            String nature, int[] moveIndices, int[] evs, int[] ivs,
                            String nickname, String otName, boolean isShiny, int abilityIndexOrId,
                            long pid, long otid,
                            int boxNumber, int slotNumber, int pokerus,
                            int metLocationRaw, int levelMet, int gameOfOriginRaw, int otGender,
                            int[] contestStats, long ribbonsRaw) {
        // Passes null raw bytes, so records built through this constructor always return false
        // from isGen45Egg.
        this(sourceGame, dataCompleteness, rawSpeciesIndex, level, experience, heldItemIndex,
                friendship, ballIndex, nature, moveIndices, evs, ivs, nickname, otName, isShiny,
                abilityIndexOrId, pid, otid, boxNumber, slotNumber, pokerus,
                metLocationRaw, levelMet, gameOfOriginRaw, otGender, contestStats, ribbonsRaw, null);
    }

    /** Full constructor — also takes the original record bytes, or {@code null}. */
    public RomPokemonRecord(SourceGame sourceGame, Completeness dataCompleteness, int rawSpeciesIndex, int level,
                            int experience, int heldItemIndex, int friendship, int ballIndex,
                            String nature, int[] moveIndices, int[] evs, int[] ivs,
                            String nickname, String otName, boolean isShiny, int abilityIndexOrId,
                            long pid, long otid,
                            int boxNumber, int slotNumber, int pokerus,
                            int metLocationRaw, int levelMet, int gameOfOriginRaw, int otGender,
                            int[] contestStats, long ribbonsRaw, byte[] rawRecord) {
        // The int arrays are stored as given, so later changes by the caller show through in this
        // record; only rawRecord gets its own copy.
        this.sourceGame = sourceGame;
        this.dataCompleteness = dataCompleteness;
        this.rawSpeciesIndex = rawSpeciesIndex;
        this.level = level;
        this.experience = experience;
        this.heldItemIndex = heldItemIndex;
        this.friendship = friendship;
        this.ballIndex = ballIndex;
        this.nature = nature;
        this.moveIndices = moveIndices;
        this.evs = evs;
        this.ivs = ivs;
        this.nickname = nickname;
        this.otName = otName;
        this.shiny = isShiny;
        this.abilityIndexOrId = abilityIndexOrId;
        this.pid = pid;
        this.otid = otid;
        this.boxNumber = boxNumber;
        this.slotNumber = slotNumber;
        this.pokerus = pokerus;
        this.metLocationRaw = metLocationRaw;
        this.levelMet = levelMet;
        this.gameOfOriginRaw = gameOfOriginRaw;
        this.otGender = otGender;
        this.contestStats = contestStats;
        this.ribbonsRaw = ribbonsRaw;
        // Defensive copy so later caller changes don't affect this record.
        this.rawRecord = rawRecord == null ? null : rawRecord.clone();
    }

    /**
     * Returns true iff this record is an egg.
     *
     * <p>Reads the IV word from {@link #rawRecord} at a per-family offset and checks its
     * egg bit (0x40000000). Returns false for records without a {@link #rawRecord}, for
     * families without an offset, and for records too short to hold the IV word.
     */
    public boolean isGen45Egg() {
        if (rawRecord == null) return false;
        final int ivOffset;
        // LGPE shares offset 116 with the 3DS layout, PLA uses 148 and the other Switch families
        // use 140. Every family not listed, including all GBA, Game Boy, Essentials and Mystery
        // Dungeon sources, never reports an egg. sourceGame must be non-null here whenever
        // rawRecord is set.
        switch (sourceGame.family) {
            case GEN4_5_NDS: ivOffset = 56;  break;
            case GEN6_3DS:   ivOffset = 116; break;
            case SWITCH_SWSH:
            case SWITCH_BDSP:
            case SWITCH_SV:
            case SWITCH_ZA:  ivOffset = 140; break;
            case SWITCH_LGPE: ivOffset = 116; break;
            case SWITCH_PLA:  ivOffset = 148; break;
            default: return false;
        }
        if (ivOffset < 0) return false;
        // The IV word needs four bytes starting at ivOffset, so at offset 56 the record must be at
        // least 60 bytes long. Shorter records count as not an egg instead of throwing.
        if (rawRecord.length < ivOffset + 4) return false;
        // Assembles the four bytes little-endian. The 0xFFL mask stops a negative byte from
        // sign-extending into the higher bits. For example, bytes 00 00 00 40 give 0x40000000, so
        // the egg bit is set.
        long ivWord = (rawRecord[ivOffset] & 0xFFL)
                | ((rawRecord[ivOffset + 1] & 0xFFL) << 8)
                | ((rawRecord[ivOffset + 2] & 0xFFL) << 16)
                | ((rawRecord[ivOffset + 3] & 0xFFL) << 24);
        // Only bit 30 of the IV word is tested; the IV bits below it do not affect the result.
        return (ivWord & 0x40000000L) != 0;
    }

    public boolean isLegacyGameBoy() {
        // A record without a sourceGame is reported as not Game Boy instead of throwing.
        return sourceGame != null && sourceGame.family == Family.GB_LEGACY;
    }
}
