/*
 * Maps short text codes, each starting with "/:", to int constants from R.mipmap, in two parallel
 * tables. One table uses the g-prefixed constants and the other uses the e-prefixed ones. Both
 * methods list the same 105 keys in the same order, so one key's values line up across the two
 * tables: the nth key maps to gNNN and eN with N equal to n minus 1. Each call builds and returns
 * a new map, so the class keeps no shared state and the methods can be called in any order.
 */
package com.torretro.wskcss.gif;

import com.torretro.wskcss.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds only static factory methods and no fields, so it is used without creating instances.
 */
public class FaceData
{
    /**
     * Builds the code-to-g-constant table. The declared return type is the plain Map interface,
     * but the object is a LinkedHashMap, so iteration follows the order of the put calls below.
     */
    public static Map<String, Integer> getGifFaceMap()
    {
        // A LinkedHashMap is used instead of a plain HashMap so that iterating the result yields
        // entries in the listed order, starting with "/::)" and ending with "/:&>". Anything that
        // walks the map by position depends on that order.
        LinkedHashMap<String, Integer> faceMap = new LinkedHashMap<>();
        // The keys are literal strings matched exactly and case-sensitively. For example, "/::d"
        // on the d line and "/::D" on the D line are separate keys with different values. A later
        // put with an existing key would replace the earlier value and keep the key's original
        // position.
        faceMap.put("/::)", R.mipmap.g000);
        faceMap.put("/::~", R.mipmap.g001);
        faceMap.put("/::B", R.mipmap.g002);
        faceMap.put("/::|", R.mipmap.g003);
        faceMap.put("/:8-)", R.mipmap.g004);
        faceMap.put("/::<", R.mipmap.g005);
        faceMap.put("/::$", R.mipmap.g006);
        faceMap.put("/::X", R.mipmap.g007);
        faceMap.put("/::Z", R.mipmap.g008);
        faceMap.put("/::'(", R.mipmap.g009);
        faceMap.put("/::-|", R.mipmap.g010);
        faceMap.put("/::@", R.mipmap.g011);
        faceMap.put("/::P", R.mipmap.g012);
        faceMap.put("/::D", R.mipmap.g013);
        faceMap.put("/::O", R.mipmap.g014);
        faceMap.put("/::(", R.mipmap.g015);
        faceMap.put("/::+", R.mipmap.g016);
        faceMap.put("/:--b", R.mipmap.g017);
        faceMap.put("/::Q", R.mipmap.g018);
        faceMap.put("/::T", R.mipmap.g019);
        faceMap.put("/:,@P", R.mipmap.g020);
        faceMap.put("/:,@-D", R.mipmap.g021);
        faceMap.put("/::d", R.mipmap.g022);
        faceMap.put("/:,@o", R.mipmap.g023);
        faceMap.put("/::g", R.mipmap.g024);
        faceMap.put("/:|-)", R.mipmap.g025);
        faceMap.put("/::!", R.mipmap.g026);
        faceMap.put("/::L", R.mipmap.g027);
        faceMap.put("/::>", R.mipmap.g028);
        faceMap.put("/::,@", R.mipmap.g029);
        faceMap.put("/:,@f", R.mipmap.g030);
        faceMap.put("/::-S", R.mipmap.g031);
        faceMap.put("/:?", R.mipmap.g032);
        faceMap.put("/:,@x", R.mipmap.g033);
        faceMap.put("/:,@@", R.mipmap.g034);
        faceMap.put("/::8", R.mipmap.g035);
        faceMap.put("/:,@!", R.mipmap.g036);
        faceMap.put("/:!!!", R.mipmap.g037);
        faceMap.put("/:xx", R.mipmap.g038);
        faceMap.put("/:bye", R.mipmap.g039);
        faceMap.put("/:wipe", R.mipmap.g040);
        faceMap.put("/:dig", R.mipmap.g041);
        // Keys are not all symbol sequences: from around here on, many are short words after "/:".
        // Their positions in the list still fix their numbers, so "/:handclap", the 43rd entry,
        // maps to g042.
        faceMap.put("/:handclap", R.mipmap.g042);
        faceMap.put("/:&-(", R.mipmap.g043);
        faceMap.put("/:B-)", R.mipmap.g044);
        faceMap.put("/:<@", R.mipmap.g045);
        faceMap.put("/:@>", R.mipmap.g046);
        faceMap.put("/::-O", R.mipmap.g047);
        faceMap.put("/:>-|", R.mipmap.g048);
        faceMap.put("/:P-(", R.mipmap.g049);
        faceMap.put("/::'|", R.mipmap.g050);
        faceMap.put("/:X-)", R.mipmap.g051);
        faceMap.put("/::*", R.mipmap.g052);
        faceMap.put("/:@x", R.mipmap.g053);
        faceMap.put("/:8*", R.mipmap.g054);
        faceMap.put("/:pd", R.mipmap.g055);
        faceMap.put("/:<W>", R.mipmap.g056);
        faceMap.put("/:beer", R.mipmap.g057);
        faceMap.put("/:basketb", R.mipmap.g058);
        faceMap.put("/:oo", R.mipmap.g059);
        faceMap.put("/:coffee", R.mipmap.g060);
        faceMap.put("/:eat", R.mipmap.g061);
        faceMap.put("/:pig", R.mipmap.g062);
        faceMap.put("/:rose", R.mipmap.g063);
        faceMap.put("/:fade", R.mipmap.g064);
        faceMap.put("/:showlove", R.mipmap.g065);
        faceMap.put("/:heart", R.mipmap.g066);
        faceMap.put("/:break", R.mipmap.g067);
        faceMap.put("/:cake", R.mipmap.g068);
        faceMap.put("/:li", R.mipmap.g069);
        faceMap.put("/:bome", R.mipmap.g070);
        faceMap.put("/:kn", R.mipmap.g071);
        faceMap.put("/:footb", R.mipmap.g072);
        faceMap.put("/:ladybug", R.mipmap.g073);
        faceMap.put("/:shit", R.mipmap.g074);
        faceMap.put("/:moon", R.mipmap.g075);
        faceMap.put("/:sun", R.mipmap.g076);
        faceMap.put("/:gift", R.mipmap.g077);
        faceMap.put("/:hug", R.mipmap.g078);
        faceMap.put("/:strong", R.mipmap.g079);
        faceMap.put("/:weak", R.mipmap.g080);
        faceMap.put("/:share", R.mipmap.g081);
        faceMap.put("/:v", R.mipmap.g082);
        faceMap.put("/:@)", R.mipmap.g083);
        faceMap.put("/:jj", R.mipmap.g084);
        faceMap.put("/:@@", R.mipmap.g085);
        faceMap.put("/:bad", R.mipmap.g086);
        faceMap.put("/:lvu", R.mipmap.g087);
        faceMap.put("/:no", R.mipmap.g088);
        faceMap.put("/:ok", R.mipmap.g089);
        faceMap.put("/:love", R.mipmap.g090);
        faceMap.put("/:<L>", R.mipmap.g091);
        faceMap.put("/:jump", R.mipmap.g092);
        faceMap.put("/:shake", R.mipmap.g093);
        faceMap.put("/:<O>", R.mipmap.g094);
        faceMap.put("/:circle", R.mipmap.g095);
        faceMap.put("/:kotow", R.mipmap.g096);
        faceMap.put("/:turn", R.mipmap.g097);
        faceMap.put("/:skip", R.mipmap.g098);
        faceMap.put("/:oY", R.mipmap.g099);
        faceMap.put("/:#-0", R.mipmap.g100);
        faceMap.put("/:hiphot", R.mipmap.g101);
        faceMap.put("/:kiss", R.mipmap.g102);
        faceMap.put("/:<&", R.mipmap.g103);
        // Last of the 105 entries, numbered g000 through g104. If an entry is added, removed or
        // reordered here, the same change must be made in getFaceMap to keep the two tables
        // parallel by key and position.
        faceMap.put("/:&>", R.mipmap.g104);
        // Returns the new mutable map directly. Changes a caller makes to it do not affect the map
        // returned by any later call.
        return faceMap;
    }


