/*
 * Robolectric tests that drive the real Profile, VIP and Shop fragments inside MainActivity
 * against the test server. Changes such as uploads and paid orders are made through the API, then
 * the test taps Refresh or switches tabs and waits for the views to show the expected text. Local
 * helpers read TextViews, tap dialog buttons on the main looper, answer the avatar picker with a
 * content Uri, and go through the buy dialog to the pay page that opens. Expected texts are
 * computed from today's date, so expiry checks follow the clock.
 */
package com.aldenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenia.app.transfer.TransferActivity;
import com.aldenia.app.ui.login.LoginActivity;
import com.aldenia.app.utils.PrefUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.time.LocalDate;

/** The Profile, VIP and Shop tabs (jobs 14 to 22) through the real fragments against the stub. */
public class AccountJobsTest extends StubAppTest {
    /**
     * Fixed image bytes used as the picked avatar, and compared byte for byte with what the server
     * later serves.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);

    /**
     * Throws ClassCastException if id is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a button of the latest dialog; AlertDialog hands the click on through a Handler. */
    private static void tap(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling the main looper runs the posted click, so its effects are done before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean defaultAvatar(ImageView iv) {
        // Drawables loaded from the same resource share one ConstantState, so this is true only
        // while the default avatar is shown.
        return iv.getDrawable().getConstantState()
                == iv.getContext().getDrawable(R.drawable.ic_avatar_default).getConstantState();
    }

    /** Taps Refresh and waits until the view id shows expected. */
    private static void refresh(Activity main, int id, String expected) {
        main.findViewById(R.id.btnRefresh).performClick();
        // Waits, because the refreshed answer arrives asynchronously through the main looper.
        waitFor(() -> text(main, id).equals(expected));
    }

    /** Buys productId through the API and marks the order paid, as the payment provider would. */
    private void paid(String path, String idField, int productId) throws Exception {
        // The order_no from the buy answer is what markPaid needs to mark the order paid.
        server.markPaid(post(path, idField, String.valueOf(productId), "pay_type", "alipay").getString("order_no"));
    }

    /** Taps the avatar and answers the picker with a content Uri of bytes named name. */
    private void pickAvatar(MainActivity main, String name, byte[] bytes) {
        Uri uri = picked(name, bytes);
        main.findViewById(R.id.ivAvatar).performClick();
        // The avatar tap must have started a chooser for a result; the picked Uri is then fed back
        // through receiveResult.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        Intent result = new Intent().setData(uri);
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, result);
    }

