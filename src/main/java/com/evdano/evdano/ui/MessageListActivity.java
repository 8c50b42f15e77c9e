/*
 * Message board: loads all messages once on a background thread, shows each as a themed card with
 * an unread marker, and opens a detail dialog on tap. Read state is local only. Message ids are
 * kept as strings in a private SharedPreferences set, loaded into readIds in onCreate, checked by
 * the adapter, and extended by markRead when an item is tapped. The items list is shared by the
 * click listener, the loader's UI post and the adapter, and it is changed only on the UI thread.
 */
package com.evdano.evdano.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdano.evdano.R;
import com.evdano.evdano.net.Models;
import com.evdano.evdano.net.EvdanoClient;
import com.evdano.evdano.net.EvdanoException;
import com.evdano.evdano.util.Session;
import com.evdano.evdano.util.ThemeManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 留言板：列表 + 点击条目弹出详情 Dialog，已读状态保存在本地。
 */
public class MessageListActivity extends Activity {

    /**
     * Preference file and key for the read-id set. Changing either one makes every message appear
     * unread again.
     */
    private static final String PREFS_READ = "evdano_message_read";
    private static final String KEY_READ_IDS = "message_read_ids";

    private SharedPreferences readPrefs;
    /**
     * In-memory copy of the stored ids. It starts empty and is replaced by loadReadIds before any
     * row is bound.
     */
    private Set<String> readIds = new HashSet<String>();

    @Override
    protected void onResume() {
        // The theme is reapplied on each resume so the background and back button pick up the
        // current theme. Cards are restyled only when getView binds them again.
        super.onResume();
        applyThemeColors();
    }

