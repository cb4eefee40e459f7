/*
 * Checks JsonHelp's serializing, with nulls, excluded names and filters, and its parsing of
 * objects and arrays, including what bad text gives back.
 */
package shz.spring;

import java.lang.reflect.Type;
import java.util.List;

import com.alibaba.fastjson.TypeReference;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JsonHelpTest {
    public static class Item {
        public String name;
        public String note;
        public int count;
    }

    @Test
    void toJSONString_appliesExcludeNullsAndFilters() {
        Item item = new Item();
        item.name = "a";
        item.count = 2;
        // The null note is written as an empty string and keys come out in name order.
        assertEquals("{\"count\":2,\"name\":\"a\",\"note\":\"\"}", JsonHelp.toJSONString(item));
        assertEquals("{\"name\":\"a\",\"note\":\"\"}", JsonHelp.toJSONString(item, new String[] {"count"}));
        // The filters keep, rename and map values in turn; note becomes none, so the value filter
        // sees its null before it would be written as empty.
        assertEquals("{\"NAME\":\"a\",\"NOTE\":\"none\"}", JsonHelp.toJSONString(item, (name, value) -> !name.equals("count"), (name, value) -> name.toUpperCase(), (name, value) -> value == null ? "none" : value));
    }

    @Test
    void parseObject_givesNullForInvalidText() {
        String text = "{\"name\":\"a\",\"count\":2}";
        assertEquals("a", JsonHelp.parseObject(text, Item.class).name);
        assertEquals(2, JsonHelp.<Item>parseObject(text, (Type) Item.class).count);
        assertEquals("a", JsonHelp.parseObject(text, new TypeReference<Item>() {}).name);
        assertNull(JsonHelp.parseObject("{bad", Item.class));
        assertNull(JsonHelp.parseObject("{bad", (Type) Item.class));
        assertNull(JsonHelp.parseObject("{bad", new TypeReference<Item>() {}));
    }

    @Test
    void parseArray_keepsPositionsOrFails() {
        // The number 1 can't become an Item, so its slot holds null and the list keeps all three
        // places.
        List<Item> items = JsonHelp.parseArray("[{\"name\":\"a\"},1,{\"name\":\"b\"}]", new TypeReference<Item>() {});
        assertEquals(3, items.size());
        assertEquals("a", items.get(0).name);
        assertNull(items.get(1));
        assertEquals("b", items.get(2).name);
        // Bad text gives an empty list through a TypeReference but null through a Class.
        assertTrue(JsonHelp.parseArray("[bad", new TypeReference<Item>() {}).isEmpty());

        assertEquals("b", JsonHelp.parseArray("[{\"name\":\"a\"},{\"name\":\"b\"}]", Item.class).get(1).name);
        assertNull(JsonHelp.parseArray("[bad", Item.class));
    }
}
