package evdedex.anon.evdedex.romtransfer;

/**
 * Static Game Boy tables: the Gen 1 internal index to National Dex table and the default
 * species, move, item and landmark names that {@link LegacyExtras} and {@link Gen2ItemTable}
 * read. Names are as {@link LegacyExtras.GbText} decodes the games' own name bytes.
 */
final class LegacyTables {
    private LegacyTables() {}

    /**
     * Gen 1 internal species index to National Dex number, one number per index from 0; 0 is no
     * species (the MissingNo. indices and everything from 191 on). 256 entries, so any byte can
     * index it.
     */
    static final int[] GEN1_INTERNAL_TO_DEX = dexTable("0 112 115 32 35 21 100 34 80 2 103 108 102 88 94 29 31 104"
            + " 111 131 59 151 130 90 72 92 123 120 9 127 114 0 0 58 95 22 16 79 64 75 113 67 122 106 107 24 47 54"
            + " 96 76 0 126 0 125 82 109 0 56 86 50 128 0 0 0 83 48 149 0 0 0 84 60 124 146 144 145 132 52 98 0 0"
            + " 0 37 38 25 26 0 0 147 148 140 141 116 117 0 0 27 28 138 139 39 40 133 136 135 134 66 41 23 46 61 62"
            + " 13 14 15 0 85 57 51 49 87 0 0 10 11 12 68 0 55 97 42 150 143 129 0 0 89 0 99 91 0 101 36 110 53 105"
            + " 0 93 63 65 17 18 121 1 3 73 0 118 119 0 0 0 0 77 78 19 20 33 30 74 137 142 0 81 0 0 4 7 5 8 6 0 0 0"
            + " 0 43 44 45 69 70 71");

    /** Gen 2 English default names by National Dex 1-251 (Gen 1 uses the same spellings). */
    static final String[] GEN2_SPECIES_NAMES = gen2Names();

    /** Gen 1 English default names by internal index; null where the index has no species. */
    static final String[] GEN1_SPECIES_NAMES = gen1Names();

    /** Japanese default names by National Dex 1-251, katakana as GbText decodes them. */
    static final String[] JPN_SPECIES_NAMES = ("|フシギダネ|フシギソウ|フシギバナ|ヒトカゲ|リザード|リザードン|ゼニガメ|カメール"
            + "|カメックス|キャタピー|トランセル|バタフリー|ビードル|コクーン|スピアー|ポッポ|ピジョン|ピジョット|コラッタ|ラッタ"
            + "|オニスズメ|オニドリル|アーボ|アーボック|ピカチュウ|ライチュウ|サンド|サンドパン|ニドラン♀|ニドリーナ|ニドクイン"
            + "|ニドラン♂|ニドリーノ|ニドキング|ピッピ|ピクシー|ロコン|キュウコン|プリン|プクリン|ズバット|ゴルバット|ナゾノクサ"
            + "|クサイハナ|ラフレシア|パラス|パラセクト|コンパン|モルフォン|ディグダ|ダグトリオ|ニャース|ペルシアン|コダック"
            + "|ゴルダック|マンキー|オコリザル|ガーディ|ウインディ|ニョロモ|ニョロゾ|ニョロボン|ケーシィ|ユンゲラー|フーディン"
            + "|ワンリキー|ゴーリキー|カイリキー|マダツボミ|ウツドン|ウツボット|メノクラゲ|ドククラゲ|イシツブテ|ゴローン|ゴローニャ"
            + "|ポニータ|ギャロップ|ヤドン|ヤドラン|コイル|レアコイル|カモネギ|ドードー|ドードリオ|パウワウ|ジュゴン|ベトベター"
            + "|ベトベトン|シェルダー|パルシェン|ゴース|ゴースト|ゲンガー|イワーク|スリープ|スリーパー|クラブ|キングラー|ビリリダマ"
            + "|マルマイン|タマタマ|ナッシー|カラカラ|ガラガラ|サワムラー|エビワラー|ベロリンガ|ドガース|マタドガス|サイホーン"
            + "|サイドン|ラッキー|モンジャラ|ガルーラ|タッツー|シードラ|トサキント|アズマオウ|ヒトデマン|スターミー|バリヤード"
            + "|ストライク|ルージュラ|エレブー|ブーバー|カイロス|ケンタロス|コイキング|ギャラドス|ラプラス|メタモン|イーブイ"
            + "|シャワーズ|サンダース|ブースター|ポリゴン|オムナイト|オムスター|カブト|カブトプス|プテラ|カビゴン|フリーザー"
            + "|サンダー|ファイヤー|ミニリュウ|ハクリュー|カイリュー|ミュウツー|ミュウ|チコリータ|ベイリーフ|メガニウム|ヒノアラシ"
            + "|マグマラシ|バクフーン|ワニノコ|アリゲイツ|オーダイル|オタチ|オオタチ|ホーホー|ヨルノズク|レディバ|レディアン"
            + "|イトマル|アリアドス|クロバット|チョンチー|ランターン|ピチュー|ピィ|ププリン|トゲピー|トゲチック|ネイティ|ネイティオ"
            + "|メリープ|モココ|デンリュウ|キレイハナ|マリル|マリルリ|ウソッキー|ニョロトノ|ハネッコ|ポポッコ|ワタッコ|エイパム"
            + "|ヒマナッツ|キマワリ|ヤンヤンマ|ウパー|ヌオー|エーフィ|ブラッキー|ヤミカラス|ヤドキング|ムウマ|アンノーン|ソーナンス"
            + "|キリンリキ|クヌギダマ|フォレトス|ノコッチ|グライガー|ハガネール|ブルー|グランブル|ハリーセン|ハッサム|ツボツボ"
            + "|ヘラクロス|ニューラ|ヒメグマ|リングマ|マグマッグ|マグカルゴ|ウリムー|イノムー|サニーゴ|テッポウオ|オクタン"
            + "|デリバード|マンタイン|エアームド|デルビル|ヘルガー|キングドラ|ゴマゾウ|ドンファン|ポリゴン2|オドシシ|ドーブル"
            + "|バルキー|カポエラー|ムチュール|エレキッド|ブビィ|ミルタンク|ハピナス|ライコウ|エンテイ|スイクン|ヨーギラス"
            + "|サナギラス|バンギラス|ルギア|ホウオウ|セレビィ").split("\\|", -1);

