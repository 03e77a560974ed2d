/*
 * Contract for the enrollment view model: the UI reads state and updateAvailable as StateFlows and
 * starts work through its methods.
 */
package ru.ixdaza.mdm.screens.enrollment

import android.content.Context
import kotlinx.coroutines.flow.StateFlow
import ru.ixdaza.mdm.data.model.UpdateData
import ru.ixdaza.mdm.utils.CommandExecutor

interface IEnrollmentViewModel {
    val commandExecutor: CommandExecutor

    val state: StateFlow<EnrollmentState>
    fun getIpAddress(): String

    fun handleEnrollmentSuccess(context: Context)

    fun getAppVersion(context: Context, packageName: String): String?

    fun startPeriodicDeviceUpdates()

    val updateAvailable: StateFlow<UpdateData?>

    fun checkUpdate()

    fun handleIntent(intent: EnrollmentIntent)

    fun pollServer()

    /**
     * Both QR fields are nullable, so implementations must handle a missing value.
     */
    fun submitFromQr(ip: String?, signature: String?)
}
