package app.alsalix.core.capacitor

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Log
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The key of Pulse's database, and the key file that keeps it.
 *
 * The key is 32 random bytes. It is kept in account.key next to the
 * database, sealed with AES-GCM by a key that lives in the Android Keystore,
 * so the file on disk is not useful on its own.
 */
internal object DatabaseKey {
    private const val TAG = "PulseDatabaseKey"

    /**
     * The format of the key file:
     *   - 1 byte of the layout's version;
     *   - the IV of the AES-GCM seal (12 bytes);
     *   - the sealed key (ciphertext and tag).
     */
    private const val VERSION: Byte = 1
    private const val KEY_BYTES = 32
    private const val IV_BYTES = 12
    private const val ALIAS = "pulse.database.key"

    /** Where the sealed key lies, next to the database itself. */
    fun file(context: Context): File {
        val db = PulseCoreHolder.databaseFile(context)
        return File(db.parentFile, "account.key")
    }

    /**
     * The database key of this device, generating it on the first launch.
     *
     * The file is written to a ".new" file and then renamed, so that a kill
     * in the middle doesn't leave a damaged key file. If the file could not
     * be deciphered (the keystore lost its key) the error says so clearly.
     */
    fun get(context: Context): ByteArray {
        val target = file(context)
        // An existing file is always unsealed and never replaced. If unsealing fails, the error
        // propagates rather than a new key being made, because a new key could not open the
        // existing database.
        if (target.exists()) return unseal(target.readBytes())

        val key = ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher =
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, sealingKey())
            }
        val sealed =
            byteArrayOf(VERSION) + cipher.iv + cipher.doFinal(key)

        val next = File(target.parentFile, "${target.name}.new")
        next.writeBytes(sealed)
        // The key is returned only once the file holds it. If the rename fails, this throws
        // instead of handing out a key that was never stored.
        check(next.renameTo(target)) { "could not store the database key" }
        return key
    }

    private fun unseal(sealed: ByteArray): ByteArray {
        // At least one byte must follow the version byte and the 12-byte IV. A file written in
        // another layout version is rejected.
        require(sealed.size > 1 + IV_BYTES && sealed[0] == VERSION) {
            "[DB_KEY] the database key file is damaged"
        }
        val keystore =
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val sealingKey =
            (keystore.getKey(ALIAS, null) as? SecretKey)
                ?: error("[DB_KEY] the keystore no longer has the key that seals the database key")

        val cipher =
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(
                    Cipher.DECRYPT_MODE,
                    sealingKey,
                    GCMParameterSpec(128, sealed, 1, IV_BYTES),
                )
            }
        // The ciphertext and tag start at offset 13. A wrong key or altered bytes make doFinal
        // throw instead of returning a key.
        return cipher.doFinal(sealed, 1 + IV_BYTES, sealed.size - 1 - IV_BYTES)
    }

    private fun sealingKey(): SecretKey {
        val keystore =
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keystore.getKey(ALIAS, null) as? SecretKey)?.let { return it }

        // A StrongBox-backed key is preferred; without StrongBox the
        // keystore's TEE keeps the key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return generateSealingKey(strongBox = true)
            } catch (e: StrongBoxUnavailableException) {
                // StrongBox is missing, so the code falls through and generates the key in the
                // TEE.
                Log.i(TAG, "no StrongBox on this phone; the keystore's TEE keeps the key")
            }
        }
        return generateSealingKey(strongBox = false)
    }

    private fun generateSealingKey(strongBox: Boolean): SecretKey {
        val spec =
            KeyGenParameterSpec
                .Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .apply {
                    // setIsStrongBoxBacked needs API 28, so the version is checked here even when
                    // the caller asks for StrongBox.
                    if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        setIsStrongBoxBacked(true)
                    }
                }.build()
        val generator =
            KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore",
            )
        generator.init(spec)
        return generator.generateKey()
    }
}
