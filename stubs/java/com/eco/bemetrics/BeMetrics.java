// Stand-in: the maker's own analytics module, which is not available. The app only registers it
// with Framework.init, so it is a plain integration with no wiring.
package com.eco.bemetrics;

import com.ad.wrapper.Wrapper;

public class BeMetrics extends Wrapper {
}
