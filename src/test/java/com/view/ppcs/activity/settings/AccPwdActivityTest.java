/*
 * Exercises AccPwdActivity against a camera that StandIns brings online, with a temporary folder
 * for each test. submit() clears earlier toasts, fills the three password fields, clicks OK and
 * lets 100 ms pass, so each check reads only the toast from that submit. Each outcome is read from
 * the toast, from the camera's own password and from the password the app saved through
 * LuDefaultSetting.
 */
package com.view.ppcs.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.view.ppcs.DataCenter.LuDeviceStateCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.standin.LuStandinDevice;
import com.view.ppcs.util.LuDefaultSetting;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Changing a camera's password (AccPwdActivity, as the settings screen opens it). */
@RunWith(RobolectricTestRunner.class)
public class AccPwdActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private StandIns standIns;
    private LuStandinDevice camera;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIns = StandIns.startOnline(app, tmp.newFolder());
        // The camera object is looked up by its P2P id, while the app addresses the same camera by
        // SAVED_ID.
        camera = standIns.camera.device(StandIns.SAVED_P2P);
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    private AccPwdActivity open() {
        Intent intent = new Intent(app, AccPwdActivity.class).putExtra("devid", StandIns.SAVED_ID);
        return Robolectric.buildActivity(AccPwdActivity.class, intent).setup().get();
    }

    private static void submit(AccPwdActivity screen, String old, String pwd, String confirm) {
        // Resetting first means that a null toast afterwards shows this submit raised none.
        ShadowToast.reset();
        screen.oldPwdEt.setText(old);
        screen.newPwdEt.setText(pwd);
        screen.confirmPwdEt.setText(confirm);
        screen.okBtn.performClick();
        UiWait.pass(100);
    }

    @Test
    public void changesThePasswordOnTheCameraAndInTheApp() throws Exception {
        AccPwdActivity screen = open();
        camera.replyDelayMs = 1200;   // the camera takes its time: the screen is not held meanwhile

        long start = System.currentTimeMillis();
        submit(screen, StandIns.PASSWORD, "newpass9", "newpass9");
        // Under 900 ms against a 1200 ms reply delay: submit returns before the camera answers.
        assertTrue(System.currentTimeMillis() - start < 900);

        assertTrue(UiWait.until(screen::isFinishing, 5000));
        // Back to no delay, so the follow-up request and the reconnect run at full speed.
        camera.replyDelayMs = 0;
        assertEquals(app.getString(R.string.dev_setting_acc_pwd_success), ShadowToast.getTextOfLatestToast());
        assertEquals("newpass9", camera.getPassword());
        // The app's saved copy changes too, so later logins use the new password.
        assertEquals("newpass9", LuDefaultSetting.getDeviceInfo(app).get(0).camPwd);
        // The session goes on with the new password, and logs in with it again.
        JSONObject info = LuPPCSDataCenter.getInstance().sendUserData(new JSONObject().put("cmd", "GetDevInfo"),
                StandIns.SAVED_ID, true, 2000);
        assertTrue(info.has("ver"));
        // A reboot drops the session (state 0); after the reboot time and a reconnect, state 1
        // shows that the login with the new password succeeded.
        camera.reboot();
        assertTrue(UiWait.until(() -> LuDeviceStateCenter.getInstance().stateForDevID(StandIns.SAVED_ID) == 0, 5000));
        UiWait.pass(camera.rebootMs + 200);
        LuPPCSDataCenter.getInstance().reconnectDevice(StandIns.SAVED_ID);
        assertTrue(UiWait.until(() -> LuDeviceStateCenter.getInstance().stateForDevID(StandIns.SAVED_ID) == 1, 10000));
    }

    @Test
    public void refusesEmptyMismatchedOrWrongOldPasswords() throws Exception {
        AccPwdActivity screen = open();

        // Empty new passwords are refused without any toast.
        submit(screen, StandIns.PASSWORD, "", "");
        assertNull(ShadowToast.getTextOfLatestToast());

        submit(screen, StandIns.PASSWORD, "newpass9", "newpass8");
        assertEquals(app.getString(R.string.global_password_confirm_tip), ShadowToast.getTextOfLatestToast());

        // A wrong old password gets its own toast, different from the camera's refusal in the last
        // test.
        submit(screen, "000000", "newpass9", "newpass9");
        assertEquals(app.getString(R.string.dev_setting_acc_pwd_error), ShadowToast.getTextOfLatestToast());

        // None of the three attempts changed the camera's password or closed the screen.
        assertEquals(StandIns.PASSWORD, camera.getPassword());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theCameraRefusesWhenItsPasswordChangedElsewhere() throws Exception {
        // Another phone changed it: the app's copy is out of date, the camera says no.
        LuPPCSDataCenter.getInstance().sendUserData(new JSONObject().put("cmd", "ModifyPwd")
                .put("pwd", StandIns.PASSWORD).put("newpwd", "other777"), StandIns.SAVED_ID, true, 2000);
        AccPwdActivity screen = open();

        submit(screen, StandIns.PASSWORD, "newpass9", "newpass9");

        // The camera's refusal comes later than submit's 100 ms pause, so the test waits for a
        // toast.
        assertTrue(UiWait.until(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals(app.getString(R.string.dev_setting_acc_pwd_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("other777", camera.getPassword());
        // When the camera refuses, the app keeps the password it had saved.
        assertEquals(StandIns.PASSWORD, LuDefaultSetting.getDeviceInfo(app).get(0).camPwd);
    }
}
