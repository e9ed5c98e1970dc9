/*
 * Uploads a profile avatar to a local test server and downloads it back, checking that the bytes
 * survive the round trip. The service is a singleton, so the number is made unique per run to keep
 * earlier stored profiles from interfering. Both transfers finish off the test thread, so
 * awaitState idles the main looper and polls the stored profile's state until it reaches the
 * expected value.
 */
package com.zalrebex.project.core.services.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.model.contact.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ZangiProfileServiceImplTest {

    private final ZangiProfileServiceImpl service = ZangiProfileServiceImpl.getInstance();

    /** Runs the main looper until the number's stored profile has the state, for up to 10 s. */
    private void awaitState(String number, int state) throws InterruptedException {
        // 200 turns of 50 ms each give the 10 s limit; idling the main looper first lets callbacks
        // posted by the transfer run before the state is read.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Profile profile = service.getUserProfile(number);
            if (profile != null && profile.getState() == state) {
                return;
            }
            Thread.sleep(50);
        }
        fail("the profile of " + number + " never reached state " + state);
    }

    @Test
    public void avatarUploadedToTheServerIsDownloadedBack() throws Exception {
        TestServer.start();
        // Appends the last six digits of the nanosecond clock, so each run stores a profile under
        // a new number.
        String number = "1555" + System.nanoTime() % 1000000;
        byte[] avatar = "avatar of the user".getBytes(StandardCharsets.UTF_8);
        // The avatar is written at the path the service returns as its temp dir, and that path is
        // then passed to the upload as the picked file.
        File picked = new File(service.getProfileAvatarTempDir());
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), avatar);
        Profile profile = new Profile(number);
        // The profile starts in state 3; the test then waits for 4 after the upload and 2 after
        // the download.
        profile.setState(3);
        service.saveUserProfileValues(profile, number);

        service.uploadProfileImage(profile, picked.getPath(), number, ZangiProfileServiceImpl.SMALL_SIZE);
        awaitState(number, 4);
        // Removes the local copy, so the file checked at the end can only come from the download.
        service.deleteProfileAvatarDir(number);
        assertFalse(service.isFileExist(number, true));

        service.downloadProfilesBucketFromAmazon(service.getUserProfile(number), number, ZangiProfileServiceImpl.SMALL_SIZE);
        awaitState(number, 2);
        // The downloaded file must match the uploaded bytes exactly.
        assertArrayEquals(avatar, Files.readAllBytes(new File(service.getProfileAvatarDir(number)).toPath()));
    }
}
