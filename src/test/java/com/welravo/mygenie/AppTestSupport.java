package com.welravo.mygenie;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.welravo.mygenie.database.OfferDatabase;
import com.welravo.mygenie.model.UserProfile;
import com.welravo.mygenie.stubs.AppHost;
import com.welravo.mygenie.stubs.StubBackend;
import com.welravo.mygenie.util.AppUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Sets the phone up as a phone would be (Play services, SIM, network, permissions), starts the
 * stub backend, and waits for the app's asynchronous answers.
 */
public final class AppTestSupport {

    public static final String ISD = "91";
    public static final String MOBILE = "9876543210";
    public static final String DEVICE_IMEI = AppHost.DEVICE_IMEI;

    private AppTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static StubBackend setUpPhone() throws Exception {
        StubBackend stub = StubBackend.start();
        stub.reset();
        // The offer database helper is kept across tests in one JVM; each test gets a fresh one.
        Field helper = OfferDatabase.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(null, null);
        OfferDatabase.init(app());
        GCApplication.appInitialized = true;
        GCApplication.showWelcomeGift = false;

        AppHost.setUpPhone();
        return stub;
    }

    public static void installPackage(String packageName, String label) {
        AppHost.installPackage(packageName, label);
    }

    /**
     * Runs the main looper until the condition holds; network answers arrive on other threads.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        assertTrue("timed out waiting for " + what, AppHost.runUntil(condition));
    }

    /**
     * A user the server knows, signed in on this phone as a finished sign-up leaves it.
     */
    public static UserProfile signIn(StubBackend stub, double balance) throws Exception {
        Map<String, Object> user = stub.addUser(ISD, MOBILE, DEVICE_IMEI, balance);
        AppUtils.fetchCountryList();
        waitFor("country list", () -> GCApplication.session.getCountryByIsdCode(91) != null);
        GCApplication.session.setCountry(GCApplication.session.getCountryByIsdCode(91));
        String userJson = GCApplication.gson.toJson(user);
        app().getSharedPreferences("GenieChargeUserAuthentication", Context.MODE_PRIVATE).edit()
                .putBoolean("IsUserLoggedIn", true)
                .putString("user_id", ISD + MOBILE)
                .putString("user_token", String.valueOf(user.get("user_id")))
                .putString("user_json", userJson)
                .commit();
        AppUtils.scheduleAlarm(app());
        return GCApplication.gson.fromJson(userJson, UserProfile.class);
    }

    /**
     * Runs an IntentService's work for one intent, as its worker thread would.
     */
    public static void runIntentService(Intent intent) throws Exception {
        Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
        IntentService service = Robolectric.buildService((Class<IntentService>) serviceClass, intent).create().get();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    public static Intent nextStartedActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static List<String> texts(View view) {
        return AppHost.texts(view);
    }
}
