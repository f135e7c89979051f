package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Represents the key value store for data persistence across app sessions. Data is either
 * stored in [android.content.SharedPreferences] or an internal file depending on specific criteria.
 */
internal class KeyValueStoreImpl(
    appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val mutex: Mutex,
    gson: Gson
) : KeyValueStore {
    internal val fileStorage = FileStorage(appContext, moduleName, logger, ioCoroutineContext, liUncaughtExceptionHandler)
    internal val sharedPreferencesStorage =
        SharedPreferencesStorage(appContext, moduleName, logger, ioCoroutineContext, liUncaughtExceptionHandler, gson)
    private val directorySharedPreferences = DirectorySharedPreferences(appContext, ioCoroutineContext)

    /**
     * Construction does not wait for this launch, so file storage may not be initialized yet when
     * the first get or put runs. The mutex comes from outside, so any other holder of the same
     * Mutex waits for this initialization.
     */
    init {
        CoroutineScope(ioCoroutineContext).launch {
            mutex.withLock {
                initializeStores()
            }
        }
    }

    override suspend fun getString(key: String): String? =
        withContext(ioCoroutineContext) {
            // The directory decides where to look. A key never written, or removed, yields null
            // through the else branch.
            return@withContext when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> {
                    // Only the JSONObject, ByteArray and InputStream overloads of put ever write
                    // to a file. Strings therefore have no file branch, and a file entry under
                    // this key reads as null.
                    getFromSharedPreferencesStorage(key, String::class, encrypted = false)
                }

                DataStorageType.ENCRYPTED_SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, String::class, encrypted = true)
                }

                else -> null
            }
        }

    override suspend fun getBoolean(key: String): Boolean? =
        withContext(ioCoroutineContext) {
            return@withContext when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, Boolean::class, encrypted = false)
                }

                DataStorageType.ENCRYPTED_SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, Boolean::class, encrypted = true)
                }

                else -> null
            }
        }

    override suspend fun getInt(key: String): Int? =
        withContext(ioCoroutineContext) {
            return@withContext when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, Int::class, encrypted = false)
                }

                DataStorageType.ENCRYPTED_SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, Int::class, encrypted = true)
                }

                else -> null
            }
        }

    override suspend fun getLong(key: String): Long? =
        withContext(ioCoroutineContext) {
            return@withContext when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, Long::class, encrypted = false)
                }

                DataStorageType.ENCRYPTED_SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, Long::class, encrypted = true)
                }

                else -> null
            }
        }

    override suspend fun getFloat(key: String): Float? =
        withContext(ioCoroutineContext) {
            return@withContext when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, Float::class, encrypted = false)
                }

                DataStorageType.ENCRYPTED_SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, Float::class, encrypted = true)
                }

                else -> null
            }
        }

    /**
     * Sets are only written through putSet, so only shared preferences can hold them.
     */
    override suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>? =
        withContext(ioCoroutineContext) {
            return@withContext when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getSetFromSharedPreferencesStorage(key, elementClass, encrypted = false)
                }

                DataStorageType.ENCRYPTED_SHARED_PREFERENCES -> {
                    getSetFromSharedPreferencesStorage(key, elementClass, encrypted = true)
                }

                else -> null
            }
        }

    override suspend fun getJSONObject(key: String): JSONObject? =
        withContext(ioCoroutineContext) {
            // Large JSON may have been routed to a file by put, so both file types are checked
            // here as well.
            when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, JSONObject::class, encrypted = false)
                }

                DataStorageType.ENCRYPTED_SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, JSONObject::class, encrypted = true)
                }

                DataStorageType.FILE -> {
                    fileStorage.get(key, JSONObject::class, encrypted = false)
                }

                DataStorageType.ENCRYPTED_FILE -> {
                    fileStorage.get(key, JSONObject::class, encrypted = true)
                }

                else -> null
            }
        }

    override suspend fun getByteArray(key: String): ByteArray? =
        withContext(ioCoroutineContext) {
            // Byte arrays of 2 MiB or more are routed to files by put, so all four storage types
            // are possible.
            when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, ByteArray::class, encrypted = false)
                }

                DataStorageType.ENCRYPTED_SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, ByteArray::class, encrypted = true)
                }

                DataStorageType.FILE -> {
                    fileStorage.get(key, ByteArray::class, encrypted = false)
                }

                DataStorageType.ENCRYPTED_FILE -> {
                    fileStorage.get(key, ByteArray::class, encrypted = true)
                }

                else -> null
            }
        }

    override suspend fun getInputStream(key: String): InputStream? =
        withContext(ioCoroutineContext) {
            // A stream that was put is stored as its bytes, so it can come back from either
            // storage.
            when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, InputStream::class, encrypted = false)
                }

                DataStorageType.ENCRYPTED_SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, InputStream::class, encrypted = true)
                }

                DataStorageType.FILE -> {
                    fileStorage.get(key, InputStream::class, encrypted = false)
                }

                DataStorageType.ENCRYPTED_FILE -> {
                    fileStorage.get(key, InputStream::class, encrypted = true)
                }

                else -> null
            }
        }

    override suspend fun <T : DataModel> getDataModel(key: String, modelClass: KClass<T>): T? =
        withContext(ioCoroutineContext) {
            // Models are only written to shared preferences, so file entries read as null.
            return@withContext when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> {
                    sharedPreferencesStorage.getDataModel(key, modelClass, encrypted = false)
                }

                DataStorageType.ENCRYPTED_SHARED_PREFERENCES -> {
                    sharedPreferencesStorage.getDataModel(key, modelClass, encrypted = true)
                }

                else -> null
            }
        }

    /**
     * Strings always go to shared preferences, whatever their length.
     */
    override suspend fun put(key: String, value: String, encrypt: Boolean): Boolean =
        withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value, encrypt)
        }

    override suspend fun put(key: String, value: Boolean, encrypt: Boolean): Boolean =
        withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value, encrypt)
        }

    override suspend fun put(key: String, value: Int, encrypt: Boolean): Boolean =
        withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value, encrypt)
        }

    override suspend fun put(key: String, value: Long, encrypt: Boolean): Boolean =
        withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value, encrypt)
        }

    override suspend fun put(key: String, value: Float, encrypt: Boolean): Boolean =
        withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value, encrypt)
        }

    override suspend fun <T : Any> put(key: String, value: Set<T>, elementClass: KClass<T>, encrypt: Boolean): Boolean =
        withContext(ioCoroutineContext) {
            putSetInSharedPreferencesStorage(key, value, elementClass, encrypt)
        }

    override suspend fun put(key: String, data: JSONObject, encrypt: Boolean): Boolean =
        withContext(ioCoroutineContext) {
            // The choice is made again on every put, so the same key can move between file and
            // shared preferences as its size changes.
            if (dataIsLarge(data)) {
                putInFile(key, data, encrypt)
            } else {
                putInSharedPreferencesStorage(key, data, encrypt)
            }
        }

    override suspend fun put(key: String, data: ByteArray, encrypt: Boolean): Boolean =
        withContext(ioCoroutineContext) {
            if (dataIsLarge(data)) {
                putInFile(key, data, encrypt)
            } else {
                putInSharedPreferencesStorage(key, data, encrypt)
            }
        }

    /**
     * The caller's stream is closed by the time this returns.
     */
    override suspend fun put(key: String, stream: InputStream, encrypt: Boolean): Boolean =
        withContext(ioCoroutineContext) {
            // The stream can only be read once, so its content is buffered for both the size check and the store
            val bytes = stream.use { it.readBytes() }
            if (dataIsLarge(bytes)) {
                // Fresh streams over the buffered bytes replace the caller's stream, which has
                // already been read to its end.
                putInFile(key, bytes.inputStream(), encrypt)
            } else {
                putInSharedPreferencesStorage(key, bytes.inputStream(), encrypt)
            }
        }

    override suspend fun put(key: String, model: DataModel, encrypt: Boolean): Boolean =
        withContext(ioCoroutineContext) {
            // Models always go to shared preferences, however large they are.
            putInSharedPreferencesStorage(key, model, encrypt)
        }

    override suspend fun contains(key: String): Boolean =
        withContext(ioCoroutineContext) {
            return@withContext when (getStorageInformation(key)) {
                // The encryption flag recorded in the directory is passed on, so a lookup is made
                // in the matching preferences file.
                DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.contains(key, false)
                DataStorageType.ENCRYPTED_SHARED_PREFERENCES -> sharedPreferencesStorage.contains(key, true)
                // File presence is checked by key alone, with no encryption flag.
                DataStorageType.FILE, DataStorageType.ENCRYPTED_FILE -> fileStorage.contains(key)
                else -> false
            }
        }

    override suspend fun remove(key: String): Boolean =
        withContext(ioCoroutineContext) {
            // A key with no directory entry reports false, and nothing in either storage is
            // touched.
            val storagePathResult = getStorageInformation(key) ?: return@withContext false
            if (!directorySharedPreferences.containsInDirectory(key)) return@withContext false
            // The directory entry is dropped before the data. If removing the data then fails, the
            // key is already unreachable through the getters.
            if (directorySharedPreferences.removeFromDirectory(key)) {
                // This calls the two-argument overload below, which removes only the stored data,
                // not this method again.
                remove(key, storagePathResult)
            } else {
                false
            }
        }

    override suspend fun clear(): Boolean =
        withContext(ioCoroutineContext) {
            // Shared preferences are cleared first. If that fails, files are left untouched and
            // false is returned.
            if (!sharedPreferencesStorage.clearAll()) return@withContext false
            // Overall success requires both clears to succeed.
            return@withContext fileStorage.clearAll()
        }

    /**
     * Initializes the file storage for this instance of the [KeyValueStore]
     */
    private suspend fun initializeStores(): Boolean =
        withContext(ioCoroutineContext) {
            // Returns whether the file storage initialized. The caller in init does not inspect
            // this result.
            return@withContext fileStorage.initializeAll()
        }

    /**
     * Gets the storage location for the data based on key. Returns null if the there
     * is no current data stored for the given key.
     */
    private suspend fun getStorageInformation(key: String): DataStorageType? =
        withContext(ioCoroutineContext) {
            // The directory is the only record of where a key lives. Stored data without a
            // directory entry cannot be read through this class.
            directorySharedPreferences.getFromDirectory(key)
        }

    /**
     * Given a key, data, and sensitive flag, store the data in a file. If there is already
     * a value for the given key, then it is removed first.
     *
     * @param key a unique key for lookup purposes
     * @param data any of the input data type
     * @param encrypt whether or not data should be stored encrypted or not
     * @return boolean value indicating if the item was stored successfully or not
     */
    private suspend fun <T> putInFile(
        key: String,
        data: T,
        encrypt: Boolean
    ): Boolean =
        withContext(ioCoroutineContext) {
            // Clearing any previous entry first means a key whose JSON or bytes moved between file
            // and shared preferences is not left in both places. A false result here just means
            // there was nothing to remove, so it is ignored.
            remove(key)
            if (!fileStorage.put(key, data, encrypt)) return@withContext false
            // The directory records the encryption flag, so reads later pick the matching decoder
            // without the caller passing it.
            val dataStorageType = if (encrypt) DataStorageType.ENCRYPTED_FILE else DataStorageType.FILE
            storeInDirectory(key, dataStorageType)
        }

    /**
     * Given a key, data, and sensitive flag, store the data in shared preferences. If there
     * is already a value for the given key, then it is removed first.
     *
     * @param key a unique key for lookup purposes
     * @param value the actual data to be stored
     * @param encrypt whether or not data should be stored encrypted or not
     * @return boolean value indicating if the item was stored successfully or not
     */
    private suspend fun <T : Any> putInSharedPreferencesStorage(
        key: String,
        value: T,
        encrypt: Boolean
    ): Boolean =
        withContext(ioCoroutineContext) {
            // An earlier value may sit in a file or under the other encryption flag. Removing it
            // keeps the directory and the data in agreement.
            remove(key)
            if (!sharedPreferencesStorage.put(key, value, encrypt)) return@withContext false
            val dataStorageType =
                if (encrypt) {
                    DataStorageType.ENCRYPTED_SHARED_PREFERENCES
                } else {
                    DataStorageType.SHARED_PREFERENCES
                }
            storeInDirectory(key, dataStorageType)
        }

    /**
     * Given a key, set of values, and sensitive flag, store the data in shared preferences. If there
     * is already a value for the given key, then it is removed first.
     *
     * @param key a unique key for lookup purposes
     * @param value the actual data to be stored of type Set<T>
     * @param encrypt whether or not data should be stored encrypted or not
     * @return boolean value indicating if the item was stored successfully or not
     */
    private suspend fun <T : Any> putSetInSharedPreferencesStorage(
        key: String,
        value: Set<T>,
        elementClass: KClass<T>,
        encrypt: Boolean
    ): Boolean {
        return withContext(ioCoroutineContext) {
            // The old entry is removed first for the same reason as for single values.
            remove(key)
            if (!sharedPreferencesStorage.putSet(key, value, elementClass, encrypt)) {
                return@withContext false
            }
            storeInDirectory(
                key,
                if (encrypt) {
                    DataStorageType.ENCRYPTED_SHARED_PREFERENCES
                } else {
                    DataStorageType.SHARED_PREFERENCES
                }
            )
        }
    }

    /**
     * Given a key and flag, get the corresponding value. If the value was not found, or
     * there was a mismatch in the encryption flag, then retrieving the data from disk
     * will return null, else it will return the data
     *
     * @param key a unique key for lookup purposes
     * @param valueType the required data type of the associated value
     * @param encrypted whether or not the data is encrypted or not
     * @return the value for the given key encrypted according to the flag
     */
    private suspend fun <T : Any> getFromSharedPreferencesStorage(
        key: String,
        valueType: KClass<T>,
        encrypted: Boolean
    ): T? =
        withContext(ioCoroutineContext) {
            sharedPreferencesStorage.get(key, valueType, encrypted)
        }

    /**
     * Given a key and flag, get the corresponding Set of type T. If the value was not found, or
     * there was a mismatch in the encryption flag, then retrieving the data from disk
     * will return null, else it will return the data
     *
     * @param key a unique key for lookup purposes
     * @param elementClass the required data type of the associated value within the set
     * @param encrypted whether or not the data is encrypted or not
     * @return the value for the given key encrypted according to the flag
     */
    private suspend fun <T : Any> getSetFromSharedPreferencesStorage(
        key: String,
        elementClass: KClass<T>,
        encrypted: Boolean
    ): Set<T>? =
        withContext(ioCoroutineContext) {
            sharedPreferencesStorage.getSet(key, elementClass, encrypted)
        }

    /**
     * Given a key and [DataStorageType], stores the storage location in the
     * directory shared preferences. If the store fails, then clean up the stored
     * data based on the given data storage type.
     *
     * @param key a unique key for lookup purposes
     * @param dataStorageType the storage location that the data was stored in
     * @return a boolean indicating the success or failure of the stored data
     */
    private suspend fun storeInDirectory(key: String, dataStorageType: DataStorageType): Boolean =
        withContext(ioCoroutineContext) {
            // If the directory write fails, the value just written is deleted, so no data is left
            // that no getter can find, and the put reports false.
            if (!directorySharedPreferences.storeInDirectory(key, dataStorageType)) {
                remove(key, dataStorageType)
                false
            } else {
                true
            }
        }

    /**
     * Given a key and [DataStorageType], attempt to remove stored data and return a boolean
     * representing true for successfully removing the data, or false otherwise
     *
     * @param key a unique key for lookup purposes
     * @param storage the [DataStorageType] where the data was stored
     * @return a boolean indicating success or failure
     */
    private suspend fun remove(key: String, storage: DataStorageType): Boolean =
        withContext(ioCoroutineContext) {
            // Dispatch is by storage type, through the extension on this store that reaches the
            // matching storage.
            return@withContext this@KeyValueStoreImpl.removeFromStorage(storage, key)
        }

    /**
     * Check whether an object of type T is large enough to be saved to a file vs [android.content.SharedPreferences].
     *
     * @param data The data to persist
     * @return Boolean indicating whether or not data should be stored in a file or in SharedPreferences
     */
    private fun <T> dataIsLarge(data: T): Boolean {
        // The InputStream branch reads and closes the stream it is given. That is why the stream
        // overload of put measures a byte array instead.
        val dataBytes =
            when (data) {
                is JSONObject -> data.toString().toByteArray().size
                is ByteArray -> data.size
                is InputStream -> data.use { it.readBytes().size }
                else -> 1 // Will evaluate to <1mb
            }
        // Integer division sets the threshold at 2 MiB, not 1. For example, 1,500,000 bytes gives
        // 1, so it goes to shared preferences, while 2,097,152 bytes gives 2, so it goes to a
        // file.
        return dataBytes / BytesInMb > 1
    }

    companion object {
        /**
         * This is 1 MiB, 1024 × 1024 bytes.
         */
        private const val BytesInMb = 1048576
    }
}