    /**
     * Gives a row card a white rounded rectangle with a 1dp border in the theme's border colour. A
     * new drawable is built on each bind.
     */
    private void applyItemCard(View card) {
        if (card == null) return;
        ThemeManager.Theme theme = ThemeManager.getTheme();
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(22));
        bg.setColor(Color.WHITE);
        bg.setStroke(dp(1), theme.primaryBorder);
        card.setBackground(bg);
    }

    private void applyThemeColors() {
        ThemeManager.Theme theme = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(theme.primaryLight);
        ImageButton btn = findViewById(R.id.btnBack);
        if (btn != null) {
            btn.setColorFilter(theme.primary);
        }
    }

    /**
     * Rounds density times v, for example at density 3, dp(22) is 66 pixels.
     */
    private int dp(int v) {
        return Math.round(getResources().getDisplayMetrics().density * v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session the page closes before any view is set. Otherwise the stored token is
        // handed to the shared client before the list request.
        if (!Session.isLoggedIn()) { finish(); return; }
        EvdanoClient.getInstance().setToken(Session.getToken());

        setContentView(R.layout.activity_message_list);
        applyThemeColors();
        // Read ids must be loaded before the adapter binds rows, because getView calls isRead.
        readPrefs = getSharedPreferences(PREFS_READ, MODE_PRIVATE);
        loadReadIds();

        ListView lv = findViewById(R.id.lvMessages);
        TextView  tvEmpty = findViewById(R.id.tvMsgEmpty);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        // The empty view shows whenever the list has no items. That includes the time before
        // loading ends and after a failed load.
        lv.setEmptyView(tvEmpty);

        // items starts empty and is filled only on the UI thread, so the adapter and the click
        // listener read the same list without locking.
        final List<Models.MessageItem> items = new ArrayList<Models.MessageItem>();
        final MessageAdapter adapter = new MessageAdapter(items);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // The dialog opens first. The list is redrawn only when markRead reports a newly
                // read id, which hides that row's unread dot.
                Models.MessageItem mi = items.get(pos);
                showDetail(mi);
                if (markRead(mi.id)) adapter.notifyDataSetChanged();
            }
        });

        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // The whole list arrives in one request. On failure the list stays empty and a
                    // toast shows the error message.
                    final List<Models.MessageItem> result = EvdanoClient.getInstance().messageList();
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // addAll appends, so the list holds each message once only because
                            // this load runs once per activity.
                            items.addAll(result);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (EvdanoException e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(MessageListActivity.this,
                                    getString(R.string.message_load_failed, e.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    private void loadReadIds() {
        // The stored set is copied because SharedPreferences does not allow the returned set to be
        // modified. A missing key gives an empty set.
        Set<String> stored = readPrefs.getStringSet(KEY_READ_IDS, null);
        readIds = stored == null ? new HashSet<String>() : new HashSet<String>(stored);
    }

    private boolean isRead(long id) {
        // Ids are compared as decimal strings, so id 42 matches the stored "42".
        return readIds.contains(String.valueOf(id));
    }

    private boolean markRead(long id) {
        // Returns false for an id that is already read, so the caller skips the redraw. Otherwise
        // it adds the id and saves a fresh copy of the set with apply. Tapping id 7 twice
        // therefore writes only once.
        if (isRead(id)) return false;
        readIds.add(String.valueOf(id));
        readPrefs.edit().putStringSet(KEY_READ_IDS, new HashSet<String>(readIds)).apply();
        return true;
    }

    private void showDetail(final Models.MessageItem mi) {
        // Builds a dialog with no title. Each empty field shows a placeholder: a fixed anonymous
        // label for the name, "--" for the time, and "-" for the contact fields and content.
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_message_detail);

        // 设置用户名
        TextView tvDetailUsername = dlg.findViewById(R.id.tvDetailUsername);
        tvDetailUsername.setText(getString(R.string.message_detail_username, TextUtils.isEmpty(mi.username) ? "匿名" : mi.username));

        // 设置发送时间
        TextView tvDetailTime = dlg.findViewById(R.id.tvDetailTime);
        tvDetailTime.setText(getString(R.string.message_detail_time, TextUtils.isEmpty(mi.createdAt) ? "--" : mi.createdAt));

        // 设置联系人
        TextView tvDetailContactName = dlg.findViewById(R.id.tvDetailContactName);
        tvDetailContactName.setText(getString(R.string.message_detail_contact_name, TextUtils.isEmpty(mi.contactName) ? "-" : mi.contactName));

        // 设置联系方式
        TextView tvDetailContact = dlg.findViewById(R.id.tvDetailContact);
        tvDetailContact.setText(getString(R.string.message_detail_contact, TextUtils.isEmpty(mi.contact) ? "-" : mi.contact));

        // 设置留言内容
        TextView tvDetailContent = dlg.findViewById(R.id.tvDetailContent);
        // Unlike the other fields, the content label resource is not formatted; the text is
        // appended after it.
        tvDetailContent.setText(getString(R.string.message_detail_content) + (TextUtils.isEmpty(mi.content) ? "-" : mi.content));

        // 设置关闭按钮样式
        Button btnDetailClose = dlg.findViewById(R.id.btnDetailClose);
        // The close button gets the same themed rounded background as the primary buttons on the
        // other screens.
        if (btnDetailClose != null) {
            ThemeManager.Theme theme = ThemeManager.getTheme();
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setColor(theme.primary);
            bg.setStroke(dp(1), theme.primaryBorder);
            bg.setCornerRadius(dp(6));
            btnDetailClose.setBackground(bg);
        }

        // 关闭按钮点击事件
        dlg.findViewById(R.id.btnDetailClose).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dlg.dismiss();
            }
        });

        // 设置对话框窗口属性
        Window w = dlg.getWindow();
        if (w != null) {
            // A transparent window lets the layout's own background shape show. The width is 86%
            // of the screen, so a 1080 px screen gives 928.8, truncated to 928. The height wraps
            // the content.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(w.getAttributes());
            lp.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.86f);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            w.setAttributes(lp);
        }

        dlg.show();
    }

    /**
     * Binds message rows to item_message, reusing recycled views. Row ids come from the message
     * id.
     */
    private final class MessageAdapter extends BaseAdapter {
        private final List<Models.MessageItem> items;
        MessageAdapter(List<Models.MessageItem> items) { this.items = items; }
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int p) { return items.get(p); }
        @Override public long getItemId(int p) { return items.get(p).id; }
        @Override public View getView(int position, View convert, ViewGroup parent) {
            View v = convert;
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.item_message, parent, false);
            }
            Models.MessageItem mi = items.get(position);

            // get view references
            TextView tvMsgUsername = v.findViewById(R.id.tvMsgUsername);
            TextView tvMsgTime     = v.findViewById(R.id.tvMsgTime);
            TextView tvMsgSummary  = v.findViewById(R.id.tvMsgSummary);
            final View viewUnread = v.findViewById(R.id.viewUnread);

            // set username
            tvMsgUsername.setText(TextUtils.isEmpty(mi.username) ? "匿名" : mi.username);
            // set time
            tvMsgTime.setText(TextUtils.isEmpty(mi.createdAt) ? "--" : mi.createdAt);
            // set summary: "联系人 · 留言内容"
            tvMsgSummary.setText(summaryOf(mi));
            // 设置未读状态
            viewUnread.setVisibility(isRead(mi.id) ? View.GONE : View.VISIBLE);
            // The dot colour is set only while the dot is visible. A reused row that is hidden
            // keeps its last colour until it shows again.
            if (viewUnread.getVisibility() == View.VISIBLE) {
                viewUnread.setBackgroundColor(ThemeManager.getTheme().primary);
            }
            applyItemCard(v);
            return v;
        }
        /**
         * The row summary uses the contact name, or the contact detail if the name is blank,
         * joined to the one-line content with " · ". For example, a blank name, contact "555" and
         * content "hi\nthere" give "555 · hi there". When both sides are empty, a fixed no-content
         * label is returned.
         */
        private String summaryOf(Models.MessageItem mi) {
            String who = mi.contactName == null ? "" : mi.contactName.trim();
            if (who.isEmpty()) who = mi.contact == null ? "" : mi.contact.trim();
            String msg  = mi.content == null ? "" : mi.content.trim().replace('\n', ' ');
            if (who.isEmpty()) return msg.isEmpty() ? "(无内容)" : msg;
            return msg.isEmpty() ? who : who + " · " + msg;
        }
    }
}
