package com.torbera.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * SharedPreferences stored in the file prefName with keys and values encrypted by a key derived
 * from password: a key is stored as its HMAC-SHA256 (so it can be looked up again), a value as
 * AES-GCM with a random IV. Entries of the file that don't decrypt with this password are skipped.
 */
class SecurePreferences(context: Context, password: String, prefName: String) : SharedPreferences {

    private val preferences: SharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
    private val aesKey: SecretKeySpec
    private val macKey: SecretKeySpec

    init {
        // With prefName's bytes as salt and 10000 rounds, this gives 64 bytes, so the same
        // password and file name give the same keys in every instance.
        val keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec(password.toCharArray(), prefName.toByteArray(), 10000, 512)).encoded
        // Bytes 0 to 31 form the AES key and bytes 32 to 63 the HMAC key.
        aesKey = SecretKeySpec(keyBytes, 0, 32, "AES")
        macKey = SecretKeySpec(keyBytes, 32, 32, "HmacSHA256")
    }

    /**
     * HMAC gives the same output for the same input, so a key always maps to the same 44-character
     * name (32 MAC bytes in Base64), and an entry can be found again without its plain key being
     * stored as a name.
     */
    private fun hashKey(key: String): String = Mac.getInstance("HmacSHA256").run {
        init(macKey)
        Base64.encodeToString(doFinal(key.toByteArray()), Base64.NO_WRAP)
    }

    private fun encrypt(value: String): String {
        // Each write gets a fresh IV. The stored bytes are the IV, the ciphertext and a 16-byte
        // tag, so 5 plain bytes take 12 + 5 + 16 = 33.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, GCMParameterSpec(128, iv))
        return Base64.encodeToString(iv + cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
    }

    /**
     * Any failure gives null, which callers treat as no entry; examples are a value stored under
     * another password, or a changed byte that breaks the tag.
     */
    private fun decrypt(value: String?): String? = try {
        val bytes = Base64.decode(value, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(128, bytes, 0, 12))
        String(cipher.doFinal(bytes, 12, bytes.size - 12))
    } catch (e: Exception) {
        null
    }

    private fun read(key: String?): String? =
        preferences.getString(hashKey(key ?: ""), null)?.let { decrypt(it) }

    /**
     * The plain key comes from inside the decrypted text, not from the hashed name. Entries that
     * aren't strings or don't decrypt are skipped, and every value comes back as a string.
     */
    override fun getAll(): MutableMap<String, *> {
        val all = HashMap<String, String>()
        for ((_, value) in preferences.all) {
            val entry = decrypt(value as? String ?: continue) ?: continue
            all[entry.substringBefore('\u0000')] = entry.substringAfter('\u0000')
        }
        return all
    }

    override fun getString(key: String?, defValue: String?): String? =
        read(key)?.substringAfter('\u0000') ?: defValue

    /**
     * An empty stored string means an empty set, because splitting it would give one empty member.
     */
    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? =
        read(key)?.substringAfter('\u0000')?.let { v -> if (v.isEmpty()) mutableSetOf() else v.split('\u0001').toMutableSet() } ?: defValues

    override fun getInt(key: String?, defValue: Int): Int = getString(key, null)?.toIntOrNull() ?: defValue

    override fun getLong(key: String?, defValue: Long): Long = getString(key, null)?.toLongOrNull() ?: defValue

    override fun getFloat(key: String?, defValue: Float): Float = getString(key, null)?.toFloatOrNull() ?: defValue

    override fun getBoolean(key: String?, defValue: Boolean): Boolean = getString(key, null)?.toBooleanStrictOrNull() ?: defValue

    /**
     * Checks only that the hashed name exists, without decrypting, so this can be true where
     * getString gives its default.
     */
    override fun contains(key: String?): Boolean = preferences.contains(hashKey(key ?: ""))

    override fun edit(): SharedPreferences.Editor = Editor(preferences.edit())

    /**
     * Listeners see the wrapped file's hashed names, not the plain keys.
     */
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        preferences.registerOnSharedPreferenceChangeListener(listener)

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        preferences.unregisterOnSharedPreferenceChangeListener(listener)

    /** Each value is stored with its key ("key\u0000value"), so getAll can give the keys back. */
    private inner class Editor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor {
        // A null value removes the entry.
        override fun putString(key: String?, value: String?): SharedPreferences.Editor = apply {
            if (value == null) remove(key) else editor.putString(hashKey(key ?: ""), encrypt("${key ?: ""}\u0000$value"))
        }

        override fun putStringSet(key: String?, values: MutableSet<String>?): SharedPreferences.Editor =
            putString(key, values?.joinToString("\u0001"))

        // Stored with toString and parsed back by the matching getter, so putFloat(1.5f) stores
        // "1.5".
        override fun putInt(key: String?, value: Int) = putString(key, value.toString())

        override fun putLong(key: String?, value: Long) = putString(key, value.toString())

        override fun putFloat(key: String?, value: Float) = putString(key, value.toString())

        override fun putBoolean(key: String?, value: Boolean) = putString(key, value.toString())

        override fun remove(key: String?): SharedPreferences.Editor = apply { editor.remove(hashKey(key ?: "")) }

        override fun clear(): SharedPreferences.Editor = apply { editor.clear() }

        override fun commit(): Boolean = editor.commit()

        override fun apply() = editor.apply()
    }
}
