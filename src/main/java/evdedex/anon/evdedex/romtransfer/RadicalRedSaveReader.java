package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read party + box Pokémon out of a Pokémon Radical Red (or Gaia) raw save
 * (SaveBlock1 / the PC storage sections) and produce {@link RomPokemonRecord}s.
 *
 * Radical Red's PC box data is NOT standard gen-3: box records are 58-byte
 * structs stored back to back, with a pokeball byte and 10-bit packed move IDs.
 */
public final class RadicalRedSaveReader {

   private RadicalRedSaveReader() {}
   
   private static final int SECTION_SIGNATURE = 0x08012025;
   
   /** Bytes per party-Pokémon record (gen-3 standard). */
   private static final int PARTY_RECORD_SIZE = 100;

   /** Bytes per RR box record. */
   private static final int BOX_RECORD_SIZE = 58;
   
   /** 30 Pokémon per box. */
   private static final int SLOTS_PER_BOX = 30;
   
   /** Vanilla box layout: 80-byte records, 2400 bytes per box. */
   private static final int VANILLA_BOX_RECORD_SIZE = 80;
   /**
    * 30 slots * 80 bytes = 2400, so vanilla boxes have no gap between them.
    */
   private static final int VANILLA_BOX_STRIDE = 2400;
    
   /** Upper bound for a plausible species index. */
   static final int MAX_PLAUSIBLE_SPECIES_INDEX = 2000;

   /** Level sanity bounds. */
   static final int MIN_PLAUSIBLE_LEVEL = 1;
   static final int MAX_PLAUSIBLE_LEVEL = 100;

    public static List<RomPokemonRecord> readPartyAndBoxes(Path savePath, int boxCount)
        throws IOException {
        return readPartyAndBoxes(savePath, boxCount, RomPokemonRecord.SourceGame.RADICAL_RED);
    }

    public static List<RomPokemonRecord> readPartyAndBoxes(Path savePath, int boxCount,
            RomPokemonRecord.SourceGame sourceGame) throws IOException {
        byte[] bytes = Files.readAllBytes(savePath);
        Map<Integer, Integer> current = findSections(bytes);
        if (current.containsKey(1) && hasAllPcSections(current)) {
            int sectionOneOffset = current.get(1);
            byte[] pcBuf = pcBuffer(bytes, current);
            // For Gaia, read the boxes from Gaia's own PC buffer using the vanilla 80-byte layout.
           List<RomPokemonRecord> gaiaBoxes = null;
           if (sourceGame == RomPokemonRecord.SourceGame.GAIA) {
              // Capped at 14 boxes because the last vanilla record of box 14 ends at 0x04 +
              // 13*2400 + 30*80 = 33604, inside the 33744-byte buffer.
              gaiaBoxes = readBoxes(gaiaPcBuffer(bytes, current), Math.min(boxCount, 14),
                 VANILLA_80, sourceGame);
              // Fall back to the flat layout when it decodes more records than the Gaia layout.
              if (detectBoxLayout(pcBuf, boxCount) == FLAT_58
                 && readBoxes(pcBuf, boxCount, FLAT_58, sourceGame).size() > gaiaBoxes.size())
                 gaiaBoxes = null;
           }
           // This flag also switches how party records are decoded: ball, game of origin and
           // ability come from the Gaia bit layout, and only 80 raw bytes are kept.
           boolean gaiaFormat = (gaiaBoxes != null);
            ArrayList<RomPokemonRecord> results = new ArrayList<>();
            // The party count byte is capped at 6 so a corrupt count cannot walk past the six
            // 100-byte party slots starting at 0x38.
            int partyCount = Math.min(6, bytes[sectionOneOffset + 0x34] & 0xFF);
            for (int slot = 0; slot < partyCount; slot++) {
                int off = sectionOneOffset + 0x038 + slot * PARTY_RECORD_SIZE;
                RomPokemonRecord rec = decodePartyRecord(bytes, off, 0, slot + 1, sourceGame, gaiaFormat);
                if (rec != null) results.add(rec);
            }
           if (gaiaFormat) {
              results.addAll(gaiaBoxes);
            } else {
              // The CFRU buffer replaces the standard one before layout detection, so detection
              // runs on the bytes that are actually decoded.
              if (sourceGame == RomPokemonRecord.SourceGame.RADICAL_RED
                 && Gen3SaveLayout.forGame(sourceGame, bytes) == Gen3SaveLayout.CFRU)
                 pcBuf = Gen3SaveLayout.CFRU.pcBuffer(bytes, current);
              BoxLayout rrLayout = detectBoxLayout(pcBuf, boxCount);
              // The RR split applies only to the flat layout with more than 19 boxes; boxes 20 to
              // 25 come one slot at a time from the extra box storage, and anything past 25 is
              // ignored.
              if (sourceGame == RomPokemonRecord.SourceGame.RADICAL_RED
                    && rrLayout == FLAT_58 && boxCount > 19) {
                 // The core PC buffer holds 19 boxes; boxes 20-25 are read from the extra box storage.
                 results.addAll(readBoxes(pcBuf, 19, FLAT_58, sourceGame));
                 for (int box = 20; box <= Math.min(boxCount, 25); box++) {
                    for (int slot = 1; slot <= SLOTS_PER_BOX; slot++) {
                       byte[] rec = HackBoxStorage.CfruExtraBoxes.read(bytes, current, box, slot);
                       RomPokemonRecord r = (rec == null) ? null
                             : decodeBoxRecord(rec, 0, box, slot, sourceGame, BOX_RECORD_SIZE);
                       if (r != null) results.add(r);
                    }
                 }
              } else {
                 results.addAll(readBoxes(pcBuf, boxCount, rrLayout, sourceGame));
              }
           }
            return results;
        }
        // A save without section 1 or without every PC section 5 to 13 yields an empty list, not
        // an error.
        return new ArrayList<>();
    }

