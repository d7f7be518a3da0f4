/*
 * Checks the login screen and the main screen's bottom navigation against the server that
 * StubAppTest starts. The login tests go from an empty form, to a saved login that skips the form,
 * to a registration whose password confirmation is checked before the new account logs in. The
 * navigation test selects each tab in turn and looks up the fragment shown in the viewPager
 * container. It then leaves a tab while its request is still open.
 */
package com.aldenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.aldenia.app.ui.file.FileFragment;
import com.aldenia.app.ui.login.LoginActivity;
import com.aldenia.app.ui.profile.ProfileFragment;
import com.aldenia.app.ui.shop.ShopFragment;
import com.aldenia.app.ui.vip.VipFragment;
import com.aldenia.app.utils.PrefUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The start: LoginActivity (the manifest's launcher) and MainActivity's bottom navigation. */
public class StartJobsTest extends StubAppTest {

    @Test
    public void logInSavesTheLoginAndOpensMain() {
        // The form is left empty, so the exact toast text must appear and no activity may start.
        LoginActivity empty = Robolectric.buildActivity(LoginActivity.class).setup().get();
        empty.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(empty).getNextStartedActivity());

        // registerAndLogIn picks a new username on each call (user1, user2, and so on), and the
        // saved user must carry that name.
        Intent next = registerAndLogIn();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(username, PrefUtils.getUser(app).getUsername());
        // With the token saved, the launcher goes straight on.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This second launcher gets no form input; if it stayed on its form,
        // getNextStartedActivity would give null and this line would throw.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerThenLogInWithTheNewAccount() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ViewFlipper flipper = login.findViewById(R.id.viewFlipper);
        login.findViewById(R.id.tvGoRegister).performClick();
        // Child 1 of the flipper is the register form and child 0 the login form, as the wait
        // below relies on.
        assertEquals(1, flipper.getDisplayedChild());
        ((TextView) login.findViewById(R.id.etRegUser)).setText("newcomer");
        ((TextView) login.findViewById(R.id.etRegPass)).setText("pw1");
        ((TextView) login.findViewById(R.id.etRegConfirm)).setText("pw2");
        ((TextView) login.findViewById(R.id.etRegEmail)).setText("newcomer@mail.test");
        // The password pw1 and confirmation pw2 differ, so the click must end in this toast.
        login.findViewById(R.id.btnRegister).performClick();
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());

        ((TextView) login.findViewById(R.id.etRegConfirm)).setText("pw1");
        login.findViewById(R.id.btnRegister).performClick();
        // The registration answer comes back from another thread, so waitFor idles the main looper
        // until the flipper is back on the login form.
        waitFor(() -> flipper.getDisplayedChild() == 0);
        assertEquals("newcomer", ((TextView) login.findViewById(R.id.etLoginUser)).getText().toString());

        ((TextView) login.findViewById(R.id.etLoginPass)).setText("pw1");
        login.findViewById(R.id.btnLogin).performClick();
        // peek keeps the intent queued; login only starts MainActivity after the server answers.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("newcomer", PrefUtils.getUser(app).getUsername());
    }

    @Test
    public void bottomNavigationSwitchesTheFourTabs() {
        // startOnTab opens the files tab, so the loop's first switch, to vip, is a real change.
        MainActivity main = startOnTab(R.id.nav_files);
        BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        int[] tabs = {R.id.nav_vip, R.id.nav_shop, R.id.nav_profile, R.id.nav_files};
        Class<?>[] shown = {VipFragment.class, ShopFragment.class, ProfileFragment.class, FileFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            // Commits the tab's pending fragment transaction so that the lookup below sees the new
            // fragment.
            main.getSupportFragmentManager().executePendingTransactions();
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.viewPager);
            // If the check fails, the message is the expected class's simple name.
            assertTrue(shown[i].getSimpleName(), shown[i].isInstance(f));
        }
        // Leaving a tab before its answer arrives: the answer still finds its fragment attached.
        nav.setSelectedItemId(R.id.nav_profile);
        // The tab is switched again without waiting, so the profile tab's request may still be
        // open.
        nav.setSelectedItemId(R.id.nav_shop);
        long until = System.currentTimeMillis() + 1000;
        // Idles the looper for about one second so that late answers run; any exception they throw
        // fails the test.
        waitFor(() -> System.currentTimeMillis() > until);
    }
}
