/*
 * A singleton that reapplies device policy by handing the call to the injected policy controller.
 */
package ru.ixdaza.mdm.utils

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DeviceController @Inject constructor(
    private val policyController: DevicePolicyController
) {
    fun reapplyFullPolicy() {
        policyController.applyPolicy()
    }
}
