package com.zalrebex.project.core.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrebex.project.core.model.http.StickerListItem;
import com.zalrebex.project.core.services.aws.FileTransferInfo;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.zangi.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ZangiStickerServiceImplTest {

    private final ZangiStickerServiceImpl service = ZangiStickerServiceImpl.getInstance();

    @Test
    public void marketListPutInTheStickerStoreIsLoaded() throws Exception {
        TestServer.start();
        File market = File.createTempFile("market", ".json");
        Files.write(market.toPath(), "[{\"bucketId\":7,\"key\":\"cats\",\"name\":\"Cats\",\"free\":true}]".getBytes(StandardCharsets.UTF_8));
        FileTransferInfo info = new FileTransferInfo();
        info.setAmazonBucketName(ZangiStickerServiceImpl.STICKER_BUCKET);
        info.setBucket(ZangiStickerServiceImpl.STICKER_BUCKET);
        info.setAmazonFilePath("market.json");
        info.setKey("market.json");
        info.setFile(market);
        AtomicBoolean uploaded = new AtomicBoolean();
        service.uploadFile(info, new AwsEventCallback() {
            public void onCreateId(int id) { }
            public void onProgress(int id, long progress) { }
            public void onComplete(int id, String filePath) { uploaded.set(true); }
            public void onError(int id, Object error) { }
            public void onFailed(int id) { }
            public void onLowMemory(int id) { }
            public void onFetchFailed() { }
        }, 0);
        for (int i = 0; i < 200 && !uploaded.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!uploaded.get()) {
            fail("the market list was not stored");
        }

        service.loadFeaturedStickers();
        StickerListItem item = null;
        for (int i = 0; i < 200 && item == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            item = service.getMarketListItem(7);
        }
        assertNotNull("the market list was not loaded", item);
        assertEquals("Cats", item.name);
        assertEquals("cats", item.key);
    }

    @Test
    public void stickerInfoNamesPackAndPicture() {
        ZangiStickerServiceImpl.StickerMarketData data = service.getStickerDataFromInfo("12*smile.png");
        assertEquals("12", data.bucketId);
        assertEquals("smile.png", data.picName);
        assertNull(service.getStickerDataFromInfo("nostar"));
        assertNull(service.getStickerDataFromInfo("12*"));
    }
}
