package parcel.writer;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Writes length-prefixed entries: each entry has an int size and an int id header, then its data.
 * currentId is the open entry's id, -1 while no entry is open.
 */
public class ParcelWriter extends ParcelBase {
    public final Parcel parcel;
    public final int start;
    public final int limit;
    public final SparseIntArray positions = new SparseIntArray();
    public final String prefix;
    public int currentId = -1;
    public int pos = 0;
    public int key = -1;

    @Override
    public void beginEntry(int id) {
        // Closes the previous entry first, so entries never nest.
        finishEntry();
        this.currentId = id;
        this.positions.put(id, parcel.dataPosition());
        parcel.writeInt(0); // reserved for size
        parcel.writeInt(id);
    }

    @Override
    public void finishEntry() {
        if (currentId >= 0) {
            // write the entry's size into the slot reserved by beginEntry
            int offset = positions.get(currentId);
            int p = parcel.dataPosition();
            parcel.setDataPosition(offset);
            // The size includes the 8-byte header. For example, an entry started at 100 that ends
            // at 140 gets size 40.
            parcel.writeInt(p - offset);
            parcel.setDataPosition(p);
        }
    }

    @Override
    public ParcelBase fork() {
        // The child starts at the current write position. It is bounded by this writer's limit, or
        // by pos once hasKey has advanced it.
        return new ParcelWriter(parcel, parcel.dataPosition(), pos == start ? limit : pos, prefix + "  ", readMethods, writeMethods, readerClasses);
    }

    @Override
    public boolean hasKey(int id) {
        // skip forward through entries until the id is found or passed
        while (pos < limit) {
            if (key == id) return true;
            // Keys are compared by their string form. Entries must therefore be in that order,
            // where 10 sorts before 9.
            if (String.valueOf(key).compareTo(String.valueOf(id)) > 0)
                return false;
            parcel.setDataPosition(pos);
            int size = parcel.readInt();
            key = parcel.readInt();
            // size counts from the entry start, so pos lands on the next header.
            pos += size;
        }
        return key == id;
    }

    public ParcelWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    public ParcelWriter(Parcel parcel, int start, int limit, String prefix, ArrayMap<String, Method> readMethods, ArrayMap<String, Method> writeMethods, ArrayMap<String, Class> readerClasses) {
        super(readMethods, writeMethods, readerClasses);
        this.parcel = parcel;
        this.start = start;
        this.limit = limit;
        this.pos = start;
        this.prefix = prefix;
    }
}