   /**
    * Assemble Gaia's PC sections 5–13 into one flattened buffer: 4,080 bytes
    * from each of sections 5–12, then 1,104 bytes from section 13.
    */
   static byte[] gaiaPcBuffer(byte[] bytes, Map<Integer, Integer> sections) {
      // 8 sections * 4080 bytes + 1104 = 33744, which fills the buffer exactly; a missing section
      // id makes get() return null and the unboxing throw.
      byte[] pcBuf = new byte[33744];
      int pos = 0;
      for (int id = 5; id <= 12; id++) {
         System.arraycopy(bytes, sections.get(id), pcBuf, pos, 4080);
         pos += 4080;
      }
      System.arraycopy(bytes, sections.get(13), pcBuf, pos, 1104);
      return pcBuf;
   }

   /**
    * True if the save's PC decodes more records with the vanilla 80-byte
    * layout (stride 2400) than with the flat 58-byte layout. False if the
    * save can't be read or lacks PC sections.
    */
   public static boolean usesVanillaBoxLayout(Path savePath) {
      try {
         byte[] bytes = Files.readAllBytes(savePath);
         Map<Integer, Integer> sections = findSections(bytes);
         if (!hasAllPcSections(sections))
            return false;
         // Detection is run with 14 boxes, the most the vanilla layout fits in the flattened
         // buffer.
         return detectBoxLayout(pcBuffer(bytes, sections), 14) == VANILLA_80;
      } catch (Exception unreadable) {
         return false;
      }
   }

   /** Number of records decoded with the flat 58-byte layout. */
   static int flatRecordCount(byte[] pcBuf, int boxCount) {
      return readBoxes(pcBuf, boxCount, FLAT_58).size();
   }

   /**
    * Picks whichever layout decodes more records from the same flattened
    * buffer. Ties go flat.
    */
   static BoxLayout detectBoxLayout(byte[] pcBuf, int boxCount) {
      // Every slot is decoded twice, once per layout; the layout that produces more plausible
      // records wins, and a tie goes to flat.
      int flat = readBoxes(pcBuf, boxCount, FLAT_58).size();
      int vanilla = readBoxes(pcBuf, boxCount, VANILLA_80).size();
      return vanilla > flat ? VANILLA_80 : FLAT_58;
   }

