import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.imageio.ImageIO;

/**
 * Writes every resource the game loads: s.bin, pv.bin, a.bin, c.bin, p0.bin, p1.bin, the .i
 * animations, the .n images, /logo/last.png and the MIDI tracks. Art is blank placeholder art
 * (single-colour boxes). Byte layouts: ../shared/notes/resources.md §2.
 * Run: java src/build/ResourceGen.java OUTDIR (the Maven build does this in generate-resources).
 */
public class ResourceGen {
    static Path out;

    /**
     * The output directory is the only argument. Every file below is written under it, so out must
     * be set before any generator runs.
     */
    public static void main(String[] args) throws IOException {
        out = Paths.get(args[0]);
        strings();
        values();
        art();
        scenes();
    }

    /** Big-endian writer; every value is cut to the field's width. */
    static final class W {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        /**
         * OutputStream.write keeps only the low 8 bits, so b(300) writes 0x2C and b(-1) writes
         * 0xFF.
         */
        W b(int... v) { for (int x : v) o.write(x); return this; }
        /**
         * The high byte goes first. s(0x1234) writes 12 34, and s(-2) writes FF FE, which a signed
         * 16-bit read gets back as -2.
         */
        W s(int... v) { for (int x : v) b(x >> 8, x); return this; }
        /**
         * For example, i(0x80000) writes 00 08 00 00.
         */
        W i(int... v) { for (int x : v) s(x >> 16, x); return this; }
        W put(W w) { o.writeBytes(w.o.toByteArray()); return this; }
        W utf(String t) {
            // writeUTF writes a u16 byte length and then modified UTF-8, in which each Chinese
            // character takes 3 bytes. A string of more than 65535 encoded bytes fails here.
            try { new DataOutputStream(o).writeUTF(t); } catch (IOException e) { throw new UncheckedIOException(e); }
            return this;
        }
        int size() { return o.size(); }
    }

