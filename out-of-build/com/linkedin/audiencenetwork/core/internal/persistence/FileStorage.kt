package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * This class provides an API to store and retrieve a few limited types of values, optionally encrypted with AES 256.
 */
class FileStorage(
    private val appContext: Context,
    private val moduleName: String,
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    val liUncaughtExceptionHandler: LiUncaughtExceptionHandler
) {
    internal val moduleDirectory: File

    init {
        val filesDir = appContext.filesDir
        // Only the path is fixed here. The directory is created lazily by initializeAll.
        moduleDirectory = File(filesDir, moduleName)
    }

    /**
     * Checks and ensures the directory is created.
     */
    suspend fun initializeAll(): Boolean =
        withContext(ioCoroutineContext) {
            if (!moduleDirectory.exists()) {
                if (!moduleDirectory.mkdirs()) {
                    logger.error(LOGGER_TAG, { "Failed to create module directory" }, null)
                    return@withContext false
                }
            }
            return@withContext true
        }

    /**
     * Writes the value to the file for the key, encrypting it if [encrypt] is true.
     */
    suspend fun <T> put(key: String, value: T, encrypt: Boolean): Boolean =
        withContext(ioCoroutineContext) {
            // This runs on every put, so a directory deleted by clearAll is created again before
            // writing.
            if (!initializeAll()) {
                logger.error(LOGGER_TAG, { "Put not successful as there was a problem in initialization for $key" }, null)
                return@withContext false
            }

            return@withContext putInFile(key, value, encrypt)
        }

    /**
     * Reads the value of the given type from the file for the key, decrypting it if [encrypted] is true.
     */
    suspend fun <T : Any> get(key: String, valueType: KClass<T>, encrypted: Boolean): T? =
        withContext(ioCoroutineContext) {
            var newKey = key
            // These suffixes must stay in step with getFileNameWithExtension, or get opens a
            // different file than put wrote.
            if (valueType == JSONObject::class) {
                newKey += JSON
            } else if (valueType == InputStream::class || valueType == ByteArray::class || valueType == String::class) {
                newKey += TXT
            }

            val file = File(moduleDirectory, newKey)
            val stream = try {
                if (encrypted) {
                    getEncryptedFile(file).openFileInput()
                } else {
                    FileInputStream(file)
                }
            } catch (e: Exception) {
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(LOGGER_TAG, { "Failed to open file input stream for $key" }, e)
                return@withContext null
            }
            try {
                // The file's bytes are read whole, so text and binary data come back as stored.
                val byteData = stream.use { s -> s.readBytes() }
                val stringData = String(byteData, Charsets.UTF_8)
                when {
                    valueType == String::class -> {
                        stringData as T
                    }
                    valueType == JSONObject::class -> {
                        JSONObject(stringData) as T
                    }
                    valueType == ByteArray::class -> {
                        byteData as T
                    }
                    valueType == InputStream::class -> {
                        ByteArrayInputStream(byteData) as T
                    }
                    else -> null
                }
            } catch (e: Exception) {
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(LOGGER_TAG, { "Failed to read from file for $key" }, e)
                return@withContext null
            }
        }

    /**
     * Checks whether a specific file exists.
     */
    suspend fun contains(key: String): Boolean =
        withContext(ioCoroutineContext) {
            // Unlike get, this ignores the value type and matches a file with any extension.
            val file = getFileFromFileName(key)
            if (file != null && file.exists()) {
                return@withContext true
            }
            return@withContext false
        }

    /**
     * Removes a specific file/key. The [encrypted] flag is not used.
     */
    suspend fun remove(fileName: String, @Suppress("UNUSED_PARAMETER") encrypted: Boolean): Boolean =
        withContext(ioCoroutineContext) {
            val file = getFileFromFileName(fileName)
            return@withContext if (file != null) {
                file.delete()
            } else {
                logger.error(LOGGER_TAG, { "File to remove not found for $fileName" }, null)
                // A missing file counts as removed, so removing twice still returns true.
                true
            }
        }

    /**
     * Clears all files within the Module.
     */
    suspend fun clearAll(): Boolean =
        withContext(ioCoroutineContext) {
            // This deletes the module directory itself. The next put recreates it through
            // initializeAll.
            return@withContext moduleDirectory.deleteRecursively()
        }

    /**
     * Puts the data within a file for the specific key (file name),
     * encrypted with AES 256 GCM if [encrypt] is true.
     */
    private suspend fun <T> putInFile(key: String, value: T, encrypt: Boolean): Boolean =
        withContext(ioCoroutineContext) {
            val file = File(moduleDirectory, getFileNameWithExtension(key, value))
            val stream = try {
                if (encrypt) {
                    // EncryptedFile will not open an output over a file that already exists, so the
                    // old file of an encrypted put to an existing key is deleted first.
                    file.delete()
                    getEncryptedFile(file).openFileOutput()
                } else {
                    FileOutputStream(file)
                }
            } catch (e: Exception) {
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(LOGGER_TAG, throwable = e)
                logger.error(LOGGER_TAG, { "Cannot get FileOutputStream for key: $key with file ${getFileNameWithExtension(key, value)}" }, e)
                return@withContext false
            }

            val isEncryptedAndWritten = try {
                stream.use { os ->
                    when (value) {
                        is InputStream -> {
                            // A stream that supports mark/reset is reset before copying.
                            value.use { inputStream ->
                                if (inputStream.markSupported()) inputStream.reset()
                                // An empty stream returns false, even though the file has already
                                // been created.
                                inputStream.copyTo(os) > 0
                            }
                        }
                        else -> {
                            when (value) {
                                is JSONObject -> value.toString().toByteArray()
                                is String -> value.toByteArray()
                                is ByteArray -> value
                                else -> null
                            }?.let { byteArray ->
                                os.write(byteArray)
                                true
                            } ?: false
                        }
                    }
                }
            } catch (e: Exception) {
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(LOGGER_TAG, throwable = e)
                logger.error(LOGGER_TAG, { "Write file failed for key: $key with file ${getFileNameWithExtension(key, value)}" }, e)
                return@withContext false
            }

            return@withContext isEncryptedAndWritten
        }

    private fun <T> getFileNameWithExtension(key: String, data: T): String {
        return when {
            data is JSONObject -> "$key$JSON"
            data is String || data is ByteArray || data is InputStream -> "$key$TXT"
            else -> key
        }
    }

    /**
     * We use key and file names synonymously but files are written with extensions
     */
    private fun getFileFromFileName(fileName: String): File? {
        // A key matches a file whose name, minus everything from its last dot, equals it, so key
        // "a.b" matches "a.b.json", and a name with no dot must equal the key. Only the first
        // match is returned, and the order of listFiles is not fixed.
        val matchingFiles = moduleDirectory.listFiles { _, name ->
            fileName == name.substringBeforeLast('.')
        }
        return if (!matchingFiles.isNullOrEmpty()) matchingFiles[0] else null
    }

    /**
     * Generates an EncryptedFile that is encrypted with AES 256 GCM
     */
    @VisibleForTesting
    @Throws(IOException::class, GeneralSecurityException::class)
    fun getEncryptedFile(file: File): EncryptedFile {
        // Every module uses the default master key alias, so all of them share one key.
        val masterKey = MasterKey.Builder(appContext, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedFile.Builder(appContext, file, masterKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()
    }

    companion object {
        private const val LOGGER_TAG = "FileStorage"
        private const val TXT = ".txt"
        private const val JSON = ".json"
    }
}
