// Starts the module as an Expo host does, under Robolectric as its Android host with Robolectric's
// shadows as the printers, calls its four functions by name and prints what they answered and what
// each printer received. Run it with: mvn -q test -Dtest=EscposPrinterExample
package expo.modules.escposprinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice

/** The host's part: creates the module named in expo-module.config.json and hands it its AppContext. */
fun startModule(context: Context): ModuleDefinition {
  val config = JSONObject(File("expo-module.config.json").readText())
  val className = config.getJSONObject("android").getJSONArray("modules").getString(0)
  val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
  module.appContext = AppContext(context)
  return module.definition()
}

/** Turns Bluetooth on with [printers] (address to name) paired, and hands back the adapter. */
fun pairBluetoothPrinters(context: Context, printers: Map<String, String?>): BluetoothAdapter {
  val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
  shadowOf(adapter).setEnabled(true)
  shadowOf(adapter).setBondedDevices(
    printers.map { (address, name) -> ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) } }.toSet(),
  )
  return adapter
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPrinterConnection::class])
class EscposPrinterExample {
  @Test
  fun run() {
    val context = RuntimeEnvironment.getApplication()
    val adapter = pairBluetoothPrinters(context, mapOf("00:11:22:33:44:55" to "Kitchen printer", "66:77:88:99:AA:BB" to null))
    attachUsbPrinter(context, 1208, 3605, "Receipt printer")
    val printers = startModule(context)

    println("listBluetoothPrinters: ${printers.call("listBluetoothPrinters").await()}")
    println("printBluetooth: ${printers.call("printBluetooth", "00:11:22:33:44:55", "Table 4\r\nTotal 12.50").await()}")
    val sink = shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
    println("Bluetooth printer received: ${hex(sink.readNBytes(sink.available()))}")

    println("listUsbPrinters: ${printers.call("listUsbPrinters").await()}")
    println("printUsb: ${printers.call("printUsb", 1208, 3605, "Order 17\nPaid").await()}")
    println("USB printer received: ${hex(UsbPrinterConnection.received.toByteArray())}")
  }
}

fun hex(bytes: ByteArray) = bytes.joinToString(" ") { "%02X".format(it) }
