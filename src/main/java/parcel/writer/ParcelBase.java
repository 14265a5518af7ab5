package parcel.writer;

import java.lang.reflect.Method;

import parcel.collection.CacheMap;

/**
 * A writer of id-keyed entries. The caches are shared with every writer that fork() makes.
 */
public abstract class ParcelBase {
    protected final CacheMap<String, Method> readMethods;
    protected final CacheMap<String, Method> writeMethods;
    protected final CacheMap<String, Class> readerClasses;

    public ParcelBase(CacheMap<String, Method> readMethods, CacheMap<String, Method> writeMethods, CacheMap<String, Class> readerClasses) {
        this.readMethods = readMethods;
        this.writeMethods = writeMethods;
        this.readerClasses = readerClasses;
    }

    public abstract void beginEntry(int id);

    public abstract void finishEntry();

    public abstract ParcelBase fork();

    public abstract boolean hasKey(int id);
}
