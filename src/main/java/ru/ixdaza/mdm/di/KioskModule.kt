/*
 * Within the ViewModel component, answers requests for IKioskViewModel with KioskViewModel, which
 * Hilt must be able to construct through its own injectable constructor.
 */
package ru.ixdaza.mdm.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ViewModelComponent
import ru.ixdaza.mdm.screens.kiosk.IKioskViewModel
import ru.ixdaza.mdm.screens.kiosk.KioskViewModel

@Module
@InstallIn(ViewModelComponent::class)
abstract class KioskModule {

    @Binds
    abstract fun bindKioskViewModel(
        viewModel: KioskViewModel
    ): IKioskViewModel

}
