package pl.bralelix.util.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HashListTest {

    @Test
    void keepsInsertionOrderAndIndexes() {
        HashList<Integer, String> list = new HashList<>();
        assertNull(list.put(30, "a"));
        assertNull(list.put(10, "b"));
        assertNull(list.put(20, "c"));
        assertEquals("b", list.put(10, "B"));
        assertEquals(Arrays.asList(30, 10, 20), list.getKeys());
        assertEquals(1, list.indexOf(10));
        assertEquals(-1, list.indexOf(99));
        assertEquals("B", list.getByIndex(1));

        assertEquals("a", list.removeByIndex(0));
        assertEquals(2, list.size());
        assertEquals(0, list.indexOf(10));
        assertEquals("c", list.getByIndex(1));
        assertNull(list.put(30, "d"));
        assertEquals(2, list.indexOf(30));
    }
}