    /**
     * Prism default names by Prism raw index: a species Prism keeps from Crystal keeps its Crystal
     * name; species Prism adds have no entry here (null).
     */
    static final String[] PRISM_SPECIES_NAMES = prismNames();

    /** Prism move constants by Prism move id: not available, so every lookup gives null. */
    static final String[] PRISM_MOVES = {};

    /** Prism item names by Prism item index: not available, all null (256 entries, as indexed). */
    static final String[] PRISM_ITEMS = new String[256];

    /**
     * Crystal landmarks by caught-data location (index 0 is the special location, no name). A
     * bare number n stands for "ROUTE n".
     */
    static final String[] CRYSTAL_LANDMARKS = landmarks("|NEW BARK TOWN|29|CHERRYGROVE CITY|30|31|VIOLET CITY"
            + "|SPROUT TOWER|32|RUINS OF ALPH|UNION CAVE|33|AZALEA TOWN|SLOWPOKE WELL|ILEX FOREST|34|GOLDENROD CITY"
            + "|RADIO TOWER|35|NATIONAL PARK|36|37|ECRUTEAK CITY|TIN TOWER|BURNED TOWER|38|39|OLIVINE CITY|LIGHTHOUSE"
            + "|BATTLE TOWER|40|WHIRL ISLANDS|41|CIANWOOD CITY|42|MT.MORTAR|MAHOGANY TOWN|43|LAKE OF RAGE|44|ICE PATH"
            + "|BLACKTHORN CITY|DRAGON'S DEN|45|DARK CAVE|46|SILVER CAVE|PALLET TOWN|1|VIRIDIAN CITY|2|PEWTER CITY|3"
            + "|MT.MOON|4|CERULEAN CITY|24|25|5|UNDERGROUND|6|VERMILION CITY|DIGLETT'S CAVE|7|8|9|ROCK TUNNEL|10"
            + "|POWER PLANT|LAVENDER TOWN|LAV RADIO TOWER|CELADON CITY|SAFFRON CITY|11|12|13|14|15|16|17|18"
            + "|FUCHSIA CITY|19|20|SEAFOAM ISLANDS|CINNABAR ISLAND|21|22|VICTORY ROAD|23|INDIGO PLATEAU|26|27"
            + "|TOHJO FALLS|28|FAST SHIP");

    /** Prism landmarks: not available, so every lookup gives null. */
    static final String[] PRISM_LANDMARKS = {};

    private static int[] dexTable(String packed) {
        int[] t = new int[256];
        String[] n = packed.split(" ");
        for (int i = 0; i < n.length; i++) t[i] = Integer.parseInt(n[i]);
        return t;
    }

    /** The embedded Gen III names (same numbering for 1-251) with the four GB spellings. */
    private static String[] gen2Names() {
        String[] t = new String[252];
        for (int dex = 1; dex <= 251; dex++) t[dex] = Gen3SpeciesNameTable.vanillaNames().get(dex);
        t[29] = "NIDORAN\u2640";
        t[32] = "NIDORAN\u2642";
        t[83] = "FARFETCH'D";
        t[122] = "MR.MIME";
        return t;
    }

    private static String[] gen1Names() {
        String[] t = new String[256];
        for (int i = 1; i < t.length; i++) {
            if (GEN1_INTERNAL_TO_DEX[i] != 0) t[i] = GEN2_SPECIES_NAMES[GEN1_INTERNAL_TO_DEX[i]];
        }
        return t;
    }

    private static String[] prismNames() {
        String[] t = new String[256];
        for (int raw = 1; raw < t.length; raw++) {
            Integer dex = PrismSpeciesTable.nationalDexForRaw(raw);
            if (dex != null && dex == raw) t[raw] = GEN2_SPECIES_NAMES[raw];
        }
        return t;
    }

    private static String[] landmarks(String packed) {
        String[] t = packed.split("\\|", -1);
        for (int i = 1; i < t.length; i++) {
            if (Character.isDigit(t[i].charAt(0))) t[i] = "ROUTE " + t[i];
        }
        t[0] = null;
        return t;
    }
}