   /** Flattened PC buffer from the raw save bytes (sections 5–13). */
   static byte[] pcBuffer(byte[] bytes, Map<Integer, Integer> sections) {
       // 8 sections * 3968 bytes + 2000 = 33744, the same total as the Gaia buffer but split
       // differently, so the two buffers do not hold the same bytes at the same offsets.
       byte[] pcBuf = new byte[33744];
       int pos = 0;
       for (int id = 5; id <= 12; id++) {
           System.arraycopy(bytes, sections.get(id), pcBuf, pos, 3968);
           pos += 3968;
       }
       System.arraycopy(bytes, sections.get(13), pcBuf, pos, 2000);
       return pcBuf;
   }

    private static List<RomPokemonRecord> readBoxes(byte[] pcBuf, int boxCount, BoxLayout layout) {
       return readBoxes(pcBuf, boxCount, layout, RomPokemonRecord.SourceGame.RADICAL_RED);
    }

    private static List<RomPokemonRecord> readBoxes(byte[] pcBuf, int boxCount, BoxLayout layout,
          RomPokemonRecord.SourceGame sourceGame) {
        ArrayList<RomPokemonRecord> out = new ArrayList<>();
        for (int box = 1; box <= boxCount; box++) {
            for (int slot = 1; slot <= SLOTS_PER_BOX; slot++) {
                int off = layout.offsetOf(box, slot);
                // Slots whose record would run past the buffer end are skipped rather than read
                // out of bounds, so a large boxCount only yields records that fit.
                if (off < 0 || off + layout.recordSize() > pcBuf.length) continue;
               RomPokemonRecord rec = decodeBoxRecord(pcBuf, off, box, slot, sourceGame, layout.recordSize());
                if (rec != null) out.add(rec);
            }
        }
        return out;
    }

    /** Box layout: record size and per-box stride (0 = records stored back to back across boxes). */
   record BoxLayout(int recordSize, int boxStride) {
        int offsetOf(int boxNumber, int slotNumber) {
         // Flat layout runs slot numbers on across boxes, so box 2 slot 1 sits at 0x04 + 30*58 =
         // 1744; with a stride, box 2 slot 1 sits at 0x04 + 2400 = 2404. Both skip a 4-byte header
         // at the start of the buffer.
         return (boxStride == 0)
            ? 0x04 + ((boxNumber - 1) * SLOTS_PER_BOX + (slotNumber - 1)) * recordSize
            : 0x04 + (boxNumber - 1) * boxStride + (slotNumber - 1) * recordSize;
        }
    }

    /** RR flat box layout. */
   static final BoxLayout FLAT_58 = new BoxLayout(BOX_RECORD_SIZE, 0);

   /** Vanilla box layout. */
   static final BoxLayout VANILLA_80 = new BoxLayout(VANILLA_BOX_RECORD_SIZE, VANILLA_BOX_STRIDE);

    /** Find the active copy of each section, keyed by section id. */
    static Map<Integer, Integer> findSections(byte[] b) {
       return Gen3SectorWriter.findActiveSections(b, false);
    }

    static boolean hasAllPcSections(Map<Integer, Integer> sections) {
       for (int id = 5; id <= 13; id++) if (!sections.containsKey(id)) return false;
       return true;
    }

    // ── Party record decode (100-byte party Pokémon data) ──────────

