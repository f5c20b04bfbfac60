package com.tortazo.administrator.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.LiveServer;

/** Starts the server stand-in and points the app at it through the proxy setting, as the start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {
    LiveServer server;
    HttpServer failing;
    Account act;

    @Before
    public void startServer() throws Exception {
        server = LiveServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        act = (Account) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
        if (failing != null)
            failing.stop(0);
    }

    /** Puts a server that answers every call with an error status and a failure, as a broken site does, in the stand-in's place. */
    void failServer() throws IOException {
        server.stop();
        failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            byte[] body = "{\"success\":\"false\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
    }

    /** Runs the main looper until done holds, for at most ten seconds; the caller asserts. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean())
                return;
        }
    }

    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    static String text(View view) {
        return String.valueOf(((TextView) view).getText());
    }

    static void assertText(String expected, View view) throws InterruptedException {
        waitFor(() -> expected.equals(text(view)));
        assertEquals(expected, text(view));
    }

    static Intent assertStarted(Class<?> screen, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void page(Activity activity, int page) {
        ((ViewPager) activity.findViewById(activity instanceof MainActivity ? R.id.container : R.id.Information_Container)).setCurrentItem(page);
    }

    /** Pulls the list down as a swipe does: the spinner shows and the layout's refresh listener runs. */
    static SwipeRefreshLayout pull(Activity activity, int layout) throws ReflectiveOperationException {
        SwipeRefreshLayout view = (SwipeRefreshLayout) activity.findViewById(layout);
        view.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
        return view;
    }

    /** Waits until the card at position of the list is laid out and returns it. */
    static View card(Activity activity, int list, int position) throws InterruptedException {
        waitFor(() -> activity.findViewById(list) != null
                && ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position) != null);
        return ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> rows(Activity activity, int list, int page) throws InterruptedException {
        if (page >= 0)
            page(activity, page);
        waitFor(() -> activity.findViewById(list) != null && ((ListView) activity.findViewById(list)).getAdapter() != null);
        ListView view = (ListView) activity.findViewById(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++)
            rows.add((String) view.getItemAtPosition(i));
        return rows;
    }

    /** Taps row i of the list and returns the profile that it opens. */
    static String tapRow(Activity activity, int list, int i) {
        ListView view = (ListView) activity.findViewById(list);
        view.performItemClick(null, i, i);
        assertStarted(InformationTabActivity.class, activity);
        return ((Account) activity.getApplicationContext()).getInformation();
    }

    static LoginActivity typeLogin(String username, String password) {
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
        return login;
    }

    static void login(String username) throws InterruptedException {
        Activity login = typeLogin(username, username + "123");
        waitFor(login::isFinishing);
    }

    static String error(Activity activity, int field, int button, String input) {
        ((EditText) activity.findViewById(field)).setText(input);
        activity.findViewById(button).performClick();
        return String.valueOf(((EditText) activity.findViewById(field)).getError());
    }

    /** Waits for the next toast and takes it, so that a later call waits for a newer one. */
    static String toast() throws InterruptedException {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }
}
