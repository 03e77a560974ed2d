package ru.ixdaza.mdm.utils

import android.app.Application
import javax.inject.Inject
import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper
import ru.ixdaza.mdm.data.network.ApiService

/**
 * Shared by every top-level declaration in this file because it is file-private.
 */
private const val TAG = "RemoteControlManager"

/**
 * Holds what a remote-control session needs; nothing drives a session yet.
 */
class RemoteControlManager @Inject constructor(
    private val application: Application,
    private val apiService: ApiService,
    private val sharedPref: ISharedPreferenceHelper,
    private val webRtcController: WebRtcController
)
