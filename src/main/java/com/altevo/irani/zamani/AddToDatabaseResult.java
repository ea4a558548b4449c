package com.altevo.irani.zamani;

/**
 * How adding a song to the app's database ended.
 */
enum AddToDatabaseResult {
    ADDED,
    ALREADY_ADDED,
    FAILED
}
