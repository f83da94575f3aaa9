package evdedex.anon.evdedex.romtransfer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Species and move tables for Gaia, read from bundled resources, and the check
 * whether a save file is a Gaia save.
 */
public final class GaiaTables {

    private static final Map<Integer, String> SPECIES = new HashMap<>();
    private static final Map<Integer, String> MOVES = new HashMap<>();
    private static final Map<String, Integer> MOVE_RAW = new HashMap<>();
    private static final Map<Integer, Integer> PP = new HashMap<>();

    static {
	// Lines are "index:name".
	read("gaia_species.txt", line -> {
	    int c = line.indexOf(':');
	    SPECIES.put(Integer.parseInt(line.substring(0, c)), line.substring(c + 1));
	});
	// Lines are "index:name:pp[:...]".
	read("gaia_moves.txt", line -> {
	    String[] p = line.split(":", 4);
	    int raw = Integer.parseInt(p[0]);
	    MOVES.put(raw, p[1]);
	    MOVE_RAW.putIfAbsent(p[1], raw);
	    PP.put(raw, Integer.parseInt(p[2]));
	});
    }

    private GaiaTables() {
    }

    public static Map<Integer, String> speciesNames() {
	return SPECIES;
    }

    /** The move name for a raw index above 354, or null. */
    static String move(int raw) {
	return raw > 354 ? MOVES.get(raw) : null;
    }

    /** The raw index for a move id, compared lower-case without punctuation; only indices above 354, else null. */
    static Integer moveRaw(String id) {
	if (id == null) {
	    return null;
	}
	Integer raw = MOVE_RAW.get(id.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", ""));
	return raw != null && raw > 354 ? raw : null;
    }

    /** The base PP of a raw move index, 0 when unknown. */
    static int basePp(int raw) {
	return PP.getOrDefault(raw, 0);
    }

    /**
     * A Gaia save has all PC sections, passes the layout check, and every filled
     * PC slot holds a non-egg known species; with an empty PC the party decides.
     */
    public static boolean isGaiaSave(Path save) {
	try {
	    byte[] bytes = Files.readAllBytes(save);
	    Map<Integer, Integer> sections = RadicalRedSaveReader.findSections(bytes);
	    if (!RadicalRedSaveReader.hasAllPcSections(sections) || !sections.containsKey(1)) {
		return false;
	    }
	    if (!Gen3SaveLayout.provenCfru(bytes)
		    && !Gen3SaveLayout.rechecksummedByOldWriter(bytes)) {
		return false;
	    }
	    byte[] pc = RadicalRedSaveReader.gaiaPcBuffer(bytes, sections);
	    int filled = 0;
	    int plain = 0;
	    for (int i = 0; i < 420; i++) {
		int o = 4 + i * 80;
		if (u32(pc, o) != 0 || u32(pc, o + 4) != 0) {
		    filled++;
		    int species = u16(pc, o + 32);
		    if (u16(pc, o + 28) == 0 && species > 0 && SPECIES.containsKey(species)) {
			plain++;
		    }
		}
	    }
	    return filled > 0
		    ? plain == filled
		    : gaiaParty(bytes, sections.get(1));
	} catch (Exception unreadable) {
	    return false;
	}
    }

    /** True when the party holds at least one record and every filled record looks like a valid Gaia Pokemon. */
    static boolean gaiaParty(byte[] bytes, int sec1) {
	try {
	    int party = 0;
	    for (int slot = 0; slot < 6; slot++) {
		int o = sec1 + 56 + slot * 100;
		if (u32(bytes, o) == 0 && u32(bytes, o + 4) == 0) {
		    continue;
		}
		int species = u16(bytes, o + 32);
		int level = bytes[o + 84] & 0xFF;
		int ball = RadicalRedSaveReader.gaiaBallIndex(u16(bytes, o + 70));
		if (u16(bytes, o + 28) != 0 || u16(bytes, o + 42) != 0
			|| ball < 1 || ball > 12
			|| !SPECIES.containsKey(species) || level < 1 || level > 100) {
		    return false;
		}
		party++;
	    }
	    return party > 0;
	} catch (Exception unreadable) {
	    return false;
	}
    }

    private static int u16(byte[] b, int o) {
	return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    private static long u32(byte[] b, int o) {
	return u16(b, o) | ((long) u16(b, o + 2) << 16);
    }

    private static void read(String name, Consumer<String> line) {
	try (InputStream in = GaiaTables.class
		.getResourceAsStream("/data/evdedex/romtransfer/" + name)) {
	    if (in == null) {
		return;
	    }
	    BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	    String s;
	    while ((s = r.readLine()) != null) {
		if (s.isBlank() || s.startsWith("#")) {
		    continue;
		}
		try {
		    line.accept(s);
		} catch (RuntimeException ignored) {
		    // Unparseable line: skip it.
		}
	    }
	} catch (Exception ignored) {
	    // Unreadable table: keep what was read so far.
	}
    }
}
