// Stand-in for the support library's LinearLayoutManager (not served by any registry here):
// positions over the RecyclerView stand-in's column of rows.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
            View row = recyclerView.rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(final int position) {
        final RecyclerView view = recyclerView;
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (position >= 0 && position < view.rows.getChildCount()) {
                        view.scrollTo(0, view.rows.getChildAt(position).getTop());
                    }
                }
            });
        }
    }
}
