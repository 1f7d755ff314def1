// Stand-in for the Moat SDK (a measurement service: not rebuilt here): asks MoatFactory for an IMA
// tracker manager under a partner code.
package com.ixdenor.analytics.mobile.nine;

public class IMAMoatPlugin {
  final String partnerCode;

  public IMAMoatPlugin(String partnerCode) {
    this.partnerCode = partnerCode;
  }
}
