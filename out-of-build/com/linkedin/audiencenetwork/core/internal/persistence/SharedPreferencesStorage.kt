/*
 * Stores typed values per module in one of two SharedPreferences files, a plain one and one
 * encrypted with an Android Keystore master key, and the encrypted flag on each call picks the
 * file. Both files are opened lazily on first use, and the encrypted one is rebuilt from scratch
 * once if its key or file fails to open. Each public operation runs on the injected IO coroutine
 * context. Most values are written as strings (Base64 for binary data, Gson JSON for data models
 * and collections) and parsed back by the matching getter, so a value must be read with the same
 * type and flag it was written with.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.security.KeyStore
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Key-value storage backed by shared preferences, with a non-encrypted and an encrypted variant.
 *
 * @param moduleName name of module currently using shared preferences
 */
class SharedPreferencesStorage constructor(
    private val appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val gson: Gson,
) {
    /**
     * The module name is part of the file name, so each module gets its own pair of files, and two
     * instances built with the same module name share storage.
     */
    private val linkedinAudienceNetworkKeyValueStoreSharedPreferences =
        "linkedinAudienceNetworkKeyValueStoreSharedPreferencesFor$moduleName"
    private val linkedinAudienceNetworkEncryptedKeyValueStoreSharedPreferences =
        "linkedinAudienceNetworkEncryptedKeyValueStoreSharedPreferencesFor$moduleName"

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls from the IO context open
     * the file only once.
     */
    private val nonEncryptedSharedPreferences: SharedPreferences by lazy { getMySharedPreferences() }
    /**
     * A null result is cached for the life of the instance, so every later encrypted operation
     * returns null or false. If the initializer throws instead, lazy caches nothing and retries on
     * the next access.
     */
    private val encryptedSharedPreferences: SharedPreferences? by lazy { getMyEncryptedSharedPreferences() }

    private fun getMySharedPreferences(): SharedPreferences =
        appContext.getSharedPreferences(linkedinAudienceNetworkKeyValueStoreSharedPreferences, Context.MODE_PRIVATE)

    /**
     * Only GeneralSecurityException and IOException trigger recovery. Any other exception is
     * reported and turns the encrypted store off.
     */
    private fun getMyEncryptedSharedPreferences(): SharedPreferences? = try {
        createEncryptedSharedPreferences()
    } catch (exception: Exception) {
        // Key or storage corruption: drop the master key and the stored file, then start over
        if (exception is GeneralSecurityException || exception is IOException) {
            // The key is dropped before the file because data already stored under the old key
            // cannot be read with the fresh key that the next build creates. All previously stored
            // encrypted values are lost.
            deleteMasterKeyEntry()
            deleteExistingPreferences()
            // This second attempt is not caught, so a failure here propagates out of the lazy
            // initializer to the calling operation.
            createEncryptedSharedPreferences()
        } else {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                module = "SharedPreferencesStorage",
                throwable = exception,
            )
            null
        }
    }

    private fun deleteExistingPreferences() {
        appContext.deleteSharedPreferences(
            linkedinAudienceNetworkEncryptedKeyValueStoreSharedPreferences,
        )
    }

    private fun deleteMasterKeyEntry() {
        // An AndroidKeyStore instance must be loaded before entries can be deleted. Passing null
        // loads it without a password.
        KeyStore.getInstance("AndroidKeyStore").run {
            load(null)
            deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
        }
    }

    /**
     * Building with the default alias reuses an existing key or creates one. That alias is shared
     * with any other user of the default alias in the same app. Deterministic AES256_SIV for
     * preference keys is what lets a key be looked up by its name.
     */
    private fun createEncryptedSharedPreferences(): SharedPreferences {
        val masterKey = MasterKey.Builder(appContext, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            appContext,
            linkedinAudienceNetworkEncryptedKeyValueStoreSharedPreferences,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    // region Core Operations
    suspend fun <T : Any> get(key: String, valueType: KClass<T>, encrypted: Boolean): T? = withContext(ioCoroutineContext) {
        // An unavailable encrypted store reads the same as a missing key.
        val sharedPreferences = getPreferences(encrypted) ?: return@withContext null

        @Suppress("UNCHECKED_CAST")
        return@withContext when (valueType) {
            // All primitives are stored as strings and parsed back on read
            String::class -> sharedPreferences.getString(key, null)
            // put writes "true" or "false". Lowercasing also accepts "TRUE", while any other text,
            // such as "yes", gives null.
            Boolean::class -> sharedPreferences.getString(key, null)?.lowercase()?.toBooleanStrictOrNull()
            // A stored value in another format yields null rather than an exception. For example,
            // "3.5" read as Int gives null, while the same value read as Float gives 3.5.
            Int::class -> sharedPreferences.getString(key, null)?.toIntOrNull()
            Long::class -> sharedPreferences.getString(key, null)?.toLongOrNull()
            Float::class -> sharedPreferences.getString(key, null)?.toFloatOrNull()
            // JSONObject values need to be stored as string and parsed before returning.
            JSONObject::class -> try {
                // Malformed JSON is logged and read as null. The log message reads the raw string
                // again to show it.
                sharedPreferences.getString(key, null)?.let { JSONObject(it) }
            } catch (e: JSONException) {
                logger.warn(
                    module = "SharedPreferencesStorage",
                    message = { "Error parsing JSONObject: ${sharedPreferences.getString(key, null)}" },
                    throwable = e,
                )
                null
            }
            // Base64.DEFAULT matches the flag put uses when encoding, so the bytes round-trip.
            ByteArray::class -> sharedPreferences.getString(key, null)?.let { Base64.decode(it, Base64.DEFAULT) }
            InputStream::class -> sharedPreferences.getString(key, null)?.let {
                ByteArrayInputStream(Base64.decode(it, Base64.DEFAULT))
            }
            else -> {
                logger.warn(
                    module = "SharedPreferencesStorage",
                    message = { "Unsupported type $valueType for key $key" },
                )
                null
            }
        } as T?
    }

    suspend fun <T : DataModel> getDataModel(
        key: String,
        valueType: KClass<T>,
        encrypted: Boolean
    ): T? = withContext(ioCoroutineContext) {
        val sharedPreferences = getPreferences(encrypted) ?: return@withContext null

        return@withContext sharedPreferences.getString(key, null)?.let {
            // This is the reverse of put's gson.toJson for DataModel values. The class passed in
            // must match the JSON that was written.
            gson.fromJson(it, valueType.java)
        }
    }

    suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>, encrypted: Boolean): Set<T>? =
        withContext(ioCoroutineContext) {
            // The returns inside run leave withContext directly, so the trailing null is reached
            // only when the preferences are unavailable.
            getPreferences(encrypted)?.run {
                return@withContext when (elementClass) {
                    String::class -> {
                        @Suppress("UNCHECKED_CAST")
                        getStringSet(key, null) as? Set<T>
                    }
                    else -> {
                        logger.warn(
                            module = "SharedPreferencesStorage",
                            message = { "Only String sets are supported, cannot read key $key" },
                        )
                        null
                    }
                }
            }
            null
        }

    /**
     * Returns the synchronous commit result, or false for an unsupported type or an unavailable
     * store. A blocking commit is acceptable here because it runs on the IO context.
     */
    suspend fun <T : Any> put(key: String, value: T, encrypt: Boolean): Boolean =
        withContext(ioCoroutineContext) {
            getPreferences(encrypt)?.run {
                // The branches are checked in order. Every listed type except DataModel and
                // Collection is stored as its string form, so get must be called with the same
                // KClass.
                val result = when (value) {
                    is String -> edit().putString(key, value)
                    is Boolean -> edit().putString(key, value.toString())
                    is Int -> edit().putString(key, value.toString())
                    is Long -> edit().putString(key, value.toString())
                    is Float -> edit().putString(key, value.toString())
                    is JSONObject -> edit().putString(key, value.toString())
                    is ByteArray -> {
                        edit().putString(key, Base64.encodeToString(value, Base64.DEFAULT))
                    }
                    is InputStream -> {
                        // This reads the stream to its end and closes it; the caller's stream
                        // can't be reused afterwards. Its bytes are kept as Base64, as for ByteArray.
                        edit().putString(key, Base64.encodeToString(value.use { it.readBytes() }, Base64.DEFAULT))
                    }
                    is DataModel -> edit().putString(key, gson.toJson(value))
                    is Collection<*> -> edit().putString(key, gson.toJson(value))
                    else -> {
                        logger.debug(
                            module = "SharedPreferencesStorage",
                            message = { "Unsupported value type ${value::class} for key $key" },
                        )
                        // Unsupported values leave storage untouched.
                        return@withContext false
                    }
                }
                return@withContext result.commit()
            }
            false
        }

    suspend fun <T : Any> putSet(key: String, value: Set<T>, elementClass: KClass<T>, encrypt: Boolean): Boolean =
        withContext(ioCoroutineContext) {
            getPreferences(encrypt)?.run {
                return@withContext when (elementClass) {
                    String::class -> {
                        // Elements are stringified and deduplicated before writing.
                        edit().putStringSet(key, value.map { it.toString() }.toSet()).commit()
                    }
                    else -> {
                        logger.debug(
                            module = "SharedPreferencesStorage",
                            message = { "Unsupported set: $value" },
                        )
                        false
                    }
                }
            }
            false
        }

    suspend fun contains(key: String, encrypted: Boolean): Boolean = withContext(ioCoroutineContext) {
        // When the encrypted store is unavailable, the key counts as absent.
        if (encrypted) encryptedSharedPreferences?.contains(key) == true
        else nonEncryptedSharedPreferences.contains(key)
    }

    suspend fun remove(key: String, encrypted: Boolean): Boolean = withContext(ioCoroutineContext) {
        getPreferences(encrypted)?.run {
            // A missing key counts as success, so remove is idempotent. It returns false only when
            // the store is unavailable or the commit fails.
            return@withContext if (contains(key)) {
                edit().remove(key).commit()
            } else {
                true
            }
        }
        return@withContext false
    }

    suspend fun clearAll(): Boolean = withContext(ioCoroutineContext) {
        // The && short-circuits, so if clearing the plain file fails, the encrypted file is left
        // untouched. An unavailable encrypted store makes the result false even after the plain
        // file was cleared.
        nonEncryptedSharedPreferences.edit().clear().commit() &&
            encryptedSharedPreferences?.edit()?.clear()?.commit() == true
    }
    // endregion

    private fun getPreferences(encrypt: Boolean) = if (encrypt) encryptedSharedPreferences else nonEncryptedSharedPreferences
}
