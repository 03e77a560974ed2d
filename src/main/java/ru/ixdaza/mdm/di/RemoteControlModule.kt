/*
 * Makes WebRtcControllerStub the one app-wide WebRtcController, so switching to another
 * implementation means changing only this binding.
 */
package ru.ixdaza.mdm.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import ru.ixdaza.mdm.utils.WebRtcController
import ru.ixdaza.mdm.utils.WebRtcControllerStub

@Module
@InstallIn(SingletonComponent::class)
abstract class RemoteControlModule {

    @Binds
    @Singleton
    abstract fun bindWebRtcController(impl: WebRtcControllerStub): WebRtcController
}
