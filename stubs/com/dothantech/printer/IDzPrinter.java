// Stand-in for the printer maker's printer types: only the members that RNLpModule and the LPAPI
// stand-in use.
package com.dothantech.printer;

public interface IDzPrinter {

  class PrinterAddress {
    public final String shownName;

    public PrinterAddress(String shownName) {
      this.shownName = shownName;
    }
  }

  class PrinterInfo {
  }

  enum PrinterState {
    Disconnected, Connected, Connected2
  }

  enum ProgressInfo {
    AdapterDisabled
  }

  enum PrintProgress {
    Success, Failed
  }
}
