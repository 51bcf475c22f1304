/*
 * Pairs named printers on Robolectric's shadowed Bluetooth adapter, then drives RNLpModule through
 * listing, printing and closing. Each promise is a Result that only records the outcome it
 * receives. idle() runs the work the module has queued on the main looper, so the callbacks it
 * logs appear before the next step. RNLpModuleTest reuses start, label and idle, so they must keep
 * their static signatures.
 */
package com.soltanix.lp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does React Native's part and no more: pairs the printers named by -Dprinters, takes the module
 * from RNLpPackage and calls it as JavaScript would, printing each promise's outcome. Left out of
 * the plain test run; start it with mvn test -Dtest=RNLpExample -Dprinters=NAME,NAME -Dlabel=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class RNLpExample {

  /**
   * Keeps the outcome. PromiseImpl's own reject needs React Native's native library, so the one
   * that every other reject calls is overridden.
   */
  static class Result extends PromiseImpl {
    /**
     * resolve sets value, and reject sets code and message. A Result that gets neither prints as
     * "null".
     */
    Object value;
    String code;
    String message;

    Result() {
      // No React callbacks are given, and the overrides below keep the outcome instead of passing
      // it on.
      super(null, null);
    }

    @Override
    public void resolve(Object value) {
      this.value = value;
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
      // throwable and userInfo are dropped, so only the code and message can be checked.
      this.code = code;
      this.message = message;
    }

    @Override
    public String toString() {
      // A reject takes precedence. With code "-1" this prints "-1 请连接打印机"; otherwise it prints the
      // resolved value.
      return code == null ? String.valueOf(value) : code + " " + message;
    }
  }

  /**
   * Switches the Bluetooth adapter on, pairs the named printers and returns RNLpPackage's module.
   */
  static RNLpModule start(String... printers) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    adapter.enable();
    Set<BluetoothDevice> devices = new LinkedHashSet<>();
    for (String name : printers) {
      // Addresses count up with the set's size: the first name gets 00:11:22:33:44:00 and the
      // second gets ...:01. A repeated name still becomes its own device.
      BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", devices.size()));
      shadowOf(device).setName(name);
      devices.add(device);
    }
    // This sets the bonded set as a whole, so start() with no names leaves nothing paired.
    shadowOf(adapter).setBondedDevices(devices);
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    // The package returns a single module, so index 0 is the RNLpModule.
    return (RNLpModule) new RNLpPackage().createNativeModules(context).get(0);
  }

  static String label() throws IOException {
    // The label.json test resource is read as UTF-8. If it is missing, getResourceAsStream returns
    // null and this throws NullPointerException.
    return new String(RNLpExample.class.getResourceAsStream("/label.json").readAllBytes(), StandardCharsets.UTF_8);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void run() throws IOException {
    ShadowLog.stream = System.out;
    String[] printers = System.getProperty("printers", "").split(",");
    // Splitting "" gives one empty element. No -Dprinters therefore means no printers, not one
    // nameless printer.
    if (printers[0].isEmpty()) printers = new String[0];
    String file = System.getProperty("label");
    // Without -Dlabel, the bundled test resource is printed.
    String label = file == null ? label() : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    RNLpModule module = start(printers);
    System.out.println(module.getName());

    Result list = new Result();
    module.getAllPrinter("", list);
    idle();
    System.out.println("getAllPrinter: " + list);

    Result printed = new Result();
    module.printText(label, printers.length > 0 ? printers[0] : "", printed);
    idle();
    System.out.println("printText: " + printed);

    Result closed = new Result();
    module.closePrinter(closed);
    idle();
    System.out.println("closePrinter: " + closed);
  }
}