    private static RomPokemonRecord decodePartyRecord(byte[] b, int o, int box, int slot,
          RomPokemonRecord.SourceGame sourceGame, boolean gaia) {
        long pid  = u32(b, o + 0x00);
        long otid = u32(b, o + 0x04);
        // A PID and OT ID that are both zero mark an empty slot.
        if (pid == 0L && otid == 0L) return null;

        String nickname = decodeGen3Text(b, o + 0x08, 10);
        String otName   = decodeGen3Text(b, o + 0x14, 7);

      int override = u16(b, o+0x1C);
        int baseSpecies = u16(b, o+0x20);
        // A nonzero value at 0x1C takes precedence over the species at 0x20.
        int species = (override != 0) ? override : baseSpecies;
        if (species <= 0 || species > MAX_PLAUSIBLE_SPECIES_INDEX) return null;

        int item       = u16(b, o+0x22);
        long exp       = u32(b, o+0x24);
        int friendship = b[o+0x29] & 0xFF;
        int[] moves    = {u16(b,o+0x2C), u16(b,o+0x2E), u16(b,o+0x30), u16(b,o+0x32)};
        int[] evs      = {b[o+0x38]&0xFF, b[o+0x39]&0xFF, b[o+0x3A]&0xFF,
                          b[o+0x3B]&0xFF, b[o+0x3C]&0xFF, b[o+0x3D]&0xFF};
        int[] contestStats = {b[o+0x3E]&0xFF, b[o+0x3F]&0xFF, b[o+0x40]&0xFF,
                              b[o+0x41]&0xFF, b[o+0x42]&0xFF, b[o+0x43]&0xFF};
        int pokerus      = b[o+0x44] & 0xFF;
        int metLocationRaw = b[o+0x45] & 0xFF;
       int originInfo = u16(b, o+0x46);
        int levelMet     = originInfo & 0x7F;
        // Gaia keeps game of origin in 3 bits and ball in bits 10 to 14 of the origin word;
        // otherwise origin uses 4 bits and the ball comes from the separate byte at 0x2A.
        int gameOfOriginRaw = gaia ? gaiaGameOfOrigin(originInfo) : (originInfo >>> 7) & 0xF;
        int ball         = gaia ? gaiaBallIndex(originInfo) : radicalRedBall(b[o+0x2A] & 0xFF);
        int otGender     = (originInfo >>> 15) & 1;
       long ivWord = u32(b, o+0x48);
        int[] ivs        = unpackIVs(ivWord);
        long ribbonsRaw  = u32(b, o+0x4C);
        int level        = b[o+0x54] & 0xFF;
        // Levels outside 1 to 100 reject the record, which filters slots decoded from unrelated
        // bytes.
        if (level < MIN_PLAUSIBLE_LEVEL || level > MAX_PLAUSIBLE_LEVEL) return null;   // implausible → almost certainly a false hit

        // Nature is PID mod 25, e.g. PID 26 gives index 1, "Lonely".
        String nature = NATURES[(int)(pid % 25)];
        boolean shiny = isShiny(pid, otid);
        // Gaia takes the ability from bit 31 of the IV word, which unpackIVs does not use.
        int ability = gaia ? (int)((ivWord >>> 31) & 1) : UnboundSaveReader.cfruAbility(pid, ivWord);

      byte[] raw = Arrays.copyOfRange(b, o, o+(gaia ? VANILLA_BOX_RECORD_SIZE : PARTY_RECORD_SIZE));
       return new RomPokemonRecord(sourceGame, RomPokemonRecord.Completeness.FULL, species, level,
             (int)exp, item, friendship, ball, nature, moves, evs, ivs, nickname, otName,
             shiny, ability, pid, otid, box, slot, pokerus, metLocationRaw,
             levelMet, gameOfOriginRaw, otGender, contestStats, ribbonsRaw, raw);
    }

    /** Maps an RR (CFRU) ball byte to a ball index; 0 means no ball (-1). */
    static int radicalRedBall(int cfruBall) {
        return cfruBall == 0 ? -1 : UnboundSaveReader.cfruBallToIndex(cfruBall);
    }

    // ── Box Pokémon record decode ────────────────────────────────────────────

    /**
     * Accepts a box record only if its language byte is 1-8 and its flags
     * mark it as having a species and not being a Bad Egg. Filters out
     * garbage decoded from the wrong layout.
     */
    private static boolean looksLikeRealBoxRecord(byte[] b, int o) {
        // A language outside 1 to 8 means the bytes are not a real record, which is how a wrong
        // layout guess gets filtered out.
        int language = b[o + 0x12] & 0xFF;
        if (language < 1 || language > 8) return false;
        int flags = b[o + 0x13] & 0xFF;
        boolean isBadEgg = (flags & 1) != 0;
        boolean hasSpecies = (flags & 2) != 0;
        // flags: bit0 isBadEgg, bit1 hasSpecies
        return hasSpecies && !isBadEgg;
    }

