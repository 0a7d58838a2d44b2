package com.evrivel.mobile.eossdk;

import com.evrivel.mobile.eossdk.stubs.AndroidKeyStoreStandIn;
import com.evrivel.mobile.eossdk.stubs.NativeSdk;

import java.lang.reflect.Field;

/**
 * EOSSDK keeps its state in statics, which Robolectric does not reset between tests.
 */
final class StaticState
{
	static void reset() throws ReflectiveOperationException
	{
		EOSSDK.mCustomTabsClient = null;
		EOSSDK.mCustomTabsSession = null;
		EOSSDK.mCustomTabsIntent = null;
		EOSSDK.mLoginState = LoginState.NONE;
		// sPackageNameToUse is set through reflection with access checks turned off; the null
		// target works because the field is static.
		Field packageName = EOSSDK.class.getDeclaredField("sPackageNameToUse");
		packageName.setAccessible(true);
		packageName.set(null, null);
		EOSAuthHandlerActivity.ResetData();
		NativeSdk.Calls.clear();
		AndroidKeyStoreStandIn.install();
	}
}
