// Stand-in for the host platform's app cache (shared cache of one region).
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> clazz);

    void put(String key, Object value);

    void remove(String key);

    void clear();
}