    private static RomPokemonRecord decodeBoxRecord(byte[] b, int o, int box, int slot,
            RomPokemonRecord.SourceGame sourceGame, int recordSize) {
        long pid  = u32(b, o + 0x00);
        long otid = u32(b, o + 0x04);
        if (pid == 0L && otid == 0L) return null;

        // Gate: only records with a valid language byte and non-Bad-Egg flags.
        if (!looksLikeRealBoxRecord(b, o)) return null;

        String nickname = decodeGen3Text(b, o + 0x08, 10);
        String otName   = decodeGen3Text(b, o + 0x14, 7);
        String nature   = NATURES[(int)(pid % 25)];
        boolean shiny   = isShiny(pid, otid);

       // The raw copy is clamped to the array end so a record at the tail of a buffer cannot
       // overrun it.
       byte[] raw = Arrays.copyOfRange(b, o, Math.min(b.length, o + recordSize));
       // Gaia 80-byte records take their own decoder; box records never carry a level, so level is
       // reported as -1.
       if (sourceGame == RomPokemonRecord.SourceGame.GAIA && recordSize == VANILLA_BOX_RECORD_SIZE) {
          return decodeGaiaBoxRecord(b, o, box, slot, pid, otid, nickname, otName,
                nature, shiny, raw);
      }

       if (recordSize == RadicalRedSaveReader.BOX_RECORD_SIZE) {
          // RR-native 58-byte layout
          int species = u16(b, o + 0x1C);
          if (species <= 0 || species > MAX_PLAUSIBLE_SPECIES_INDEX) return null;
          int itemFlat        = u16(b, o + 0x1E);
          long expFlat        = u32(b, o + 0x20);
          int friendshipFlat  = b[o + 0x25] & 0xFF;
          int ballFlat        = radicalRedBall(b[o + 0x26] & 0xFF);
          // 5-byte (40-bit) packed move field, 10 bits per move.
          long packedMoves = 0L;
          // Five bytes are assembled little-endian into one 40-bit value, and move i takes bits
          // 10i to 10i+9. Bytes 0x21 0x04 give move 0 = 0x021 = 33 and move 1 = 1, so move IDs top
          // out at 1023.
          for (int i = 0; i < 5; i++) packedMoves |= ((long) (b[o + 0x27 + i] & 0xFF)) << (8 * i);
          int[] movesFlat     = new int[4];
          for (int i = 0; i < 4; i++) movesFlat[i] = (int) ((packedMoves >>> (10 * i)) & 0x3FF);
          int[] evsFlat       = {b[o+0x2C]&0xFF, b[o+0x2D]&0xFF, b[o+0x2E]&0xFF,
                                 b[o+0x2F]&0xFF, b[o+0x30]&0xFF, b[o+0x31]&0xFF};
          int pokerusFlat     = b[o + 0x32] & 0xFF;
          int metLocationFlat = b[o + 0x33] & 0xFF;
          int metInfo         = u16(b, o + 0x34);
          long ivWordFlat     = u32(b, o + 0x36);
          int[] ivsFlat       = unpackIVs(ivWordFlat);
         return new RomPokemonRecord(sourceGame, RomPokemonRecord.Completeness.FULL, species, -1,
               (int) expFlat, itemFlat, friendshipFlat, ballFlat, nature, movesFlat, evsFlat, ivsFlat,
               nickname, otName, shiny, UnboundSaveReader.cfruAbility(pid, ivWordFlat), pid, otid,
                 box, slot, pokerusFlat, metLocationFlat, metInfo & 0x7F, (metInfo >>> 7) & 0xF,
                 (metInfo >>> 15) & 1, new int[]{-1, -1, -1, -1, -1, -1}, 0L, raw);
       }

       // Other layouts: species, item, exp, friendship and moves only; level is reported as -1.
       int override = u16(b, o + 0x1C);
        int baseSpecies = u16(b, o + 0x20);
        int species = (override != 0) ? override : baseSpecies;
        if (species <= 0 || species > MAX_PLAUSIBLE_SPECIES_INDEX) return null;

        int item       = u16(b, o + 0x22);
        long exp       = u32(b, o + 0x24);
        int friendship = b[o + 0x29] & 0xFF;
        int ball = -1;
        int[] moves = {u16(b,o+0x2C), u16(b,o+0x2E), u16(b,o+0x30), u16(b,o+0x32)};
        int[] evs   = {-1,-1,-1,-1,-1,-1};
        int[] ivs   = {-1,-1,-1,-1,-1,-1};

       // Layouts other than the 58-byte and Gaia 80-byte ones report SPECIES_ONLY, with EVs, IVs
       // and met data set to -1 and ability to 0.
       return new RomPokemonRecord(sourceGame, RomPokemonRecord.Completeness.SPECIES_ONLY, species, -1,
             (int)exp, item, friendship, ball, nature, moves, evs, ivs, nickname, otName,
             shiny, 0, pid, otid, box, slot, /*pokerus*/0, /*metLocationRaw*/-1,
             /*levelMet*/-1, /*gameOfOriginRaw*/-1, /*otGender*/0,
             new int[]{-1,-1,-1,-1,-1,-1}, 0L, raw);
    }

