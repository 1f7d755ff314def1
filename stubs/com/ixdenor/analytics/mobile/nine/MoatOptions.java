// Stand-in for the Moat SDK (a measurement service: not rebuilt here): start options, defaults only.
package com.ixdenor.analytics.mobile.nine;

public class MoatOptions {
}
