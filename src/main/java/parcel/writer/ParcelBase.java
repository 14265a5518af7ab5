/*
 * Holds three lookup maps, keyed by String, for reflected read methods, write methods and reader
 * classes, used by writers that split data into entries marked by int ids. Subclasses open and
 * close entries, test whether an id is present, and fork child writers.
 */
package parcel.writer;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * A writer of id-keyed entries. The caches are shared with every writer that fork() makes.
 */
public abstract class ParcelBase {
    protected final ArrayMap<String, Method> readMethods;
    protected final ArrayMap<String, Method> writeMethods;
    protected final ArrayMap<String, Class> readerClasses;

    public ParcelBase(ArrayMap<String, Method> readMethods, ArrayMap<String, Method> writeMethods, ArrayMap<String, Class> readerClasses) {
        this.readMethods = readMethods;
        this.writeMethods = writeMethods;
        this.readerClasses = readerClasses;
    }

    public abstract void beginEntry(int id);

    public abstract void finishEntry();

    public abstract ParcelBase fork();

    public abstract boolean hasKey(int id);
}
