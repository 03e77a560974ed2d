/*
 * Sends string messages to a kiosk app's IKioskService over a bound connection. Messages are
 * queued while no service is connected. onServiceConnected flushes the queue in arrival order and
 * then clears it.
 */
package ru.ixdaza.mdm.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import ru.ixdaza.tkiosk.IKioskService

class KioskMessageSender(private val context: Context) {
    private var kioskService: IKioskService? = null
    private var isBound = false
    private val pendingMessages = mutableListOf<String>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            kioskService = IKioskService.Stub.asInterface(service)
            isBound = true
            pendingMessages.forEach { kioskService?.receiveMessage(it) }
            pendingMessages.clear()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            kioskService = null
            isBound = false
        }
    }

    @Throws(RemoteException::class)
    fun sendMessage(message: String) {
        // isBound becomes true as soon as the bind call succeeds, before the service arrives. The
        // null check on kioskService is what routes those early messages into the queue.
        if (isBound && kioskService != null) {
            kioskService?.receiveMessage(message)
        } else {
            pendingMessages.add(message)
            bindService()
        }
    }

    fun bindService() {
        val intent = Intent("ru.ixdaza.tkiosk.KIOSK_SERVICE").apply {
            setPackage("ru.ixdaza.tkiosk")
        }
        // Bound from here on, so unbindService releases it even before the connection comes up.
        isBound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Skipped when no bind succeeded, because unbinding a connection that is not registered
     * throws.
     */
    fun unbindService() {
        if (isBound) {
            context.unbindService(connection)
            isBound = false
        }
    }
}
