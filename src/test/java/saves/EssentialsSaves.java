/*
 * Assembles Pokemon Essentials save data for tests. The builders turn trainers, boxes and Pokemon
 * into trees of Sym, Obj, List, Map, String and Long values. dump serialises one tree through the
 * recursive write, with sym, bytes and fix emitting symbols, length-prefixed bytes and packed
 * integers. Each dump starts a fresh symbol table, so symbol links never cross dumps. A legacy
 * save is three dumps joined together, and rgssad wraps finished files in a key-scrambled archive.
 */
package saves;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds Pokemon Essentials saves for tests as Ruby Marshal 4.8 (as Ruby writes it: repeated symbols as
 * links, strings with their encoding, 32-bit-plus integers as bignums) and RGSSAD archives.
 */
public final class EssentialsSaves {
    private EssentialsSaves() {
    }

    /** A Ruby symbol. */
    public record Sym(String name) {
    }

    /** A Ruby object: class name, then ivar name/value pairs. */
    public record Obj(String cls, Object... ivars) {
    }

    public static Sym sym(String name) {
        return new Sym(name);
    }

    /** A legacy (v16-style) save: the trainer, the frame count and the storage, as three dumps. */
    public static byte[] legacy(String trainer, long trainerId, List<Obj> party, List<List<Obj>> boxes) {
        List<Object> boxObjs = new ArrayList<>();
        for (int b = 0; b < boxes.size(); b++) {
            boxObjs.add(new Obj("PokemonBox", "@pokemon", slots(boxes.get(b)), "@name", "Box " + (b + 1)));
        }
        return cat(dump(new Obj("PokeBattle_Trainer", "@name", trainer, "@id", trainerId, "@party", new ArrayList<>(party))),
            dump(1234L), dump(new Obj("PokemonStorage", "@boxes", boxObjs, "@currentBox", 0L)));
    }

    /** A legacy Pokemon ({@code PokeBattle_Pokemon}); moves are move indices. */
    public static Obj legacyMon(int species, long exp, String name, long personalId, long trainerId, int... moves) {
        List<Object> mv = new ArrayList<>();
        for (int m : moves) mv.add(new Obj("PBMove", "@id", (long) m, "@pp", 10L));
        // Every number is a long because write encodes only Long as a Ruby integer; an int here
        // would throw. IVs are fixed at 31 down to 26 and EVs at zero.
        return new Obj("PokeBattle_Pokemon", "@species", (long) species, "@personalID", personalId, "@trainerID", trainerId,
            "@exp", exp, "@name", name, "@ot", "Ash", "@moves", mv, "@iv", List.of(31L, 30L, 29L, 28L, 27L, 26L),
            "@ev", List.of(0L, 0L, 0L, 0L, 0L, 0L), "@item", 0L, "@ballused", 0L, "@happiness", 70L, "@form", 0L,
            "@obtainLevel", 5L, "@language", 2L, "@otgender", 0L);
    }

    /** A modern (v19-style) save: one hash holding the player and the storage system. */
    public static byte[] modern(String trainer, List<Obj> party, List<List<Obj>> boxes) {
        List<Object> boxObjs = new ArrayList<>();
        for (List<Obj> box : boxes) boxObjs.add(new Obj("PokemonBox", "@pokemon", slots(box), "@name", "Box"));
        // Insertion order is dump order, so the keys go out as player, frame_count,
        // storage_system, essentials_version.
        Map<Object, Object> top = new LinkedHashMap<>();
        top.put(sym("player"), new Obj("Player", "@name", trainer, "@id", 12345L, "@party", new ArrayList<>(party)));
        top.put(sym("frame_count"), 100L);
        top.put(sym("storage_system"), new Obj("PokemonStorage", "@boxes", boxObjs, "@currentBox", 0L));
        top.put(sym("essentials_version"), "19.1");
        return dump(top);
    }