    static void save(String name, byte[] data) throws IOException {
        Path p = out.resolve(name);
        // This creates out itself on first use, and subfolders such as logo/.
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    static void save(String name, W w) throws IOException { save(name, w.o.toByteArray()); }

    // ---------------------------------------------------------------- s.bin: string tables A, B, C

    static final String[] A = new String[449];

    /** Sets A[start], A[start+1], ... */
    static void a(int start, String... v) { System.arraycopy(v, 0, A, start, v.length); }

    static void strings() throws IOException {
        // Unset entries must go out as empty strings, because writeUTF cannot take a null.
        java.util.Arrays.fill(A, "");
        // Quest q (0 to 75) keeps its name in A[2q] and its description in A[2q+1], which fills
        // entries 0 to 151.
        for (int q = 0; q < 76; q++) a(2 * q, "任务" + (q + 1), "任务说明");
        a(2 * 6, "采集草药", "给长老采集五株草药");               // quest id 6 = slot 7 (row 6 of questRules)
        // The last row only closes the id range of the row before it, and its name is never used.
        String[][] kinds = { // first item id, name, description
            {"1", "武器", "提高攻击"}, {"10", "铠甲", "提高防御"}, {"23", "头盔", "提高防御"},
            {"34", "饰品", "提高属性"}, {"39", "护腿", "提高闪避"}, {"54", "药水", "恢复生命或魔法"},
            {"66", "任务物品", "任务用品"}, {"82", ""}};
        // Item id takes A[2*(id+75)] and the entry after it, so id 1 lands on 152 and id 81 on
        // 312. By the same rule, A[314] and A[316] are the name entries of ids 82 and 83.
        for (int k = 0; k + 1 < kinds.length; k++)
            for (int id = Integer.parseInt(kinds[k][0]); id < Integer.parseInt(kinds[k + 1][0]); id++)
                a(2 * (id + 75), kinds[k][1] + id, kinds[k][2]);
        // This overwrites the generic names of ids 54 to 65. Even ids are HP potions and odd ids
        // MP potions, matching row[0] in values().
        for (int id = 54; id < 66; id++) a(2 * (id + 75), (id % 2 == 0 ? "生命药水" : "魔法药水") + id, id % 2 == 0 ? "恢复生命" : "恢复魔法");
        // Id 68 is the herb the elder hands out with give(68, 5).
        a(2 * (68 + 75), "草药", "长老要的草药");
        a(314, "金钱");
        a(316, "经验");
        a(327, "按任意键");
        a(328, "开始游戏", "继续游戏", "更多游戏", "", "系统设置", "帮助", "关于", "退出游戏"); // glyph font type 1
        a(337, "(已完成)", "接受任务：", "完成任务：");
        a(342, "关于|手机角色扮演游戏", "帮助|方向键：移动|确定键：对话|左软键：状态|右软键：菜单");
        a(346, "提示：按确定键和人物对话", "提示：碰到怪物会进入战斗", "提示：旅店可以恢复生命", "提示：商店可以买卖物品",
            "提示：记得保存进度", "提示：完成任务得到奖励", "提示：升级会提高属性", "提示：装备可以提高属性",
            "提示：药水可以恢复生命", "提示：左软键打开状态");
        a(356, "是否开启声音？", "左软键：是", "右软键：否", "请注意休息", "当前时间");
        // glyph font type 0 (only characters of the type-0 glyph table)
        a(361, "物理攻击", "物理防御", "魔法攻击", "魔法防御", "闪避", "力量", "智力", "耐力", "敏捷", "暴击率",
            "装备", "物品", "状态", "", "任务", "", "技能", "寂灭黑洞", "破军斩", "分身");
        a(381, "技能一的说明", "技能二的说明", "技能三的说明");
        a(384, "主线", "支线", "生命值", "魔法值", "等级", "约翰·亚当斯", "战斗总结", "经验", "", "经验增长");
        a(399, "使用", "设为7键", "设为9键");
        a(404, "装备", "卸下");
        a(410, "月", "日", "时", "分", "商店", "金钱不足", "已装备的物品不能卖出", "声音", "开", "关",
            "读取进度", "删除", "保存进度", "买入", "卖出", "进度一", "进度二", "进度三",
            "是否保存进度？", "是否读取进度？", "是否覆盖进度？", "是否删除进度？",
            "正在下载……", "下载成功", "下载失败", "升级需要：", "金钱不足", "空", "获得",
            "花费50金钱休息？", "金钱不足", "是否卸下？", "返回主菜单", "游戏结束", "按确定键继续",
            "剧终|感谢游玩", "任务已满", "是否退出游戏？", "是否返回主菜单？");
        W w = new W();
        W t = new W();
        for (String s : A) t.utf(s);
        // Table A is a u16 count, then the u32 byte length of the strings, then the strings.
        w.s(A.length).i(t.size()).put(t);
        w.s(0).i(0);                                   // table B: empty (each map brings its own lines)
        // Unlike A and B, table C has no byte length field.
        w.s(2).utf("村庄").utf("山洞");                 // table C: one name per scene
        save("s.bin", w);
    }

    // ---------------------------------------------------------------- pv.bin: item, level and price tables

    static void values() throws IOException {
        // The leading count is the number of 16-bit values (81 rows of 12 = 972), not a byte
        // count.
        W w = new W().s(81 * 12);
        for (int id = 1; id <= 81; id++) {
            int[] row = new int[12];
            if (id <= 53) {                              // equipment: one stat bonus, partVariantColumn 0, level 1, 3, 5, 7 or 9
                // Ids 1-9 raise column 2, ids 10-33 column 3, ids 34-38 column 6 and ids 39-53
                // column 5. The bonus 2 + id % 5 runs from 2 to 6.
                int stat = id <= 9 ? 2 : id <= 33 ? 3 : id <= 38 ? 6 : 5;
                row[stat] = 2 + id % 5;
                // Id 1 gets level 1, id 5 gets level 9, and id 6 starts again at level 1.
                row[11] = 1 + (id - 1) % 5 * 2;
            } else if (id <= 65) {                       // potion: HP (even id) or MP, instant, flat amount
                row[0] = id % 2 == 0 ? 1 : 2;
                row[1] = 1;
                row[2] = 1;
                // Ids 54 and 55 restore 50, and ids 64 and 65 restore 300.
                row[3] = 50 * (1 + (id - 54) / 2);
            }
            // Ids 66 to 81 match neither branch and write twelve zeros.
            w.s(row);
        }
        w.s(51 * 13);
        // Level 1 has 100 HP and needs 100 exp. Level 51 has 1100 HP and needs 5100.
        for (int r = 0; r < 51; r++)                     // level r+1: HP, MP, 4 combat stats, evasion, crit, 4 attributes, exp to next
            w.s(100 + 20 * r, 50 + 10 * r, 10 + 2 * r, 8 + 2 * r, 10 + 2 * r, 8 + 2 * r, 5, 5, 5 + r, 5 + r, 5 + r, 5 + r, 100 * (r + 1));
        // Prices are u32, unlike the u16 tables before them. Id 1 costs 120, id 53 costs 1160, id
        // 54 costs 20, id 65 costs 130, and the rest cost 10.
        w.i(81);
        for (int id = 1; id <= 81; id++) w.i(id <= 53 ? 100 + 20 * id : id <= 65 ? 20 + 10 * (id - 54) : 10);
        save("pv.bin", w);
    }

    // ---------------------------------------------------------------- art: a.bin, .i, .n, logo, music

    /**
     * One row per sprite sheet (index = row): .i file, frame count, group count, parts
     * (0 none, 1 every frame draws module 0, 2 frame f draws module f), box w, h, anchor
     * (0 top-left, 1 bottom-centre with the box as the frame's first bounds rectangle, 2 bottom-left:
     * the portraits stand on the dialogue box, and head_hero's frame 2 is the HUD's face on its bar).
     * Sheets 26-28 have no animation file: their frames draw nothing.
     */
    static final Object[][] SHEETS = {
        {"hero_map", 32, 32, 1, 20, 30, 1}, {"hero_b", 32, 32, 1, 30, 40, 1},
        {"ef01", 16, 16, 1, 16, 16, 1}, {"ef02", 16, 16, 1, 16, 16, 1},
        {"enemy_map", 32, 32, 1, 20, 20, 1}, {"bull_b", 32, 32, 1, 30, 30, 1},
        {"dragon_act", 32, 32, 1, 30, 30, 1}, {"shibing", 32, 32, 1, 30, 30, 1},
        {"ramirez", 32, 32, 1, 30, 30, 1}, {"shilaimu", 32, 32, 1, 30, 30, 1},
        {"s1_ev", 8, 8, 1, 20, 20, 1}, {"s2_ev", 8, 8, 1, 20, 20, 1},
        {"hours", 8, 8, 1, 10, 10, 0}, {"i_actor", 8, 8, 1, 10, 10, 1},
        {"npc_move", 32, 32, 1, 20, 30, 1}, {"npc_stay", 32, 32, 1, 20, 30, 1},
        {"head_hero", 3, 1, 2, 44, 60, 2}, {"head_junguan", 1, 1, 2, 60, 60, 2},
        {"head_mengmian", 1, 1, 2, 60, 60, 2}, {"head_ramirez", 1, 1, 2, 60, 60, 2},
        {"loadingbar", 1, 1, 2, 130, 10, 0}, {"number", 94, 1, 2, 8, 10, 0},
        {"font", 134, 1, 2, 12, 12, 0}, {"skillitem", 86, 1, 2, 16, 16, 0},
        {"a_shadow", 4, 4, 2, 20, 8, 0}, {"ui", 49, 1, 2, 16, 16, 0},
        {null, 32, 32, 0, 0, 0, 0}, {null, 32, 32, 0, 0, 0, 0}, {null, 32, 32, 0, 0, 0, 0}};

    static void art() throws IOException {
        W heads = new W(), sheets = new W();
        for (int n = 0; n < SHEETS.length; n++) {
            Object[] r = SHEETS[n];
            int frames = (int) r[1], parts = (int) r[3], bw = (int) r[4], bh = (int) r[5], anchor = (int) r[6];
            // Anchor 1 on hero_map (20x30) gives an offset of (-10, -30), so the box's bottom
            // centre sits on the actor's position. Anchor 2 gives (0, -bh), and anchor 0 draws
            // from the top-left.
            int ox = anchor == 1 ? -bw / 2 : 0, oy = anchor != 0 ? -bh : 0;
            W s = new W().i(0).s(0, 0).s(frames, parts == 0 ? 0 : frames);    // version, unused, 0 image rects
            for (int f = 0; f < frames; f++) {
                // Bit 0x80 announces the bounds rect written below. It must be set exactly when
                // that rect follows, or every later byte is read out of place.
                s.b(anchor == 1 ? 0x80 : 0, parts == 0 ? 0 : 1);
                if (parts != 0) s.b(parts == 2 ? f : 0, 0).s(ox, oy);             // module id, transform 0, offset
                if (anchor == 1) s.s(ox, oy, bw, bh);
            }
            int groups = (int) r[2];
            s.s(groups);
            // Group g shows frame g % frames. The 32 map groups each show their own frame, and
            // head_hero's single group shows frame 0.
            for (int g = 0; g < groups; g++) s.b(1, g % frames, 4, 0);          // one step: frame, 4 ticks; motion entry 0
            s.b(0).i(0, 0, 0, 0);                                               // one motion entry, no motion
            heads.b(0).i(0, 0);
            // The body length is a u16, so a sheet body must stay under 65536 bytes. The font
            // frames, the largest here, take 8 bytes each, 1072 in all.
            sheets.s(s.size()).put(s);
            if (r[0] != null) {
                // Parts 2 draws module f on frame f, so it needs one image per frame. Parts 1
                // draws only module 0.
                int count = parts == 2 ? frames : 1;
                // 90 images of 12x12 plus 44 of 18x18 make the 134 frames of the font sheet. Every
                // other sheet gets an opaque colour whose low 12 bits vary with n (& binds tighter
                // than |): sheet 0 gets 0xF4A7 and sheet 1 gets 0xF802.
                if (r[0].equals("font")) save("font.i", anim(0xFFFF, 90, 12, 12, 44, 18, 18));
                else save(r[0] + ".i", anim(0xF000 | (n * 0x35B + 0x4A7) & 0xFFF, count, bw, bh));
            }
        }
        // a.bin is a u16 sheet count, then every 9-byte head, then every length-prefixed body.
        save("a.bin", new W().s(SHEETS.length).put(heads).put(sheets));
        // The 20x20 size matches the tile size that map() writes.
        save("tiles.i", anim(0xF6A4, 2, 20, 20));                                // map tileset of both layers
        // The .n files hold plain PNG data.
        png("loadingbarfill.n", 68, 16, 0x40C040);
        png("splash_bg02.n", 240, 320, 0x203060);
        png("splash_banquan.n", 240, 320, 0x000000);
        png("splash_mainmenubar.n", 240, 40, 0x806020);
        png("bgb_sl_01.n", 240, 100, 0x406080);
        png("bgb_sl_02.n", 240, 60, 0x5070A0);
        png("bgb_sl_03.n", 240, 40, 0x80A0C0);
        png("shadowbar.n", 240, 20, 0x202020);
        png("logo/last.png", 120, 60, 0xC0C0C0);
        // One-note standard MIDI file: header (format 0, 1 track, 96 ticks per quarter), note on/off, end of track.
        W mid = new W().i(0x4D546864, 6).s(0, 1, 96).i(0x4D54726B, 12).b(0, 0x90, 60, 80, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0);
        for (String m : new String[]{"battle2.mid", "trailer1.mid", "sound1.mid"}) save(m, mid);
    }

    /**
     * A FrameAnimation file (flag 0x80000: per-frame sizes, u8 data lengths): one palette of one
     * ARGB4444 colour, RLE with 1 index bit, so each byte is a run of up to 128 pixels.
     * sizes = (count, w, h) triples; every frame is at least 1x1.
     */
    static byte[] anim(int colour, int... sizes) {
        W codes = new W(), dims = new W(), lens = new W();
        int frames = 0;
        for (int t = 0; t < sizes.length; t += 3)
            for (int k = 0; k < sizes[t]; k++, frames++) {
                int start = codes.size();
                // Each code byte is (run - 1) << 1 with index bit 0. A 20x20 frame of 400 pixels
                // becomes runs of 128, 128, 128 and 16, written FE FE FE 1E.
                for (int n = sizes[t + 1] * sizes[t + 2]; n > 0; n -= 128) codes.b((Math.min(n, 128) - 1) << 1);
                // Width and height are single bytes, so a frame can be at most 255 pixels on a
                // side.
                dims.b(sizes[t + 1], sizes[t + 2]);
                // This is also one byte, so a frame holds at most 255 runs, which is 32640 pixels.
                lens.b(codes.size() - start);
            }
        // The length written before the codes covers the codes of all frames. The sizes and
        // lengths follow after the codes.
        return new W().i(0x80000).b(1).i(codes.size()).b(1).s(1, colour).put(codes)
                .s(frames).put(dims).put(lens).o.toByteArray();
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so the PNG is opaque.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        save(name, b.toByteArray());
    }

    // ---------------------------------------------------------------- c.bin and p<N>.bin: scenes and maps

    static void scenes() throws IOException {
        W[] scene = {scene0(), scene1()};
        W c = new W().s(scene.length);
        int end = 0;
        // For example, scenes of 500 and 300 bytes give offsets 500 and 800, so scene k ends at
        // offsets[k], counted from where scene 0 starts.
        for (W s : scene) c.i(end += s.size());     // offsets[k] = size of scenes 0..k
        for (W s : scene) c.put(s);
        save("c.bin", c);
        map(0, 0, "约翰回到了村庄。", "30长老：约翰，村外来了怪物。", "00约翰：我去看看。",
            "30长老：这五株草药给你。", "30长老：任务完成了，这是酬劳。", "30长老：山洞在村子北边。",
            "20商人：看看我的货物吧。", "10店主：要住店休息吗？", "10信使：我去取新任务。", "10信使：新任务到了！");
        // Door rows 18 and 19 put the cave's way out at the bottom.
        map(1, 18, "30长老：约翰，谢谢你来救我！");
    }

    /**
     * A map of 16x20 tiles of 20 px: layer 0 ground, layer 1 empty (0x7F), layer 2 collision:
     * floor (0) but for the door, columns 7 and 8 of rows doorRow and doorRow + 1,
     * which are region DOOR.
     */
    static void map(int n, int doorRow, String... lines) throws IOException {
        W w = new W().b(3);
        for (int layer = 0; layer < 3; layer++) {
            // 16 columns by 20 rows of 20x20 px tiles make a 320x400 px map.
            w.s(16, 20).b(20, 20);
            for (int row = 0; row < 20; row++)
                for (int col = 0; col < 16; col++)
                    w.b(layer == 1 ? 0x7F : layer == 2 && row - doorRow >>> 1 == 0 && col - 7 >>> 1 == 0 ? DOOR : 0);
        }
        w.s(lines.length);
        for (String l : lines) w.utf(l);
        // The two tileset names follow the text lines.
        save("p" + n + ".bin", w.utf("tiles").utf("tiles"));
    }

    // Actor record types (sheet index) and facings (moveDir bits).
    static final int HERO = 0, ENEMY = 4, NPC_MOVE = 14, NPC_STAY = 15, CUT_HERO = 27;
    static final int LEFT = 1, UP = 2, RIGHT = 4, DOWN = 8;
    // actorFlags bit 0x8: the record is activated while its box is in view; with 0x10 it is
    // always active.
    static final int SPAWN = 0x8, ALWAYS = 0x10;
    // Map regions (collision values 1..9 of layer 2, LevelData.regionId): a stage's condition
    // kinds 0 and 3 (the latter when its actor is not active) hold while the hero stands in its
    // region. Stages about an NPC name region NOWHERE, which no map has, so they only answer
    // a hero facing their NPC.
    static final int DOOR = 1, NOWHERE = 9;

    /**
     * One actor record as Actor.loadFromData reads it (offsets from the record start): u16 body
     * length 23, u16 spawnFlags 0, u16 actorFlags, u8 type, u8 frame (first animation group),
     * s16 x, s16 y, s16 x1, y1, x2, y2 (activation box, world px), u8 state (0 stand, 1 the hero,
     * 10 wander), u8 tier, u8 facing, u8 battle enemy type, u8 battle enemy count, u8 enemyStats row,
     * u8 camera bound (0 none).
     */
    static W actor(int flags, int type, int x, int y, int state, int facing, int enemyType, int enemyCount) {
        // After the body length 23 come an unused u16, spawnFlags 0 and actorFlags, 29 bytes in
        // all. The box reaches 40 px to either side, 60 px above and 20 px below the feet, so an
        // NPC at (160, 160) is active from (120, 100) to (200, 180). The last two bytes give
        // enemyStats row 0 and no camera bound.
        return new W().s(23, 0, 0, flags).b(type, 0).s(x, y).s(x - 40, y - 60, x + 40, y + 20)
                .b(state, 0, facing, enemyType, enemyCount, 0, 0);
    }

    /**
     * A standing actor on sheet 15.
     */
    static W npc(int x, int y, int facing) { return actor(SPAWN, NPC_STAY, x, y, 0, facing, 0, 0); }

    /** tileData: actor records, then the cutscene triggers. */
    static W tileData(W[] actors, W triggers) {
        W w = new W().s(actors.length);
        for (W a : actors) w.put(a);
        return w.put(triggers);
    }

    /** One path keyframe (9 bytes, Actor.followPath): s16 step, u8 animation group, u8 facing, s16 x, s16 y, u8 0. */
    static W key(int step, int group, int facing, int x, int y) { return new W().s(step).b(group, facing).s(x, y).b(0); }

    // Conditions (EventCheck): {kind, arg, operand, op, expected}. op: 0 >, 1 <, 2 ==, 3 >=, 4 <=.
    static int[] talk(int entry) { return new int[]{3, entry, 0, 0, 0}; }
    static int[] register(int r, int op, int v) { return new int[]{2, 2, r, op, v}; }
    static int[] questState(int slot, int state) { return new int[]{4, state, 0, 0, slot}; }
    static int[] fetched(int v) { return new int[]{6, 0, 0, 0, v}; }

    // Actions (ScriptCommand): {kind, op, arg0, arg1, arg2, arg3}.
    static int[] move(int entry, int x, int y, int pace, int dirBit) { return new int[]{0, entry, dirBit, pace, x, y}; }
    static int[] calc(int r, int op, int v) { return new int[]{1, r, op, 0, v, 0}; }   // op 0 + 1 - 2 * 3 / 4 =
    static int[] say(int from, int to) { return new int[]{2, 2, from, to, 0, 0}; }
    static int[] fade(int from, int to) { return new int[]{2, 3, from, to, 2, 20}; }
    static int[] cutscene(int t) { return new int[]{2, 0, t, 0, 0, 0}; }
    static int[] give(int item, int n) { return new int[]{2, 4, 0, 0, item, n}; }
    static int[] quest(int state, int slot) { return new int[]{2, 6, state, 0, slot, 0}; }  // state 1 accept, 2 complete
    static int[] ui(int op, int arg2) { return new int[]{2, op, 0, 0, arg2, 0}; }           // 7 title, 8 download, 9 save, 10 shop, 11 inn
    static int[] go(int scene, int x, int y, int dirBit) { return new int[]{3, scene, dirBit, 0, x, y}; }

    /** A requirement: 4 flags, conditions, actions (none paused). */
    static W slot(boolean enabled, boolean repeat, int[][] conds, int[]... acts) {
        // A condition takes 11 bytes and an action 10, so these counts decide where the next slot
        // starts.
        W w = new W().b(enabled ? 1 : 0, repeat ? 1 : 0, 0, 0).b(conds.length);
        for (int[] c : conds) w.b(c[0], c[1], c[2], c[3], 0, 1).i(c[4]).b(0);
        w.b(acts.length);
        // The first four values are bytes and the last two are s16, so arg2 and arg3 may be
        // negative or above 255.
        for (int[] a : acts) w.b(a[0], a[1], a[2], a[3], 2).s(a[4], a[5]).b(0);
        return w;
    }

    static int[][] when(int[]... c) { return c; }

    /**
     * A stage, always active (alwaysActive, no rect: an empty rect alone never runs), in region regionId; entries[k] = the actor (record
     * index) that conditions and actions call k.
     */
    static W stage(int regionId, int[] entries, W... slots) {
        // Each entry is an s16 after three zero u16, so an entry of -1 is written as FF FF.
        W w = new W().s(regionId, 0).b(1).s(0, 0, 0, 0).b(entries.length);
        for (int e : entries) w.s(0, 0, 0, e);
        w.s(slots.length);
        for (W s : slots) w.put(s);
        return w;
    }

    /** A stage about one NPC record. */
    static W npcStage(int record, W... slots) { return stage(NOWHERE, new int[]{record}, slots); }

    static W scene(W tileData, W... stages) {
        // The u32 length before tileData lets a reader skip to the register count.
        W w = new W().s(0).i(tileData.size()).put(tileData).s(4).s(stages.length);   // 4 registers
        for (W s : stages) w.put(s);
        return w;
    }

    /** Scene 0, the village: the new game starts here. Door: the top middle tiles. */
    static W scene0() {
        // The hero record stands on row 19, far from the top door rows 0 and 1. It is the only
        // record with ALWAYS.
        W[] actors = {
            npc(160, 160, DOWN),                                         // 0 elder
            npc(80, 240, RIGHT),                                         // 1 merchant
            npc(240, 240, LEFT),                                         // 2 innkeeper
            npc(60, 100, DOWN),                                          // 3 save crystal
            actor(SPAWN, NPC_MOVE, 250, 110, 10, DOWN, 0, 0),            // 4 messenger, wanders
            actor(0, CUT_HERO, 160, 380, 0, UP, 0, 0),                   // 5 trigger stand-in: camera, let go at the end
            actor(SPAWN | ALWAYS, HERO, 160, 390, 1, UP, 0, 0)};         // 6 the hero: a new game starts here
        // Record 5 goes from (160, 380) at step 0 to (160, 200) at step 30, so at step 15 it is at
        // y = 380 + (200 - 380) * 15 / 30 = 290. From step 30 to step 40 both actors stand on
        // their last keyframe.
        W trigger = new W().b(1).s(40).b(2)                              // trigger 0: 40 steps, 2 actors
            .s(5).b(2).put(key(0, 5, UP, 160, 380)).put(key(30, 0, UP, 160, 200))
            .s(4).b(2).put(key(0, 6, LEFT, 250, 110)).put(key(30, 0, DOWN, 210, 110));
        int[][] any = when();
        // The door stage sends the hero to (160, 340) in the cave. That is row 17, just above the
        // cave's door rows 18 and 19, so he does not arrive standing on the way back.
        return scene(tileData(actors, trigger),
            // the opening: the hero walks up, the chapter title, cutscene 0, the fade's line
            stage(NOWHERE, new int[]{6}, slot(false, false, any,
                move(0, 160, 340, 4, 1), ui(7, 0), cutscene(0), fade(0, 0))),
            npcStage(0,
                slot(false, false, when(talk(0)), say(1, 2), quest(1, 7), calc(0, 0, 1)),
                slot(false, false, when(register(0, 3, 1), talk(0)), say(3, 3), give(68, 5)),
                slot(false, false, when(questState(7, 4), talk(0)), say(4, 4), quest(2, 7), give(82, 200)),
                slot(false, true, when(talk(0)), say(5, 5))),
            npcStage(1, slot(false, true, when(talk(0)), say(6, 6), ui(10, 1))),
            npcStage(2, slot(false, true, when(talk(0)), say(7, 7), ui(11, 0))),
            npcStage(3, slot(false, true, when(talk(0)), ui(9, 0))),
            npcStage(4,
                slot(true, true, when(fetched(-1), talk(0)), say(8, 8), ui(8, 0)),
                slot(false, false, when(fetched(1), talk(0)), say(9, 9), give(82, 100))),
            stage(DOOR, new int[]{-1}, slot(false, true, when(talk(0)), go(1, 160, 340, 1))));
    }

    /** Scene 1, the cave: a map enemy, the way back (the bottom middle tiles) and the ending. */
    static W scene1() {
        // The battle uses sheet 9, with enemyStats row 0 because actor() writes 0 there.
        W[] actors = {
            actor(SPAWN, ENEMY, 160, 200, 10, DOWN, 9, 1),               // 0 slime: battle with 1 enemy of type 9
            npc(160, 60, DOWN)};                                         // 1 elder: ending
        // A single zero byte: no cutscene triggers.
        return scene(tileData(actors, new W().b(0)),
            stage(DOOR, new int[]{-1}, slot(false, true, when(talk(0)), go(0, -2, -2, 3))),
            npcStage(1, slot(false, false, when(talk(0)), say(0, 0), go(-1, 0, 0, 0))));
    }
}