    /** Taps Buy on the row named name, picks method in the dialog and returns the opened pay page. */
    private static String buy(MainActivity main, String name, String method) throws Exception {
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        // The list loads asynchronously, so the row may not exist yet.
        waitFor(() -> row(rv, name) != null);
        row(rv, name).findViewById(R.id.btnBuy).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("选择支付方式 - " + name,
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ListView methods = dialog.getListView();
        int i = 0;
        while (!method.equals(methods.getAdapter().getItem(i).toString())) i++;
        methods.performItemClick(null, i, i);
        // The pay page opens only after the order request answers, so the test waits for the
        // started activity.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent pay = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("订单已创建，正在跳转支付", ShadowToast.getTextOfLatestToast());
        String page = fetch(pay.getDataString());
        // The page is passed as the assertion message, so a failure shows what was served.
        assertTrue(page, page.contains(name) && page.contains("未支付"));
        return page;
    }

    @Test
    public void profileShowsUserStorageAndVipStates() throws Exception {
        MainActivity main = startOnTab(R.id.nav_profile);
        waitFor(() -> text(main, R.id.tvNickname).equals(username));
        assertEquals("@" + username, text(main, R.id.tvUsername));
        assertEquals("普通用户", text(main, R.id.tvVipStatus));
        assertEquals("开通VIP享受更多特权", text(main, R.id.tvVipExpire));
        assertTrue(defaultAvatar(main.findViewById(R.id.ivAvatar)));

        // 60 × 1024 × 1024 bytes is exactly 60.0 MB.
        upload("movie.bin", new byte[60 * 1024 * 1024], 0);
        refresh(main, R.id.tvUsed, "已用: 60.0 MB");
        assertEquals("总空间: 10.0 GB", text(main, R.id.tvStorage));
        // 10240 MB − 60 MB = 10180 MB, about 9.94 GB, which shows as "9.9 GB".
        assertEquals("剩余: 9.9 GB", text(main, R.id.tvFree));

        paid("vip/buy", "plan_id", 1);
        refresh(main, R.id.tvVipStatus, "月度会员");
        // Plan 1 is expected to add 30 days from today.
        String expire = "到期: " + LocalDate.now().plusDays(30);
        assertEquals(expire, text(main, R.id.tvVipExpire));
        paid("shop/buy", "item_id", 1);
        // Shop item 1 is expected to start a speed boost, which adds "加速中" after the expiry date.
        refresh(main, R.id.tvVipExpire, expire + " | 加速中");
        paid("vip/buy", "plan_id", 4);
        refresh(main, R.id.tvVipStatus, "永久会员");
        // A level-4 plan shows no date, only the permanent text.
        assertEquals("永久有效 | 加速中", text(main, R.id.tvVipExpire));
    }

    @Test
    public void leavingBeforeTheProfileArrivesDoesNotCrash() throws Exception {
        leaveWhileLoading(startOnTab(R.id.nav_files), R.id.nav_profile);
    }

    @Test
    public void changeAvatarUploadsThePickAndRefusesOver5MB() throws Exception {
        MainActivity main = startOnTab(R.id.nav_profile);
        waitFor(() -> text(main, R.id.tvNickname).equals(username));
        ImageView avatar = main.findViewById(R.id.ivAvatar);

        pickAvatar(main, "face.png", PNG);
        // Waits until both the stored avatar URL and the ImageView have changed from the default.
        waitFor(() -> !PrefUtils.getUser(app).getAvatar().isEmpty() && !defaultAvatar(avatar));
        URLConnection served = new URL(PrefUtils.getUser(app).getAvatar()).openConnection();
        assertEquals("image/png", served.getContentType()); // sent under the picked DISPLAY_NAME
        try (InputStream in = served.getInputStream()) { assertArrayEquals(PNG, in.readAllBytes()); }

        ShadowToast.reset();
        // One byte over the 5 MB limit.
        pickAvatar(main, "big.png", new byte[5 * 1024 * 1024 + 1]);
        // Refused before the "正在上传头像..." toast and the upload that follows it.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("头像不能超过5MB", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transfersButtonOpensTransferList() {
        MainActivity main = startOnTab(R.id.nav_profile);
        main.findViewById(R.id.btnTransfer).performClick();
        assertEquals(TransferActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheAppDialog() {
        MainActivity main = startOnTab(R.id.nav_profile);
        main.findViewById(R.id.btnAbout).performClick();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("关于 AldeNia",
                ((TextView) about.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().contains("V1.0.0"));
    }

    @Test
    public void logoutAfterConfirmationClearsLoginAndOpensLogin() {
        MainActivity main = startOnTab(R.id.nav_profile);
        main.findViewById(R.id.btnLogout).performClick();
        // Cancelling must keep the login intact.
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(PrefUtils.getToken(app));

        main.findViewById(R.id.btnLogout).performClick();
        tap(DialogInterface.BUTTON_POSITIVE);
        assertNull(PrefUtils.getToken(app));
        assertNull(PrefUtils.getUser(app));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Logout also finishes MainActivity, so Back cannot return to it.
        assertTrue(main.isFinishing());
    }

    @Test
    public void vipTabShowsStoredUserAndPlans() throws Exception {
        MainActivity main = startOnTab(R.id.nav_vip);
        assertEquals("普通用户", text(main, R.id.tvVipStatus));
        // Used and total storage before any upload or purchase.
        assertEquals("0 B / 10.0 GB", text(main, R.id.tvStorageInfo));
        RecyclerView plans = main.findViewById(R.id.recyclerView);
        waitFor(() -> laidOut(plans).getChildCount() == 4);
        View year = row(plans, "年度会员");
        assertEquals("1年", text(year, R.id.tvDuration));
        // The plan's storage is shown in GB with one decimal, so 5120.0 GB.
        assertEquals("5120.0 GB 空间", text(year, R.id.tvStorage));
        // The permanent plan's duration shows as "永久".
        assertEquals("永久", text(row(plans, "永久会员"), R.id.tvDuration));

        // The profile's refresh stores the paid user; the VIP tab shows what is stored.
        paid("vip/buy", "plan_id", 3);
        BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        nav.setSelectedItemId(R.id.nav_profile);
        // Only the profile's refresh stores the newly paid user, so the test waits for level 3 in
        // the preferences.
        waitFor(() -> PrefUtils.getUser(app).getVipLevel() == 3);
        nav.setSelectedItemId(R.id.nav_vip);
        // The VIP tab builds its view anew on selection, so the test waits for the new view before
        // reading it.
        waitFor(() -> main.findViewById(R.id.tvStorageInfo) != null);
        assertEquals("年度会员", text(main, R.id.tvVipStatus));
        assertEquals("到期: " + LocalDate.now().plusDays(365), text(main, R.id.tvVipExpire));
        // The year plan has raised total storage to 5120.0 GB.
        assertEquals("0 B / 5120.0 GB", text(main, R.id.tvStorageInfo));
    }

    @Test
    public void leavingBeforeTheVipAndShopListsFailDoesNotCrash() throws Exception {
        leaveWhileLoading(startOnTab(R.id.nav_files), R.id.nav_shop, R.id.nav_vip);
    }

    @Test
    public void buyPlanOpensTheUnpaidOrderWithTheChosenPayment() throws Exception {
        String page = buy(startOnTab(R.id.nav_vip), "季度会员", "微信支付");
        // The chosen method reaches the pay page as its pay type.
        assertTrue(page, page.contains("wxpay"));
    }

    @Test
    public void shopListsSpeedAndSpaceCards() {
        MainActivity main = startOnTab(R.id.nav_shop);
        RecyclerView items = main.findViewById(R.id.recyclerView);
        // Waiting for the last card to appear means the whole list has loaded.
        waitFor(() -> row(items, "扩容卡(100GB)") != null);
        View speed = row(items, "加速卡(7天)");
        assertEquals("加速卡", text(speed, R.id.tvType));
        assertEquals("7天", text(speed, R.id.tvValue));
        View space = row(items, "扩容卡(100GB)");
        assertEquals("空间卡", text(space, R.id.tvType));
        // A space card's value is formatted as a file size, so 100 GB of bytes shows as "100.0
        // GB".
        assertEquals("100.0 GB", text(space, R.id.tvValue));
    }

    @Test
    public void buyItemOpensTheUnpaidOrder() throws Exception {
        String page = buy(startOnTab(R.id.nav_shop), "扩容卡(1TB)", "QQ钱包");
        // The QQ wallet choice is expected to appear on the page as "qqpay".
        assertTrue(page, page.contains("qqpay"));
    }
}
