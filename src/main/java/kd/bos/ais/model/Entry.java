/*
 * Mutable generic key-value pair. The no-argument constructor leaves both parts null, and the
 * two-argument constructor sets both.
 */
package kd.bos.ais.model;

/**
 * 键值对，如摘要中的“字段名称: 字段值”
 */
public class Entry<K, V> {

    private K key;

    private V value;

    public Entry() {
    }

    public Entry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
