/*
 * Runs one paging scenario against two endless list views: ListViewComments and
 * EventsListEndlessListView. Each list fills a 400-pixel-high Activity, gets twelve-row pages, and
 * has a listener that only counts loadData calls in the shared calls field. page() alternates page
 * deliveries, forced layouts and scrolls, and after each step it checks the call count and the
 * number of footer views. The two views differ only in how the host says there are no more pages.
 * layout() runs after every data change and scroll, so visible positions are current before they
 * are read.
 */
package com.mitetro.CustomClass;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mitetro.Adapters.CommentsListItemAdapter;
import com.mitetro.Adapters.EventsListAdapter;
import com.mitetro.Beans.Comments;
import com.mitetro.Beans.Events;
import com.mitetro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/**
 * The endless lists: reaching the end asks the listener for more once, not again while that page
 * loads, again once the page arrives, and never after the host says there is no more.
 */
@RunWith(RobolectricTestRunner.class)
public class EndlessListPagingTest {

    private Activity activity;
    /**
     * JUnit builds a new instance for each test, so this count starts at zero in both tests.
     */
    private int calls;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void commentsListPages() {
        final ListViewComments list = new ListViewComments(activity);
        show(list);
        list.setLoadingView(R.layout.loading_layout);
        list.setAdapter(new CommentsListItemAdapter(activity, new ArrayList<Comments>(), activity.getResources()));
        list.setListener(new ListViewComments.EndlessListener() {
            @Override
            public void loadData() {
                calls++;
            }
        }, null, null);
        page(list, new Runnable() {
            public void run() {
                ArrayList<Comments> rows = new ArrayList<>();
                // Twelve rows must overflow the 400-pixel list; the "fills more than the screen"
                // check relies on it.
                for (int i = 0; i < 12; i++)
                    rows.add(new Comments());
                list.addNewData(rows);
            }
        }, new Runnable() {
            public void run() {
                // For the comments list, hiding the footer is the host's last-page signal.
                list.setShowFooter(false);
            }
        });
    }

    @Test
    public void eventsListPages() {
        final EventsListEndlessListView list = new EventsListEndlessListView(activity);
        show(list);
        list.setLoadingView(R.layout.loading_layout);
        list.setAdapter(new EventsListAdapter(activity, new ArrayList<Events.DataEntity>(), activity.getResources()));
        list.setListener(new EventsListEndlessListView.EndlessListener() {
            @Override
            public void loadData() {
                calls++;
            }
        });
        page(list, new Runnable() {
            public void run() {
                ArrayList<Events.DataEntity> rows = new ArrayList<>();
                for (int i = 0; i < 12; i++)
                    rows.add(new Events.DataEntity());
                list.addNewData(rows);
            }
        }, new Runnable() {
            public void run() {
                // For the events list, the last-page signal is turning the loading view off.
                list.setShowLoading(false);
            }
        });
    }

    /** The shared scenario: addPage delivers one page as the host does, noMore is the host's "last page". */
    private void page(ListView list, Runnable addPage, Runnable noMore) {
        layout(list);
        // With no rows there is no end to reach, so no request is made.
        assertEquals("an empty list asks for nothing", 0, calls);
        addPage.run();
        layout(list);
        assertEquals("the first page fills more than the screen", 0, calls);

        // The first time the end is reached, exactly one request is expected and the loading
        // footer is attached.
        scrollToEnd(list);
        assertEquals(1, calls);
        assertEquals("footer while loading", 1, list.getFooterViewsCount());
        // Scrolling back 100 pixels and down to the end again while the page is still loading must
        // not ask a second time.
        list.scrollListBy(-100);
        layout(list);
        scrollToEnd(list);
        assertEquals("no second request while loading", 1, calls);

        // The second page removes the footer and pushes the end off screen, so the count stays at
        // 1 until the next scroll reaches it.
        addPage.run();
        layout(list);
        assertEquals(0, list.getFooterViewsCount());
        assertEquals("the new page moves the end away", 1, calls);
        scrollToEnd(list);
        assertEquals(2, calls);

        // After the last-page signal, leaving the end and returning to it makes no request and
        // attaches no footer.
        noMore.run();
        layout(list);
        list.scrollListBy(-100);
        layout(list);
        scrollToEnd(list);
        assertEquals("no request after the last page", 2, calls);
        assertEquals(0, list.getFooterViewsCount());
    }

    private void show(ListView list) {
        // The 400-pixel height matches the height that layout() forces.
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
    }

    private static void layout(ListView list) {
        // EXACTLY specs fix the list at 480 by 400 whatever its content.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 400);
    }

    /** Drags the list down until its last row is on screen. */
    private static void scrollToEnd(ListView list) {
        // getCount includes attached footers, so with a footer the loop scrolls until the footer
        // is visible; the cap of 100 one-screen steps stops the loop if the end never shows.
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(400);
            layout(list);
        }
        // Lays out once more even when the loop never ran.
        layout(list);
    }
}
