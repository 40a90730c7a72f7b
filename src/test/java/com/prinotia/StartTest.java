/*
 * Covers the app's start-up from end to end. One test launches with no server, checks the
 * connection-failure dialog and toast, then starts the server and retries. The other starts the
 * server first and checks the coin count and room list on the home screen.
 */
package com.prinotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start. Run by itself ({@code mvn test -Dtest=StartTest}) it starts the stand-in server and the app's
 * launcher activity, logs in and prints what the home screen shows.
 */
public class StartTest extends NhwcTest {

    @Test
    public void startWithoutServerAsksToRetryThenLogsIn() throws Exception {
        // No server is started here, so the login screen's connection attempt fails.
        ActivityController<ActivityRoomList> home = launchHome();
        assertTrue(home.get().findViewById(android.R.id.list) instanceof ListView);
        ActivityLogin login = follow(home.get(), ActivityLogin.class).get();
        // ProgressDialog extends AlertDialog, so the first check alone would also match a progress
        // dialog. Excluding it makes the wait end only at the failure dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("连接失败", shadowOf(dialog).getTitle().toString());
        assertEquals("无法连接到服务器，请检查网络", shadowOf(dialog).getMessage().toString());
        assertEquals("重试", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("connet or login fail", ShadowToast.getTextOfLatestToast());

        // The server comes up only after the failure, so the retry click is what makes the
        // connection succeed.
        startServer();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(login::isFinishing);
        assertTrue(app().isConnected());
        assertEquals("connet success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startLogsInAndShowsTheRooms() throws Exception {
        startServer();
        ActivityRoomList home = loggedInHome().get();
        assertEquals("connet success", ShadowToast.getTextOfLatestToast());
        final ListView list = home.findViewById(android.R.id.list);
        // The rooms arrive in a network reply after login, so the list is empty until that reply
        // has been handled.
        waitFor(() -> list.getCount() > 0);

        TextView money = home.findViewById(R.id.txt_money_sum);
        System.out.println("你画我猜 home: logged in as " + app().getMyProfile().name + ", coins " + money.getText());
        for (int i = 0; i < list.getCount(); i++) {
            // With a null convertView the adapter builds a fresh row for each index. These rows
            // are only read for printing and are never attached to the list.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.textView1)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.textView2)).getText());
        }
        // 100 is the money WeeServer.register gives each new user, and 6 is the number of rooms
        // the WeeServer constructor creates.
        assertEquals("100", money.getText().toString());
        assertEquals(6, list.getCount());
    }
}
