/*
 * Runs MainActivity against a small HTTP server on loopback. Each request is recorded as "URI body
 * cookie", and the file paths control the server's reply: /falta.pdf gets 404, and /lento.pdf
 * waits on a latch. Before each test, the App's base URL is pointed at the server and the activity
 * is started. The tests then check device registration, cookie handling and the chooser for
 * downloads, the wake lock on cancel and the toast on failure.
 */
package com.calvalio.mn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Jobs that talk to the site, served on this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {

    /**
     * Filled on the server's threads and read with timed polls, so tests wait for requests that
     * run in the background.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Holds the /lento.pdf reply until the test counts down, or for 10 seconds.
     */
    private final CountDownLatch slowFile = new CountDownLatch(1);
    private HttpServer site;
    private MainActivity activity;

    @Before
    public void serveSite() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below.
        site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // An empty body shows as two spaces in a row, and a request with no Cookie header ends
            // in "null".
            requests.add(exchange.getRequestURI() + " " + new String(body, StandardCharsets.UTF_8)
                    + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] file = "contenido".getBytes(StandardCharsets.UTF_8);
            boolean found = !exchange.getRequestURI().getPath().equals("/falta.pdf");
            if (exchange.getRequestURI().getPath().equals("/lento.pdf")) {
                try {
                    slowFile.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Content length -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? file.length : -1);
            exchange.getResponseBody().write(found ? file : new byte[0]);
            exchange.close();
        });
        site.start();
        // The base_url setting points at the site.
        Phone.app().setBaseURL("http://localhost:" + site.getAddress().getPort());
        Phone.installPlayServices();
        activity = Phone.launch(null).get();
    }

    @After
    public void stopSite() {
        site.stop(0);
    }

    @Test
    public void loginRegistersTokenAndLogoutForgetsUser() throws Exception {
        SecurityStatus.getInstance().setFcmToken("token-1");
        // Logging out first removes any user left stored by an earlier test.
        Phone.page(activity, "mobileOnLogout");
        assertFalse(SecurityStatus.getInstance().isUserPresent());

        Phone.page(activity, "mobileOnLogin", 7, "perfil admin");
        assertTrue(SecurityStatus.getInstance().isUserPresent());
        // The registration is a POST to the registration URL with the form body and no cookie.
        assertEquals("/app?action_name=register.device.token userId=7&data=perfil+admin&token=token-1 null",
                requests.poll(10, TimeUnit.SECONDS));
        SecurityStatus.getInstance().setFcmToken("token-2");
        // A new token while logged in is registered again with the same user.
        assertTrue(requests.poll(10, TimeUnit.SECONDS).contains("userId=7&data=perfil+admin&token=token-2"));

        Phone.page(activity, "mobileOnLogout");
        assertFalse(SecurityStatus.getInstance().isUserPresent());
    }

    private void download(String url, String name) throws Exception {
        Phone.page(activity, "mobileDownloadFile", url, name);
        ShadowDialog.getLatestDialog().findViewById(R.id.file_download).performClick();
        // Waits up to 200 × 50 ms = 10 s for either a toast or a started chooser. Each pass idles
        // the main looper so that results posted from the download thread get to run.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null
                && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadSendsCookiesAndSharesTheFile() throws Exception {
        CookieManager.getInstance().setCookie(Phone.app().getBaseURL(), "JSESSIONID=abc");
        download("/informe.final.pdf", "informe.final.pdf");
        // The body is empty, and the cookie set for the base URL is sent.
        assertEquals("/informe.final.pdf  JSESSIONID=abc", requests.poll(10, TimeUnit.SECONDS));

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(activity.getExternalCacheDir(), file.getParentFile());
        // The saved name keeps the "informe" prefix and the whole ".final.pdf" ending, but its
        // middle part may vary.
        assertTrue(file.getName().startsWith("informe") && file.getName().endsWith(".final.pdf"));
        assertEquals("contenido", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // The site's cookies go to the site alone, not to a file on another host.
        download("http://127.0.0.1:" + site.getAddress().getPort() + "/otro.pdf", "otro.pdf");
        assertEquals("/otro.pdf  null", requests.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void cancelledDownloadReleasesWakeLock() throws Exception {
        Phone.page(activity, "mobileDownloadFile", "/lento.pdf", "lento.pdf");
        ShadowDialog.getLatestDialog().findViewById(R.id.file_download).performClick();
        // The wake lock is taken when the download starts, and the server holds the reply open.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The server is released only after the cancel, so the download thread can end and let go
        // of the lock.
        slowFile.countDown();
        // Allows up to 100 × 50 ms = 5 s for the lock to be released.
        for (int i = 0; i < 100 && wakeLock.isHeld(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void failedDownloadShowsErrorToast() throws Exception {
        download("/falta.pdf", "falta.pdf");
        // The toast text is built from the failure's message for the 404.
        assertEquals("Error en la descarga: Server returned HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        // A failed download shares nothing, so no chooser is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }
}
