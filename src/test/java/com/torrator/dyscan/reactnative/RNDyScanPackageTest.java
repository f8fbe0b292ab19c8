/*
 * Checks with Robolectric and Mockito what JS would receive from each part of the package. These
 * parts are the module names, the DyScan queries and init, the scanner intent and its result
 * handling, prop mapping, commands and view events. Every helper builds a new package, so each
 * test works on fresh modules and a fresh manager over its own application context.
 * Arguments.createMap is replaced for each test, so result maps are JavaOnlyMaps that can be read
 * back. Calls into the view are checked on Mockito mocks or spies.
 */
package com.torrator.dyscan.reactnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.torrator.android.dyscan.CreditCard;
import com.torrator.android.dyscan.DeclineReasons;
import com.torrator.android.dyscan.DyScan;
import com.torrator.android.dyscan.DyScanActivity;
import com.torrator.android.dyscan.DyScanView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RNDyScanPackageTest {
    /**
     * The extra key under which the module looks for the scanned card; a result without it counts
     * as a cancel.
     */
    private static final String SCAN_RESULT = "com.torrator.android.dyscan.scanResult";

    /**
     * JUnit makes a new instance per test, so an activity set here by onHostResume does not carry
     * into the next test.
     */
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    private final Promise promise = mock(Promise.class);
    /**
     * Only numberMismatch and rateLimited are true, so a read that swaps them fails. The timestamp
     * is above the int range, so it has to reach JS as a double.
     */
    private final CreditCard card = new CreditCard("scan-1", "payload-1", "4242424242424242", 12, 2030,
            1700000000000L, "portrait", false, new DeclineReasons(false, true, false, true, false));
    private MockedStatic<Arguments> nativeMaps;

    @Before
    public void standInForNativeMaps() {
        // Must be closed in closeNativeMaps: Mockito refuses a second static mock of the same
        // class on one thread, so the next test's setup would fail.
        nativeMaps = mockStatic(Arguments.class);
        nativeMaps.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
    }

    @After
    public void closeNativeMaps() {
        nativeMaps.close();
    }

    @SuppressWarnings("unchecked")
    private <T extends NativeModule> T module(String name) {
        for (NativeModule module : new RNDyScanPackage().createNativeModules(context)) {
            if (module.getName().equals(name)) {
                return (T) module;
            }
        }
        throw new AssertionError("no module " + name);
    }

    private RNDyScanViewManager manager() {
        // Takes the first entry, relying on the package giving exactly one view manager.
        return (RNDyScanViewManager) new RNDyScanPackage().createViewManagers(context).get(0);
    }

    private ReadableMap resolved() {
        ArgumentCaptor<ReadableMap> result = ArgumentCaptor.forClass(ReadableMap.class);
        // verify fails unless resolve was called exactly once; the captor then holds the map
        // passed to it.
        verify(promise).resolve(result.capture());
        return result.getValue();
    }

    private void updateProps(DyScanView view, Object... props) {
        // Props go in as alternating key and value pairs, and a null value stands for a prop that
        // JS removed.
        ViewManagerPropertyUpdater.updateProps(manager(), view, new ReactStylesDiffMap(JavaOnlyMap.of(props)));
    }

    @Test
    public void packageRegistersModulesAndView() {
        assertEquals("DyScan", this.<RNDyScan>module("DyScan").getName());
        assertEquals("DyScanModule", this.<RNDyScanModule>module("DyScanModule").getName());
        assertEquals("RCTDyScanView", manager().getName());
    }

    @Test
    public void isDeviceSupportedResolvesCameraPresence() {
        // Robolectric reports system features only as set, so this makes the camera check come out
        // true.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        this.<RNDyScan>module("DyScan").isDeviceSupported(promise);
        verify(promise).resolve(true);
    }

    @Test
    public void flavourFlagsResolve() {
        RNDyScan dyScan = module("DyScan");
        dyScan.isEuVersion(promise);
        // The expected values come from the SDK itself, so the test holds for either flavour.
        verify(promise).resolve(DyScan.isEuVersion());
        // A second promise keeps this check apart: if both flags were equal, one promise would be
        // resolved twice, and the first verify's exactly-once check would fail.
        Promise fraud = mock(Promise.class);
        dyScan.isFraudVersion(fraud);
        verify(fraud).resolve(DyScan.isFraudVersion());
    }

    @Test
    public void initHandsKeyToSdkAndNeedsOne() {
        RNDyScan dyScan = module("DyScan");
        // Mocks the SDK only around the first call, so the key passed on can be checked.
        try (MockedStatic<DyScan> sdk = mockStatic(DyScan.class)) {
            dyScan.init(JavaOnlyMap.of("apiKey", "key-1"));
            sdk.verify(() -> DyScan.init(context, "key-1"));
        }
        RuntimeException error = assertThrows(RuntimeException.class, () -> dyScan.init(JavaOnlyMap.of()));
        assertEquals("Please set the API key", error.getMessage());
    }

    @Test
    public void scanCardStartsScannerWithOptions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        // "green" is a colour name that parses. "not a colour" does not, so no bg_color extra is
        // added, and the double 4.0 has to arrive as a float extra.
        this.<RNDyScanModule>module("DyScanModule").scanCard(JavaOnlyMap.of("cornerInactiveColor", "green",
                "bgColor", "not a colour", "bgOpacity", 0.5, "cornerThickness", 4.0, "showCorners", false), promise);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RNDyScanModule.DYSCAN_SCAN, started.requestCode);
        Intent intent = started.intent;
        assertEquals(DyScanActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("is_react_native", false));
        assertEquals(Color.GREEN, intent.getIntExtra("corner_inactive_color", 0));
        assertFalse(intent.hasExtra("bg_color"));
        // 0.5 times 255 is 127.5, and the fraction is dropped to give 127.
        assertEquals(127, intent.getIntExtra("bg_opacity", 0));
        assertEquals(4f, intent.getFloatExtra("corner_thickness", 0), 0);
        assertFalse(intent.getBooleanExtra("show_corners", true));
    }

    @Test
    public void scanCardWithoutActivityStartsNothingAndRejects() {
        this.<RNDyScanModule>module("DyScanModule").scanCard(JavaOnlyMap.of(), promise);
        // Nothing may be started on the application context either when no activity is current.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        verify(promise).reject(eq("no_activity"), any(String.class));
    }

    @Test
    public void scanResultResolvesCard() {
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        this.<RNDyScanModule>module("DyScanModule").scanCard(JavaOnlyMap.of(), promise);
        // The activity passed is null, so handling the result must rely only on the request code,
        // the result code and the intent.
        context.onActivityResult(null, RNDyScanModule.DYSCAN_SCAN, Activity.RESULT_OK, new Intent().putExtra(SCAN_RESULT, card));

        ReadableMap result = resolved();
        assertEquals("4242424242424242", result.getString("cardNumber"));
        assertEquals(2030, result.getInt("expiryYear"));
        // 1700000000000 does not fit an int, so it has to come through as a double, the number
        // type JS uses.
        assertEquals(1700000000000.0, result.getDouble("timestamp"), 0);
        // The card was built with formatMismatch false and numberMismatch true, so this catches
        // fields read in the wrong order.
        assertTrue(result.getMap("declineReasons").getBoolean("numberMismatch"));
        assertFalse(result.getMap("declineReasons").getBoolean("formatMismatch"));
    }

    @Test
    public void scanResultWithoutCardRejectsAndNullReasonsGiveEmptyMap() {
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        RNDyScanModule module = module("DyScanModule");
        module.scanCard(JavaOnlyMap.of(), promise);
        // A null intent and an intent without the card extra each reject with user_cancelled, even
        // though the result code is RESULT_OK.
        context.onActivityResult(null, RNDyScanModule.DYSCAN_SCAN, Activity.RESULT_OK, null);
        context.onActivityResult(null, RNDyScanModule.DYSCAN_SCAN, Activity.RESULT_OK, new Intent());
        verify(promise, times(2)).reject(eq("user_cancelled"), any(String.class));

        // The same promise is then resolved, so the module has to keep its pending promise after a
        // rejection.
        context.onActivityResult(null, RNDyScanModule.DYSCAN_SCAN, Activity.RESULT_OK, new Intent().putExtra(SCAN_RESULT,
                new CreditCard("scan-2", "payload-2", "4000056655665556", 1, 2031, 1L, "landscape", true, null)));
        // A card with null decline reasons still has to give a declineReasons map, only an empty
        // one.
        assertTrue(resolved().getMap("declineReasons").toHashMap().isEmpty());
    }

    @Test
    public void propsConfigureView() {
        ThemedReactContext themed = new ThemedReactContext(context, context);
        // A spy runs the real setters while recording each call for verify.
        DyScanView view = spy(manager().createViewInstance(themed));
        updateProps(view, "showCorners", false, "bgColor", "#112233", "bgOpacity", 0.2, "expectedBIN", "424242");
        verify(view).setShowCorners(false);
        verify(view).setBgColor(Color.parseColor("#112233"));
        // 0.2 times 255 is exactly 51.
        verify(view).setBgOpacity(51);
        verify(view).setExpectedBIN("424242");
    }

    @Test
    public void removedPropGivesDefaultAndBadColourIsIgnored() {
        DyScanView view = mock(DyScanView.class);
        // When JS removes a prop it arrives as null. showCorners falls back to true and bgOpacity
        // to 127, while a removed or unparseable colour leaves its setter uncalled.
        updateProps(view, "showCorners", null, "bgOpacity", null, "bgColor", "not a colour", "cornerCompletedColor", null);
        verify(view).setShowCorners(true);
        verify(view).setBgOpacity(127);
        verify(view, never()).setBgColor(anyInt());
        verify(view, never()).setCornerCompletedColor(anyInt());
    }

    @Test
    public void commandsDriveViewLifecycle() {
        RNDyScanViewManager manager = manager();
        Map<String, Integer> commands = manager.getCommandsMap();
        DyScanView view = mock(DyScanView.class);
        manager.receiveCommand(view, commands.get("onPermissionsGranted"), null);
        manager.receiveCommand(view, commands.get("onResume"), null);
        manager.receiveCommand(view, commands.get("shutdown"), null);
        // 99 is no known command and has to do nothing, which verifyNoMoreInteractions confirms
        // after the ordered checks.
        manager.receiveCommand(view, 99, null);

        InOrder order = inOrder(view);
        order.verify(view).onPermissionsGranted();
        order.verify(view).onResume();
        // shutdown gives onPause followed by onDestroy, and the InOrder checks fail if the two are
        // swapped.
        order.verify(view).onPause();
        order.verify(view).onDestroy();
        verifyNoMoreInteractions(view);
    }

    @Test
    public void scanCallbackCarriesCardOrNull() {
        RCTEventEmitter emitter = mock(RCTEventEmitter.class);
        RNDyScanViewManager manager = manager();
        DyScanView view = manager.createViewInstance(new ThemedReactContext(context, context) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                return jsInterface.cast(emitter);
            }
        });
        view.setId(7);
        // Starts the view's camera, since the view only reports scans while it runs.
        manager.receiveCommand(view, manager.getCommandsMap().get("onResume"), null);

        view.scanned(card);
        ArgumentCaptor<JavaOnlyMap> event = ArgumentCaptor.forClass(JavaOnlyMap.class);
        // The event goes to the view's id, 7, under the name scanCallback, carrying the card's
        // fields as a map.
        verify(emitter).receiveEvent(eq(7), eq("scanCallback"), event.capture());
        assertEquals("scan-1", event.getValue().getString("scanId"));
        assertTrue(event.getValue().getMap("declineReasons").getBoolean("rateLimited"));

        view.failed(3);
        // A failure sends the same event with null in place of the card.
        verify(emitter).receiveEvent(eq(7), eq("scanCallback"), isNull());
    }
}