    /** Decodes a Gaia 80-byte vanilla-layout box record. */
    private static RomPokemonRecord decodeGaiaBoxRecord(byte[] b, int o, int box, int slot,
          long pid, long otid, String nickname, String otName, String nature, boolean shiny, byte[] raw) {
       int species = u16(b, o + 0x20);
        if (species <= 0 || species > MAX_PLAUSIBLE_SPECIES_INDEX) return null;
        int item       = u16(b, o + 0x22);
        long exp       = u32(b, o + 0x24);
        int friendship = b[o + 0x29] & 0xFF;
        int[] moves    = {u16(b, o+0x2C), u16(b, o+0x2E), u16(b, o+0x30), u16(b, o+0x32)};
        int[] evs      = new int[6];
        int[] contestStats = new int[6];
        for (int i = 0; i < 6; i++) {
            evs[i] = b[o + 0x38 + i] & 0xFF;
            contestStats[i] = b[o + 0x3E + i] & 0xFF;
        }
        int pokerus      = b[o + 0x44] & 0xFF;
        int metLocationRaw = b[o + 0x45] & 0xFF;
        int originInfo   = u16(b, o + 0x46);
        int levelMet     = originInfo & 0x7F;
        int gameOfOriginRaw = gaiaGameOfOrigin(originInfo);     // bits 7..9
        int ball         = gaiaBallIndex(originInfo);           // bits 10..14
        int otGender     = (originInfo >>> 15) & 1;
        long ivWord      = u32(b, o + 0x48);
        int[] ivs        = unpackIVs(ivWord);
        long ribbonsRaw  = u32(b, o + 0x4C);

       return new RomPokemonRecord(
          RomPokemonRecord.SourceGame.GAIA, RomPokemonRecord.Completeness.FULL, species, -1, (int) exp, item, friendship, ball,
            nature, moves, evs, ivs, nickname, otName, shiny,
            /*abilityBit*/(int)((ivWord >>> 31) & 1),
            pid, otid, box, slot,
            pokerus, metLocationRaw, levelMet, gameOfOriginRaw, otGender,
            contestStats, ribbonsRaw, raw);
    }

    /** Gaia ball index: 5 bits at bit 10 of the origin info. */
    static int gaiaBallIndex(int originInfo) {
       return (originInfo >>> 10) & 0x1F;
    }

    /** Gaia game of origin: 3 bits at bit 7 of the origin info. */
    static int gaiaGameOfOrigin(int originInfo) {
       return (originInfo >>> 7) & 7;
    }

    /** Standard gen-3 shiny check. */
    static boolean isShiny(long pid, long otid) {
        long tid  = otid & 0xFFFFL;
        long sid  = (otid >>> 16) & 0xFFFFL;
        long pidHi = (pid >>> 16) & 0xFFFFL;
        long pidLo = pid & 0xFFFFL;
        // Shiny when TID ^ SID ^ PID-high ^ PID-low is below 8, e.g. TID 1, SID 0, PID 0x00010000
        // gives 1 ^ 0 ^ 1 ^ 0 = 0.
        return (tid ^ sid ^ pidHi ^ pidLo) < 8;
    }

