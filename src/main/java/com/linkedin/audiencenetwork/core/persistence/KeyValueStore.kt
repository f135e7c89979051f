package com.linkedin.audiencenetwork.core.persistence

import com.linkedin.audiencenetwork.core.data.DataModel
import java.io.InputStream
import kotlin.reflect.KClass
import org.json.JSONObject

/**
 * An interface for a generic key-value store.
 *
 * Classes implementing this interface can store primitives and [DataModel] instances in the store.
 * Any data that's saved can optionally be encrypted.
 */
public interface KeyValueStore {
    /**
     * Returns `true` if a value associated with [key] exists in the store, and `false` otherwise.
     *
     * @param key The key to query the store with.
     */
    public suspend fun contains(key: String): Boolean

    /**
     * Clears the store of any data.
     *
     * @return `true` if the data was successfully cleared, and `false` otherwise.
     */
    public suspend fun clear(): Boolean

    /**
     * Saves [value] into the store with [key] as the associated key.
     *
     * @return `true` if the data was successfully saved, and `false` otherwise
     * @param key The key associated with the data. This key can be used to query the store.
     * @param value The value to save into the store.
     * @param encrypt Optional flag to indicate whether [value] has to be encrypted. Defaults to
     *   `false`.
     */
    public suspend fun put(key: String, value: Boolean, encrypt: Boolean = false): Boolean

    /**
     * Saves [value] into the store with [key] as the associated key.
     *
     * @return `true` if the data was successfully saved, and `false` otherwise
     * @param key The key associated with the data. This key can be used to query the store.
     * @param value The value to save into the store.
     * @param encrypt Optional flag to indicate whether [value] has to be encrypted. Defaults to
     *   `false`.
     */
    public suspend fun put(key: String, value: Int, encrypt: Boolean = false): Boolean

    /**
     * Saves [value] into the store with [key] as the associated key.
     *
     * @return `true` if the data was successfully saved, and `false` otherwise
     * @param key The key associated with the data. This key can be used to query the store.
     * @param value The value to save into the store.
     * @param encrypt Optional flag to indicate whether [value] has to be encrypted. Defaults to
     *   `false`.
     */
    public suspend fun put(key: String, value: Float, encrypt: Boolean = false): Boolean

    /**
     * Saves [value] into the store with [key] as the associated key.
     *
     * @return `true` if the data was successfully saved, and `false` otherwise
     * @param key The key associated with the data. This key can be used to query the store.
     * @param value The value to save into the store.
     * @param encrypt Optional flag to indicate whether [value] has to be encrypted. Defaults to
     *   `false`.
     */
    public suspend fun put(key: String, value: Long, encrypt: Boolean = false): Boolean

    /**
     * Saves [value] into the store with [key] as the associated key.
     *
     * @return `true` if the data was successfully saved, and `false` otherwise
     * @param key The key associated with the data. This key can be used to query the store.
     * @param value The value to save into the store.
     * @param encrypt Optional flag to indicate whether [value] has to be encrypted. Defaults to
     *   `false`.
     */
    public suspend fun put(key: String, value: String, encrypt: Boolean = false): Boolean

    /**
     * Saves [data] into the store with [key] as the associated key.
     *
     * @return `true` if the data was successfully saved, and `false` otherwise
     * @param key The key associated with the data. This key can be used to query the store.
     * @param data The value to save into the store.
     * @param encrypt Optional flag to indicate whether [data] has to be encrypted. Defaults to
     *   `false`.
     */
    public suspend fun put(key: String, data: JSONObject, encrypt: Boolean = false): Boolean

    /**
     * Saves [stream] into the store with [key] as the associated key.
     *
     * @return `true` if the data was successfully saved, and `false` otherwise
     * @param key The key associated with the data. This key can be used to query the store.
     * @param stream The value to save into the store.
     * @param encrypt Optional flag to indicate whether [stream] has to be encrypted. Defaults to
     *   `false`.
     */
    public suspend fun put(key: String, stream: InputStream, encrypt: Boolean = false): Boolean

