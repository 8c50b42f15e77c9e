package com.evdano.evdano.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * TodoWidgetService — RemoteViewsService 入口。
 *
 * 系统通过此 Service 拿到 RemoteViewsFactory（数据提供者 + 视图渲染器）。
 */
public class TodoWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory keeps only the application context and does not read the intent.
        return new TodoWidgetFactory(getApplicationContext(), intent);
    }
}
