/*
 * Contract for reading the full device snapshot and its changing subset, both as suspend calls.
 */
package ru.ixdaza.mdm.domain

import ru.ixdaza.mdm.data.model.AndroidData
import ru.ixdaza.mdm.data.model.ChangeableAndroidData

interface IDeviceInfoFetcher {
    suspend fun getDeviceInfo(): AndroidData

    suspend fun getChangeableInfo(): ChangeableAndroidData
}
