/*
 * Lists four storage kinds: shared preferences or files, each plain or encrypted.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

internal enum class DataStorageType {
    SHARED_PREFERENCES,
    ENCRYPTED_SHARED_PREFERENCES,
    FILE,
    ENCRYPTED_FILE
}
