/*
 * Hands the shared RetrofitClient instance to Hilt and creates the ApiService proxy from it once
 * per application.
 */
package ru.ixdaza.mdm.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit
import ru.ixdaza.mdm.data.network.ApiService
import ru.ixdaza.mdm.data.network.RetrofitClient

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides
    @Singleton
    fun provideRetrofit(): Retrofit {
        return RetrofitClient.retrofit
    }

    @Provides
    @Singleton
    fun provideApiService(retrofit: Retrofit): ApiService {
        // The Retrofit base URL is already fixed at this point, so later host changes reach this
        // service only through the RetrofitClient interceptor.
        return retrofit.create(ApiService::class.java)
    }

}
