/*
 * Drives the login, registration, password-reset, third-party login and logout screens under
 * Robolectric against a running server. Each test checks what the screens show, the token the app
 * holds and the copy TokenUtil stored. Each test makes a fresh phone number with phone(). SMS
 * codes are read from the server's log by smsCode, which remembers how many codes each phone has
 * already used, so it must be called once per code request. next() and the Screens waits follow
 * the asynchronous server replies instead of racing them.
 */
package com.zero.app.scenicmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zero.app.scenicmap.activity.HomeActivity;
import com.zero.app.scenicmap.activity.LoginActivity;
import com.zero.app.scenicmap.activity.MainActivity;
import com.zero.app.scenicmap.activity.PwdResetActivity;
import com.zero.app.scenicmap.activity.RegisterActivity;
import com.zero.app.scenicmap.activity.UserActivity;
import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.bean.User;
import com.zero.app.scenicmap.service.CloudMapsApiClient;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.util.TokenUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Job: log in, register, reset the password, third-party login and log out.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	/**
	 * The application the activities run in; its getToken() is the in-memory login state compared
	 * with what TokenUtil persisted.
	 */
	private final CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();

	@Test
	public void registersLogsOutAndLogsInAgain() {
		// Starting from the home screen makes the account icon route through the real navigation
		// to login and registration.
		HomeActivity home = Screens.open(new Intent(app, HomeActivity.class));
		home.findViewById(R.id.ic_account).performClick();
		LoginActivity login = Screens.follow(home);
		login.findViewById(R.id.register_button).performClick();
		RegisterActivity register = Screens.follow(login);
		String phone = phone();
		type(register, R.id.phone, phone);
		register.findViewById(R.id.getVcode_button).performClick();
		// smsCode blocks until the server has logged a new code for this phone, so the captcha is
		// typed only after the getVcode request arrived.
		type(register, R.id.captcha, smsCode(phone));
		type(register, R.id.password, "secret1");
		register.findViewById(R.id.submit_button).performClick();
		// Submitting answers asynchronously; next waits for the user screen's intent before
		// opening it.
		UserActivity me = Screens.open(next(register));
		Screens.settle(500);
		// The profile masks the middle digits: for 15612345601 it must show 156****5601, the first
		// three and the last four.
		assertTrue(Screens.text(me).contains(phone.substring(0, 3) + "****" + phone.substring(7)));
		assertEquals(phone, TokenUtil.getToken(app).user.phone);

		me.findViewById(R.id.logout_button).performClick();
		// Logout asks for confirmation; the positive button confirms, and passTime(0) runs the
		// work it posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.passTime(0);
		// Logout must clear both the token the app holds and the one TokenUtil stored.
		assertNull(app.getToken());
		assertNull(TokenUtil.getToken(app));
		assertTrue(me.isFinishing());

		home.findViewById(R.id.ic_account).performClick();
		login = Screens.follow(home);
		logIn(login, phone, "secret1");
		me = Screens.open(next(login));
		// A login from the login screen passes STATE 1; 0 is the default when the extra is
		// missing, so a missing extra fails here.
		assertEquals(1, me.getIntent().getIntExtra("STATE", 0));
		assertEquals(phone, app.getToken().user.phone);
		// The stored token must carry the same session string as the one in memory.
		assertEquals(app.getToken().token, TokenUtil.getToken(app).token);

		// The second logout uses the home menu entry, the other route to the same confirmation
		// dialog.
		home.findViewById(R.id.menu_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.passTime(0);
		assertNull(app.getToken());
		assertNull(TokenUtil.getToken(app));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		// The account is created through the API client so only the login screen is under test.
		String phone = registered("secret1");
		LoginActivity login = Screens.open(new Intent(app, LoginActivity.class));
		logIn(login, phone, "secret2");
		// The error arrives as an alert dialog once the server answers, and its message must equal
		// the server's text exactly.
		Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("密码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(app.getToken());
		// A refused login neither sets a token nor starts another screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void resetPasswordReplacesTheOldOne() {
		String phone = registered("secret1");
		LoginActivity login = Screens.open(new Intent(app, LoginActivity.class));
		login.findViewById(R.id.forget_button).performClick();
		PwdResetActivity reset = Screens.follow(login);
		type(reset, R.id.phone, phone);
		reset.findViewById(R.id.getVcode_button).performClick();
		// Running the posted callback starts the 60-second countdown on the regain button, which
		// is disabled meanwhile.
		Screens.passTime(0);
		Button regain = reset.findViewById(R.id.regain_button);
		assertEquals("发送成功(60s)", regain.getText().toString());
		assertFalse(regain.isEnabled());
		type(reset, R.id.captcha, smsCode(phone));
		type(reset, R.id.password, "newpass1");
		reset.findViewById(R.id.submit_button).performClick();
		// The reset screen finishes only after the server accepts the new password, so the checks
		// below see the updated account.
		Screens.waitUntil(reset::isFinishing);

		// Logs in through the client directly: status 1 for the new password, the server's
		// wrong-password message for the old one.
		assertEquals(1, client().thirdPartyLogin(phone, "newpass1", 0).statusCode);
		Result old = client().thirdPartyLogin(phone, "secret1", 0);
		assertEquals("密码错误", old.errorMessage);

		// 61 seconds is one past the countdown, after which the button has its first label and is
		// enabled again.
		Screens.passTime(61000);
		assertEquals("获取验证码", regain.getText().toString());
		assertTrue(regain.isEnabled());
	}

	@Test
	public void registerRefusesAnUntickedAgreementAndAShortField() {
		RegisterActivity register = Screens.open(new Intent(app, RegisterActivity.class));
		String phone = phone();
		type(register, R.id.phone, phone);
		register.findViewById(R.id.getVcode_button).performClick();
		type(register, R.id.captcha, smsCode(phone));
		type(register, R.id.password, "secret1");
		((CheckBox) register.findViewById(R.id.agreement_checkbox)).setChecked(false);
		register.findViewById(R.id.submit_button).performClick();
		assertEquals("请同意注册协议", Screens.toast());

		((CheckBox) register.findViewById(R.id.agreement_checkbox)).setChecked(true);
		// An empty password must also block registration: no next screen, no token, and the server
		// still reports no such user.
		type(register, R.id.password, "");
		register.findViewById(R.id.submit_button).performClick();
		Screens.settle(1000);
		assertNull(shadowOf(register).getNextStartedActivity());
		assertNull(app.getToken());
		assertEquals("用户不存在", client().thirdPartyLogin(phone, "secret1", 0).errorMessage);

		LoginActivity login = Screens.open(new Intent(app, LoginActivity.class));
		// An empty password on the login screen shows no dialog, so no server error appears.
		logIn(login, phone, "");
		Screens.settle(1000);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void thirdPartyLoginCreatesTheUserAndShowsTheProfile() {
		// Screens.unique gives an id for this run; these properties are what the third-party login
		// reports for the account.
		String openid = Screens.unique("qq");
		System.setProperty("umeng.social.uid", openid);
		System.setProperty("umeng.social.name", "QQ旅人");
		System.setProperty("umeng.social.gender", "女");
		System.setProperty("umeng.social.avatar", "http://media.example/images/" + openid + ".png");
		try {
			LoginActivity login = Screens.open(new Intent(app, LoginActivity.class));
			login.findViewById(R.id.qqlogin).performClick();
			Intent intent = next(login);
			// The login screen asks the user screen to update the profile from the third-party
			// data.
			assertTrue(intent.getBooleanExtra("AFTER_LOGIN_UPDATE_INFO", false));
			UserActivity me = Screens.open(intent);
			assertEquals(Token.LOGIN_MODE_QQ, app.getToken().mode);
			String uid = app.getToken().user.uid;
			// The head starts as the third-party avatar URL; the wait ends once the stored token
			// holds a different one, and the server's record must then point under files, with the
			// gender set above stored as 2.
			Screens.waitUntil(() -> !TokenUtil.getToken(app).user.head.startsWith("http://media.example/images/"));
			User stored = (User) client().getUserInfo(uid).mResult;
			assertEquals("QQ旅人", stored.nickname);
			assertEquals(2, stored.sex);
			assertTrue(stored.head.startsWith("http://media.example/files/"));
			assertTrue(Screens.text(me).contains("QQ旅人"));
		} finally {
			// Clears the uid so later tests in this JVM do not see it.
			System.clearProperty("umeng.social.uid");
		}
	}

	@Test
	public void aTokenTheServerRefusesLogsTheUserOut() {
		// Overwriting the session string of a signed-in token makes the server refuse the map
		// screen's next call.
		Token token = Screens.signIn();
		token.token = "expired";
		MainActivity map = Screens.open(new Intent(app, MainActivity.class));
		Intent intent = next(map);
		// The refusal sends the user to the login screen, drops the token and shows the
		// logon_failure toast.
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertNull(app.getToken());
		assertEquals(app.getString(R.string.logon_failure),
				Screens.toast());
	}

	/**
	 * Fills in the account and password and submits; the answer comes asynchronously, so callers
	 * wait with next or waitUntil.
	 */
	private void logIn(LoginActivity login, String phone, String pwd) {
		type(login, R.id.account, phone);
		type(login, R.id.password, pwd);
		login.findViewById(R.id.login_button).performClick();
	}

	/** A phone number registered through the app's own calls, with the code the server printed. */
	private String registered(String pwd) {
		String phone = phone();
		// Requesting a code first puts a line in the server log for smsCode to find.
		client().captcha(phone);
		assertEquals(1, client().register(phone, pwd, smsCode(phone), "").statusCode);
		return phone;
	}

	/**
	 * A new client per call lets tests talk to the server without any screen.
	 */
	private CloudMapsApiClient client() {
		return new CloudMapsApiClient(app, app.getCMOLManager());
	}

	/** The intent the activity starts once the server has answered. */
	private static Intent next(Activity from) {
		// peek leaves the intent queued, so the wait does not consume it; getNextStartedActivity
		// then takes it.
		Screens.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Counts numbers handed out in this JVM so two calls within the same second differ.
	 */
	private static int phones;

	/** A phone number no earlier run has registered. */
	private static String phone() {
		// "156", seconds mod 1,000,000 as six digits and the counter mod 100 as two digits give 11
		// digits: at 5,000,123,456 ms with counter 2 this is 15600012302.
		return String.format("156%06d%02d", System.currentTimeMillis() / 1000 % 1000000, phones++ % 100);
	}

	/**
	 * How many logged codes each phone has already used; without it a second request for the same
	 * phone would return the previous code.
	 */
	private static final Map<String, Integer> codesSent = new HashMap<>();

	/** The code the replacement server printed in its log for the phone's latest request. */
	private static String smsCode(String phone) {
		String prefix = "SMS code for " + phone + ": ";
		List<String> codes = new ArrayList<>();
		// The log is read again on each try and the list rebuilt, since the server appends to it
		// while the test waits.
		Screens.waitUntil(() -> {
			codes.clear();
			for (String line : Files.readAllLines(Paths.get("stubs/server/target/server.log"), StandardCharsets.UTF_8)) {
				if (line.startsWith(prefix)) {
					codes.add(line.substring(prefix.length()));
				}
			}
			// Waits for more codes than already used: with two lines logged and 1 recorded, the
			// wait ends at once and the second is returned.
			return codes.size() > codesSent.getOrDefault(phone, 0);
		});
		codesSent.put(phone, codes.size());
		// The newest line belongs to the latest request.
		return codes.get(codes.size() - 1);
	}

	@Test
	public void resendAfterTheFirstCountdownWaitsForItsOwn() {
		// After the first countdown ends, tapping regain must disable the button again for a
		// countdown of its own.
		RegisterActivity register = Screens.open(new Intent(app, RegisterActivity.class));
		type(register, R.id.phone, phone());
		register.findViewById(R.id.getVcode_button).performClick();
		Screens.passTime(61000);
		Button regain = register.findViewById(R.id.regain_button);
		regain.performClick();
		Screens.passTime(0);
		assertFalse(regain.isEnabled());
	}
}