    /** A modern Pokemon; species as a symbol ("B25H1" with fused = a fusion), moves as symbols. */
    public static Obj modernMon(String species, boolean fused, int level, String name, long personalId, String... moves) {
        List<Object> mv = new ArrayList<>();
        for (String m : moves) mv.add(new Obj("Pokemon::Move", "@id", sym(m), "@pp", 10L));
        Map<Object, Object> iv = new LinkedHashMap<>();
        for (String s : new String[] {"HP", "ATTACK", "DEFENSE", "SPECIAL_ATTACK", "SPECIAL_DEFENSE", "SPEED"}) iv.put(sym(s), 20L);
        // A fused species carries a GameData::FusedSpecies object in @species_data; otherwise the
        // value is nil.
        return new Obj("Pokemon", "@species", sym(species), "@species_data", fused ? new Obj("GameData::FusedSpecies") : null,
            "@form", 0L, "@level", (long) level, "@exp", 1000L, "@name", name, "@nature", sym("ADAMANT"), "@moves", mv,
            "@iv", iv, "@owner", new Obj("Pokemon::Owner", "@id", 12345L, "@name", "Red", "@gender", 0L, "@language", 2L),
            "@poke_ball", sym("ULTRABALL"), "@happiness", 70L, "@personalID", personalId, "@shiny", false);
    }

    /** A {@code messages.dat}: the species name array (index 1 = Bulbasaur), padded past 50 entries. */
    public static byte[] messages(Map<Integer, String> names) {
        // The array has 60 entries, or one more than the largest key if that is bigger. Example:
        // {1 = Bulbasaur} gives index 0 nil, index 1 Bulbasaur, and Species2 to Species59 after
        // it.
        List<Object> table = new ArrayList<>(Arrays.asList(new Object[Math.max(60, names.keySet().stream().max(Integer::compare).orElse(0) + 1)]));
        for (int i = 1; i < table.size(); i++) table.set(i, names.getOrDefault(i, "Species" + i));
        return dump(List.of(List.of(), table));
    }

