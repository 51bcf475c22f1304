// Stand-in for a monitoring SDK's instrumented BitmapFactory: it hands on to Android's own.
package com.bonree.sdk.agent.engine.external;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class BitmapFactoryInstrumentation {

  public static Bitmap decodeStream(InputStream is) {
    return BitmapFactory.decodeStream(is);
  }
}
