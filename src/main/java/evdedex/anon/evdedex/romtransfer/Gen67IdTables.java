package evdedex.anon.evdedex.romtransfer;

/** Gen 6/7 move, ability and item names: the Gen 8/9 numbering, bounded to Ultra Sun/Ultra Moon. */
public final class Gen67IdTables {
    private Gen67IdTables() {}

    public static String move(int id) { return id >= 1 && id <= 728 ? Gen89IdTables.move(id) : null; }

    public static String ability(int id) { return id >= 1 && id <= 233 ? Gen89IdTables.ability(id) : null; }

    public static String item(int id) { return id >= 1 && id <= 959 ? Gen89IdTables.item(id) : null; }
}