    /** Gen 6+ shiny check (more lenient). */
    static boolean isShinyGen6Plus(long pid, long otid) {
        long tid  = otid & 0xFFFFL;
        long sid  = (otid >>> 16) & 0xFFFFL;
        long pidHi = (pid >>> 16) & 0xFFFFL;
        long pidLo = pid & 0xFFFFL;
        // Same XOR as isShiny, but with a threshold of 16 instead of 8.
        return (tid ^ sid ^ pidHi ^ pidLo) < 16;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static int[] unpackIVs(long ivWord) {
        // Six 5-bit IVs packed into bits 0 to 29, each in the range 0 to 31.
        return new int[]{
                (int)(ivWord & 0x1F),
                (int)((ivWord >>> 5) & 0x1F),
                (int)((ivWord >>> 10) & 0x1F),
                (int)((ivWord >>> 15) & 0x1F),
                (int)((ivWord >>> 20) & 0x1F),
                (int)((ivWord >>> 25) & 0x1F),
        };
    }

    /** Case-insensitive nature → index, -1 if unknown. */
    static int natureIndex(String natureName) {
        if (natureName == null) return -1;
        for (int i = 0; i < NATURES.length; i++)
            if (NATURES[i].equalsIgnoreCase(natureName)) return i;
        return -1;
    }

    static String natureName(int idx) {
        return (idx >= 0 && idx < NATURES.length) ? NATURES[idx] : null;
    }

    // ── gen-3 charmap ────────────────────────────────────────────────────────

    static String decodeGen3Text(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            int c = b[off + i] & 0xFF;
            // 0xFF terminates the string early; a field with no terminator is read to its full
            // length.
            if (c == 0xFF) break;
            Character ch = CHARMAP.get(c);
            // One unmapped byte discards the whole name, not just that character.
            if (ch == null) return "";          // unmapped byte → likely junk → reject name
            sb.append(ch);
        }
        return sb.toString();
    }

    static byte[] encodeGen3Text(String text, int fieldLen) {
        byte[] out = new byte[fieldLen];
        // Characters with no code are written as the space code, which is 0x00 in this table; text
        // longer than fieldLen is cut off.
        int spaceCode = REVERSE_CHARMAP.containsKey(' ')
                ? REVERSE_CHARMAP.get(' ') : 0x00;
        int i = 0;
        if (text != null) {
            for (; i < text.length() && i < fieldLen; i++) {
                Integer code = REVERSE_CHARMAP.get(text.charAt(i));
                out[i] = (byte)(code != null ? code : spaceCode);
            }
        }
        // The rest of the field is padded with the 0xFF terminator.
        for (; i < fieldLen; i++) out[i] = (byte) 0xFF;
        return out;
    }

    // ── u32/u16 little-endian ────────────────────────────────────────────────

    private static long u32(byte[] b, int o) {
        // The value is returned as a long so a set top bit stays positive instead of wrapping to a
        // negative int.
        return ((long)(b[o]&0xFF))
                | ((long)(b[o+1]&0xFF)<<8)
                | ((long)(b[o+2]&0xFF)<<16)
                | ((long)(b[o+3]&0xFF)<<24);
    }

    private static int u16(byte[] b, int o) {
        return (b[o]&0xFF) | ((b[o+1]&0xFF)<<8);
    }

    // ── Constant tables ──────────────────────────────────────────────────────

    private static final String[] NATURES = {
            "Hardy","Lonely","Brave","Adamant","Naughty",
            "Bold","Docile","Relaxed","Impish","Lax",
            "Timid","Hasty","Serious","Jolly","Naive",
            "Modest","Mild","Quiet","Bashful","Rash",
            "Calm","Gentle","Sassy","Careful","Quirky",
    };

    private static final Map<Integer, Character> CHARMAP = new HashMap<>();
    private static final Map<Character, Integer> REVERSE_CHARMAP;
    static {
        for (int i = 0; i <= 9; i++)   CHARMAP.put(0xA1 + i, (char)('0' + i));
        for (int i = 0; i <= 25; i++)  CHARMAP.put(0xBB + i, (char)('A' + i));
        for (int i = 0; i <= 25; i++)  CHARMAP.put(0xD5 + i, (char)('a' + i));
        CHARMAP.put(0x00, ' ');
        CHARMAP.put(0xAB, '!'); CHARMAP.put(0xAC, '?'); CHARMAP.put(0xAD, '.');
        CHARMAP.put(0xAE, '-'); CHARMAP.put(0xB8, ','); CHARMAP.put(0xB4, '\'');
        CHARMAP.put(0xB5, '♂'); CHARMAP.put(0xB6, '♀'); // male / female signs
        CHARMAP.put(0xF0, ':');
        // Each character appears only once in CHARMAP, so the reverse map is a one-to-one inverse.
        REVERSE_CHARMAP = new HashMap<>();
        for (Map.Entry<Integer, Character> e : CHARMAP.entrySet())
            REVERSE_CHARMAP.put(e.getValue(), e.getKey());
    }

}
