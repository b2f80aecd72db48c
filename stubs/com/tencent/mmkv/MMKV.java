// Stand-in for Tencent's MMKV, which is served only with Android native libraries that don't load here.
// A small key-value store with the members the app calls; it keeps each value in one file under the
// app's files folder, so what is written survives a restart of the app.
package com.tencent.mmkv;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class MMKV {
    private static File storeFile;
    private static MMKV defaultInstance;
    private final Properties values = new Properties();
    private File loadedFrom;

    private MMKV() {
    }

    /** The values of the current store file, read again when initialize pointed at another one. */
    private synchronized Properties values() {
        if (loadedFrom != storeFile) {
            values.clear();
            loadedFrom = storeFile;
            if (storeFile.exists()) {
                try (FileInputStream in = new FileInputStream(storeFile)) {
                    values.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return values;
    }

    public static String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        storeFile = new File(dir, "mmkv.default");
        return dir.getAbsolutePath();
    }

    public static synchronized MMKV defaultMMKV() {
        if (storeFile == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        if (defaultInstance == null) defaultInstance = new MMKV();
        return defaultInstance;
    }

    public boolean encode(String key, boolean value) {
        return put(key, Boolean.toString(value));
    }

    public boolean encode(String key, Parcelable value) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            return put(key, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP));
        } finally {
            parcel.recycle();
        }
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        String value = values().getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public <T extends Parcelable> T decodeParcelable(String key, Class<T> tClass, T defaultValue) {
        String value = values().getProperty(key);
        if (value == null) return defaultValue;
        byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            @SuppressWarnings("unchecked")
            Parcelable.Creator<T> creator = (Parcelable.Creator<T>) tClass.getField("CREATOR").get(null);
            return creator.createFromParcel(parcel);
        } catch (ReflectiveOperationException e) {
            return defaultValue;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Every put rewrites the whole store as a Properties text file, unlike MMKV, which appends to
     * a memory-mapped file in its own format. If writing fails with an IOException, put returns
     * false but the new value stays in memory.
     */
    private synchronized boolean put(String key, String value) {
        values().setProperty(key, value);
        try (FileOutputStream out = new FileOutputStream(storeFile)) {
            values().store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
