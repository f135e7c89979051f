package com.linkedin.audiencenetwork.core.data

/**
 * A model that a [com.linkedin.audiencenetwork.core.persistence.KeyValueStore] can save and read back.
 */
public interface DataModel
