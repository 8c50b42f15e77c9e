package com.evdano.evdano.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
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
import java.util.List;
import java.util.Objects;

public class RecycleActivity extends Activity {
    private ListView lvRecycle;
    private TextView tvEmpty;

    /**
     * Changed only on the UI thread: loadRecycle fills it and removeItemByKey shrinks it. Each
     * change is followed by notifyDataSetChanged, so the adapter's count matches.
     */
    private final List<Models.RecycleItem> items = new ArrayList<>();
    private RecycleAdapter adapter;
    /**
     * Shared by restore and purge; while one request runs, a tap on either action is ignored until
     * the UI-thread callback clears the flag.
     */
    private volatile boolean busy = false;

    /**
     * Distance in pixels a finger must move before SwipePurgeListener treats the gesture as a
     * horizontal drag.
     */
    private final int touchSlop = ViewConfiguration.getTouchSlop();

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so a theme change made while another screen was open is
        // picked up on return.
        applyThemeColors();
    }

    /**
     * Called from getView, so each row's card border follows the theme current at the time the row
     * is bound.
     */
    private void applyItemCard(View view) {
        if (view == null) {
            return;
        }
        ThemeManager.Theme t = ThemeManager.getTheme();
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(22));
        bg.setColor(Color.WHITE);
        bg.setStroke(dp(1), t.primaryBorder);
        view.setBackground(bg);
    }

    private void applyThemeColors() {
        ThemeManager.Theme t = ThemeManager.getTheme();
        // Only the window and the back button are tinted here; rows take their colors in getView.
        getWindow().getDecorView().setBackgroundColor(t.primaryLight);

        ImageButton back = findViewById(R.id.btnBack);
        if (back != null) {
            back.setColorFilter(t.primary);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!Session.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        EvdanoClient.getInstance().setToken(Session.getToken());
        setContentView(R.layout.activity_recycle);
        applyThemeColors();

        lvRecycle = findViewById(R.id.lvRecycle);
        tvEmpty = findViewById(R.id.tvEmpty);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        adapter = new RecycleAdapter();
        lvRecycle.setAdapter(adapter);

        // 点击条目：弹出恢复 / 彻底删除对话框
        lvRecycle.setOnItemClickListener((parent, view, position, id) -> {
            // Ignores positions outside the current items.
            if (position < 0 || position >= items.size()) {
                return;
            }
            Models.RecycleItem item = items.get(position);
            // Closes any purge button left open by a swipe before the dialog appears.
            hidePurgeForAll();
            showItemDialog(item);
        });

        loadRecycle();
    }

    private void loadRecycle() {
        // The empty message stays hidden while loading and is shown only once a successful load
        // returns no entries.
        tvEmpty.setVisibility(View.GONE);
        new Thread(() -> {
            try {
                List<Models.RecycleItem> list = EvdanoClient.getInstance().recycleList();
                runOnUiThread(() -> {
                    // The whole list is replaced rather than appended, so a repeated load does not
                    // duplicate rows.
                    items.clear();
                    items.addAll(list);
                    adapter.notifyDataSetChanged();
                    tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (EvdanoException e) {
                runOnUiThread(() -> Toast.makeText(
                        this,
                        getString(R.string.recycle_load_failed, e.getMessage()),
                        Toast.LENGTH_SHORT
                ).show());
            }
        }).start();
    }

    private void showItemDialog(Models.RecycleItem it) {
        String name = displayTitle(it);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(name);
        b.setMessage(getString(R.string.recycle_restore_confirm, name));
        // The positive button restores directly; the neutral button does not purge yet but opens
        // confirmPurge for a second confirmation.
        b.setPositiveButton(R.string.recycle_restore, (d, w) -> doRestore(it));
        b.setNeutralButton(R.string.recycle_purge, (d, w) -> confirmPurge(it));
        b.setNegativeButton(R.string.recycle_cancel, null);
        b.show();
    }

    private void doRestore(Models.RecycleItem it) {
        if (busy) {
            return;
        }
        busy = true;
        new Thread(() -> {
            try {
                EvdanoClient.getInstance().recycleRestore(it.kind, it.id);
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.recycle_restore_success, Toast.LENGTH_SHORT).show();
                    // The entry is removed locally instead of reloading, then the empty message is
                    // recomputed; e.g. restoring the only remaining entry shows it.
                    removeItemByKey(it.kind, it.id);
                    adapter.notifyDataSetChanged();
                    tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    busy = false;
                });
            } catch (EvdanoException e) {
                runOnUiThread(() -> {
                    Toast.makeText(
                            this,
                            getString(R.string.recycle_restore_failed, e.getMessage()),
                            Toast.LENGTH_SHORT
                    ).show();
                    busy = false;
                });
            }
        }).start();
    }

    private void confirmPurge(Models.RecycleItem it) {
        String name = displayTitle(it);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.recycle_purge);
        b.setMessage(getString(R.string.recycle_purge_confirm, name));
        // Only this positive button in the second dialog actually calls doPurge.
        b.setPositiveButton(R.string.recycle_purge, (d, w) -> doPurge(it));
        b.setNegativeButton(R.string.recycle_cancel, null);
        b.show();
    }

    private void doPurge(Models.RecycleItem it) {
        if (busy) {
            return;
        }
        busy = true;
        new Thread(() -> {
            try {
                EvdanoClient.getInstance().recyclePurge(it.kind, it.id);
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.recycle_purge_success, Toast.LENGTH_SHORT).show();
                    removeItemByKey(it.kind, it.id);
                    adapter.notifyDataSetChanged();
                    tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    busy = false;
                });
            } catch (EvdanoException e) {
                runOnUiThread(() -> {
                    Toast.makeText(
                            this,
                            getString(R.string.recycle_purge_failed, e.getMessage()),
                            Toast.LENGTH_SHORT
                    ).show();
                    busy = false;
                });
            }
        }).start();
    }

    private void removeItemByKey(String kind, long id) {
        for (int i = items.size() - 1; i >= 0; i--) {
            Models.RecycleItem it = items.get(i);
            if (it != null && it.id == id && Objects.equals(it.kind, kind)) {
                items.remove(i);
                return;
            }
        }
    }

    private void hidePurgeForAll() {
        // Walks only the rows currently attached to the ListView; rows bound later are reset to
        // hidden in getView.
        for (int i = 0; i < lvRecycle.getChildCount(); i++) {
            View row = lvRecycle.getChildAt(i);
            Button purge = row == null ? null : row.findViewById(R.id.btnPurge);
            if (purge != null) {
                purge.setVisibility(View.GONE);
            }
        }
    }

    private String displayTitle(Models.RecycleItem it) {
        String t = it.title;
        if (t != null && !t.trim().isEmpty()) {
            return t;
        }
        return "note".equals(it.kind) ? "(无标题笔记)" : "(待办)";
    }

    private String summaryOf(Models.RecycleItem it) {
        // Notes show trimmed content capped at 60 characters, e.g. 75 characters become the first
        // 60 plus an ellipsis, and empty content shows an empty-content placeholder; other kinds
        // show completed or not completed from done.
        if ("note".equals(it.kind)) {
            String c = it.content == null ? "" : it.content.trim();
            if (c.isEmpty()) {
                c = "（空内容）";
            } else if (c.length() > 60) {
                c = c.substring(0, 60) + "…";
            }
            return c;
        }
        return it.done ? "已完成" : "未完成";
    }

    private int getColorCompat(int resId) {
        return getColor(resId);
    }

    private class RecycleAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                // Each newly inflated view gets one ViewHolder and one SwipePurgeListener bound to
                // that holder; both stay with the view as it is reused for other positions.
                convertView = getLayoutInflater().inflate(R.layout.item_recycle, parent, false);
                vh = new ViewHolder();
                vh.root = convertView.findViewById(R.id.rowRoot);
                vh.tvKind = convertView.findViewById(R.id.tvKind);
                vh.tvDeletedAt = convertView.findViewById(R.id.tvDeletedAt);
                vh.tvTitle = convertView.findViewById(R.id.tvTitle);
                vh.tvSummary = convertView.findViewById(R.id.tvSummary);
                vh.btnPurge = convertView.findViewById(R.id.btnPurge);
                convertView.setTag(vh);

                // 左滑显示彻底删除
                vh.root.setOnTouchListener(new SwipePurgeListener(vh));
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Read afresh on each bind, so the click and purge listeners set below capture the
            // entry now at this position, not the one the reused view showed before.
            final Models.RecycleItem it = items.get(position);

            boolean isNote = "note".equals(it.kind);
            vh.tvKind.setText(getString(isNote ? R.string.recycle_type_note : R.string.recycle_type_todo));
            ThemeManager.Theme theme = ThemeManager.getTheme();
            vh.tvKind.setTextColor(isNote ? theme.primary : theme.primaryPressed);

            vh.tvDeletedAt.setText(it.deletedAt == null ? "" : it.deletedAt);

            vh.tvTitle.setText(displayTitle(it));
            vh.tvSummary.setText(summaryOf(it));

            // 复用行状态：默认隐藏彻底删除按钮
            vh.btnPurge.setVisibility(View.GONE);
            vh.btnPurge.setOnClickListener(v -> confirmPurge(it));

            // 点击行：弹出恢复对话框
            vh.root.setOnClickListener(v -> showItemDialog(it));

            applyItemCard(vh.root);
            return convertView;
        }
    }

    private static class ViewHolder {
        View root;
        TextView tvKind;
        TextView tvDeletedAt;
        TextView tvTitle;
        TextView tvSummary;
        Button btnPurge;
    }

    /**
     * Tracks one gesture per row: the down point decides whether the move is a horizontal swipe,
     * and lastX gives the direction of each step while dragging.
     */
    private class SwipePurgeListener implements View.OnTouchListener {
        private final ViewHolder vh;
        private float downX;
        private float downY;
        private float lastX;
        private boolean dragging;

        SwipePurgeListener(ViewHolder vh) {
            this.vh = vh;
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = ev.getRawX();
                    downY = ev.getRawY();
                    dragging = false;
                    return false; // 不拦截 click
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getRawX() - downX;
                    float dy = ev.getRawY() - downY;
                    // Starts a drag only when horizontal travel exceeds touchSlop and is more than
                    // 1.5 times the vertical travel, e.g. with slop 8, dx -20 and dy 10 starts
                    // one, while dx -20 and dy 15 do not, since 20 is under 22.5.
                    if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                        dragging = true;
                        // A swipe is not a tap: the row drops its press, so lifting the finger
                        // does not click it.
                        v.cancelLongPress();
                        v.setPressed(false);
                    }
                    if (dragging) {
                        float deltaX = ev.getRawX() - lastX;
                        lastX = ev.getRawX();
                        // Direction comes from the latest step, not the whole swipe, so moving
                        // back right after a left swipe hides the button again.
                        if (deltaX < 0) {
                            // Other attached rows are closed first, so at most one of them shows a
                            // purge button.
                            hidePurgeForAll();
                            vh.btnPurge.setVisibility(View.VISIBLE);
                            vh.btnPurge.bringToFront();
                        } else if (deltaX > 0) {
                            vh.btnPurge.setVisibility(View.GONE);
                        }
                    }
                    // Moves are consumed only while dragging, so other gestures keep the row's own
                    // handling.
                    return dragging;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Resets the drag state, so the next gesture must pass the swipe test again.
                    dragging = false;
                    return false; // 不拦截 click（滑动已取消按下）
            }
            return false;
        }
    }
}
