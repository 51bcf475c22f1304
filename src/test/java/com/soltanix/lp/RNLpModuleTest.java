package com.soltanix.lp;

import static com.soltanix.lp.RNLpExample.idle;
import static com.soltanix.lp.RNLpExample.label;
import static com.soltanix.lp.RNLpExample.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RNLpModuleTest {

  /**
   * Groups 1 and 2 are the page width and height, e.g. "72.0" and "146.0" from "page 72.0x146.0
   * orientation 0".
   */
  private static final Pattern PAGE = Pattern.compile("^page (\\S+)x(\\S+) ");
  /**
   * Groups are an item's x, y, width and height. For example, " at 0.0,51.0 size 55.0x7.0 align"
   * gives 0.0, 51.0, 55.0 and 7.0.
   */
  private static final Pattern ITEM = Pattern.compile(" at (\\S+),(\\S+) size (\\S+)x(\\S+) align");

  /** The printer stand-in's log: the page, then one line an item. */
  private static List<String> printed() {
    List<String> lines = new ArrayList<>();
    // Only the LPAPI tag is read, so the module's own log lines never mix into the page.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LPAPI")) lines.add(item.msg);
    return lines;
  }

  private static boolean printed(String start) {
    // A prefix match is used because each item line ends with alignment and font details.
    return printed().stream().anyMatch(line -> line.startsWith(start));
  }

  private static boolean logged(String tag, String msg) {
    return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(msg));
  }

  private static RNLpExample.Result print(RNLpModule module, String json) {
    RNLpExample.Result result = new RNLpExample.Result();
    // The empty printer name lets the module pick whichever printer is paired.
    module.printText(json, "", result);
    return result;
  }

  @Test
  public void packageRegistersTheModule() {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    // start() with no printers still yields the module, since its name does not depend on pairing.
    assertEquals("RNLpModule", start().getName());
    assertTrue(new RNLpPackage().createViewManagers(context).isEmpty());
  }

  @Test
  public void getAllPrinterResolvesThePairedPrinters() {
    RNLpExample.Result result = new RNLpExample.Result();
    start("B21", "D11").getAllPrinter("", result);
    assertEquals("B21,D11", result.value);
  }

  @Test
  public void printTextPrintsTheChecklistAndReportsOnTheMainLooper() throws IOException {
    RNLpExample.Result result = print(start("B21"), label());
    // The resolved value is the string "true", not a Boolean.
    assertEquals("true", result.value);
    // Bundle keys passed to commitJobWithParam are appended to the page line as KEY=value. That is
    // how the speed and density settings become visible here.
    assertTrue(printed().get(0).startsWith("page 72.0x146.0 "));
    assertTrue(printed().get(0).contains(" PRINT_SPEED=1"));
    assertTrue(printed().get(0).contains(" PRINT_DENSITY=10"));
    // Each checklist row is two text items: a name at x 0 that is 55 wide, and a count at x 60
    // that is 12 wide. The next row sits 7 lower, from 51 to 58.
    assertTrue(printed("text PPR 管 20 at 0.0,51.0 size 55.0x7.0 "));
    assertTrue(printed("text 8 at 60.0,51.0 size 12.0x7.0 "));
    assertTrue(printed("text 弯头 20 at 0.0,58.0 size 55.0x7.0 "));
    assertTrue(printed("text 5 at 60.0,58.0 size 12.0x7.0 "));
    // The page is already logged before idle, but the module's success callback has not been
    // delivered yet. Idling delivers it together with the connect notice.
    assertFalse(logged("=======:", "onPrintSuccess"));
    idle();
    assertTrue(logged("=onPrinterConnected:", "B21"));
    assertTrue(logged("=======:", "onPrintSuccess"));
  }

  @Test
  public void printTextRejectsWithoutPrinterAndOnBadInput() throws IOException {
    RNLpModule module = start("B21");
    BluetoothAdapter.getDefaultAdapter().disable();
    RNLpExample.Result noPrinter = print(module, label());
    assertEquals("-1", noPrinter.code);
    assertEquals("请连接打印机", noPrinter.message);
    assertTrue(logged("=====:", "蓝牙适配器未打开"));

    BluetoothAdapter.getDefaultAdapter().enable();
    // Unfinished JSON, and the label with every data:image/png;base64, prefix stripped, both
    // reject with -2 rather than printing.
    assertEquals("-2", print(module, "{").code);
    assertEquals("-2", print(module, label().replace("data:image/png;base64,", "")).code);
  }

  /** With or without a decorating company, the page is as high as the checklist drawn on it. */
  @Test
  public void everyItemLiesWithinThePage() throws IOException {
    RNLpModule module = start("B21");
    // The second pass adds a decoratingCompany key just before "title", to check that the extra
    // line still fits the page height.
    for (String json : new String[] {label(), label().replace("\"title\"", "\"decoratingCompany\": \"示例装饰\", \"title\"")}) {
      // The log is cleared so that each pass reads only its own page.
      ShadowLog.clear();
      assertEquals("true", print(module, json).value);
      List<String> lines = printed();
      Matcher page = PAGE.matcher(lines.get(0));
      assertTrue(page.find());
      // The list starts at 1 to skip the page line, which ITEM would not match.
      for (String line : lines.subList(1, lines.size())) {
        Matcher item = ITEM.matcher(line);
        assertTrue(line, item.find());
        // An item's y plus its height must not pass the page height, e.g. 58.0 + 7.0 = 65.0, which
        // is within 146.0.
        assertTrue(line, Double.parseDouble(item.group(2)) + Double.parseDouble(item.group(4)) <= Double.parseDouble(page.group(2)));
      }
    }
  }

  @Test
  public void closePrinterResolvesSuccessAndClosesAnOpenPrinter() throws IOException {
    RNLpModule module = start("B21");
    RNLpExample.Result unopened = new RNLpExample.Result();
    // Closing before anything was opened still resolves "success".
    module.closePrinter(unopened);
    assertEquals("success", unopened.value);

    // Printing opens the printer, so the next close has something to disconnect.
    print(module, label());
    RNLpExample.Result closed = new RNLpExample.Result();
    module.closePrinter(closed);
    idle();
    assertEquals("success", closed.value);
    assertTrue(logged("=======:", "onPrinterDisconnected"));
    module.drawConfig2(new LpPrinterConfig());
    idle();
    assertTrue(logged("=======:", "onPrintFailed"));
  }

  @Test
  public void drawConfig2PrintsTheLogoAlone() throws IOException {
    RNLpModule module = start("B21");
    // The print is done first so that a printer is open when drawConfig2 commits its page.
    print(module, label());
    ShadowLog.clear();
    module.drawConfig2(new LpPrinterConfig());
    // The logo page is 72 by 15 and holds a single 24 by 6 bitmap at the origin. The size of 2 is
    // the page line plus that one item.
    assertTrue(printed().get(0).startsWith("page 72.0x15.0 "));
    assertEquals(2, printed().size());
    assertTrue(printed("bitmap at 0.0,0.0 size 24.0x6.0 "));
  }

  @Test
  public void base64ToBitmapDecodesWhatFollowsTheComma() throws IOException {
    RNLpModule module = start();
    // The label's signUrl decodes to a 2 by 1 image, which shows that the base64 after the comma
    // was read.
    Bitmap bitmap = module.base64ToBitmap(new Gson().fromJson(label(), LpPrinterConfig.class).signUrl);
    assertEquals(2, bitmap.getWidth());
    assertEquals(1, bitmap.getHeight());
    // A null input gives a null bitmap instead of throwing.
    assertNull(module.base64ToBitmap(null));
  }
}
