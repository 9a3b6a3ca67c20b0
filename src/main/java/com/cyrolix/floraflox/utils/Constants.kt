/*
 * Declares fixed preference keys, a profile display name, backend endpoint URLs built from one
 * base address, and two enums that classify sandbox containers.
 */
package com.cyrolix.floraflox.utils

object Constants {
    const val AFFILIATION_ID_KEY = "affiliation_id_key"
    const val API_ID = "api_id"
    const val PROFILE_NAME = "Flora Flox Managed Profile"

    private const val BASE_URL = "https://www.backend.example"
    /**
     * Each endpoint is a compile-time string formed by appending a path to BASE_URL. Several paths
     * contain literal spaces that are not percent-encoded here.
     */
    const val URL_ROOT_URL = "$BASE_URL/msn/001/Root URL"
    const val URL_ENTRY_PASSWORD = "$BASE_URL/msn/001/EntryPassword"
    const val URL_NEXT_CONTAINER = "$BASE_URL/msn/001/Next Container"
    const val URL_EXTRA_DATA_2 = "$BASE_URL/msn/001/Extra Data 2"
    const val URL_EXTRA_DATA_3 = "$BASE_URL/msn/001/Extra Data 3"
    const val URL_API_ID = "$BASE_URL/msn/001/App ID"
    const val URL_CYCLE_TIME_IN_SEC = "$BASE_URL/msn/001/Cycle time in sec"

    /**
     * SandboxContainerType holds three values and SandboxContainerStatus holds four.
     */
    enum class SandboxContainerType {
        ADD,
        DELETE,
        SETTINGS
    }

    enum class SandboxContainerStatus {
        ADD,
        ACTUAL,
        FREEZE,
        BACKGROUND
    }
}
