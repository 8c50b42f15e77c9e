/*
 * Lets the user send feedback and lists their own earlier messages with status and any reply.
 * onCreate binds the fields, then starts loadProfile and loadHistory on separate background
 * threads. loadProfile only fills the contact box with the profile email if it is still blank when
 * the result arrives. submitFeedback checks both fields, sends them through messageAdd, then
 * clears the content and reloads the history. The busy flag and the disabled button block repeat
 * submits until the worker's finally block, run on the UI thread, enables them again.
 */
package com.evdano.evdano.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdano.evdano.R;
import com.evdano.evdano.net.Models;
import com.evdano.evdano.net.EvdanoClient;
import com.evdano.evdano.net.EvdanoException;
import com.evdano.evdano.util.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户反馈页：提交反馈 + 历史记录（含处理状态与管理员回复）。
 */
public class FeedbackActivity extends Activity {

    private EditText etContact;
    private EditText etContent;
    private Button btnSubmit;
    private ListView listHistory;
    private FeedbackAdapter adapter;
    private volatile boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // The edit fields and button are still null here, so only the background and back arrow
        // are themed now. The null checks in applyEdit and applyButtonFilled skip the rest until
        // onResume calls this again after onCreate.
        applyThemeColors();

        etContact = findViewById(R.id.etContact);
        etContent = findViewById(R.id.etContent);
        btnSubmit = findViewById(R.id.btnSubmit);
        listHistory = findViewById(R.id.listHistory);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });

        adapter = new FeedbackAdapter();
        listHistory.setAdapter(adapter);

        // Both requests run at the same time and do not depend on each other.
        loadProfile();
        loadHistory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyThemeColors();
    }

    private void applyThemeColors() {
        ThemeManager.Theme t = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(t.primaryLight);

        ImageButton btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setColorFilter(t.primary);
        }

        applyEdit(etContact, t);
        applyEdit(etContent, t);
        applyButtonFilled(btnSubmit, t);
    }

    /**
     * Gives an input a pill-shaped background filled with the light theme colour and a thin
     * border.
     */
    private void applyEdit(EditText et, ThemeManager.Theme t) {
        if (et == null) return;
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(24));
        bg.setColor(t.primaryLight);
        bg.setStroke(dp(1), t.primaryBorder);
        et.setBackground(bg);
    }

    /**
     * Same shape as the inputs but filled with the main theme colour, with white text for
     * contrast.
     */
    private void applyButtonFilled(Button btn, ThemeManager.Theme t) {
        if (btn == null) return;
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(24));
        bg.setColor(t.primary);
        bg.setStroke(dp(1), t.primaryBorder);
        btn.setBackground(bg);
        btn.setTextColor(Color.WHITE);
    }

    /**
     * Called for each row from getView, so the border colour follows the theme at bind time.
     */
    private void applyItemCard(View v) {
        if (v == null) return;
        ThemeManager.Theme t = ThemeManager.getTheme();
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(22));
        bg.setColor(Color.WHITE);
        bg.setStroke(dp(1), t.primaryBorder);
        v.setBackground(bg);
    }
    
    /**
     * Converts dp to pixels, e.g. density 3.0 times 24 gives 72.
     */
    private int dp(int v) {
        return Math.round(getResources().getDisplayMetrics().density * v);
    }

    private void loadProfile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the email field of the profile is used.
                    final String email = EvdanoClient.getInstance().profileGet().email;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the UI thread when the result arrives, so text the user
                            // typed in the meantime is never overwritten.
                            if (TextUtils.isEmpty(etContact.getText().toString().trim())
                                    && !TextUtils.isEmpty(email)) {
                                etContact.setText(email);
                            }
                        }
                    });
                } catch (EvdanoException ignored) {
                }
            }
        }).start();
    }

    private void submitFeedback() {
        // Drops taps while a submit is in flight; the disabled button covers normal taps.
        if (busy) return;
        final String contact = etContact.getText().toString().trim();
        final String content = etContent.getText().toString().trim();
        // Contact is checked first, so when both are empty only the contact message appears.
        if (TextUtils.isEmpty(contact)) {
            Toast.makeText(this, R.string.feedback_contact_required,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.feedback_content_required,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Both are set before the thread starts so no second request can begin.
        busy = true;
        btnSubmit.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first argument is always the same fixed title string; contact and
                    // content are the trimmed values captured above.
                    EvdanoClient.getInstance().messageAdd("用户反馈", contact, content);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeedbackActivity.this,
                                    R.string.feedback_submit_success,
                                    Toast.LENGTH_SHORT).show();
                            // Only the content is cleared; the contact stays for the next message.
                            etContent.setText("");
                            loadHistory();
                        }
                    });
                } catch (final EvdanoException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeedbackActivity.this,
                                    getString(R.string.feedback_submit_failed, e.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    // Runs after both success and EvdanoException, re-enabling the button either
                    // way.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            busy = false;
                            btnSubmit.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Fetches only the current user's messages. Errors show a toast and leave the old list in
     * place.
     */
    private void loadHistory() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Models.MessageItem> list = EvdanoClient.getInstance().messageMyList();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setData(list);
                        }
                    });
                } catch (final EvdanoException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeedbackActivity.this,
                                    getString(R.string.feedback_load_failed, e.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * When it has no items it reports one placeholder row instead of zero, because this screen
     * sets no ListView empty view.
     */
    private final class FeedbackAdapter extends BaseAdapter {
        private final List<Models.MessageItem> items = new ArrayList<>();

        void setData(List<Models.MessageItem> list) {
            items.clear();
            if (list != null) items.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Returns 1 when empty so the placeholder row from getView is shown.
            return items.isEmpty() ? 1 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for the placeholder row instead of indexing an empty list.
            return items.isEmpty() ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The placeholder row gets id 0.
            return items.isEmpty() ? 0 : items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The placeholder is built new each time and does not reuse convertView.
            if (items.isEmpty()) {
                TextView empty = new TextView(FeedbackActivity.this);
                empty.setText(R.string.feedback_empty);
                empty.setTextColor(getColor(R.color.gray));
                empty.setTextSize(14);
                empty.setPadding(0, dp(24), 0, 0);
                return empty;
            }
            // Each row, placeholder included, is a plain TextView, so the cast holds. Text, size,
            // colour and padding are all set again below.
            TextView tv = (TextView) (convertView == null
                    ? new TextView(FeedbackActivity.this) : convertView);
            Models.MessageItem item = items.get(position);
            String status;
            if ("已处理".equals(item.status)) {
                status = getString(R.string.feedback_status_processed);
            } else if ("处理中".equals(item.status)) {
                status = getString(R.string.admin_feedback_status_processing);
            } else {
                status = getString(R.string.feedback_status_pending);
            }
            // Only the done status dims the row; pending and processing rows use black.
            boolean done = "已处理".equals(item.status);
            // Builds content, then a line with time and status, e.g. "text\n<createdAt> ·
            // <status>", and adds a reply line only when a reply exists.
            StringBuilder sb = new StringBuilder(item.content)
                    .append("\n").append(item.createdAt)
                    .append(" · ").append(status);
            if (!TextUtils.isEmpty(item.reply)) {
                sb.append("\n").append(getString(R.string.feedback_reply_prefix))
                        .append(item.reply);
            }
            tv.setText(sb.toString());
            tv.setTextSize(14);
            // Colour is set on every bind so a recycled row does not keep the colour of its last
            // message.
            tv.setTextColor(getColor(done ? R.color.gray : R.color.black));
            tv.setPadding(0, dp(10), 0, dp(10));
            // Allows the multi-line text built above to wrap across lines.
            tv.setSingleLine(false);

            applyItemCard(tv);

            return tv;
        }
    }
}
