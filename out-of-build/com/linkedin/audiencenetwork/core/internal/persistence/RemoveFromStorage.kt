/*
 * Routes a key removal to shared-preferences or file storage according to the storage type,
 * passing an encrypted flag, and returns that backend's Boolean result.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

/** Removes value(s) in [key] associated with the given [type]. */
internal suspend fun KeyValueStoreImpl.removeFromStorage(
    type: DataStorageType,
    key: String,
): Boolean {
    // This `when` is used as a value, so it must cover every enum constant, and a new
    // DataStorageType won't compile until it gets a branch here.
    return when (type) {
        DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.remove(key, encrypted = false)
        DataStorageType.ENCRYPTED_SHARED_PREFERENCES -> sharedPreferencesStorage.remove(key, encrypted = true)
        DataStorageType.FILE -> fileStorage.remove(key, encrypted = false)
        DataStorageType.ENCRYPTED_FILE -> fileStorage.remove(key, encrypted = true)
    }
}
