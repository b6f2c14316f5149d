package com.evdazo.blocmanagernetsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
    private final AppDriver driver = new AppDriver();

    @Test
    public void aDeliveredMessageIsMarkedReceivedAndReported() throws Exception {
        // The file is emptied first, so message 401, added after the start, is the only text sent.
        StubServer.write("messages.tsv");
        driver.startApp();
        StubServer.append("messages.tsv", "401\t2\t201\t1\t5\tGeorgescu Ana\tScadenta intretinerii: 25 martie.\t0733 111 222");

        driver.sendAndDeliver();
        driver.idle(100);

        assertEquals("recep\u021bionat", SendingTest.status("Scadenta intretinerii: 25 martie."));
        assertTrue(driver.waitFor(() -> SendingTest.reported("401", "1"), 10000));
    }
}
