// Stand-in for the AppNexus banner SDK (an ad service: not rebuilt here): a creative size in dp.
package com.appnexus.opensdk;

public class AdSize {
  final int width;
  final int height;

  public AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public String toString() {
    return width + "x" + height;
  }
}
