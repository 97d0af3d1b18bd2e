package org.telneza.moepad;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telneza.moegirlview.R;

/** Job 11: the search screen opened from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {

    ActivityController<MainActivity> mainCtl;
    WikiListActivity list;
    EditText field;

    private void open(String... pages) {
        mainCtl = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity main = mainCtl.get();
        waitFor(() -> !main.currentTitle.equals(""));
        for (String p : pages) {
            mainCtl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("moepad://view/" + p)));
            waitFor(() -> main.currentTitle.equals(p));
        }
        shadowOf(main).clickMenuItem(R.id.menu_search_new);
        list = Robolectric.buildActivity(WikiListActivity.class, nextStarted(main)).setup().get();
        field = (EditText) list.searchBox.getChildAt(1);
    }

    private RecyclerView.ViewHolder row(int i) {
        RecyclerView.Adapter a = list.recyclerView.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(list.recyclerView, 0);
        a.bindViewHolder(h, i);
        return h;
    }

    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.recyclerView.getAdapter().getItemCount(); i++) {
            out.add(((TextView) row(i).itemView.findViewById(R.id.wiki_list_item_title)).getText().toString());
        }
        return out;
    }

    /** Idles the looper without moving the clock, so only what is due now runs. */
    private void until(java.util.function.BooleanSupplier c) throws Exception {
        for (int i = 0; !c.getAsBoolean(); i++) {
            if (i > 1000) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void submit(String q) {
        field.setText(q);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** History, delayed and cached suggestions, submit, opening a result, deleting history. */
    @Test
    public void searchAndOpen() throws Exception {
        open("镜音铃", "初音未来");
        assertEquals(asList("镜音铃", "Mainpage"), rows());

        row(0).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("Mainpage"), rows());

        List<String> hits = asList("初音未来 (Hatsune Miku)", "镜音铃");
        field.setText("音");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("Mainpage"), rows());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        until(() -> rows().equals(hits));
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        row(1).itemView.performLongClick();
        assertSame(d, ShadowDialog.getLatestDialog());

        field.setText("");
        assertEquals(asList("Mainpage"), rows());
        field.setText("音");
        assertEquals(hits, rows());

        submit("mainp");
        until(() -> rows().equals(asList("Mainpage")));
        row(0).itemView.performClick();
        Intent view = nextStarted(list);
        assertEquals("moepad://view_from_inside/Mainpage", view.getDataString());
        assertEquals(MainActivity.class.getName(), view.getComponent().getClassName());
        mainCtl.newIntent(view);
        waitFor(() -> mainCtl.get().currentTitle.equals("Mainpage"));
    }

    /** A failed search toasts; no match shows the one no-result row, which a tap ignores. */
    @Test
    public void failureAndNoResult() throws Exception {
        open();
        submit("zzz");
        until(() -> rows().equals(asList("找不到相关的结果")));
        row(0).itemView.performClick();
        assertNull(nextStarted(list));

        String url = MainActivity.serverUrl;
        pointAtClosedPort();
        try {
            submit("qq");
            until(() -> "搜索 qq 失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            MainActivity.serverUrl = url;
        }
    }
}
