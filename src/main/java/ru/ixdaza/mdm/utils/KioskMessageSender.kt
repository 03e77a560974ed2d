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
    private var pendingMessage: String? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            kioskService = IKioskService.Stub.asInterface(service)
            isBound = true
            if (pendingMessage != null) {
                kioskService?.receiveMessage(pendingMessage)
                pendingMessage = null
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            kioskService = null
            isBound = false
        }
    }

    @Throws(RemoteException::class)
    fun sendMessage(message: String) {
        if (isBound && kioskService != null) {
            kioskService?.receiveMessage(message)
        } else {
            pendingMessage = message
            bindService()
        }
    }

    fun bindService() {
        val intent = Intent("ru.ixdaza.tkiosk.KIOSK_SERVICE").apply {
            setPackage("ru.ixdaza.tkiosk")
        }
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    fun unbindService() {
        if (isBound) {
            context.unbindService(connection)
            isBound = false
        }
    }
}
