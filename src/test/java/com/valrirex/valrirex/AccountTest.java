package com.valrirex.valrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenvabex.framework.appbase.SP;

import org.junit.Test;

public class AccountTest extends AppTest {
	@Test
	public void loginOpensMainAndStoresTokenAndClient() throws Exception {
		String phone = account("小明", "secret");
		MainActivity main = login(phone, "secret");
		assertNotNull(main);
		assertNotNull(SP.getToken());
		assertEquals(server.store.userByPhone(phone).clientid, SP.getClienet());
		assertEquals(server.store.userByPhone(phone).token, SP.getToken());
	}
}
