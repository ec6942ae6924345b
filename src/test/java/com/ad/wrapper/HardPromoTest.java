package com.ad.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class HardPromoTest {

    @Test
    public void showReachesTheInterfaceSetAndNullIsIgnored() {
        HardPromo.show();
        HardPromo.setHardPromoInterface(null);
        assertFalse(HardPromo.hasListener());

        AtomicInteger shown = new AtomicInteger();
        HardPromo.setHardPromoInterface(shown::incrementAndGet);
        HardPromo.setHardPromoInterface(null);
        HardPromo.show();

        assertTrue(HardPromo.hasListener());
        assertEquals(1, shown.get());
    }
}
