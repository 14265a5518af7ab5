package parcel.collection;

import androidx.collection.ArrayMap;

/**
 * The cache of reflected methods and classes that the parcel writers share.
 */
public class CacheMap<K, V> extends ArrayMap<K, V> {
}
