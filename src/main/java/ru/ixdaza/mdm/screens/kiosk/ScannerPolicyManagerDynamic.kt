/*
 * Binds to an external scanner service and sends it raw binder transactions, each tagged with a
 * numeric code and carrying int or string arguments. Start with bind(). Transactions work only
 * after onServiceConnected has stored the binder; before then, or after a disconnect, every setter
 * silently does nothing. Each setter writes its arguments into a Parcel through transact, which
 * owns and recycles both parcels.
 */
package ru.ixdaza.mdm.screens.kiosk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import android.util.Log

class ScannerPolicyManagerDynamic(private val context: Context) {
    /**
     * Written only by the connection callbacks: null before connection and after disconnect.
     */
    private var binder: IBinder? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            binder = service
            Log.d("ScannerDynamic", "IScanPlus service connected")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            binder = null
            Log.d("ScannerDynamic", "IScanPlus service disconnected")
        }
    }

    /** Bind to scanner IScanPlus service */
    fun bind() {
        val intent = Intent().apply {
            action = "com.idata.iscanplus.IScanPlusService"
            setPackage("com.idata.iscanplus")
        }
        // Binding is asynchronous, so setters called right after bind() are dropped. The Boolean
        // result of bindService is ignored.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /** Unbind from scanner service */
    fun unbind() {
        // unbindService throws IllegalArgumentException if this connection is not currently bound.
        context.unbindService(serviceConnection)
    }

    private fun transact(code: Int, dataBuilder: (Parcel) -> Unit = {}, replyHandler: (Parcel) -> Unit = {}) {
        // The local copy lets the null check and the call use the same reference, even if a
        // disconnect clears the field in between.
        val binder = binder
        if (binder == null) {
            // Skipping transaction - binder not connected
            return
        }
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            dataBuilder(data)
            // Flag 0 makes this a blocking call that waits for the reply. No current caller reads
            // the reply.
            binder.transact(code, data, reply, 0)
            replyHandler(reply)
        } catch (e: RemoteException) {
            e.printStackTrace()
        } finally {
            // Parcels from obtain() go back to the pool here, even when the transaction throws.
            data.recycle()
            reply.recycle()
        }
    }

    /** Enable or disable a specific barcode symbology */
    fun enableSymbology(symbology: Int, enable: Boolean) {
        // The symbology int is written first, then the flag as 1 or 0; the service reads the
        // arguments in this write order.
        transact(1, dataBuilder = {
            it.writeInt(symbology)
            it.writeInt(if (enable) 1 else 0)
        })
    }

    /** Set the scan mode */
    fun setScanMode(mode: Int) {
        transact(2, dataBuilder = {
            it.writeInt(mode)
        })
    }

    /** Set the output mode */
    fun setOutputMode(mode: Int) {
        transact(3, dataBuilder = {
            it.writeInt(mode)
        })
    }

    /** Set prefix text to prepend to scanned data */
    fun setPrefix(prefix: String) {
        transact(4, dataBuilder = {
            it.writeString(prefix)
        })
    }

    /** Set suffix text to append to scanned data */
    fun setSuffix(suffix: String) {
        transact(5, dataBuilder = {
            it.writeString(suffix)
        })
    }
}
