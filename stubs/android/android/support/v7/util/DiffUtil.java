// Stand-in for the support library's DiffUtil: computes the changes between two lists (longest common
// subsequence of items that are "the same", then content changes of the matched ones) and tells a
// RecyclerView adapter which ranges were removed, inserted and changed. Moves are reported as a
// removal plus an insertion.
package android.support.v7.util;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DiffUtil {

    private DiffUtil() {
    }

    /**
     * detectMoves is ignored here; the library, given true, reports moves through notifyItemMoved.
     */
    public static DiffResult calculateDiff(Callback cb, boolean detectMoves) {
        int oldSize = cb.getOldListSize();
        int newSize = cb.getNewListSize();
        // lcs[i][j] = length of the longest common run of old[i..] and new[j..]
        int[][] lcs = new int[oldSize + 1][newSize + 1];
        // The table holds (oldSize + 1) * (newSize + 1) ints, e.g. two 1000-item lists take about
        // a million; the library's diff builds no such table.
        for (int i = oldSize - 1; i >= 0; i--) {
            for (int j = newSize - 1; j >= 0; j--) {
                if (cb.areItemsTheSame(i, j)) {
                    lcs[i][j] = lcs[i + 1][j + 1] + 1;
                } else {
                    lcs[i][j] = Math.max(lcs[i + 1][j], lcs[i][j + 1]);
                }
            }
        }
        List<int[]> matches = new ArrayList<>();
        int i = 0;
        int j = 0;
        while (i < oldSize && j < newSize) {
            if (cb.areItemsTheSame(i, j) && lcs[i][j] == lcs[i + 1][j + 1] + 1) {
                matches.add(new int[]{i, j, cb.areContentsTheSame(i, j) ? 0 : 1});
                i++;
                j++;
            } else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
                i++;
            } else {
                j++;
            }
        }
        return new DiffResult(matches, oldSize, newSize);
    }

    public abstract static class Callback {
        public abstract int getOldListSize();

        public abstract int getNewListSize();

        public abstract boolean areItemsTheSame(int oldItemPosition, int newItemPosition);

        public abstract boolean areContentsTheSame(int oldItemPosition, int newItemPosition);
    }

    public static class DiffResult {
        /** Matched pairs {oldPosition, newPosition, changed(0/1)}, ascending. */
        private final List<int[]> matches;
        private final int oldSize;
        private final int newSize;

        DiffResult(List<int[]> matches, int oldSize, int newSize) {
            this.matches = matches;
            this.oldSize = oldSize;
            this.newSize = newSize;
        }

        /**
         * Sends the changes to the adapter, last ones first, so each position is still valid in
         * the adapter's list as it is at that step.
         */
        public void dispatchUpdatesTo(RecyclerView.Adapter adapter) {
            int oldEnd = oldSize;
            int newEnd = newSize;
            for (int k = matches.size(); k >= 0; k--) {
                int oldStart = k == 0 ? 0 : matches.get(k - 1)[0] + 1;
                int newStart = k == 0 ? 0 : matches.get(k - 1)[1] + 1;
                int removed = oldEnd - oldStart;
                int inserted = newEnd - newStart;
                if (removed > 0) {
                    adapter.notifyItemRangeRemoved(oldStart, removed);
                }
                if (inserted > 0) {
                    adapter.notifyItemRangeInserted(oldStart, inserted);
                }
                if (k > 0) {
                    int[] match = matches.get(k - 1);
                    if (match[2] == 1) {
                        adapter.notifyItemRangeChanged(match[0], 1);
                    }
                    oldEnd = match[0];
                    newEnd = match[1];
                }
            }
        }
    }
}