    /** An RGSSAD (v1) archive of name/contents pairs, scrambled with the rolling key. */
    public static byte[] rgssad(Map<String, byte[]> files) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("RGSSAD\0\1".getBytes(ISO_8859_1));
        long key = 0xDEADCAFEL;
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            byte[] name = e.getKey().getBytes(ISO_8859_1), body = e.getValue();
            // The name length, each name byte and the body length each use the current key and
            // then advance it; name bytes use only the key's low byte.
            u32(o, name.length ^ key);
            key = next(key);
            for (byte b : name) {
                o.write((b ^ (int) key) & 0xFF);
                key = next(key);
            }
            u32(o, body.length ^ key);
            key = next(key);
            // The body uses a copy of the key, so the next entry starts from the key as it stood
            // after the body length.
            long k = key;
            for (int i = 0; i < body.length; i++) {
                // Byte i uses byte i mod 4 of k, so four bytes share one key value; k steps before
                // bytes 4, 8 and so on.
                if (i % 4 == 0 && i > 0) k = next(k);
                o.write((body[i] ^ (int) (k >>> (8 * (i % 4)))) & 0xFF);
            }
        }
        return o.toByteArray();
    }

    private static List<Object> slots(List<Obj> mons) {
        List<Object> s = new ArrayList<>(mons);
        while (s.size() < 30) s.add(null);
        return s;
    }

    private static long next(long key) {
        // key * 7 + 3, kept to 32 bits; starting from 1 this gives 10, then 73.
        return (key * 7 + 3) & 0xFFFFFFFFL;
    }

    private static void u32(ByteArrayOutputStream o, long v) {
        for (int i = 0; i < 4; i++) o.write((int) (v >>> (8 * i)) & 0xFF);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }

    /** One Marshal 4.8 dump of a value. */
    public static byte[] dump(Object v) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(4);
        o.write(8);
        write(o, v, new HashMap<>());
        return o.toByteArray();
    }

    private static void write(ByteArrayOutputStream o, Object v, Map<String, Integer> syms) {
        if (v == null) o.write('0');
        else if (v instanceof Boolean b) o.write(b ? 'T' : 'F');
        else if (v instanceof Long n && (n >> 31 == 0 || n >> 31 == -1)) {
            o.write('i');
            fix(o, n);
        } else if (v instanceof Long n) {
            // Bignum: the little-endian magnitude is cut after its highest nonzero byte and
            // rounded up to an even length, which is written in 16-bit words. Example: 2^32 gives
            // len 5, then 6, so the word count 3 is written, followed by 00 00 00 00 01 00.
            byte[] mag = new byte[8];
            long m = Math.abs(n);
            int len = 0;
            for (int i = 0; i < 8; i++) if (((mag[i] = (byte) (m >>> (8 * i)))) != 0) len = i + 1;
            len += len & 1;
            o.write('l');
            o.write(n < 0 ? '-' : '+');
            fix(o, len / 2);
            o.write(mag, 0, len);
        } else if (v instanceof Sym s) sym(o, s.name(), syms);
        else if (v instanceof String s) {
            // The string is wrapped with one instance variable, E set to true, which marks it as
            // UTF-8.
            o.write('I');
            o.write('"');
            bytes(o, s.getBytes(UTF_8));
            fix(o, 1);
            sym(o, "E", syms);
            o.write('T');
        } else if (v instanceof List<?> l) {
            o.write('[');
            fix(o, l.size());
            for (Object x : l) write(o, x, syms);
        } else if (v instanceof Map<?, ?> m) {
            o.write('{');
            fix(o, m.size());
            for (Map.Entry<?, ?> e : m.entrySet()) {
                write(o, e.getKey(), syms);
                write(o, e.getValue(), syms);
            }
        } else if (v instanceof Obj ob) {
            // 'o', the class symbol and the pair count. ivars must alternate String names and
            // values; the names are written as symbols.
            o.write('o');
            sym(o, ob.cls(), syms);
            fix(o, ob.ivars().length / 2);
            for (int i = 0; i < ob.ivars().length; i += 2) {
                sym(o, (String) ob.ivars()[i], syms);
                write(o, ob.ivars()[i + 1], syms);
            }
        } else throw new IllegalArgumentException("no Marshal form for " + v);
    }

    /**
     * The first use of a name writes ':' with its bytes and gives it the next index; later uses
     * write ';' and that index. Example: a repeat of the second symbol writes ';' and then the
     * byte 6.
     */
    private static void sym(ByteArrayOutputStream o, String name, Map<String, Integer> syms) {
        Integer link = syms.get(name);
        if (link != null) {
            o.write(';');
            fix(o, link);
            return;
        }
        syms.put(name, syms.size());
        o.write(':');
        bytes(o, name.getBytes(UTF_8));
    }

    private static void bytes(ByteArrayOutputStream o, byte[] b) {
        fix(o, b.length);
        o.writeBytes(b);
    }

    /**
     * 0 becomes a zero byte, 1 to 122 become v + 5 and -123 to -1 become v - 5. Anything else
     * becomes a count byte n (negated for negatives, at most 4) followed by n little-endian bytes.
     * Examples: 300 gives 02 2C 01, and -200 gives FF 38.
     */
    private static void fix(ByteArrayOutputStream o, long v) {
        if (v == 0) o.write(0);
        else if (v > 0 && v < 123) o.write((int) v + 5);
        else if (v < 0 && v > -124) o.write((int) (v - 5) & 0xFF);
        else {
            int n = 1;
            while (n < 4 && (v >> (8 * n)) != (v < 0 ? -1 : 0)) n++;
            o.write(v < 0 ? -n & 0xFF : n);
            for (int i = 0; i < n; i++) o.write((int) (v >>> (8 * i)) & 0xFF);
        }
    }
}
