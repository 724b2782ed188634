/*
 * Writes a String-to-Parcelable map to a Parcel as a key array followed by a Bundle that holds
 * each value under its key. Both readers consume those two items in the same order, so each write
 * has to be paired with exactly one read at the same parcel position. A null or empty map is
 * written as an empty array plus Bundle.EMPTY, which reads back as an empty map.
 */
package com.mivorio.dev413647.app1067694;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ParcelableMapUtils
{
    /**
     * Shared zero-length array, so an empty map writes its key array without allocating a new one.
     */
    private static final String[] EMPTY_KEYS;
    
    public static <V extends Parcelable> Map<String, V> readParcelableMap(final Parcel parcel, final Class<? extends V> clazz) {
        final Map<String, V> map = new HashMap<>();
        if (parcel != null) {
            final String[] keys = parcel.createStringArray();
            // The class loader of clazz lets the Bundle rebuild values of that Parcelable type.
            final Bundle bundle = parcel.readBundle(clazz.getClassLoader());
            for (final String key : keys) {
                // cast throws ClassCastException for a value of another type, while a missing key
                // gives null, which cast lets through.
                map.put(key, clazz.cast(bundle.getParcelable(key)));
            }
        }
        return map;
    }
    
    public static <V extends Parcelable> void readParcelableMapInto(final Map<String, V> map, final Parcel parcel, final Class<V> clazz) {
        if (map != null) {
            // The map is cleared first, so it ends up holding only what the parcel held; a null
            // parcel leaves it empty.
            map.clear();
            if (parcel != null) {
                final String[] keys = parcel.createStringArray();
                final Bundle bundle = parcel.readBundle(clazz.getClassLoader());
                for (final String key : keys) {
                    map.put(key, clazz.cast(bundle.getParcelable(key)));
                }
            }
        }
    }
    
    public static void writeParcelableMap(final Map<String, ? extends Parcelable> map, final Parcel parcel) {
        if (map == null || map.size() <= 0) {
            parcel.writeStringArray(ParcelableMapUtils.EMPTY_KEYS);
            parcel.writeBundle(Bundle.EMPTY);
            return;
        }
        final Bundle bundle = new Bundle();
        for (final Map.Entry<String, ? extends Parcelable> entry : map.entrySet()) {
            bundle.putParcelable(entry.getKey(), entry.getValue());
        }
        final Set<String> keySet = map.keySet();
        // Key order in the array does not have to match the Bundle, because readers fetch each
        // value by key.
        parcel.writeStringArray(keySet.toArray(new String[keySet.size()]));
        parcel.writeBundle(bundle);
    }
    
    public static <K, V> HashMap<K, V> createMap() {
        return new HashMap<K, V>(11);
    }
    
    static {
        EMPTY_KEYS = new String[0];
    }
}
