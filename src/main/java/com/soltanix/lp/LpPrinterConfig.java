/*
 * Holds one print order as plain public fields, filled from JSON with Gson by RNLpModule.printText
 * and read by drawConfig. The scalar fields hold the header and footer text, and the two lists
 * hold the repeated table rows.
 */
package com.soltanix.lp;

import java.util.ArrayList;
import java.util.List;

public class LpPrinterConfig {

  /**
   * Gson builds this object through the no-argument constructor, so a JSON object that omits the
   * array keeps this empty list and size() still works in the layout code.
   */
  public List<MaterialsBean> materialsList = new ArrayList<>();

  public List<AddBean> addList = new ArrayList<>();

  public String title;
  public String decoratingCompany;
  public String workNum;
  public String installTime;
  public String serviceType;
  public String siteManager;
  public String householdStructure;
  public String phone;
  public String cardNum;
  public String plumbingItems;
  public String installAddress;
  public String installWorker;
  public String workerRemark;
  public String signUrl;
  public String remark;
  public String copyright;

  public static class MaterialsBean {

    public String name;
    public int getNum;
    public int backNum;
    public int useNum;
  }

  public static class AddBean {

    public String name;
    public int num;
  }

  @Override
  public String toString() {
    return super.toString();
  }
}
