// Stand-in for the AppNexus banner SDK (an ad service: not rebuilt here): why an ad request failed.
package com.appnexus.opensdk;

public enum ResultCode {
  INVALID_REQUEST
}
