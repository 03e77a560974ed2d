/*
 * Tests TokenRefreshWorker against a MockWebServer that stands in for the backend. Setup installs
 * a test WorkManager using the app's worker factory and a synchronous executor, then stores the
 * mock server's URL, the token "old" and an enrollment flag. On success the worker calls
 * /api/device/release with the old bearer token and stores the token it gets back. A server error,
 * an empty token or a body that is not JSON gives retry and keeps the old token. With stored data
 * cleared, the worker fails without making a request.
 */
package ru.ixdaza.mdm.worker

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixdaza.mdm.AppClass
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper

@RunWith(RobolectricTestRunner::class)
class TokenRefreshWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<AppClass>()
    private val prefs = SharedPreferenceHelper(app)
    private val server = MockWebServer()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setWorkerFactory(app.workerFactory).setExecutor(SynchronousExecutor()).build()
        )
        server.start()
        // The trailing slash is removed because the app adds a path beginning with "/", which
        // would otherwise produce "//api/...".
        prefs.saveServerUrl(server.url("/").toString().removeSuffix("/"))
        prefs.saveToken("old")
        prefs.saveEnrollment()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds a success envelope whose data holds the token; the other fields are left empty.
     */
    private fun answer(token: String) = MockResponse().setBody(
        """{"success":true,"message":"ok","data":{"device_uuid":"u","token":"$token","lastsee_at":"","expires_at":""}}"""
    )

    /**
     * Builds the worker directly and calls doWork, bypassing WorkManager's scheduling.
     */
    private fun run() = runBlocking {
        (TestListenableWorkerBuilder<TokenRefreshWorker>(app).setWorkerFactory(app.workerFactory).build()
            as TokenRefreshWorker).doWork()
    }

    @Test
    fun scheduledRefreshSavesTheNewToken() {
        server.enqueue(answer("new"))
        TokenRefreshScheduler.scheduleDailyTokenRefresh(app)
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("DailyTokenRefresh").get().single().id
        // The scheduled unique work waits on its constraints; marking them met lets the test
        // driver run it.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)

        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/device/release", request.path)
        assertEquals("Bearer old", request.getHeader("Authorization"))
        // Polls up to 100 times at 50 ms, about 5 seconds, until the saved token changes.
        repeat(100) { if (prefs.getToken() == "old") Thread.sleep(50) }
        assertEquals("new", prefs.getToken())
    }

    @Test
    fun failedRefreshRetriesAndMissingTokenFails() {
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(Result.retry(), run())
        // An empty token in a successful reply is treated like an error and gives retry.
        server.enqueue(answer(""))
        assertEquals(Result.retry(), run())
        server.enqueue(MockResponse().setBody("not json"))
        assertEquals(Result.retry(), run())
        assertEquals("old", prefs.getToken())

        prefs.clearData()
        assertEquals(Result.failure(), run())
        // Only the three earlier calls reached the server; the run after clearData made no
        // request.
        assertEquals(3, server.requestCount)
    }
}