    /**
     * Saves [data] into the store with [key] as the associated key.
     *
     * @return `true` if the data was successfully saved, and `false` otherwise
     * @param key The key associated with the data. This key can be used to query the store.
     * @param data The value to save into the store.
     * @param encrypt Optional flag to indicate whether [data] has to be encrypted. Defaults to
     *   `false`.
     */
    public suspend fun put(key: String, data: ByteArray, encrypt: Boolean = false): Boolean

    /**
     * Saves [model] into the store with [key] as the associated key.
     *
     * @return `true` if the data was successfully saved, and `false` otherwise
     * @param key The key associated with the data. This key can be used to query the store.
     * @param model The value to save into the store.
     * @param encrypt Optional flag to indicate whether [model] has to be encrypted. Defaults to
     *   `false`.
     */
    public suspend fun put(key: String, model: DataModel, encrypt: Boolean = false): Boolean

    /**
     * Saves [value] into the store with [key] as the associated key.
     *
     * @return `true` if the data was successfully saved, and `false` otherwise
     * @param key The key associated with the data. This key can be used to query the store.
     * @param value The value to save into the store.
     * @param elementClass The class type of the elements in the Set.
     * @param encrypt Optional flag to indicate whether [value] has to be encrypted. Defaults to
     *   `false`.
     */
    public suspend fun <T : Any> put(
        key: String,
        value: Set<T>,
        elementClass: KClass<T>,
        encrypt: Boolean = false,
    ): Boolean

    /**
     * Fetches the boolean value associated with [key] in the store.
     *
     * Returns the boolean value if one exists, `null` otherwise.
     *
     * @param key The key used to query the store.
     */
    public suspend fun getBoolean(key: String): Boolean?

    /**
     * Fetches the integer value associated with [key] in the store.
     *
     * Returns the integer value if one exists, `null` otherwise.
     *
     * @param key The key used to query the store.
     */
    public suspend fun getInt(key: String): Int?

    /**
     * Fetches the float value associated with [key] in the store.
     *
     * Returns the float value if one exists, `null` otherwise.
     *
     * @param key The key used to query the store.
     */
    public suspend fun getFloat(key: String): Float?

    /**
     * Fetches the long value associated with [key] in the store.
     *
     * Returns the long value if one exists, `null` otherwise.
     *
     * @param key The key used to query the store.
     */
    public suspend fun getLong(key: String): Long?

    /**
     * Fetches the string value associated with [key] in the store.
     *
     * Returns the string value if one exists, `null` otherwise.
     *
     * @param key The key used to query the store.
     */
    public suspend fun getString(key: String): String?

    /**
     * Fetches the data object associated with [key] in the store.
     *
     * Returns a `JSONObject` if one can be created with the saved data, `null` otherwise.
     *
     * @param key The key used to query the store.
     */
    public suspend fun getJSONObject(key: String): JSONObject?

    /**
     * Fetches the input stream associated with [key] in the store.
     *
     * Returns the input stream if one exists, `null` otherwise.
     *
     * @param key The key used to query the store.
     */
    public suspend fun getInputStream(key: String): InputStream?

    /**
     * Fetches the byte array associated with [key] in the store.
     *
     * Returns the byte array if one exists, `null` otherwise.
     *
     * @param key The key used to query the store.
     */
    public suspend fun getByteArray(key: String): ByteArray?

    /**
     * Fetches the [DataModel] associated with [key] in the store.
     *
     * Returns a [DataModel] if one can be created with the saved object, `null` otherwise.
     *
     * @param key The key used to query the store.
     */
    public suspend fun <T : DataModel> getDataModel(key: String, modelClass: KClass<T>): T?

    /**
     * Fetches the stored Set<T> associated with [key] in the store. It deserializes the data into a
     * Set of the specified type.
     *
     * @param key The key associated with the data in the store.
     * @param elementClass The class type of the elements in the expected Set.
     * @return The stored Set<T> if it exists and can be successfully deserialized into a Set of
     *   type T, `null` otherwise.
     */
    public suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>?

    /**
     * Removes any value(s) in the store associated with [key].
     *
     * @param key The key used to query the store.
     * @return `true` if the data was removed, and `false` otherwise.
     */
    public suspend fun remove(key: String): Boolean
}
