/*
 * Exposes an Expo module that lists paired Bluetooth devices and attached USB devices, and sends
 * plain text to a printer over either link. Each async function runs its work on a new thread and
 * settles the promise once, resolving or rejecting with a fixed error code. Both print paths send
 * the same bytes from buildEscPosPayload. Bluetooth opens an RFCOMM socket to the given address.
 * USB may first ask the user for permission and block on a broadcast for the answer, then writes
 * to the first bulk OUT endpoint it can claim.
 */
package expo.modules.escposprinter

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class EscposPrinterModule : Module() {
  /**
   * Fails with an exception rather than returning null when there is no React context, so every
   * call that needs context ends in the promise's reject path.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext)

  /**
   * The UUID passed to createRfcommSocketToServiceRecord, which is the serial port profile UUID.
   */
  private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

  override fun definition() = ModuleDefinition {
    Name("EscposPrinter")

    AsyncFunction("listBluetoothPrinters") { promise: Promise ->
      thread {
        try {
          promise.resolve(listBondedBluetooth())
        } catch (error: Exception) {
          promise.reject("BT_LIST_FAILED", error.message, error)
        }
      }
    }

    AsyncFunction("listUsbPrinters") { promise: Promise ->
      thread {
        try {
          promise.resolve(listUsbDevices())
        } catch (error: Exception) {
          promise.reject("USB_LIST_FAILED", error.message, error)
        }
      }
    }

    AsyncFunction("printBluetooth") { address: String, text: String, promise: Promise ->
      thread {
        try {
          printOverBluetooth(address, text)
          promise.resolve(null)
        } catch (error: Exception) {
          promise.reject("BT_PRINT_FAILED", error.message, error)
        }
      }
    }

    AsyncFunction("printUsb") { vendorId: Int, productId: Int, text: String, promise: Promise ->
      thread {
        try {
          printOverUsb(vendorId, productId, text)
          promise.resolve(null)
        } catch (error: Exception) {
          promise.reject("USB_PRINT_FAILED", error.message, error)
        }
      }
    }
  }

  private fun listBondedBluetooth(): List<Map<String, Any>> {
    val adapter = bluetoothAdapter() ?: throw IllegalStateException("Bluetooth is not available on this device.")
    if (!adapter.isEnabled) {
      throw IllegalStateException("Bluetooth is turned off. Enable it in system settings.")
    }

    // A null bondedDevices gives an empty list rather than an error. Devices without a name sort
    // by address, and the address is also the value printBluetooth expects.
    return (adapter.bondedDevices ?: emptySet<BluetoothDevice>())
      .sortedBy { it.name ?: it.address }
      .map { device ->
        mapOf(
          "id" to "bt-${device.address}",
          "name" to (device.name ?: "Bluetooth printer"),
          "connectionType" to "bluetooth",
          "address" to device.address,
          "bonded" to true,
          "detail" to "Paired · system Bluetooth",
        )
      }
  }

  private fun listUsbDevices(): List<Map<String, Any>> {
    val manager = usbManager()
    // The id uses decimal IDs but the address and detail use hex: vendorId 1208 and productId 3605
    // give "usb-1208-3605" and "usb:4b8:e15". printUsb takes the decimal numbers.
    return manager.deviceList.values
      .sortedBy { it.deviceName ?: "${it.vendorId}:${it.productId}" }
      .map { device ->
        val title = device.productName?.takeIf { it.isNotBlank() }
          ?: device.deviceName?.takeIf { it.isNotBlank() }
          ?: "USB printer"
        val vendorHex = device.vendorId.toString(16)
        val productHex = device.productId.toString(16)
        mapOf(
          "id" to "usb-${device.vendorId}-${device.productId}",
          "name" to title,
          "connectionType" to "usb",
          "address" to "usb:$vendorHex:$productHex",
          "usbVendorId" to vendorHex,
          "usbProductId" to productHex,
          "detail" to "USB · VID $vendorHex · PID $productHex",
        )
      }
  }

  private fun printOverBluetooth(address: String, text: String) {
    val adapter = bluetoothAdapter() ?: throw IllegalStateException("Bluetooth is not available on this device.")
    if (!adapter.isEnabled) {
      throw IllegalStateException("Bluetooth is turned off.")
    }

    val device = try {
      // Surrounding spaces and lower-case letters are tolerated. A malformed address makes
      // getRemoteDevice throw IllegalArgumentException, which becomes the error below.
      adapter.getRemoteDevice(address.trim().uppercase())
    } catch (error: IllegalArgumentException) {
      throw IllegalStateException("Invalid Bluetooth address: $address")
    }

    var socket: BluetoothSocket? = null
    try {
      socket = device.createRfcommSocketToServiceRecord(sppUuid)
      try {
        // Discovery is cancelled before connect, since an ongoing scan slows or disturbs the
        // connection. A missing permission here must not stop the print.
        adapter.cancelDiscovery()
      } catch (error: SecurityException) {
        // Discovery cancel is best-effort.
      }

      socket.connect()
      val out = socket.outputStream
      out.write(buildEscPosPayload(text))
      out.flush()
    } finally {
      // The socket closes even when connect or write threw. Close errors are swallowed so the
      // first exception is the one that reaches the promise.
      try {
        socket?.close()
      } catch (error: Exception) {
        // ignored
      }
    }
  }

  private fun printOverUsb(vendorId: Int, productId: Int, text: String) {
    val manager = usbManager()
    val device = manager.deviceList.values.find {
      it.vendorId == vendorId && it.productId == productId
    } ?: throw IllegalStateException("USB printer not connected (VID=$vendorId PID=$productId).")

    if (!manager.hasPermission(device)) {
      requestUsbPermission(manager, device)
      // requestUsbPermission already throws when neither the broadcast nor the manager reports a
      // grant, so this catches a broadcast that said granted while the manager still reports no
      // permission.
      if (!manager.hasPermission(device)) {
        throw IllegalStateException("USB permission denied for the printer.")
      }
    }

    val connection = manager.openDevice(device)
      ?: throw IllegalStateException("Unable to open USB printer.")

    try {
      val payload = buildEscPosPayload(text)
      var written = false

      for (interfaceIndex in 0 until device.interfaceCount) {
        val usbInterface = device.getInterface(interfaceIndex)
        // Passing true lets the claim detach a kernel driver. An interface that still can't be
        // claimed is skipped, not treated as a failure.
        if (!connection.claimInterface(usbInterface, true)) {
          continue
        }

        try {
          for (endpointIndex in 0 until usbInterface.endpointCount) {
            val endpoint = usbInterface.getEndpoint(endpointIndex)
            val isBulkOut = endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
              endpoint.direction == UsbConstants.USB_DIR_OUT
            if (!isBulkOut) {
              continue
            }

            // The whole payload goes in one transfer with an 8000 ms timeout. Any non-negative
            // count counts as written, even a short one. A negative result throws at once, without
            // trying further endpoints.
            val sent = connection.bulkTransfer(endpoint, payload, payload.size, 8000)
            if (sent >= 0) {
              written = true
              break
            }

            throw IllegalStateException("USB write failed ($sent).")
          }
        } finally {
          // The interface is released before the next one is tried or before an exception leaves
          // the loop.
          connection.releaseInterface(usbInterface)
        }

        if (written) {
          break
        }
      }

      if (!written) {
        throw IllegalStateException("No USB bulk OUT endpoint found on this printer.")
      }
    } finally {
      connection.close()
    }
  }

  private fun requestUsbPermission(manager: UsbManager, device: UsbDevice) {
    val latch = CountDownLatch(1)
    // Set on the receiver's thread and read after the latch. On timeout it stays false.
    var granted = false

    val receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context, intent: Intent?) {
        // Broadcasts with any other action are ignored and don't release the latch.
        if (intent?.action != USB_PERMISSION_ACTION) {
          return
        }

        granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
        latch.countDown()
      }
    }

    val filter = IntentFilter(USB_PERMISSION_ACTION)
    // From Android 13 on, the export flag must be given for a receiver of non-system broadcasts.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      context.registerReceiver(receiver, filter)
    }

    // Mutable, so that the system can add EXTRA_PERMISSION_GRANTED, and explicit, as Android 14
    // requires of a mutable PendingIntent.
    val permissionIntent = PendingIntent.getBroadcast(
      context,
      0,
      Intent(USB_PERMISSION_ACTION).setPackage(context.packageName),
      PendingIntent.FLAG_MUTABLE,
    )
    manager.requestPermission(device, permissionIntent)

    // A timeout leaves granted false, so the call ends in the "not granted" error unless the
    // permission is held after all.
    latch.await(20, TimeUnit.SECONDS)

    try {
      // Runs after success and after timeout alike, so the receiver never outlives this call.
      context.unregisterReceiver(receiver)
    } catch (error: Exception) {
      // ignored
    }

    if (!granted && !manager.hasPermission(device)) {
      throw IllegalStateException("USB permission was not granted.")
    }
  }

  private fun buildEscPosPayload(text: String): ByteArray {
    val init = byteArrayOf(0x1B, 0x40)
    // CRLF is folded before lone CR, so "a\r\nb\rc" becomes "a\nb\nc" and not "a\n\nb\nc".
    val body = text.replace("\r\n", "\n").replace("\r", "\n").toByteArray(Charsets.UTF_8)
    val feed = byteArrayOf(0x0A, 0x0A, 0x0A)
    val cut = byteArrayOf(0x1D, 0x56, 0x00)
    // The order is init, then text, then feed, then cut, so the cut comes after the fed blank
    // lines.
    return init + body + feed + cut
  }

  private fun bluetoothAdapter(): BluetoothAdapter? {
    val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    // The manager's adapter comes first, then the deprecated default adapter. Null means the
    // device has no Bluetooth.
    return manager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
  }

  private fun usbManager(): UsbManager {
    // The cast is unchecked for null, so a missing USB service throws here instead of returning
    // null.
    return context.getSystemService(Context.USB_SERVICE) as UsbManager
  }

  companion object {
    /**
     * The same action is used by the registered filter, by the receiver's check and by the pending
     * intent, so all three must stay equal.
     */
    private const val USB_PERMISSION_ACTION = "expo.modules.escposprinter.USB_PERMISSION"
  }
}
