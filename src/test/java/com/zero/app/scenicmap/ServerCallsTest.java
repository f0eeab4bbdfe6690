package com.zero.app.scenicmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zero.app.scenicmap.bean.Banner;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.bean.User;
import com.zero.app.scenicmap.service.CloudMapsApiClient;
import com.zero.app.scenicmap.service.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * One call of each shape the replacement server answers, through the app's own
 * CloudMapsApiClient as CloudMapsAppService uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

	private CloudMapsApiClient client;

	@Before
	public void setUp() {
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		client = new CloudMapsApiClient(app, app.getCMOLManager());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void plainListHoldsTheRunningBanners() {
		Result result = client.getBanner();
		assertEquals(1, result.statusCode);
		ArrayList<String> titles = new ArrayList<String>();
		for (Banner banner : (ArrayList<Banner>) result.mResult) {
			titles.add(banner.title);
			assertTrue(banner.img.startsWith("http://"));
		}
		assertTrue(titles.contains("漓江山水 语音导游"));
	}

	@Test
	public void encryptedReplyIsDecryptedIntoTheSpot() {
		Result result = client.areainfo(1, "zh");
		assertEquals(1, result.statusCode);
		assertEquals("象鼻山", ((Scenery) result.mResult).getName());
	}

	@Test
	public void uploadedAvatarIsServedBack() throws Exception {
		Token token = Screens.signIn();
		File image = File.createTempFile("head", ".jpg");
		byte[] bytes = Screens.unique("avatar").getBytes("UTF-8");
		Files.write(image.toPath(), bytes);
		Result result = client.uploadHead("新名字", 2, "", "", token.token, image);
		assertEquals(1, result.statusCode);
		User user = (User) result.mResult;
		assertEquals("新名字", user.nickname);
		try (InputStream in = new URL(user.head).openStream()) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
	}

	@Test
	public void failedLoginKeepsTheServersMessage() {
		Result result = client.thirdPartyLogin(Screens.unique("139"), "secret", 0);
		assertEquals(-1, result.statusCode);
		assertEquals("用户不存在", result.errorMessage);
	}

	@Test
	public void unknownTokenIsAnsweredAsInvalid() {
		Result result = client.favList("no-such-token");
		assertEquals(-1, result.statusCode);
		assertEquals("token无效", result.errorMessage);
	}
}
