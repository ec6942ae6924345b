// Stand-in: the maker's own consent (GDPR) module, which is not available. The app only registers
// it with Framework.init, so it is a plain integration with no wiring.
package com.eco.gdpr;

import com.ad.wrapper.Wrapper;

public class GDPRManager extends Wrapper {
}
