// Stand-in for the Nielsen App SDK (a measurement service: not rebuilt here).
package com.torvetia.app.sdk;

public interface IAppNotifier {
  void onAppSdkEvent(long timestamp, int code, String description);
}
