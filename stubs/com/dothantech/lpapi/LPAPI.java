// Stand-in for the printer maker's LPAPI SDK: only the members that RNLpModule calls. The printers
// are the paired devices of the Android Bluetooth adapter. A job is a page of items that startJob
// begins and the draw calls fill; committing it prints it by writing the page to the log, one line
// an item, and reports the outcome to the callback.
package com.dothantech.lpapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.dothantech.printer.IDzPrinter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class LPAPI {

  private static final String TAG = "LPAPI";

  public interface Callback {
    void onStateChange(IDzPrinter.PrinterAddress printer, IDzPrinter.PrinterState state);

    void onProgressInfo(IDzPrinter.ProgressInfo progressInfo, Object o);

    void onPrinterDiscovery(IDzPrinter.PrinterAddress printer, IDzPrinter.PrinterInfo info);

    void onPrintProgress(IDzPrinter.PrinterAddress printer, Object printJob, IDzPrinter.PrintProgress progress, Object printResult);
  }

  public static class Factory {
    public static LPAPI createInstance(Callback callback) {
      return new LPAPI(callback);
    }
  }

  private final Callback callback;
  private IDzPrinter.PrinterAddress printer;
  private String page;
  private List<String> items;
  private String fontName = "";
  private int horizontalAlignment;
  private int verticalAlignment;

  private LPAPI(Callback callback) {
    this.callback = callback;
  }

  /**
   * The paired devices; none, with AdapterDisabled reported, when the adapter is off.
   */
  private Set<BluetoothDevice> pairedDevices() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null || !adapter.isEnabled()) {
      callback.onProgressInfo(IDzPrinter.ProgressInfo.AdapterDisabled, null);
      return Collections.emptySet();
    }
    return adapter.getBondedDevices();
  }

  /**
   * The names of the paired printers that start with the given name, comma-separated.
   */
  public String getAllPrinters(String name) {
    List<String> names = new ArrayList<>();
    for (BluetoothDevice device : pairedDevices()) {
      if (device.getName().startsWith(name)) names.add(device.getName());
    }
    return String.join(",", names);
  }

  /**
   * Connects the paired printer of that name, or the first one for an empty name.
   */
  public boolean openPrinter(String name) {
    for (BluetoothDevice device : pairedDevices()) {
      if (name.isEmpty() || name.equals(device.getName())) {
        printer = new IDzPrinter.PrinterAddress(device.getName());
        callback.onStateChange(printer, IDzPrinter.PrinterState.Connected);
        return true;
      }
    }
    return false;
  }

  public boolean isPrinterOpened() {
    return printer != null;
  }

  public void closePrinter() {
    if (printer != null) {
      IDzPrinter.PrinterAddress closed = printer;
      printer = null;
      callback.onStateChange(closed, IDzPrinter.PrinterState.Disconnected);
    }
  }

  public void startJob(double width, double height, int orientation) {
    page = "page " + width + "x" + height + " orientation " + orientation;
    items = new ArrayList<>();
  }

  public void setDrawParam(String key, String value) {
    if ("FONT_NAME".equals(key)) fontName = value;
  }

  public void setItemHorizontalAlignment(int alignment) {
    horizontalAlignment = alignment;
  }

  public void setItemVerticalAlignment(int alignment) {
    verticalAlignment = alignment;
  }

  public void drawText(String text, double x, double y, double width, double height, double fontHeight) {
    drawText(text, x, y, width, height, fontHeight, 0);
  }

  public void drawText(String text, double x, double y, double width, double height, double fontHeight, int fontStyle) {
    addItem("text " + text, x, y, width, height, " font " + fontName + " " + fontHeight + " style " + fontStyle);
  }

  public void drawBitmap(Bitmap bitmap, double x, double y, double width, double height) {
    addItem("bitmap", x, y, width, height, "");
  }

  public void drawLine(double x1, double y1, double x2, double y2, double lineWidth) {
    addItem("line", x1, y1, x2 - x1, y2 - y1, " width " + lineWidth);
  }

  private void addItem(String what, double x, double y, double width, double height, String style) {
    if (items != null) {
      items.add(what + " at " + x + "," + y + " size " + width + "x" + height + " align " + horizontalAlignment + "," + verticalAlignment + style);
    }
  }

  public void commitJob() {
    commitJobWithParam(new Bundle());
  }

  /**
   * Prints the page begun by startJob; fails with no printer open or no job begun.
   */
  public void commitJobWithParam(Bundle params) {
    List<String> job = items;
    if (printer == null || job == null) {
      callback.onPrintProgress(printer, job, IDzPrinter.PrintProgress.Failed, null);
      return;
    }
    String line = page;
    for (String key : params.keySet()) line += " " + key + "=" + params.get(key);
    Log.i(TAG, line);
    for (String item : job) Log.i(TAG, item);
    items = null;
    callback.onPrintProgress(printer, job, IDzPrinter.PrintProgress.Success, null);
  }
}