    /**
     * Builds the same key list mapped to the e-numbered constants. The declared return type is
     * HashMap, but the object built is a LinkedHashMap, which is a subclass, so callers that
     * iterate it still get insertion order even though the signature does not promise it.
     */
    public static HashMap<String, Integer> getFaceMap()
    {
        // Insertion order matters as in the g table. The number after e is the zero-based position
        // of the key in this list, and unlike the g names it has no zero padding: e0, e9, e10,
        // e100.
        LinkedHashMap<String, Integer> faceMap = new LinkedHashMap<>();
        // Same first key as the g table. A lookup of "/::)" returns R.mipmap.e0 here and
        // R.mipmap.g000 there, so a caller can use the same code string to pick either form.
        faceMap.put("/::)", R.mipmap.e0);
        faceMap.put("/::~", R.mipmap.e1);
        faceMap.put("/::B", R.mipmap.e2);
        faceMap.put("/::|", R.mipmap.e3);
        faceMap.put("/:8-)", R.mipmap.e4);
        faceMap.put("/::<", R.mipmap.e5);
        faceMap.put("/::$", R.mipmap.e6);
        faceMap.put("/::X", R.mipmap.e7);
        faceMap.put("/::Z", R.mipmap.e8);
        faceMap.put("/::'(", R.mipmap.e9);
        faceMap.put("/::-|", R.mipmap.e10);
        faceMap.put("/::@", R.mipmap.e11);
        faceMap.put("/::P", R.mipmap.e12);
        faceMap.put("/::D", R.mipmap.e13);
        faceMap.put("/::O", R.mipmap.e14);
        faceMap.put("/::(", R.mipmap.e15);
        faceMap.put("/::+", R.mipmap.e16);
        faceMap.put("/:--b", R.mipmap.e17);
        faceMap.put("/::Q", R.mipmap.e18);
        faceMap.put("/::T", R.mipmap.e19);
        faceMap.put("/:,@P", R.mipmap.e20);
        faceMap.put("/:,@-D", R.mipmap.e21);
        faceMap.put("/::d", R.mipmap.e22);
        faceMap.put("/:,@o", R.mipmap.e23);
        faceMap.put("/::g", R.mipmap.e24);
        faceMap.put("/:|-)", R.mipmap.e25);
        faceMap.put("/::!", R.mipmap.e26);
        faceMap.put("/::L", R.mipmap.e27);
        faceMap.put("/::>", R.mipmap.e28);
        faceMap.put("/::,@", R.mipmap.e29);
        faceMap.put("/:,@f", R.mipmap.e30);
        faceMap.put("/::-S", R.mipmap.e31);
        faceMap.put("/:?", R.mipmap.e32);
        faceMap.put("/:,@x", R.mipmap.e33);
        faceMap.put("/:,@@", R.mipmap.e34);
        faceMap.put("/::8", R.mipmap.e35);
        faceMap.put("/:,@!", R.mipmap.e36);
        faceMap.put("/:!!!", R.mipmap.e37);
        faceMap.put("/:xx", R.mipmap.e38);
        // Worked example of the index rule: "/:bye" is the 40th put in both methods, so it maps to
        // e39 here and g039 in getGifFaceMap.
        faceMap.put("/:bye", R.mipmap.e39);
        faceMap.put("/:wipe", R.mipmap.e40);
        faceMap.put("/:dig", R.mipmap.e41);
        faceMap.put("/:handclap", R.mipmap.e42);
        faceMap.put("/:&-(", R.mipmap.e43);
        faceMap.put("/:B-)", R.mipmap.e44);
        faceMap.put("/:<@", R.mipmap.e45);
        faceMap.put("/:@>", R.mipmap.e46);
        faceMap.put("/::-O", R.mipmap.e47);
        faceMap.put("/:>-|", R.mipmap.e48);
        faceMap.put("/:P-(", R.mipmap.e49);
        faceMap.put("/::'|", R.mipmap.e50);
        faceMap.put("/:X-)", R.mipmap.e51);
        faceMap.put("/::*", R.mipmap.e52);
        faceMap.put("/:@x", R.mipmap.e53);
        faceMap.put("/:8*", R.mipmap.e54);
        faceMap.put("/:pd", R.mipmap.e55);
        faceMap.put("/:<W>", R.mipmap.e56);
        faceMap.put("/:beer", R.mipmap.e57);
        faceMap.put("/:basketb", R.mipmap.e58);
        faceMap.put("/:oo", R.mipmap.e59);
        faceMap.put("/:coffee", R.mipmap.e60);
        faceMap.put("/:eat", R.mipmap.e61);
        faceMap.put("/:pig", R.mipmap.e62);
        faceMap.put("/:rose", R.mipmap.e63);
        faceMap.put("/:fade", R.mipmap.e64);
        faceMap.put("/:showlove", R.mipmap.e65);
        faceMap.put("/:heart", R.mipmap.e66);
        faceMap.put("/:break", R.mipmap.e67);
        faceMap.put("/:cake", R.mipmap.e68);
        faceMap.put("/:li", R.mipmap.e69);
        faceMap.put("/:bome", R.mipmap.e70);
        faceMap.put("/:kn", R.mipmap.e71);
        faceMap.put("/:footb", R.mipmap.e72);
        faceMap.put("/:ladybug", R.mipmap.e73);
        faceMap.put("/:shit", R.mipmap.e74);
        faceMap.put("/:moon", R.mipmap.e75);
        faceMap.put("/:sun", R.mipmap.e76);
        faceMap.put("/:gift", R.mipmap.e77);
        faceMap.put("/:hug", R.mipmap.e78);
        faceMap.put("/:strong", R.mipmap.e79);
        faceMap.put("/:weak", R.mipmap.e80);
        faceMap.put("/:share", R.mipmap.e81);
        faceMap.put("/:v", R.mipmap.e82);
        faceMap.put("/:@)", R.mipmap.e83);
        faceMap.put("/:jj", R.mipmap.e84);
        faceMap.put("/:@@", R.mipmap.e85);
        faceMap.put("/:bad", R.mipmap.e86);
        faceMap.put("/:lvu", R.mipmap.e87);
        faceMap.put("/:no", R.mipmap.e88);
        faceMap.put("/:ok", R.mipmap.e89);
        faceMap.put("/:love", R.mipmap.e90);
        faceMap.put("/:<L>", R.mipmap.e91);
        faceMap.put("/:jump", R.mipmap.e92);
        faceMap.put("/:shake", R.mipmap.e93);
        faceMap.put("/:<O>", R.mipmap.e94);
        faceMap.put("/:circle", R.mipmap.e95);
        faceMap.put("/:kotow", R.mipmap.e96);
        faceMap.put("/:turn", R.mipmap.e97);
        faceMap.put("/:skip", R.mipmap.e98);
        faceMap.put("/:oY", R.mipmap.e99);
        faceMap.put("/:#-0", R.mipmap.e100);
        faceMap.put("/:hiphot", R.mipmap.e101);
        faceMap.put("/:kiss", R.mipmap.e102);
        faceMap.put("/:<&", R.mipmap.e103);
        // Final entry, e104, which brings this table to the same 105 keys as the g table.
        faceMap.put("/:&>", R.mipmap.e104);
        // Returns a new mutable map on each call, just as getGifFaceMap does. Nothing is cached,
        // so every call repeats all 105 put operations.
        return faceMap;
    }
}
