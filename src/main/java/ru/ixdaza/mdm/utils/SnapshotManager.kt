/*
 * Declares two file-private constants: a log tag and a 10,000 ms interval.
 */
package ru.ixdaza.mdm.utils

private const val TAG = "SnapshotManager"
private const val INTERVAL_MS = 10_000L
