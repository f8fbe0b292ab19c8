/*
 * Drives the whole package in one Robolectric test. It registers the modules and the view manager
 * by name, queries and initialises DyScan, and starts a scan, then feeds the scanner's result
 * back. Last it builds the view, sets props, sends commands and fires scan events. Nothing is
 * asserted, so the run fails only on an exception and a wrong value shows up only in the printed
 * output. Every step runs inside the Arguments static mock, because the maps handed to promises
 * and events are made while it is open.
 */
package com.torrator.dyscan.reactnative;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.withSettings;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.torrator.android.dyscan.CreditCard;
import com.torrator.android.dyscan.DeclineReasons;
import com.torrator.android.dyscan.DyScanView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.stubbing.Answer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: plays the part of a React Native app that lists RNDyScanPackage, on sample input of its own, and
 * prints what JS would get. React Native's bridge is native and cannot run here, so native maps are answered
 * with JavaOnlyMap, and promises and the event emitter print what reaches them. Run: mvn test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * Makes a mock of the given type whose every method prints the label, the method name and the
     * arguments, and answers null. This suits void callbacks such as Promise and RCTEventEmitter,
     * where the printed call is what JS would receive.
     */
    private static <T> T printing(Class<T> type, String label) {
        return mock(type, (Answer<Object>) call -> {
            System.out.println(label + " " + call.getMethod().getName() + Arrays.toString(call.getArguments()));
            return null;
        });
    }

    @Test
    public void run() {
        // Try-with-resources closes the static mock at the end, which gives Arguments back its
        // real methods. While it is open, every Arguments static method other than createMap
        // returns Mockito's default.
        try (MockedStatic<Arguments> nativeMaps = mockStatic(Arguments.class)) {
            nativeMaps.when(Arguments::createMap).thenAnswer(call -> new JavaOnlyMap());
            // setup() takes the activity through create, start and resume, so it can start another
            // activity for a result.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
            // Makes this activity the context's current one; without a current activity, scanCard
            // rejects with no_activity, as RNDyScanPackageTest checks.
            context.onHostResume(activity);

            RNDyScanPackage dyScanPackage = new RNDyScanPackage();
            Map<String, Object> registered = new HashMap<>();
            // Keys are getName values, the names JS uses; a repeated name would overwrite the
            // earlier entry.
            for (NativeModule module : dyScanPackage.createNativeModules(context)) {
                registered.put(module.getName(), module);
            }
            for (ViewManager manager : dyScanPackage.createViewManagers(context)) {
                registered.put(manager.getName(), manager);
            }
            System.out.println("Registered: " + registered.keySet());

            RNDyScan dyScan = (RNDyScan) registered.get("DyScan");
            dyScan.isDeviceSupported(printing(Promise.class, "DyScan.isDeviceSupported()"));
            dyScan.isEuVersion(printing(Promise.class, "DyScan.isEuVersion()"));
            dyScan.isFraudVersion(printing(Promise.class, "DyScan.isFraudVersion()"));
            dyScan.init(JavaOnlyMap.of("apiKey", "example-key"));
            System.out.println("DyScan.init({apiKey}) took the key");
            try {
                // With no apiKey in the map, init throws; the message the tests expect is "Please
                // set the API key".
                dyScan.init(JavaOnlyMap.of());
            } catch (RuntimeException e) {
                System.out.println("DyScan.init({}) threw: " + e.getMessage());
            }

            CreditCard card = new CreditCard("scan-1", "payload-1", "4242424242424242", 12, 2030,
                    System.currentTimeMillis(), "portrait", false, new DeclineReasons(false, false, false, false, false));
            RNDyScanModule scanner = (RNDyScanModule) registered.get("DyScanModule");
            // The options become extras on the scanner intent, printed below. The tests show
            // bgOpacity 0.5 arriving as 127, and an unparseable colour being left out.
            scanner.scanCard(JavaOnlyMap.of("showCorners", false, "bgColor", "#202020", "bgOpacity", 0.8,
                    "cornerThickness", 6, "helperTextString", "Hold your card steady"), printing(Promise.class, "DyScanModule.scanCard()"));
            // Robolectric records the start instead of launching the screen, so the intent and its
            // request code can be read back here.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            System.out.println("Started " + started.intent.getComponent().getClassName() + " for request "
                    + started.requestCode + " with " + started.intent.getExtras());
            // The result must carry the request code that scanCard used, and the card under the
            // scanResult key, for the scanCard promise to be resolved with the card's fields.
            context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK,
                    new Intent().putExtra("com.torrator.android.dyscan.scanResult", card));

            RNDyScanViewManager manager = (RNDyScanViewManager) registered.get("RCTDyScanView");
            RCTEventEmitter emitter = printing(RCTEventEmitter.class, "RCTEventEmitter");
            // Hands every JS module request the printing emitter, so the view's events print
            // instead of needing a JS runtime.
            DyScanView created = manager.createViewInstance(new ThemedReactContext(context, activity) {
                @Override
                public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                    return jsInterface.cast(emitter);
                }
            });
            // The id becomes the target of each event the view sends, so events print with 1 as
            // their first argument.
            created.setId(1);
            // The same view, printing each of its own methods that is called.
            DyScanView view = mock(DyScanView.class, withSettings().spiedInstance(created).defaultAnswer(call -> {
                if (call.getMethod().getDeclaringClass() == DyScanView.class) {
                    System.out.println("RCTDyScanView " + call.getMethod().getName() + Arrays.toString(call.getArguments()));
                }
                return call.callRealMethod();
            }));
            // Only the props in the map are applied; "not a colour" fails to parse, and the tests
            // expect setBgColor never to be called for it.
            ViewManagerPropertyUpdater.updateProps(manager, view, new ReactStylesDiffMap(JavaOnlyMap.of(
                    "showCorners", true, "cornerInactiveColor", "#CCCCCC", "bgColor", "not a colour", "expectedBIN", "424242")));
            Map<String, Integer> commands = manager.getCommandsMap();
            // Starts the view's camera; only a running camera passes scanned and failed on to the
            // listener, so the two calls below would print nothing without this line.
            manager.receiveCommand(view, commands.get("onPermissionsGranted"), null);
            view.scanned(card);
            // A failure sends the same scanCallback event with null in place of the card; the
            // reason number does not reach JS.
            view.failed(1);
            // shutdown pauses and then destroys the view, in that order per RNDyScanPackageTest.
            manager.receiveCommand(view, commands.get("shutdown"), null);
        }
    }
}
