/*
 * Wraps an ordinary SharedPreferences store. Each typed value is turned into text, encrypted and
 * stored as a string under its key, and reads decrypt that string and parse it back. A single
 * Encryption is built by the first constructor call and shared by all instances and by the editor
 * class. Sets are stored as JSON array text. Change listeners are registered on the underlying
 * store, so they receive that store rather than this wrapper.
 */
package com.lanlara.b2c.Security;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.lanlara.b2c.SDK.Util.Encryption;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app's settings store. Every instance reads and writes the same preferences file, so a value
 * applied through one instance is seen at once by any other. Values are kept encrypted (with a key
 * bound to this app and device), keys in clear. Constructing one is cheap and it can be used from
 * any thread.
 */
public class SecurePreferences implements SharedPreferences {

    private static final String FILE = "secure_prefs";
    /**
     * The field is static, so the key is derived once per process; SecureEditor also reads it to
     * encrypt.
     */
    private static Encryption sEncryption;

    private final SharedPreferences mStore;

    public SecurePreferences(Context context) {
        mStore = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // The class lock stops two threads that construct at the same time from both deriving and
        // assigning the key.
        synchronized (SecurePreferences.class) {
            if (sEncryption == null) {
                String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // The password is the package name followed by the device's ANDROID_ID, and the
                // salt is the package name, so the derived key changes with the device id.
                sEncryption = Encryption.getDefault(context.getPackageName() + device, context.getPackageName(), new byte[16]);
            }
        }
    }

    private String get(String key) {
        String value = mStore.getString(key, null);
        // A stored value that fails to decrypt reads as null, so the typed getters return their
        // default for it.
        return value == null ? null : sEncryption.decryptOrNull(value);
    }

    @Override public String getString(String key, String defValue) { String v = get(key); return v != null ? v : defValue; }
    /**
     * The numeric getters parse the decrypted text written by the matching put method; for
     * example, putInt(5) stores encrypted "5", and getInt parses it back to 5.
     */
    @Override public int getInt(String key, int defValue) { String v = get(key); return v != null ? Integer.parseInt(v) : defValue; }
    @Override public long getLong(String key, long defValue) { String v = get(key); return v != null ? Long.parseLong(v) : defValue; }
    @Override public float getFloat(String key, float defValue) { String v = get(key); return v != null ? Float.parseFloat(v) : defValue; }
    /**
     * Any text other than "true" (in any case) parses as false.
     */
    @Override public boolean getBoolean(String key, boolean defValue) { String v = get(key); return v != null ? Boolean.parseBoolean(v) : defValue; }
    /**
     * Checks the key in the underlying store, so it returns true even for a value that would not
     * decrypt.
     */
    @Override public boolean contains(String key) { return mStore.contains(key); }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        String v = get(key);
        if (v == null) return defValues;
        try {
            // The text is the JSON array written by putStringSet; text that does not parse as an
            // array returns defValues.
            JSONArray array = new JSONArray(v);
            Set<String> set = new HashSet<>();
            for (int i = 0; i < array.length(); i++) set.add(array.getString(i));
            return set;
        } catch (JSONException e) {
            return defValues;
        }
    }

    /** Every value as text. */
    @Override
    public Map<String, ?> getAll() {
        Map<String, String> all = new HashMap<>();
        // Each value is decrypted separately. The map holds strings whatever type was put, and
        // null for any value that fails to decrypt.
        for (String key : mStore.getAll().keySet()) all.put(key, get(key));
        return all;
    }

    /**
     * Each call wraps a fresh editor of the underlying store; its changes are stored only after
     * commit() or apply().
     */
    @Override public Editor edit() { return new SecureEditor(mStore.edit()); }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { mStore.registerOnSharedPreferenceChangeListener(l); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { mStore.unregisterOnSharedPreferenceChangeListener(l); }

    private static class SecureEditor implements Editor {

        private final Editor mEditor;

        SecureEditor(Editor editor) { mEditor = editor; }

        /** A null value removes the key, as SharedPreferences does. */
        @Override
        public Editor putString(String key, String value) {
            if (value == null) mEditor.remove(key);
            else mEditor.putString(key, sEncryption.encryptOrNull(value));
            return this;
        }

        /**
         * A set becomes JSON array text, so a set of a and b is stored as encrypted text such as
         * ["a","b"], in the set's iteration order.
         */
        @Override public Editor putStringSet(String key, Set<String> values) { return putString(key, values == null ? null : new JSONArray(values).toString()); }
        /**
         * Every typed put goes through putString, so each stored value is encrypted text.
         */
        @Override public Editor putInt(String key, int value) { return putString(key, String.valueOf(value)); }
        @Override public Editor putLong(String key, long value) { return putString(key, String.valueOf(value)); }
        @Override public Editor putFloat(String key, float value) { return putString(key, String.valueOf(value)); }
        @Override public Editor putBoolean(String key, boolean value) { return putString(key, String.valueOf(value)); }
        /**
         * remove and clear work on keys, which are stored in clear, so they pass straight through.
         */
        @Override public Editor remove(String key) { mEditor.remove(key); return this; }
        @Override public Editor clear() { mEditor.clear(); return this; }
        @Override public boolean commit() { return mEditor.commit(); }
        @Override public void apply() { mEditor.apply(); }
    }
}
