/*
 * Draws section headers for a 6-column GridLayoutManager list whose items form sections by
 * consecutive equal titles. The constructor precomputes first-row header positions, the spans that
 * let a section's last item fill its row, and each position's section start. getItemOffsets
 * installs a span lookup on first use and turns these tables into insets. onDraw paints a band
 * above header-row items, and onDrawOver paints a pinned header for the top visible item that
 * shrinks as the next section nears.
 */
package com.talnetor.libbielibrary;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.TreeSet;

public class SectionHeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * Positions in a section's first row; they get a headerHeight top inset and a header band.
     */
    private TreeSet<Integer> headerPositions = new TreeSet<>();
    /**
     * Maps a section's last position to the span that fills the rest of its row.
     */
    private SparseIntArray spanSizes = new SparseIntArray();
    /**
     * Maps a position to its section's first position; absent keys read 0, the first section.
     */
    private SparseIntArray sectionStarts = new SparseIntArray();
    /**
     * Number of items in the final section's partial last row, 0 if that row is full.
     */
    private int tailCount;
    private GridLayoutManager.SpanSizeLookup spanSizeLookup;
    private final int spacing;
    private List<SectionItem> items;
    private Paint backgroundPaint;
    private TextPaint textPaint;
    private final int headerHeight;
    private final int width;
    private int itemCount;

    public SectionHeaderDecoration(int spacing, int headerHeight, int width, List<SectionItem> items) {
        this.spacing = spacing;
        this.headerHeight = headerHeight;
        this.width = width;
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.parseColor("#F7F7F7"));
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.items = items;
        initSectionLogics();
    }

    // For a 6-column grid: marks the first row of each section as header rows, records the
    // span that fills up a section's last row and remembers each position's section start.
    private void initSectionLogics() {
        itemCount = items.size();
        TreeSet<Integer> sections = new TreeSet<>();
        sections.add(0);
        headerPositions.add(0);
        // The first section's header row covers up to 6 leading items, stopping at the first item
        // whose successor has a different title.
        for (int i = 0; i < 6; i++) {
            headerPositions.add(i);
            if (i < itemCount - 1 && items.get(i).getTitle().equals(items.get(i + 1).getTitle()))
                continue;
            break;
        }

        // Example: titles A x8 then B x3. Position 8 changes title, so item 7 gets span 6 -
        // (7-0)%6 = 5, a section starts at 8 with headers 8 to 10, and tailCount = (11-8)%6 = 3.
        for (int position = 1; position < itemCount; position++) {
            String title = items.get(position).getTitle();
            if (!title.equals(items.get(position - 1).getTitle()) && sections.size() > 0) {
                int idx = position - 1;
                spanSizes.put(idx, 6 - (idx - sections.last()) % 6);
            }
            // A title change outside a header row opens a section whose header row spans up to 6
            // items or ends at the next title change.
            if (!headerPositions.contains(position) && !title.equals(items.get(position - 1).getTitle())) {
                sections.add(position);
                for (int i = 0; i < 6; i++) {
                    headerPositions.add(position + i);
                    if (position + i >= itemCount - 1
                            || !title.equals(items.get(position + i + 1).getTitle()))
                        break;
                }
            }
            sectionStarts.put(position, sections.last());
        }
        tailCount = (itemCount - sections.last()) % 6;
    }

    private static void drawText(Paint.FontMetrics fm, String text, int size, int left, int top, int bottom, Canvas c, TextPaint p) {
        // Centres text vertically by placing the baseline at the box's middle minus half of fm.top
        // plus fm.bottom; fm.top is negative, so the baseline moves down.
        int textTop = (int) (top + ((bottom - top) >> 1) - fm.top / 2 - fm.bottom / 2);
        p.setTextSize(size);
        p.setColor(Color.parseColor("#7C7C7C"));
        c.drawText(text, left, textTop, p);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (parent.getChildCount() <= 0) return;
        // The lookup is installed once, on the first offset request; the layout manager must be a
        // GridLayoutManager, and these offsets assume 6 columns.
        if (spanSizeLookup == null) {
            spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int idx = spanSizes.indexOfKey(position);
                    return idx >= 0 ? spanSizes.valueAt(idx) : 1;
                }
            };
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            if (layoutManager == null) throw new NullPointerException();
            layoutManager.setSpanSizeLookup(spanSizeLookup);
        }
        int position = parent.getChildAdapterPosition(view);
        // Column within the section's rows; e.g. position 10 in a section starting at 8 gives
        // column 2.
        int offset = (position - sectionStarts.get(position)) % 6;

        outRect.top = headerPositions.contains(position) ? headerHeight : spacing;
        // Left inset shrinks with the column; with spacing 12, column 0 gets 12 and column 3 gets
        // 6.
        outRect.left = spacing - spacing * offset / 6;
        int idx = spanSizes.indexOfKey(position);
        if (idx >= 0) {
            int spanSize = spanSizes.valueAt(idx);
            // Covers spacing for each spanned column plus the extra column widths, (width -
            // 7*spacing)/6 each; e.g. width 720, spacing 12, span 5 gives 60 + 106*4 = 484.
            outRect.right = spanSize * spacing + (width - spacing * 7) / 6 * (spanSize - 1);
        } else
            outRect.right = (spacing + offset * spacing) / 6;

        // e.g. itemCount 11 and tailCount 3 give bottom spacing to positions 9 and 10 only.
        if (itemCount - tailCount < position)
            outRect.bottom = spacing;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int childCount = parent.getChildCount();
        int top, bottom, position;
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            position = parent.getChildAdapterPosition(child);
            if (headerPositions.contains(position)) {
                // The band runs from headerHeight minus 10 px above the child to 10 px above it,
                // with text about 55% of its height.
                top = child.getTop() - headerHeight + 10;
                bottom = child.getTop() - 10;
                canvas.drawRect(new RectF(0, top, width, bottom), backgroundPaint);
                final int size = (int) ((bottom - top) * 0.45F);
                textPaint.setTextSize(bottom - top - size);
                drawText(textPaint.getFontMetrics(), items.get(position).getTitle(), bottom - top - size, spacing, top, bottom, canvas, textPaint);
            }
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (parent.getChildCount() <= 0) return;
        View child = parent.getChildAt(0);
        final int position = parent.getChildAdapterPosition(child);
        int top = 0;
        String title = items.get(position).getTitle();
        int bottom = top + headerHeight - 20;
        final int size = (int) ((headerHeight - 20) * 0.45F);
        // Only when position + 7 < itemCount - 1, the next six positions are checked for a title
        // change; a change caps the band 10 px below the first child's bottom, so the next header
        // pushes it up.
        if (position + 7 < itemCount - 1) {
            for (int i = position + 1; i < position + 7; i++) {
                if (!title.equals(items.get(i).getTitle())) {
                    int nextTop = child.getBottom() + 10;
                    if (nextTop < bottom)
                        bottom = nextTop;
                    break;
                }
            }
        }
        canvas.drawRect(new RectF(0, top, width, bottom), backgroundPaint);
        drawText(textPaint.getFontMetrics(), title, headerHeight - 20 - size, spacing, top, bottom, canvas, textPaint);
    }

    /**
     * Consecutive items with equal titles form one section; titles must be non-null, since equals
     * is called on them.
     */
    public static class SectionItem {

        private String title;

        public SectionItem(byte lorRecord, String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
