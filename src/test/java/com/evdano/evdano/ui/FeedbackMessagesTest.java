/*
 * Drives the feedback and message screens against the stub server. A user submits feedback, the
 * admin sets a status and replies, and the sender then sees both. Stored status values map to the
 * admin dialog's radio buttons. Empty required fields are caught by a toast before any request is
 * sent. A new message appears on the board with an unread dot, which clears when the message is
 * opened and stays cleared on a new screen.
 */
package com.evdano.evdano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.evdano.evdano.AppTestBase;
import com.evdano.evdano.R;
import com.evdano.evdano.net.EvdanoClient;
import com.evdano.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

public class FeedbackMessagesTest extends AppTestBase {

    private static EditText field(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Compares against the latest toast only, so each call checks the message raised by its own
     * click.
     */
    private static void submitExpecting(Activity a, int button, String toast) {
        a.findViewById(button).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens a fresh FeedbackActivity and waits until its history shows something other than the
     * empty placeholder before reading the rows.
     */
    private String history() {
        ListView list = start(FeedbackActivity.class).findViewById(R.id.listHistory);
        await(() -> !rows(list).contains("暂无反馈记录"));
        return rows(list);
    }

    /** The admin list once loaded, its first row tapped: the handling dialog. */
    private AlertDialog openFirstFeedback(ListView list) {
        await(() -> list.getAdapter().getCount() > 0);
        // Clicks the row view at position 0 so the list's item listener runs as it would on a tap.
        list.performItemClick(row(list, 0), 0, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void feedbackIsHandledByTheAdminAndTheSenderSeesStatusAndReply() throws Exception {
        signIn("alice", "alice123");
        FeedbackActivity fb = start(FeedbackActivity.class);
        // The contact field is filled from the signed-in profile after the screen starts, so the
        // test waits for the email before typing.
        await(() -> field(fb, R.id.etContact).getText().toString().equals("alice@example.com"));
        field(fb, R.id.etContent).setText("闪退了");
        fb.findViewById(R.id.btnSubmit).performClick();
        ListView mine = fb.findViewById(R.id.listHistory);
        await(() -> rows(mine).contains("闪退了") && rows(mine).contains("待处理"));

        // The same stub server keeps the feedback just submitted, so the admin's list contains it.
        signIn("evdano", "admin123");
        ListView all = start(AdminFeedbackActivity.class).findViewById(R.id.lvFeedbacks);
        AlertDialog dlg = openFirstFeedback(all);
        // Newly submitted feedback opens with the pending option checked.
        assertEquals(R.id.rbPending, ((RadioGroup) dlg.findViewById(R.id.rgStatus)).getCheckedRadioButtonId());
        dlg.findViewById(R.id.rbDone).performClick();
        ((EditText) dlg.findViewById(R.id.etReply)).setText(" 已修复 ");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reply was typed with surrounding spaces, but the row shows it trimmed.
        await(() -> rows(all).contains("已处理\n用户反馈 · alice@example.com\n闪退了\n管理员回复：已修复"));

        signIn("alice", "alice123");
        String h = history();
        // The sender's history row carries the new status and the admin's reply.
        assertTrue(h, h.contains("闪退了\n") && h.contains(" · 已处理\n管理员回复：已修复"));
    }

    @Test
    public void statusesMapToProcessingOrElsePending() throws Exception {
        // Copies the stub data to a temp file and adds two messages with different status values,
        // so the admin list starts with known statuses.
        Path data = Files.createTempFile("evdano", ".json");
        Files.writeString(data, Files.readString(Path.of("stubs/data.json")).replace("\"messages\": []",
                "\"messages\": [{\"id\":1,\"username\":\"alice\",\"content\":\"一\",\"status\":\"处理中\"},"
                        + "{\"id\":2,\"username\":\"alice\",\"content\":\"二\",\"status\":\"已关闭\"}]"));
        // The old server is stopped before a new one starts on a free port, and evdano.server is
        // pointed at that port.
        server.stop();
        server = StubServer.start(0, data.toString());
        System.setProperty("evdano.server", "http://localhost:" + server.getPort());

        signIn("evdano", "admin123");
        ListView all = start(AdminFeedbackActivity.class).findViewById(R.id.lvFeedbacks);
        AlertDialog dlg = openFirstFeedback(all);
        // Row 0 is message 2, whose status is not one the dialog handles, so it opens with pending
        // checked; row 1 is message 1, which opens with processing checked.
        assertEquals(R.id.rbPending, ((RadioGroup) dlg.findViewById(R.id.rgStatus)).getCheckedRadioButtonId());
        all.performItemClick(row(all, 1), 1, 1);
        dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(R.id.rbProcessing, ((RadioGroup) dlg.findViewById(R.id.rgStatus)).getCheckedRadioButtonId());
        // Rows come in descending id order and show the mapped status, so the unhandled status is
        // listed as pending.
        assertEquals("alice\n待处理\n-\n二\n\nalice\n处理中\n-\n一\n\n", rows(all));

        signIn("alice", "alice123");
        // The sender's history uses the same status mapping.
        assertEquals("二\n · 待处理\n一\n · 处理中\n", history());
    }

    @Test
    public void requiredFieldsAreToastedAndContactFallsBackToTheProfile() throws Exception {
        signIn("alice", "alice123");
        FeedbackActivity fb = start(FeedbackActivity.class);
        // Waits for the profile to fill the contact so that the later blanking tests the user's
        // input, not an empty default.
        await(() -> field(fb, R.id.etContact).length() > 0);
        // Content is checked before contact, and a contact of only spaces counts as missing.
        submitExpecting(fb, R.id.btnSubmit, "请填写反馈内容");
        field(fb, R.id.etContact).setText(" ");
        field(fb, R.id.etContent).setText("x");
        submitExpecting(fb, R.id.btnSubmit, "请填写联系方式");

        // With the cached email blanked, the message form still ends up showing the profile's
        // email.
        EvdanoClient.getInstance().currentUser.email = "";
        MessageEditActivity edit = start(MessageEditActivity.class);
        await(() -> field(edit, R.id.etMsgContact).getText().toString().equals("alice@example.com"));
        // Checks run content, then contact, then name; each step fixes only enough to reach the
        // next check.
        submitExpecting(edit, R.id.btnMsgSubmit, "留言内容不能为空");
        field(edit, R.id.etMsgContact).setText(" ");
        submitExpecting(edit, R.id.btnMsgSubmit, "联系方式不能为空");
        field(edit, R.id.etMsgName).setText("");
        submitExpecting(edit, R.id.btnMsgSubmit, "联系人不能为空");
        // None of the rejected submits reached the server's message_add call.
        assertTrue(server.log().stream().noneMatch(l -> l.contains("message_add")));
    }

    @Test
    public void aMessageLeftShowsOnTheBoardAndStaysReadAfterReopening() throws Exception {
        signIn("alice", "alice123");
        MessageEditActivity edit = start(MessageEditActivity.class);
        assertEquals("alice", field(edit, R.id.etMsgName).getText().toString());
        assertEquals("alice@example.com", field(edit, R.id.etMsgContact).getText().toString());
        field(edit, R.id.etMsgContent).setText("你好\n大家");
        edit.findViewById(R.id.btnMsgSubmit).performClick();
        // The editor finishes itself after a successful submit.
        await(edit::isFinishing);

        ListView board = start(MessageListActivity.class).findViewById(R.id.lvMessages);
        await(() -> board.getAdapter().getCount() == 1);
        View r = row(board, 0);
        // The row summary joins the message's lines with a space.
        assertTrue(text(r), text(r).startsWith("alice\n") && text(r).endsWith("alice · 你好 大家\n"));
        assertEquals(View.VISIBLE, r.findViewById(R.id.viewUnread).getVisibility());
        board.performItemClick(r, 0, 0);
        String detail = text(ShadowDialog.getLatestDialog().findViewById(R.id.tvDetailContent));
        assertEquals("留言内容：你好\n大家\n", detail);
        // Opening the detail dialog hides the row's unread dot at once.
        assertEquals(View.GONE, row(board, 0).findViewById(R.id.viewUnread).getVisibility());

        // A new list screen still shows the message as read, so the read state outlives the first
        // screen.
        ListView again = start(MessageListActivity.class).findViewById(R.id.lvMessages);
        await(() -> again.getAdapter().getCount() == 1);
        assertEquals(View.GONE, row(again, 0).findViewById(R.id.viewUnread).getVisibility());
    }
}
