package pl.bralelix.util.collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Map that keeps its keys in insertion order and gives access by position.
 */
public class HashList<K, V> {

    private final ArrayList<K> keys = new ArrayList<>();
    private final HashMap<K, V> values = new HashMap<>();

    /**
     * Stores the value under the key. A new key goes to the end; a known key keeps its place.
     *
     * @return the value stored under the key before, or null
     */
    public V put(K key, V value) {
        if (!values.containsKey(key)) {
            keys.add(key);
        }
        return values.put(key, value);
    }

    /**
     * @return the position of the key, or -1 if it is not held
     */
    public int indexOf(K key) {
        return keys.indexOf(key);
    }

    /**
     * @return the keys in their order
     */
    public List<K> getKeys() {
        return new ArrayList<>(keys);
    }

    public V getByIndex(int index) {
        return values.get(keys.get(index));
    }

    public V removeByIndex(int index) {
        return values.remove(keys.remove(index));
    }

    public int size() {
        return keys.size();
    }
}
