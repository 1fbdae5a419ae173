/*
 * Checks that RuleService.start opens the module port 5820, where a module can log in, and adds
 * one device listener. It then checks that stop removes that listener and frees ports 5820 and
 * 7820.
 */
package com.fenvato.livehome.openlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvato.livehome.TestPeer;
import com.fenvato.livehome.openlife.rule.service.RuleService;
import com.huawei.smarthome.api.event.IDeviceEventService;
import com.huawei.smarthome.localapi.DeviceEventService;
import com.huawei.smarthome.localapi.ServiceApi;

import org.junit.Test;

public class RuleServiceTest {

    @Test
    public void startOpensTheCdnAndRegistersTheListenerStopUndoesBoth() throws Exception {
        DeviceEventService events = (DeviceEventService) ServiceApi.getService(IDeviceEventService.class, null);
        // Counting before start keeps the check valid whatever other listeners are registered.
        int before = events.getDeviceListeners().size();
        RuleService plugin = new RuleService();
        plugin.start();
        try (TestPeer module = new TestPeer(5820)) {
            assertEquals("+WHO:SUCCEED", module.login("+WHO:plugin01,module"));
            assertEquals(before + 1, events.getDeviceListeners().size());
        } finally {
            plugin.stop();
        }
        assertEquals(before, events.getDeviceListeners().size());
        assertTrue(TestPeer.portFreed(5820));
        assertTrue(TestPeer.portFreed(7820));
    }
}
