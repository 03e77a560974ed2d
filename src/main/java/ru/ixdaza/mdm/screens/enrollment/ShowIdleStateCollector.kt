/*
 * Maps the ShowIdleState enrollment event from a flow to a SetIdle intent sent back to the view
 * model.
 */
package ru.ixdaza.mdm.screens.enrollment

import kotlinx.coroutines.flow.FlowCollector

class ShowIdleStateCollector(private val viewModel: EnrollmentViewModel) : FlowCollector<EnrollmentEvent> {
    override suspend fun emit(value: EnrollmentEvent) {
        when (value) {
            EnrollmentEvent.ShowIdleState -> viewModel.handleIntent(EnrollmentIntent.SetIdle)
        }
    }
}
