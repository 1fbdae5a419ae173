/*
 * Checks LocalJsonConfig against the data service it loads from and saves to. Entries stored
 * before start-up must be loaded, and attribute and persistent values must stay apart and fall
 * back to defaults. Only persistent values may be saved and listed, clean and cleanAll must remove
 * saved entries, and serial numbers must split into module and address. All tests share one config
 * and one data service.
 */
package com.fenvato.livehome.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.smarthome.api.message.IDataService;
import com.huawei.smarthome.localapi.ServiceApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class LocalJsonConfigTest {
	private static IDataService dataService;
	private static LocalJsonConfig config;
	private static String loadedPersistent;
	private static String loadedAttribute;

	@BeforeClass
	public static void storeAnEntryBeforeTheConfigStarts() throws Exception {
		// a first load that fails leaves the config free to load on another thread
		File file = new File(System.getProperty("smarthome.data.file"));
		// The data file named by the smarthome.data.file system property holds a BROKEN entry, so
		// the first instance() call must throw a RuntimeException.
		Files.write(file.toPath(), "{\"BROKEN\":1}".getBytes(StandardCharsets.UTF_8));
		try {
			LocalJsonConfig.instance();
			fail("the broken entry is not loaded");
		} catch (RuntimeException expected) {
		}
		file.delete();
		dataService = (IDataService) ServiceApi.getService(IDataService.class, null);
		dataService.put("STORED", new JSONObject().put("name", "lamp"));
		// The 5-second limit on get makes a load that hangs fail the setup with a
		// TimeoutException.
		config = CompletableFuture.supplyAsync(LocalJsonConfig::instance).get(5, TimeUnit.SECONDS);
		loadedPersistent = config.getPersistentString("STORED", "name");
		loadedAttribute = config.getString("STORED", "name");
	}

	@Test
	public void storedEntriesAreLoadedAtStart() {
		assertEquals("lamp", loadedPersistent);
		// A stored entry fills only the persistent side, so the attribute lookup gives its
		// empty-string default.
		assertEquals("", loadedAttribute);
	}

	@Test
	public void attributeAndPersistentValuesKeepApartWithTheirDefaults() {
		config.putInt("DEV_A", "count", 3);
		config.putDouble("DEV_A", "temp", 21.5);
		config.putPersistentString("DEV_A", "room", "kitchen");
		assertEquals(3, config.getInt("DEV_A", "count"));
		assertEquals(21.5, config.getDouble("DEV_A", "temp"), 0);
		// count was set only as an attribute, so the persistent read of the same key gives 0.
		assertEquals(0, config.getPersistentInt("DEV_A", "count"));
		assertEquals("kitchen", config.getPersistentString("DEV_A", "room"));
		assertEquals("", config.getString("DEV_A", "room"));
		// Defaults for absent entries: 0 for numbers, false for booleans, null for a JSON array,
		// false for a JSON comparison.
		assertEquals(0L, config.getLong("NO_SUCH", "count"));
		assertFalse(config.getBoolean("NO_SUCH", "on"));
		assertNull(config.getPersistentJSONArray("DEV_A", "missing"));
		assertFalse(config.cmpJSONObject("NO_SUCH", "status", new JSONObject()));
	}

	@Test
	public void saveDeviceConfigMapStoresThePersistentSectionAndCleanRemovesIt() {
		config.putPersistentInt("DEV_S", "level", 7);
		config.putInt("DEV_S", "volatile", 1);
		// Puts change memory only; the data service sees the device after saveDeviceConfigMap, and
		// then only its persistent level.
		assertFalse(dataService.list().containsKey("DEV_S"));
		config.saveDeviceConfigMap("DEV_S");
		assertEquals("{\"level\":7}", dataService.list().get("DEV_S").toString());

		config.clean("DEV_S");
		assertFalse(dataService.list().containsKey("DEV_S"));
		assertEquals(0, config.getPersistentInt("DEV_S", "level"));
	}

	@Test
	public void deviceConfigListLeavesOutTheServerAddressAndAttributeOnlyDevices() {
		config.putPersistentBoolean("DEV_P", "on", true);
		config.putBoolean("DEV_ATTR", "on", true);
		// Only devices with persistent values are listed, and the server address entry is left
		// out.
		assertTrue(config.getDeviceConfigList().contains("DEV_P"));
		assertFalse(config.getDeviceConfigList().contains("DEV_ATTR"));
		assertFalse(config.getDeviceConfigList().contains(LocalJsonConfig.ServerAddressKey));
		assertTrue(config.getDeviceFromLocalMap("DEV_P"));
		assertFalse(config.getDeviceFromLocalMap("DEV_ATTR"));
	}

	@Test
	public void serialNumberRules() {
		// The 23-character serial ABCDEFGHIJKLMNOPQRS-012 splits into its first 19 characters as
		// module and 012 read as address 12. A serial of 23 letters gives -1 and an empty module,
		// a non-numeric tail gives 1, and a short serial gives 1 with the whole serial as module.
		assertEquals(12, config.getDeviceAddrFromSn("ABCDEFGHIJKLMNOPQRS-012"));
		assertEquals("ABCDEFGHIJKLMNOPQRS", config.getdeviceModuleFromSn("ABCDEFGHIJKLMNOPQRS-012"));
		assertEquals(-1, config.getDeviceAddrFromSn("ABCDEFGHIJKLMNOPQRSTUVW"));
		assertEquals("", config.getdeviceModuleFromSn("ABCDEFGHIJKLMNOPQRSTUVW"));
		assertEquals(1, config.getDeviceAddrFromSn("ABCDEFGHIJKLMNOPQRS-0XY"));
		assertEquals(1, config.getDeviceAddrFromSn("SHORT-2"));
		assertEquals("SHORT-2", config.getdeviceModuleFromSn("SHORT-2"));
		assertEquals("", config.getdeviceModuleFromSn(null));
	}

	@Test
	public void cleanAllKeepsOnlyTheServerAddress() {
		config.putPersistentInt("DEV_C", "n", 1);
		config.saveDeviceConfigMap("DEV_C");
		config.cleanAll();
		assertFalse(dataService.list().containsKey("DEV_C"));
		// After cleanAll the list is empty while the server address entry stays in memory.
		assertEquals(Arrays.asList(), config.getDeviceConfigList());
		assertTrue(config.dupDeviceConfigMap().containsKey(LocalJsonConfig.ServerAddressKey));
	}
}
