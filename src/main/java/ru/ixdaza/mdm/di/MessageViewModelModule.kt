/*
 * Within the activity component, resolves IMessageViewModel to MessageViewModel. @Binds creates no
 * instance itself, so MessageViewModel must be injectable on its own.
 */
package ru.ixdaza.mdm.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent
import ru.ixdaza.mdm.screens.message.IMessageViewModel
import ru.ixdaza.mdm.screens.message.MessageViewModel

@Module
@InstallIn(ActivityComponent::class)
abstract class MessageViewModelModule {

    @Binds
    abstract fun bindMessageViewModel(
        messageViewModel: MessageViewModel
    ): IMessageViewModel
}
