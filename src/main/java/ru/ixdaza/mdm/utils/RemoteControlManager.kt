package ru.ixdaza.mdm.utils

/**
 * Shared by every top-level declaration in this file because it is file-private.
 */
private const val TAG = "RemoteControlManager"
