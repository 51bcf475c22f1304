/*
 * Exposes a label printer to React Native JavaScript through promise-based methods that list
 * printers, print an order and close the printer. One LPAPI instance is created on first use and
 * shared by these methods. printText parses the order JSON, opens the printer, waits three seconds
 * and passes the order to drawConfig. drawConfig totals the page height first, then draws every
 * row at matching offsets before committing the job. Connection and print-result events come back
 * through mCallback, are reposted onto the main thread and are only logged.
 */
package com.soltanix.lp;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bonree.sdk.agent.engine.external.BitmapFactoryInstrumentation;
import com.dothantech.lpapi.LPAPI;
import com.dothantech.printer.IDzPrinter;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class RNLpModule extends ReactContextBaseJavaModule {

  protected ReactApplicationContext context;

  /**
   * Created lazily by getAllPrinter or printText with mCallback as its listener, then reused.
   * closePrinter closes the printer but keeps this instance, so a later print reopens through the
   * same object.
   */
  private LPAPI api = null;
  /**
   * Bound to the main looper, so each event handled below runs on the main thread whatever thread
   * LPAPI calls from.
   */
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private Promise printResultPromise;
  private Promise initPrinterPromise;
  private Callback printResultCallback;
  private LpPrinterConfig currentConfig;

  /**
   * Acts only on the Connected, Connected2 and Disconnected states and on the Success and Failed
   * print outcomes. Every other value falls to default and is ignored.
   */
  private final LPAPI.Callback mCallback = new LPAPI.Callback() {
    @Override
    public void onStateChange(final IDzPrinter.PrinterAddress printer, final IDzPrinter.PrinterState state) {
      switch (state) {
        case Connected:
        case Connected2:
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              onPrinterConnected(printer);
            }
          });
          break;
        case Disconnected:
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              onPrinterDisconnected();
            }
          });
          break;
        default:
          break;
      }
    }

    @Override
    public void onProgressInfo(IDzPrinter.ProgressInfo progressInfo, Object o) {
      if (progressInfo == IDzPrinter.ProgressInfo.AdapterDisabled) {
        Log.i("=====:", "蓝牙适配器未打开");
      }

    }

    @Override
    public void onPrinterDiscovery(IDzPrinter.PrinterAddress printer, IDzPrinter.PrinterInfo info) {

    }

    @Override
    public void onPrintProgress(IDzPrinter.PrinterAddress printer, Object printJob, IDzPrinter.PrintProgress progress, Object printResult) {
      switch (progress) {

        case Success:
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              onPrintSuccess();
            }
          });
          break;
        case Failed:
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              onPrintFailed();
            }
          });
          break;
        default:
          break;
      }
    }
  };
  /**
   * These handlers only log; they change no field and settle no promise.
   */
  private void onPrinterConnected(IDzPrinter.PrinterAddress printer) {
    Log.i("=onPrinterConnected:",printer.shownName);
  }

  private void onPrinterDisconnected() {
    Log.i("=======:","onPrinterDisconnected");
  }

  private void onPrintSuccess() {
    Log.i("=======:","onPrintSuccess");

  }
  private void onPrintFailed() {
    Log.i("=======:","onPrintFailed");

  }

  public RNLpModule(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
  }

  /**
   * 关闭打印机
   */
  @ReactMethod
  public void closePrinter(Promise promise) {
    // Resolves "success" whether or not an LPAPI instance has been created.
    if (api != null){
      api.closePrinter();
    }
    promise.resolve("success");
  }

  /**
   * 查询打印机列表
   */
  @ReactMethod
  public void getAllPrinter(String content, Promise promise) {
    if (api == null){
      api = LPAPI.Factory.createInstance(mCallback);
    }
    // getAllPrinters returns one comma-separated string, and JavaScript receives that raw string.
    String  deviceList  =  api.getAllPrinters("");
    String arr [] = deviceList.split(",");
    Log.i("======printerListStr",deviceList);
    Log.i("======printerList",arr.toString());
    promise.resolve(deviceList);
  }

  /**
   * 打印
   */
  @ReactMethod
  public void printText(String json, String name,Promise promise) {
    try {

      // A Gson parse error is a RuntimeException, so it lands in the catch below and rejects with
      // "-2".
      LpPrinterConfig config = new Gson().fromJson(json, LpPrinterConfig.class);
      currentConfig = config;
      if (api == null) api = LPAPI.Factory.createInstance(mCallback);
      boolean iscanOpen = api.openPrinter("");
      Thread.sleep(3000);//等待3s
      // Drawing starts only if openPrinter returned true and, after the fixed three-second wait,
      // isPrinterOpened also reports true.
      boolean isOpen = iscanOpen && api.isPrinterOpened();
      if (isOpen) {
        Log.i("=======printText:", config.toString());
        drawConfig(config);
        // Resolves as soon as drawConfig has committed the job. The print's success or failure
        // arrives separately through onPrintProgress.
        promise.resolve("true");
      } else {
        Log.i("=======:", "请连接打印机");
        promise.reject("-1","请连接打印机");
      }
    } catch (Exception e) {
      // Also receives RuntimeExceptions from drawConfig, such as a wrapped IOException for a
      // missing logo asset or a signUrl without a comma.
      promise.reject("-2", e);
    }

  }

  /**
   * Requires api to be created and opened, as printText ensures. The page height is fixed when
   * startJob is called, so it is totalled first; each constant added to position must stay equal
   * to the y steps used further down.
   */
  public  void drawConfig(LpPrinterConfig config) {
    try {
      //页面总高度
      int position = 0;
      //表头高度，有装饰公司时多一行
      int printHigh = 0;
      // A null or empty decoratingCompany gives 11 units (6 for the title row, 5 for the client
      // row); otherwise 16 adds the 5-unit company row.
      if (config.decoratingCompany == null || config.decoratingCompany == ""|| "".equals(config.decoratingCompany)) {
        printHigh = printHigh + 11;
      }else{
        printHigh = printHigh + 16;
      }

      position = position + printHigh;
      // 35 is the five 5-unit info rows from work number through plumbing items plus the 10-unit
      // address row.
      position = position + 35; //信息行 + 物料名称头
      position = position + 5;  //物料名称头高度

      //物料行高度
      // 7 per row, the same step the material loop uses.
      int materialHigh = config.materialsList.size() * 7;
      position = position + materialHigh;
      position = position + 10; //增加服务项目头
      int addHigh = config.addList.size() * 7;
      position = position + addHigh;
      position = position + 24;  //安装工、备注、签字
      position = position + 30;  //备注高度

      Log.i("=======:","isOpen");
      int  pagew  = 72;
      api.startJob(pagew,position +10, 0);
      api.setDrawParam("FONT_NAME", "fzkt.ttf");

      int y = 0;
      //头部logo 标题
      InputStream is = context.getAssets().open("logo.bmp");
      Bitmap bm = BitmapFactoryInstrumentation.decodeStream(is);
      is.close();
      api.drawBitmap(bm, 0,0,24, 6);
      api.drawText("示例管业安装服务施工清单", 30, 0, 42, 6, 3,1);
      // Alignment settings apply only to items drawn after them, so the title above keeps its own
      // and each later block resets them where its layout differs.
      api.setItemHorizontalAlignment(0);
      api.setItemVerticalAlignment(1);

      y = y + 6;
      api.drawText("客户企业名称", 0, y, 20, 5,2.8);
      api.drawText(config.title, 20, y, 44, 5,2.8);

      // y moves past the company row only when it is drawn, as the header height assumes.
      if (config.decoratingCompany == null || config.decoratingCompany == ""|| "".equals(config.decoratingCompany)) {
      }else{
        y = y + 5;
        api.drawText("装饰公司", 0, y, 20, 5,2.8);
        api.drawText(config.decoratingCompany, 20, y, 44, 5,2.8);
      }
      //第一行：施工编号 安装日期
      y = y + 5;
      api.drawText("施工编号", 0, y, 16, 5,2.8);
      api.drawText(config.workNum, 16, y, 20, 5,2.8);
      api.drawText("安装日期", 36, y, 16, 5,2.8);
      api.drawText(config.installTime, 52, y, 20, 5,2.8);

      //第二行：服务类型  现场负责人
      y = y + 5;
      api.drawText("服务类型", 0, y, 16, 5,2.8);
      api.drawText(config.serviceType, 16, y, 20, 5,2.8);
      api.drawText("现场负责人", 36, y, 16, 5,2.8);
      api.drawText(config.siteManager, 52, y, 20, 5,2.8);

      // 第三行：户型结构  联系电话
      y = y + 5;
      api.drawText("户型结构", 0, y, 16, 5,2.8);
      api.drawText(config.householdStructure, 16, y, 20, 5,2.8);
      api.drawText("联系电话", 36, y, 16, 5,2.8);
      api.drawText(config.phone, 52, y, 20, 5,2.8);

      // 第四行：质保卡号
      y = y + 5;
      api.drawText("质保卡号", 0, y, 16, 5,2.8);
      api.drawText(config.cardNum, 16, y, 20, 5,2.8);

      y = y + 5;
      api.setItemHorizontalAlignment(0);
      api.setItemVerticalAlignment(0);

      //第五行：水管品项
      api.drawText("水管品项", 0, y, 16, 5,2.8);
      api.drawText(config.plumbingItems, 16, y, 56, 5,2.8);

      // 第六行：安装地址
      y = y + 5;
      api.drawText("安装地址", 0, y, 16, 5,2.8);
      // The address box is 10 tall, twice the other rows, which is why the next step adds 10.
      api.drawText(config.installAddress, 16, y, 56, 10,2.8);

      //物料名称头
      y = y + 10;
      api.drawText("物料名称", 0 , y, 55, 5,2.8,1);
      api.drawText("实用数", 60, y, 12, 5,2.8,1);
      //循环物料数据
      api.setItemHorizontalAlignment(0);
      api.setItemVerticalAlignment(1);
      y = y + 5;
      for (int i = 0; i < config.materialsList.size(); i++) {
        LpPrinterConfig.MaterialsBean materialsBean = config.materialsList.get(i);
        // Row i spans y+7i to y+7(i+1), and its separator line sits on the lower edge. With an
        // empty list nothing is drawn and materialHigh is 0.
        api.drawText(materialsBean.name, 0, y + 7 * i, 55, 7,2.8);
        api.drawText("" + materialsBean.useNum, 60, y + 7 * i, 12, 7,2.8,1);
        api.drawLine(0, y + 7 * (i + 1), pagew, y + 7 * (i + 1), 0.2);
      }
      //物料尾
      y = y + materialHigh;
      //增加服务项目头
      api.drawText("增加服务项目", 0, y, 55, 5,2.8,1);
      // The section title and the column header take 5 units each, so item rows start at y+10,
      // matching the 10 added to position.
      api.drawText("增项内容", 0, y + 5, 55, 5,2.8,1);
      api.drawText("数量", 60, y + 5, 12, 5,2.8,1);

      //循环增加服务项目
      for (int i = 0; i < config.addList.size(); i++) {
        LpPrinterConfig.AddBean addBean = config.addList.get(i);
        api.drawText(addBean.name, 0, y + 10 + 7 * i, 55, 7,2.8);
        api.drawText("" + addBean.num, 60, y + 10 + 7 * i, 12, 7,2.8,1);
        api.drawLine(0, y + 10 + 7 * (i + 1), pagew, y + 10 + 7 * (i + 1), 0.2);
      }
      //安装工、备注、签字
      y = y + 10 + addHigh;
      //安装工
        api.drawText("安装工：", 0, y, 20, 8,2.8);
        api.drawText(config.installWorker, 20, y, 52, 8,2.8);

      //工人备注
        api.drawText("工人备注：", 0, y + 8, 20, 8,2.8);
        api.drawText(config.workerRemark, 20, y + 8, 52, 8,2.8);

      // The installer, worker-remark and signature rows start at y, y+8 and y+16, and y then
      // advances by the 24 reserved in position.
      api.drawText("验收人签字：", 0, y + 16, 20, 8,2.8);
      if (! (config.signUrl == null || config.signUrl == ""|| "".equals(config.signUrl))){
        // Only a non-empty signUrl is decoded. A value without a comma throws
        // ArrayIndexOutOfBoundsException, which this method's IOException catch does not handle.
        Bitmap signBitmap = base64ToBitmap(config.signUrl);
        api.drawBitmap(signBitmap,20,y + 16,30,10);
      }



      //分隔线
      y = y + 24;
      api.drawLine(0, y, pagew, y, 0.2);

      //备注
      api.setItemHorizontalAlignment(0);
      api.setItemVerticalAlignment(0);
      api.drawText(config.remark, 0, y, pagew, 30,2.8);

      //版权
      api.setItemHorizontalAlignment(2);
      api.setItemVerticalAlignment(0);
      api.drawText(config.copyright, 0, y + 30, pagew, 10,2.8);

      Bundle bundle  =     new Bundle();
      bundle.putInt("PRINT_SPEED", 1);
      bundle.putInt("PRINT_DENSITY", 10);
      api.commitJobWithParam(bundle);

    } catch (IOException e) {
      // Only an IOException from opening or closing the logo asset is caught here. It is rethrown
      // unchecked, so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  private static final byte[] EMPTY_BYTES = new byte[0];

  /**
   * Null input returns null. Otherwise only the text after the first comma (index 1 of the split)
   * is decoded. Below API 26, where java.util.Base64 is unavailable, bytes stays empty and an
   * empty stream is passed to the decoder.
   */
  public Bitmap base64ToBitmap(String base64Data) {
    byte[] bytes = EMPTY_BYTES;
    if (base64Data == null) return null;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      bytes = Base64.getDecoder().decode(base64Data.split(",")[1]);
    }
    return BitmapFactoryInstrumentation.decodeStream(new ByteArrayInputStream(bytes));

  }
  /**
   * Prints only the logo on a fixed 72 by 15 page and commits without speed or density parameters.
   * Like drawConfig, it needs api created and opened first.
   */
  public  void drawConfig2(LpPrinterConfig config) {
    try {
      Log.i("=======:","isOpen");
      api.startJob(72, 15, 0);
      //头部logo
      InputStream is = context.getAssets().open("logo.bmp");
      Bitmap bm = BitmapFactoryInstrumentation.decodeStream(is);
      is.close();
      api.drawBitmap(bm, 0,0,24, 6);
      api.commitJob();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String getName() {
    // JavaScript looks the module up under this name in NativeModules.
    return "RNLpModule";
  }

}
