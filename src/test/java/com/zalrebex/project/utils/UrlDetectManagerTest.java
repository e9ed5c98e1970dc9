package com.zalrebex.project.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class UrlDetectManagerTest {

    @Test
    public void linkInTypedTextGetsThePreviewOfItsPage() throws Exception {
        byte[] page = ("<html><head><title>Plain</title><meta property=\"og:title\" content=\"Local page\">"
                + "<meta name=\"description\" content=\"About it\"></head><body>x</body></html>").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            AtomicReference<UrlDetectItem> result = new AtomicReference<>();
            String text = "look at http://127.0.0.1:" + server.getAddress().getPort() + "/page please";
            UrlDetectManager.INSTANCE.detectAndGetUrl(RuntimeEnvironment.getApplication(), text, null, false, item -> {
                result.set(item);
                return Unit.INSTANCE;
            });
            for (int i = 0; i < 200 && result.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            UrlDetectItem item = result.get();
            assertNotNull("no preview came back", item);
            assertTrue(item.isLink());
            assertEquals("Local page", item.getTitle());
            assertEquals("About it", item.getDesctiprion());
        } finally {
            server.stop(0);
        }
    }
}
