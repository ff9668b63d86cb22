// The USB printer's stand-in: a shadow of UsbDeviceConnection that keeps every byte that bulkTransfer
// sent, since the connection that the module opens cannot be reached, a shadow of UsbManager that keeps
// the PendingIntent of a permission request, as the system's dialog does, and attachUsbPrinter(), which
// attaches a printer to Robolectric's UsbManager.
package expo.modules.escposprinter

import android.app.PendingIntent
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbDeviceConnection::class)
class UsbPrinterConnection : ShadowUsbDeviceConnection() {
  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
    failure?.let { return it }
    received.write(buffer, 0, length)
    return length
  }

  companion object {
    /** What the printer received; tests reset it. */
    val received = ByteArrayOutputStream()

    /** When set, every transfer answers this instead of taking the bytes. */
    var failure: Int? = null
  }
}

@Implements(UsbManager::class)
class UsbPermissionDialog : ShadowUsbManager() {
  @Implementation
  fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
    asked = pendingIntent
  }

  companion object {
    /** The PendingIntent of the last permission request; tests reset it. */
    @Volatile var asked: PendingIntent? = null
  }
}

/** Attaches a printer with one interface, that has a bulk OUT endpoint when [bulkOut]. */
fun attachUsbPrinter(
  context: Context,
  vendorId: Int,
  productId: Int,
  productName: String?,
  bulkOut: Boolean = true,
  permission: Boolean = true,
): UsbDevice {
  val endpointAddress = if (bulkOut) UsbConstants.USB_DIR_OUT or 1 else UsbConstants.USB_DIR_IN or 1
  val usbInterface = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2)
  usbInterface.setEndpoints(arrayOf(UsbEndpoint(endpointAddress, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
  val configuration = UsbConfiguration(1, null, 0, 0)
  configuration.setInterfaces(arrayOf(usbInterface))
  val device = UsbDevice.Builder(
    "/dev/bus/usb/001/$productId", vendorId, productId, 0, 0, 0, "Maker", productName, "1.0",
    arrayOf(configuration), "serial", false, false, false, false, false,
  ).build(IUsbSerialReader.Default())
  shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permission)
  return device
}
