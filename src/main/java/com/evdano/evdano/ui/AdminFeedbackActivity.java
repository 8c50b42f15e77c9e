/*
 * Lets a logged-in user see every feedback message and set each one's status and reply. onCreate
 * closes at once without a session. Otherwise it hands the session token to the shared client
 * before any request, binds the list to FeedbackAdapter and starts the first load. Tapping a row
 * opens a dialog prefilled from that message. Saving runs updateStatus on a background thread,
 * which reloads the list through loadFeedbacks on success. Network calls run on plain threads, and
 * each UI change, including clearing the busy flag, is posted back with runOnUiThread.
 */
package com.evdano.evdano.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evdano.evdano.R;
import com.evdano.evdano.net.Models;
import com.evdano.evdano.net.EvdanoClient;
import com.evdano.evdano.net.EvdanoException;
import com.evdano.evdano.util.Session;
import com.evdano.evdano.util.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理员查看和处理用户反馈。
 */
public class AdminFeedbackActivity extends Activity {

    private FeedbackAdapter adapter;
    /**
     * Set before an update thread starts and cleared on the UI thread once that thread ends, so a
     * second save made while one is in flight is dropped, not queued.
     */
    private volatile boolean busy;

    /**
     * Repaints the window background and back arrow from the current theme. onCreate calls it
     * after setContentView and onResume calls it again, so the colours are reread each time the
     * activity returns to the front.
     */
    private void applyThemeColors() {
        ThemeManager.Theme theme = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(theme.primaryLight);

        ImageButton btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setColorFilter(theme.primary);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The return matters: without it the layout and the list load below would still run on a
        // finishing activity.
        if (!Session.isLoggedIn()) {
            finish();
            return;
        }
        // Must come before loadFeedbacks so the list request carries the token.
        EvdanoClient.getInstance().setToken(Session.getToken());
        setContentView(R.layout.activity_admin_feedback);
        applyThemeColors();

        ListView listFeedbacks = findViewById(R.id.lvFeedbacks);
        // The ListView shows tvEmpty by itself whenever the adapter count is zero, so the adapter
        // needs no placeholder row.
        listFeedbacks.setEmptyView(findViewById(R.id.tvEmpty));
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adapter = new FeedbackAdapter();
        listFeedbacks.setAdapter(adapter);
        listFeedbacks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Models.MessageItem item = adapter.getItem(position);
                if (item != null) {
                    showProcessDialog(item);
                }
            }
        });
        loadFeedbacks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyThemeColors();
    }

    /**
     * Builds a new rounded white card with a theme-coloured border on each call; getView calls it
     * on every bind, so recycled rows also pick up the current theme.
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
     * Converts dp to pixels and rounds, e.g. density 2.75 times 22 gives 60.5, which rounds to 61.
     */
    private int dp(int v) {
        return Math.round(getResources().getDisplayMetrics().density * v);
    }

    private void showProcessDialog(final Models.MessageItem item) {
        View view = getLayoutInflater()
                .inflate(R.layout.dialog_admin_feedback, null);
        final RadioGroup rgStatus = view.findViewById(R.id.rgStatus);
        final EditText etReply = view.findViewById(R.id.etReply);
        // Any status other than the two matched strings, null included, preselects the pending
        // button.
        if ("已处理".equals(item.status)) {
            rgStatus.check(R.id.rbDone);
        } else if ("处理中".equals(item.status)) {
            rgStatus.check(R.id.rbProcessing);
        } else {
            rgStatus.check(R.id.rbPending);
        }
        etReply.setText(item.reply == null ? "" : item.reply);
        // Puts the cursor after the prefilled reply so the admin can append to it.
        etReply.setSelection(etReply.getText().length());

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.admin_feedback_action_title) + "：" + item.username)
                .setView(view)
                .setPositiveButton(R.string.admin_feedback_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Maps the checked button back to a status string; with no button checked
                        // (-1) it falls through to the pending string.
                        String status = rgStatus.getCheckedRadioButtonId() == R.id.rbDone ? "已处理"
                                : rgStatus.getCheckedRadioButtonId() == R.id.rbProcessing ? "处理中" : "待处理";
                        // The trimmed reply is sent even when empty, so saving with a blank box
                        // sends an empty reply.
                        String reply = etReply.getText().toString().trim();
                        updateStatus(item.id, status, reply);
                    }
                })
                .setNegativeButton(R.string.account_manage_delete_cancel, null)
                .show();
    }

    private void updateStatus(final long id, final String status, final String reply) {
        // Checked and set on the UI thread from the dialog callback, before the worker starts.
        if (busy) return;
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EvdanoClient.getInstance().messageUpdateStatus(id, status, reply);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AdminFeedbackActivity.this,
                                    R.string.admin_feedback_saved,
                                    Toast.LENGTH_SHORT).show();
                            // Reloads from the server so the row shows the saved status and reply.
                            loadFeedbacks();
                        }
                    });
                } catch (final EvdanoException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AdminFeedbackActivity.this,
                                    getString(R.string.admin_feedback_update_failed, e.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    // Runs after both success and EvdanoException. It is posted after the toast
                    // runnable, so the flag clears only after that runnable has been queued.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            busy = false;
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Has no busy guard, so two loads can overlap; whichever finishes last sets the list.
     */
    private void loadFeedbacks() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Models.MessageItem> list = EvdanoClient.getInstance().messageList();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Applied on the UI thread because the adapter notifies the ListView.
                            adapter.setData(list);
                        }
                    });
                } catch (final EvdanoException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AdminFeedbackActivity.this,
                                    getString(R.string.admin_feedback_load_failed, e.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Holds its own list, filled only through setData, with one row per message.
     */
    private final class FeedbackAdapter extends BaseAdapter {
        private final List<Models.MessageItem> items = new ArrayList<>();

        void setData(List<Models.MessageItem> list) {
            // Copies the given elements into the adapter's list. A null list leaves it empty, so
            // the empty view shows.
            items.clear();
            if (list != null) items.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Models.MessageItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the message id as the row id.
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when there is no recycled row; every field below is set again because
            // a recycled row keeps the values of its last message.
            if (convertView == null) {
                convertView = getLayoutInflater()
                        .inflate(R.layout.item_admin_feedback, parent, false);
            }
            Models.MessageItem item = items.get(position);
            TextView tvUser = convertView.findViewById(R.id.tvFbUsername);
            TextView tvStatus = convertView.findViewById(R.id.tvFbStatus);
            TextView tvContact = convertView.findViewById(R.id.tvFbContact);
            TextView tvContent = convertView.findViewById(R.id.tvFbContent);
            TextView tvReply = convertView.findViewById(R.id.tvFbReply);
            TextView tvTime = convertView.findViewById(R.id.tvFbTime);

            tvUser.setText(TextUtils.isEmpty(item.username) ? "-" : item.username);
            // Status text and colour follow the same three-way split as the dialog, with unknown
            // values shown as pending.
            if ("已处理".equals(item.status)) {
                tvStatus.setText(getString(R.string.feedback_status_processed));
                tvStatus.setTextColor(getColor(R.color.gray));
            } else if ("处理中".equals(item.status)) {
                tvStatus.setText(getString(R.string.admin_feedback_status_processing));
                tvStatus.setTextColor(0xFFE6A23C);
            } else {
                tvStatus.setText(getString(R.string.feedback_status_pending));
                tvStatus.setTextColor(getColor(R.color.red));
            }

            // Joins name and contact with " · " when both exist, shows whichever one exists alone,
            // and shows "-" when both are empty.
            StringBuilder c = new StringBuilder();
            if (!TextUtils.isEmpty(item.contactName)) {
                c.append(item.contactName);
            }
            if (!TextUtils.isEmpty(item.contact)) {
                if (c.length() > 0) c.append(" · ");
                c.append(item.contact);
            }
            tvContact.setText(c.length() > 0 ? c.toString() : "-");
            tvContent.setText(TextUtils.isEmpty(item.content) ? "-" : item.content);
            // Visibility is set in both branches because a recycled row may still be hidden or
            // shown from its last message.
            if (!TextUtils.isEmpty(item.reply)) {
                tvReply.setText(getString(R.string.feedback_reply_prefix) + item.reply);
                tvReply.setVisibility(View.VISIBLE);
            } else {
                tvReply.setVisibility(View.GONE);
            }
            tvTime.setText(TextUtils.isEmpty(item.createdAt) ? "" : item.createdAt);

            // Reread on each bind so reply text follows the current theme.
            tvReply.setTextColor(ThemeManager.getPrimary());
            applyItemCard(convertView);

            return convertView;
        }
    }
}
