package com.evdano.evdano.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdano.evdano.R;
import com.evdano.evdano.net.Models;
import com.evdano.evdano.net.EvdanoClient;
import com.evdano.evdano.net.EvdanoException;
import com.evdano.evdano.reminder.TodoNoticeStore;
import com.evdano.evdano.util.Session;
import com.evdano.evdano.util.ThemeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class NoticesActivity extends Activity {

    private ListView lvNotices;
    private TextView tvEmpty;
    /**
     * Backing list for NoticeAdapter; it is cleared, refilled, removed from and has isRead flags
     * changed only inside UI-thread code, so the adapter never sees it change between
     * notifications.
     */
    private final List<Models.NoticeItem> notices = new ArrayList<>();
    private NoticeAdapter adapter;
    /**
     * Set on the UI thread before a worker thread starts and cleared by a runnable posted from
     * that thread's finally block; while it is set, later load, mark and server-delete requests
     * return at once and do nothing.
     */
    private volatile boolean busy;

    @Override
    protected void onResume() {
        // Theme colors are read again on every resume, so a theme chosen on another screen shows
        // up when the user comes back here.
        super.onResume();
        applyThemeColors();
    }

    /**
     * Gives a row a new rounded white background with a 1dp border in the current theme's
     * primaryBorder color; it runs on every bind, so recycled rows also pick up a changed theme.
     */
    private void applyItemCard(View card) {
        if (card == null) {
            return;
        }
        ThemeManager.Theme t = ThemeManager.getTheme();
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setCornerRadius(dp(22));
        d.setColor(Color.WHITE);
        d.setStroke(dp(1), t.primaryBorder);
        card.setBackground(d);
    }

    private void applyThemeColors() {
        ThemeManager.Theme t = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(t.primaryLight);
        ImageButton btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setColorFilter(t.primary);
        }
        TextView tvRead = findViewById(R.id.tvReadAll);
        if (tvRead != null) {
            tvRead.setTextColor(t.primary);
        }
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel, e.g. density 2.75 and 22dp give 60.5,
     * which rounds to 61.
     */
    private int dp(int value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session the activity opens MainActivity and finishes; the return skips
        // inflating the layout and starting any request.
        if (!Session.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        // The shared client gets the session token before this screen's first request is made.
        EvdanoClient.getInstance().setToken(Session.getToken());
        setContentView(R.layout.activity_notices);
        applyThemeColors();

        lvNotices = findViewById(R.id.lvNotices);
        tvEmpty = findViewById(R.id.tvEmpty);

        adapter = new NoticeAdapter();
        lvNotices.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tvReadAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readAll();
            }
        });

        loadNotices();
    }

    /**
     * Compares the session username, ignoring case, with one fixed name; the result decides
     * whether target badges appear on every server notice and whether server notices can be
     * deleted.
     */
    private boolean isAdmin() {
        return "evdano".equalsIgnoreCase(Session.getUsername());
    }

    private void loadNotices() {
        if (busy) return;
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both lists are fetched one after the other on the worker thread; a failure
                    // in noticeList jumps to the catch, so nothing is merged and the list shown
                    // before stays as it was.
                    final List<Models.NoticeItem> serverNotices = EvdanoClient.getInstance().noticeList();
                    // Failures here never reach the catch, because fetchServerTodoNotices replaces
                    // them with an empty list, so server notices still appear when only the
                    // reminder request fails.
                    final List<Models.TodoNoticeItem> serverTodo = fetchServerTodoNotices();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mergeNotices(serverNotices, serverTodo);
                            adapter.notifyDataSetChanged();
                            updateEmpty();
                        }
                    });
                } catch (EvdanoException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NoticesActivity.this,
                                    getString(R.string.notice_list_load_failed, e.getMessage()),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    // This runnable is posted after the success or error runnable, so busy stays
                    // set until those UI updates have run.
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
     * Returns an empty list instead of throwing, so a reminder-notice failure only leaves those
     * rows out.
     */
    private List<Models.TodoNoticeItem> fetchServerTodoNotices() {
        try {
            return EvdanoClient.getInstance().todoNoticeList();
        } catch (EvdanoException e) {
            return new ArrayList<Models.TodoNoticeItem>();
        }
    }

    // source: 0 = server notice, 1 = server todo notice, 2 = local unsynced todo notice
    private void mergeNotices(List<Models.NoticeItem> serverNotices,
                              List<Models.TodoNoticeItem> serverTodo) {
        // The list is rebuilt from scratch on each load, so rows deleted elsewhere do not linger.
        notices.clear();
        List<Models.NoticeItem> merged = new ArrayList<>();

        if (serverNotices != null) {
            for (Models.NoticeItem item : serverNotices) {
                // Server notice objects are reused as they are and only tagged with their source.
                item.source = 0;
                merged.add(item);
            }
        }

        if (serverTodo != null) {
            for (Models.TodoNoticeItem t : serverTodo) {
                // Each server reminder is turned into a NoticeItem with the shared reminder title,
                // and content built from its text and remind time, so the adapter can treat every
                // row the same way.
                Models.NoticeItem item = new Models.NoticeItem();
                item.source = 1;
                item.id = t.id;
                item.todoId = t.todoId;
                item.remindAt = t.remindAt;
                item.title = getString(R.string.todo_notice_title);
                item.content = getString(R.string.todo_notice_content, t.text, t.remindAt);
                item.createdAt = t.triggeredAt;
                item.isRead = t.read;
                merged.add(item);
            }
        }

        for (TodoNoticeStore.Entry e : TodoNoticeStore.getUnsynced(this)) {
            Models.NoticeItem item = new Models.NoticeItem();
            item.source = 2;
            // The local store id is kept negated in id and kept as it is in localRefId;
            // deleteNotice negates id back, and showDetail uses localRefId, so both reach the same
            // store entry (e.g. entry 7 is shown with id -7).
            item.id = -e.id;
            item.todoId = e.todoId;
            item.localRefId = e.id;
            item.remindAt = e.remindAt;
            item.title = getString(R.string.todo_notice_title);
            item.content = getString(R.string.todo_notice_content, e.text, e.remindAt);
            // The numeric trigger time is formatted into a string so that local rows take part in
            // the string comparison of createdAt below, like the server rows.
            item.createdAt = TodoNoticeStore.formatTriggeredAt(e.triggeredAt);
            item.isRead = e.read;
            merged.add(item);
        }

        // Sorts by plain string comparison of createdAt, larger first: with "12" and "09",
        // "09".compareTo("12") is negative, so "12" comes first; this gives newest first only when
        // all the strings share a format whose text order matches time order.
        Collections.sort(merged, new Comparator<Models.NoticeItem>() {
            @Override
            public int compare(Models.NoticeItem a, Models.NoticeItem b) {
                // Notices without a time go last, and two of them compare equal.
                if (TextUtils.isEmpty(a.createdAt)) return TextUtils.isEmpty(b.createdAt) ? 0 : 1;
                if (TextUtils.isEmpty(b.createdAt)) return -1;
                return b.createdAt.compareTo(a.createdAt);
            }
        });

        // The sorted result is copied in only after sorting, so the adapter's list is changed in
        // one step.
        notices.addAll(merged);
    }

    private boolean isLocalTodoNotice(Models.NoticeItem item) {
        return item != null && item.source == 2;
    }

    /**
     * Reaches the home screen through its static instance and skips the refresh when there is
     * none, or when it is finishing or destroyed, so no call goes to a dead activity.
     */
    private void refreshHomeBadge() {
        final HomeActivity home = HomeActivity.getInstance();
        if (home != null && !home.isFinishing() && !home.isDestroyed()) {
            home.refreshNoticeBadge();
        }
    }

    /**
     * Must be called after any change to the list's size; the adapter notification alone does not
     * toggle the empty message.
     */
    private void updateEmpty() {
        tvEmpty.setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the positive button deletes; the negative button has no listener and just closes the
     * dialog.
     */
    private void confirmDelete(final Models.NoticeItem item) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice_list_title)
                .setMessage(R.string.notice_delete_confirm)
                .setPositiveButton(R.string.home_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteNotice(item);
                    }
                })
                .setNegativeButton(R.string.account_manage_delete_cancel, null)
                .show();
    }

    /**
     * The message is the content, a blank line, an optional audience label with a middle dot, then
     * the time; the label follows the same rule as the row badge, so a notice with targetUserId 0
     * or less reads as being for all users.
     */
    private void showDetail(final Models.NoticeItem item) {
        StringBuilder message = new StringBuilder().append(item.content).append("\n\n");
        if (item.source == 0 && (isAdmin() || item.targetUserId > 0)) {
            String label = item.targetUserId <= 0
                    ? getString(R.string.notice_target_badge_all)
                    : getString(R.string.notice_target_badge_user);
            message.append(label).append(" \u00b7 ");
        }
        message.append(item.createdAt);

        new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setMessage(message.toString())
                .setPositiveButton(R.string.common_ok, null)
                .show();
        // Opening an unread item marks it read by source: server reminders through markTodoRead,
        // local entries straight away through the store, and everything else through markRead.
        if (!item.isRead) {
            if (item.source == 1) {
                markTodoRead(item);
            } else if (item.source == 2) {
                // Local entries are marked synchronously with no network call and no busy check,
                // so this branch always takes effect.
                TodoNoticeStore.markRead(NoticesActivity.this, item.localRefId);
                item.isRead = true;
                adapter.notifyDataSetChanged();
                Toast.makeText(NoticesActivity.this, R.string.todo_notice_marked_read,
                        Toast.LENGTH_SHORT).show();
                refreshHomeBadge();
            } else {
                markRead(item);
            }
        }
    }

    /**
     * The item only shows as read after the server call succeeds; when busy is already set the
     * call returns and the item stays unread until it is opened again.
     */
    private void markRead(final Models.NoticeItem item) {
        if (busy) return;
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EvdanoClient.getInstance().noticeRead(item.id);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            item.isRead = true;
                            adapter.notifyDataSetChanged();
                            Toast.makeText(NoticesActivity.this, R.string.notice_marked_read,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (EvdanoException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NoticesActivity.this,
                                    getString(R.string.notice_list_load_failed, e.getMessage()),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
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

    private void markTodoRead(final Models.NoticeItem item) {
        if (busy) return;
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EvdanoClient.getInstance().todoNoticeRead(item.id);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            item.isRead = true;
                            TodoNoticeStore.markReadByTodoRemind(NoticesActivity.this,
                                    item.todoId, item.remindAt);
                            adapter.notifyDataSetChanged();
                            Toast.makeText(NoticesActivity.this, R.string.todo_notice_marked_read,
                                    Toast.LENGTH_SHORT).show();
                            refreshHomeBadge();
                        }
                    });
                } catch (EvdanoException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NoticesActivity.this,
                                    getString(R.string.notice_list_load_failed, e.getMessage()),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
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
     * Calls the server's read-all for notices and then for reminders; if the first call throws,
     * the second is never made.
     */
    private void readAll() {
        if (busy) return;
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EvdanoClient.getInstance().noticeReadAll();
                    EvdanoClient.getInstance().todoNoticeReadAll();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            applyReadAllLocal();
                        }
                    });
                } catch (EvdanoException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The failure path also marks everything read locally before showing
                            // the error, so the list shows all rows as read even when a server
                            // call failed.
                            applyReadAllLocal();
                            Toast.makeText(NoticesActivity.this,
                                    getString(R.string.notice_list_load_failed, e.getMessage()),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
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
     * Marks every entry in the local store and every loaded row as read, then shows the done
     * message and refreshes the home badge.
     */
    private void applyReadAllLocal() {
        TodoNoticeStore.markAllRead(NoticesActivity.this);
        for (Models.NoticeItem item : notices) {
            item.isRead = true;
        }
        adapter.notifyDataSetChanged();
        Toast.makeText(NoticesActivity.this, R.string.notice_read_all_done,
                Toast.LENGTH_SHORT).show();
        refreshHomeBadge();
    }

    private void deleteNotice(final Models.NoticeItem item) {
        if (isLocalTodoNotice(item)) {
            // Negating the id gives back the positive store id that mergeNotices negated.
            TodoNoticeStore.remove(this, -item.id);
            notices.remove(item);
            adapter.notifyDataSetChanged();
            updateEmpty();
            Toast.makeText(this, R.string.notice_deleted, Toast.LENGTH_SHORT).show();
            refreshHomeBadge();
            return;
        }
        if (item.source == 1) {
            if (busy) return;
            busy = true;
            final long todoId = item.todoId;
            final String remindAt = item.remindAt;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EvdanoClient.getInstance().todoNoticeDelete(item.id);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The row is dropped only after the server delete succeeds; on
                                // failure the list is left as it was.
                                TodoNoticeStore.removeByTodoRemind(NoticesActivity.this, todoId, remindAt);
                                notices.remove(item);
                                adapter.notifyDataSetChanged();
                                updateEmpty();
                                Toast.makeText(NoticesActivity.this, R.string.notice_deleted,
                                        Toast.LENGTH_SHORT).show();
                                refreshHomeBadge();
                            }
                        });
                    } catch (EvdanoException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(NoticesActivity.this,
                                        getString(R.string.notice_delete_failed, e.getMessage()),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    } finally {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                busy = false;
                            }
                        });
                    }
                }
            }).start();
            return;
        }
        // Server notices follow the same busy rule as the other network calls, and the row is
        // removed only on success.
        if (busy) return;
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EvdanoClient.getInstance().noticeDelete(item.id);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NoticesActivity.this, R.string.notice_deleted,
                                    Toast.LENGTH_SHORT).show();
                            notices.remove(item);
                            adapter.notifyDataSetChanged();
                            updateEmpty();
                        }
                    });
                } catch (EvdanoException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NoticesActivity.this,
                                    getString(R.string.notice_delete_failed, e.getMessage()),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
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
     * Binds each row of the shared notices list; getItemId returns the notice id, which is
     * negative for local entries.
     */
    private class NoticeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return notices.size();
        }

        @Override
        public Object getItem(int position) {
            return notices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return notices.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is passed in; every field below is set
            // on each bind, so a recycled row keeps nothing from its earlier item.
            if (convertView == null) {
                convertView = View.inflate(NoticesActivity.this, R.layout.item_notice, null);
            }
            final Models.NoticeItem n = notices.get(position);
            TextView tvTitle = convertView.findViewById(R.id.tvNoticeTitle);
            TextView tvTime = convertView.findViewById(R.id.tvNoticeTime);
            TextView tvContent = convertView.findViewById(R.id.tvNoticeContent);
            TextView tvBadge = convertView.findViewById(R.id.tvNoticeBadge);
            View dot = convertView.findViewById(R.id.dotUnread);

            tvTitle.setText(n.title);
            tvTime.setText(n.createdAt);
            tvContent.setText(n.content);

            // Unread rows get a dot in the theme color and a bold black title; read rows hide the
            // dot and use a normal dark gray title.
            if (!n.isRead) {
                dot.setVisibility(View.VISIBLE);
                dot.setBackgroundColor(ThemeManager.getTheme().primary);
                tvTitle.setTextColor(getResources().getColor(R.color.black));
                tvTitle.setTypeface(null, Typeface.BOLD);
            } else {
                dot.setVisibility(View.GONE);
                tvTitle.setTextColor(getResources().getColor(R.color.gray_dark));
                tvTitle.setTypeface(null, Typeface.NORMAL);
            }

            // The audience badge appears only on server notices, and then only for the admin name
            // or for notices with a positive targetUserId.
            if (n.source == 0 && (isAdmin() || n.targetUserId > 0)) {
                tvBadge.setVisibility(View.VISIBLE);
                tvBadge.setText(n.targetUserId <= 0
                        ? getString(R.string.notice_target_badge_all)
                        : getString(R.string.notice_target_badge_user));
            } else {
                tvBadge.setVisibility(View.GONE);
            }

            // Listeners are set again on each bind so they point at this position's item, not at
            // whichever item the recycled view showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetail(n);
                }
            });
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The admin name may delete any row, while other users may delete only
                    // reminder rows (source 1 or 2); returning true consumes the long press even
                    // when no dialog opens.
                    if (isAdmin() || n.source == 1 || n.source == 2) {
                        confirmDelete(n);
                    }
                    return true;
                }
            });
            applyItemCard(convertView);
            return convertView;
        }
    }
}
