/*
 * Drives the module's four functions through the host's call() under Robolectric and checks both
 * the promise's text, "resolved …" or "rejected CODE: message", and the bytes each printer
 * received. Each test pairs Bluetooth devices or attaches USB devices, calls a function by name,
 * then awaits its LooperPromise. The USB shadows keep their state in companion objects that
 * outlive a test instance, so they are cleared before every test. The permission test must call
 * printUsb before answering, because the answer is the PendingIntent that the module hands to
 * requestPermission.
 */
package expo.modules.escposprinter

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import java.io.IOException
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPrinterConnection::class, UsbPermissionDialog::class])
class EscposPrinterModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * JUnit makes a new instance for each test, so every test gets a freshly started module.
   */
  private val printers = startModule(context)

  // What a printer receives for text: ESC @, the text as UTF-8 with CRLF and lone CR turned into LF,
  // three LF, then GS V 0.
  private val text = "Caf\u00e9\r\nline 2\rline 3"
  /**
   * Worked bytes: é becomes C3 A9, the CRLF becomes a single 0A rather than 0D 0A, and the text
   * has no trailing newline, so exactly three 0A come before 1D 56 00.
   */
  private val escPos = "1B 40 43 61 66 C3 A9 0A 6C 69 6E 65 20 32 0A 6C 69 6E 65 20 33 0A 0A 0A 1D 56 00"

  /**
   * The companion fields are static, so without this a test would see bytes, a failure code or a
   * request left by an earlier one.
   */
  @Before
  fun resetUsbPrinter() {
    UsbPrinterConnection.received.reset()
    UsbPrinterConnection.failure = null
    UsbPermissionDialog.asked = null
  }

  /**
   * Pairs only [address] and gives back that device's socket; the tests read what the module sent
   * from its outputStreamSink.
   */
  private fun bluetoothSocket(address: String) = pairBluetoothPrinters(context, mapOf(address to "Kitchen printer"))
    .getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.randomUUID())

  @Test
  fun listBluetoothPrintersSortsByNameOrElseAddress() {
    pairBluetoothPrinters(context, mapOf("00:11:22:33:44:55" to "Kitchen printer", "66:77:88:99:AA:BB" to null))

    // The nameless 66:77… printer is listed first, under the fallback name Bluetooth printer.
    assertEquals(
      "resolved [" +
        "{id=bt-66:77:88:99:AA:BB, name=Bluetooth printer, connectionType=bluetooth, address=66:77:88:99:AA:BB, bonded=true, detail=Paired · system Bluetooth}, " +
        "{id=bt-00:11:22:33:44:55, name=Kitchen printer, connectionType=bluetooth, address=00:11:22:33:44:55, bonded=true, detail=Paired · system Bluetooth}]",
      printers.call("listBluetoothPrinters").await().toString(),
    )
  }

  @Test
  fun listUsbPrintersGivesDecimalIdAndHexAddress() {
    attachUsbPrinter(context, 1208, 3605, "Receipt printer")

    // 1208 is 0x4b8 and 3605 is 0xe15: the id keeps decimal, while the address, VID and PID use
    // lowercase hex.
    assertEquals(
      "resolved [{id=usb-1208-3605, name=Receipt printer, connectionType=usb, address=usb:4b8:e15, " +
        "usbVendorId=4b8, usbProductId=e15, detail=USB · VID 4b8 · PID e15}]",
      printers.call("listUsbPrinters").await().toString(),
    )
  }

  @Test
  fun listUsbPrintersNamesAPrinterWithoutProductNameByItsDevice() {
    attachUsbPrinter(context, 1208, 3605, null)

    val answer = printers.call("listUsbPrinters").await().toString()

    // attachUsbPrinter builds the device path from the product id; the trailing comma checks that
    // the path is the whole name.
    assertTrue(answer, answer.contains("name=/dev/bus/usb/001/3605,"))
  }

  @Test
  fun printBluetoothSendsEscPosToALowercasePaddedAddress() {
    val sink = shadowOf(bluetoothSocket("00:11:22:AA:BB:CC")).outputStreamSink

    // The padded lowercase address must still reach the device that was paired in uppercase.
    assertEquals("resolved null", printers.call("printBluetooth", " 00:11:22:aa:bb:cc ", text).await().toString())
    assertEquals(escPos, hex(sink.readNBytes(sink.available())))
  }

  @Test
  fun printBluetoothRejectsABadAddressAndAFailedConnect() {
    // Robolectric's socket fails to connect once closed, with the exception that it is given.
    val socket = bluetoothSocket("00:11:22:AA:BB:CC").apply { close() }
    shadowOf(socket).setConnectException(IOException("Printer is out of reach."))

    // This is rejected before any connect attempt, under the same code as a failed connect.
    assertEquals(
      "rejected BT_PRINT_FAILED: Invalid Bluetooth address: printer-1",
      printers.call("printBluetooth", "printer-1", text).await().toString(),
    )
    // The connect exception's message becomes the rejection message.
    assertEquals(
      "rejected BT_PRINT_FAILED: Printer is out of reach.",
      printers.call("printBluetooth", "00:11:22:AA:BB:CC", text).await().toString(),
    )
  }

  @Test
  fun bluetoothTurnedOffRejectsListingAndPrinting() {
    // Nothing in this test enables the adapter, so both calls find Bluetooth off.
    assertEquals(
      "rejected BT_LIST_FAILED: Bluetooth is turned off. Enable it in system settings.",
      printers.call("listBluetoothPrinters").await().toString(),
    )
    assertEquals(
      "rejected BT_PRINT_FAILED: Bluetooth is turned off.",
      printers.call("printBluetooth", "00:11:22:AA:BB:CC", text).await().toString(),
    )
  }

  @Test
  fun printUsbSendsEscPosToTheBulkOutEndpoint() {
    attachUsbPrinter(context, 1208, 3605, "Receipt printer")

    assertEquals("resolved null", printers.call("printUsb", 1208, 3605, text).await().toString())
    assertEquals(escPos, hex(UsbPrinterConnection.received.toByteArray()))
  }

  @Test
  fun printUsbRejectsAMissingPrinterAMissingEndpointAndAFailedWrite() {
    attachUsbPrinter(context, 1208, 3605, "Receipt printer")
    // Only an IN endpoint is attached, so the module finds no bulk OUT endpoint.
    attachUsbPrinter(context, 1208, 3606, "Scanner", bulkOut = false)
    // All three calls run with this set, but only the third reaches bulkTransfer.
    UsbPrinterConnection.failure = -1

    // The message gives the ids in decimal.
    assertEquals(
      "rejected USB_PRINT_FAILED: USB printer not connected (VID=1208 PID=9999).",
      printers.call("printUsb", 1208, 9999, text).await().toString(),
    )
    assertEquals(
      "rejected USB_PRINT_FAILED: No USB bulk OUT endpoint found on this printer.",
      printers.call("printUsb", 1208, 3606, text).await().toString(),
    )
    assertEquals(
      "rejected USB_PRINT_FAILED: USB write failed (-1).",
      printers.call("printUsb", 1208, 3605, text).await().toString(),
    )
  }

  @Test
  fun printUsbAsksPermissionAndPrintsOnlyOnceGranted() {
    val device = attachUsbPrinter(context, 1208, 3605, "Receipt printer", permission = false)

    // The promise stays unanswered until answerPermission sends the module's PendingIntent.
    val denied = printers.call("printUsb", 1208, 3605, text)
    answerPermission(device, false)
    assertEquals("rejected USB_PRINT_FAILED: USB permission was not granted.", denied.await().toString())

    val granted = printers.call("printUsb", 1208, 3605, text)
    answerPermission(device, true)
    assertEquals("resolved null", granted.await().toString())
    assertEquals(escPos, hex(UsbPrinterConnection.received.toByteArray()))

    // An answer without the grant extra still prints once the permission is held.
    UsbPrinterConnection.received.reset()
    // Revoking the permission makes the next call ask again.
    shadowOf(context.getSystemService(UsbManager::class.java)).revokePermission(device, context.packageName)
    val held = printers.call("printUsb", 1208, 3605, text)
    answerPermission(device, true, Intent())
    assertEquals("resolved null", held.await().toString())
    assertEquals(escPos, hex(UsbPrinterConnection.received.toByteArray()))
  }

  /**
   * Answers as the system does once the user has: a yes grants the device first, then the request's
   * PendingIntent is sent with [answer] filled in.
   */
  private fun answerPermission(
    device: UsbDevice,
    granted: Boolean,
    answer: Intent = Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted),
  ) {
    // The request may come after call() returns, so this polls every 10 ms, up to 500 times, about
    // five seconds.
    repeat(500) {
      val asked = UsbPermissionDialog.asked
      if (asked != null) {
        // Clearing it keeps a later request from being taken for this one.
        UsbPermissionDialog.asked = null
        // Granting before sending means the device is already permitted when the answer arrives.
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, granted)
        // The broadcast is delivered on the main looper, which LooperPromise.await() idles.
        asked.send(context, 0, answer)
        return
      }
      Thread.sleep(10)
    }
    throw AssertionError("The module did not ask for permission.")
  }
}
