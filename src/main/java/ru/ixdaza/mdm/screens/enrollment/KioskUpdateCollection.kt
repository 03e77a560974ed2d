/*
 * Suspends while handing each kiosk update event to a new KioskInstallCollector.
 */
package ru.ixdaza.mdm.screens.enrollment

import android.content.Context

suspend fun collectKioskUpdates(viewModel: EnrollmentViewModel, context: Context) {
    viewModel.kioskUpdateEvents.collect(KioskInstallCollector(viewModel, context))
}
