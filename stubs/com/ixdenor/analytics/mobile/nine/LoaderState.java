// Stand-in for the Moat SDK (a measurement service: not rebuilt here): where the SDK's loader is.
package com.ixdenor.analytics.mobile.nine;

final class LoaderState {
  enum LoaderPhase { OFF, READY }

  private static final LoaderState INSTANCE = new LoaderState();

  volatile LoaderPhase phase = LoaderPhase.OFF;

  static LoaderState getInstance() {
    return INSTANCE;
  }
}
