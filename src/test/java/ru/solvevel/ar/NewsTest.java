/*
 * Exercises the news feed on the main camera activity: likes, opening items by link kind, tag and
 * comment links, paging, and the hidden toggle on the toolbar title. The setup launches the
 * activity, makes it visible and waits for the ten-item first page. Each test reaches rows through
 * the holder helper, which scrolls before reading.
 */
package ru.solvevel.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ru.solvevel.ar.activities.NewsActivity;
import ru.solvevel.ar.activities.PdfActivity;
import ru.solvevel.ar.activities.WebviewActivity;
import ru.solvevel.ar.activities.YoutubeActivity;
import ru.solvevel.ar.adapters.NewsAdapter;
import ru.solvevel.ar.camera.EasyARCameraActivity;

public class NewsTest extends AppTestBase {

    private EasyARCameraActivity activity;
    private RecyclerView rv;
    private NewsAdapter adapter;

    @Before
    public void open() {
        // Made visible so that the views are attached and laid out, which scrolling and touch
        // dispatch need.
        activity = launch(null).setup().visible().get();
        rv = activity.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        adapter = (NewsAdapter) rv.getAdapter();
    }

    /**
     * Holders exist only for laid-out positions, so the list scrolls there and then polls until
     * the holder is bound.
     */
    private NewsAdapter.ViewHolder holder(int position) {
        rv.scrollToPosition(position);
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return (NewsAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void likeIsCountedAndShown() {
        holder(0).itemView.findViewById(R.id.ll_like).performClick();
        waitFor(() -> adapter.items.get(0).getIs_liked());
        assertEquals(1, (int) adapter.items.get(0).getLikes());
        // The server records one like under the item's key.
        assertEquals(1, server.likes.get("news:1").size());
    }

    @Test
    public void openCountsViewAndOpensTheLinkByKind() {
        // Each link kind opens its own screen: a web page, YouTube, the PDF screen, or a browser
        // view intent. Each of these four opens also counts one view.
        holder(0).itemView.performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/news/1", web.getStringExtra("url"));
        waitFor(() -> adapter.items.get(0).getViews() == 1);

        holder(1).itemView.performClick();
        assertEquals(YoutubeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> adapter.items.get(1).getViews() == 1);
        holder(2).itemView.performClick();
        assertEquals(PdfActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> adapter.items.get(2).getViews() == 1);
        holder(3).itemView.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/partners", browser.getDataString());
        waitFor(() -> adapter.items.get(3).getViews() == 1);
    }

    @Test
    public void tagAndCommentOpenTheirScreens() {
        holder(0).itemView.findViewById(R.id.tv_tag).performClick();
        Intent tag = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("события", tag.getStringExtra("tag"));

        holder(0).itemView.findViewById(R.id.iv_comments).performClick();
        Intent comment = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), comment.getComponent().getClassName());
        // The comments address is built from the server's base address and the news id.
        assertEquals(server.url() + "news/1/comments", comment.getStringExtra("url"));
    }

    @Test
    public void scrollLoadsTheNextPage() {
        // Bringing the last row of the first page into view loads the next page, which adds two
        // items.
        holder(9);
        waitFor(() -> adapter.getItemCount() == 12);
        assertEquals("Закрытие", adapter.items.get(11).getTitle());
    }

    @Test
    public void longPressOnTitleTogglesAllNews() {
        long now = SystemClock.uptimeMillis();
        // A held press on the toolbar title, with the clock advanced past the long-press timeout,
        // switches to the full news list. Its first item changes while the page stays at ten.
        activity.tv_toolbar_title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        waitFor(() -> adapter.items.get(0).getTitle().equals("Для сотрудников"));
        assertTrue(adapter.getItemCount() == 10);
    }
}
