/*
 * Checks how sticker info "bucket*picture" is split at the star into a pack id and a picture name,
 * and that info with no star or with nothing after it gives null.
 */
package com.zalrebex.project.core.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZangiStickerServiceImplTest {

    private final ZangiStickerServiceImpl service = ZangiStickerServiceImpl.getInstance();

    @Test
    public void stickerInfoNamesPackAndPicture() {
        ZangiStickerServiceImpl.StickerMarketData data = service.getStickerDataFromInfo("12*smile.png");
        assertEquals("12", data.bucketId);
        assertEquals("smile.png", data.picName);
        // With no star, or with an empty picture name after it, no data is returned.
        assertNull(service.getStickerDataFromInfo("nostar"));
        assertNull(service.getStickerDataFromInfo("12*"));
    }
}
