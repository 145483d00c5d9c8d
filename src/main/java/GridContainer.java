/*
 * Lays ScrollPanel cells out in a grid stored as a Vector of row Vectors. cellAt returns a cell or
 * grows the grid, pads it with placeholder cells and calls relayout, which sizes each row to its
 * widest cell and each column to its tallest, then places the cells. paintSelf draws only the
 * cells that meet the clip, and tick ticks every cell. handleEvent sends a type 1000 event to the
 * cell under the pointer; if that cell consumes it, later events go straight to that cell until
 * one of four ending types arrives. setX and setY move every cell by the grid's own offset.
 */
import java.util.Vector;

/**
 * Rows run along x and columns along y: rowWidths holds row widths on the x axis and columnHeights
 * holds column heights on the y axis, so cells are stored as cells[row][column].
 */
public final class GridContainer extends Widget {

    /**
     * Indexed by row: after relayout each entry is the widest cell in that row. Stays null until
     * the first row is created.
     */
    private int[] rowWidths;
    /**
     * Indexed by column: after relayout each entry is the tallest cell in that column.
     */
    private int[] columnHeights;
    private int rowCount;
    private int columnCount;
    /**
     * After any cellAt call that grows the grid, every row Vector holds exactly columnCount cells.
     */
    private Vector cells;
    /**
     * The cell hit by the last press; it gets every event while captured is set.
     */
    private int selectedRow;
    private int selectedColumn;
    private boolean captured;

    public GridContainer() {
        super();
        cells = new Vector();
    }

    protected final void paintSelf(Canvas canvas) {
        int clipX = canvas.getClipX();
        int clipY = canvas.getClipY();
        int clipWidth = canvas.getClipWidth();
        int clipHeight = canvas.getClipHeight();

        // Starts with an empty range, so if no row reaches the clip then first >= last and nothing
        // is drawn.
        int firstVisibleRow = rowCount;
        int lastVisibleRow = 0;
        int firstVisibleColumn = columnCount;
        int lastVisibleColumn = 0;

        // Accumulates the right edge of each row; the first edge past clipX marks the first
        // visible row. Example: posX 0, widths 10, 20, 30 and clipX 15 give edges 10 and 30, so
        // the first visible row is 1.
        int visibleNotToLeft = posX;
        for (int r = 0; r < rowCount; r++) {
            visibleNotToLeft += rowWidths[r];
            if (visibleNotToLeft > clipX) {
                firstVisibleRow = r;
                break;
            }
        }
        // Walks back from the right edge to get each row's left edge, giving an exclusive end.
        // Example: clip from 15 to 25 gives left edges 30 and then 10, which is under 25, so the
        // end is 2 and only row 1 is drawn.
        int visibleNotToRight = posX + getWidth();
        for (int r = rowCount - 1; r >= 0; r--) {
            visibleNotToRight -= rowWidths[r];
            if (visibleNotToRight < clipX + clipWidth) {
                lastVisibleRow = r + 1;
                break;
            }
        }
        if (firstVisibleRow >= lastVisibleRow) return;

        // Columns are trimmed against the clip's y range the same way.
        int visibleNotToTop = posY;
        for (int c = 0; c < columnCount; c++) {
            visibleNotToTop += columnHeights[c];
            if (visibleNotToTop > clipY) {
                firstVisibleColumn = c;
                break;
            }
        }
        int visibleNotToBottom = posY + height;
        for (int c = columnCount - 1; c >= 0; c--) {
            visibleNotToBottom -= columnHeights[c];
            if (visibleNotToBottom < clipY + clipHeight) {
                lastVisibleColumn = c + 1;
                break;
            }
        }
        if (firstVisibleColumn >= lastVisibleColumn) return;

        for (int r = firstVisibleRow; r < lastVisibleRow; r++) {
            Vector row = (Vector)cells.elementAt(r);
            for (int c = firstVisibleColumn; c < lastVisibleColumn; c++) {
                ((ScrollPanel)row.elementAt(c)).render(canvas);
            }
        }
    }
    
    public final TilePool tick(int time) {
        // When enabled, each cell's result is folded in with orElse in row-major order; a disabled
        // grid returns only the base result.
        TilePool result = super.tick(time);
        if (enabled) {
            for (int r = 0; r < rowCount; r++) {
                Vector row = (Vector)cells.elementAt(r);
                for (int c = 0; c < columnCount; c++) {
                    result = result.orElse(((ScrollPanel)row.elementAt(c)).tick(time));
                }
            }
        }
        return result;
    }

    public final void handleEvent(InputEvent ie) {
        if (!enabled) return;
        // An empty grid has no cell to route to; without this check the cellAt call below would
        // grow the grid.
        if (rowCount <= 0 || columnCount <= 0) return;
        if (captured) {
            // Any of these four types ends the capture, but that ending event is still delivered
            // to the captured cell.
            if (ie.getEventType() == 1202
             || ie.getEventType() == 1302
             || ie.getEventType() == 1203
             || ie.getEventType() == 1101) {
                setCaptured(false);
            }
            cellAt(selectedRow, selectedColumn).handleEvent(ie);
            return;
        }
        switch (ie.getEventType()) {
            case 1000:
            {
                int px = ie.currentX();
                int py = ie.currentY();
                int edgeX = posX;
                int edgeY = posY;
                // Presses outside the grid bounds are ignored and select no cell.
                if (px < edgeX || py < edgeY || px >= edgeX + getWidth() || py >= edgeY + height) return;
                boolean found = false;
                // Picks the first row whose right edge passes px, then the first column whose
                // bottom edge passes py.
                for (int r = 0; !found && r < rowCount; r++) {
                    edgeX += rowWidths[r];
                    if (edgeX > px) {
                        for (int c = 0; !found && c < columnCount; c++) {
                            edgeY += columnHeights[c];
                            if (edgeY > py) {
                                selectedRow = r;
                                selectedColumn = c;
                                cellAt(r, c).handleEvent(ie);
                                found = true;
                            }
                        }
                    }
                }
                // если компонент захвачен, то его обслуживание должно происходить отсюда
                if (ie.consumed) {
                    setCaptured(true);
                }
                break;
            }
        }
    }

    /**
     * While captured, every event goes to the selected cell.
     */
    private void setCaptured(boolean value) {
        captured = value;
    }

    public final ScrollPanel cellAt(int row, int col) {
        // An existing cell is returned unchanged; indices beyond the current counts grow the grid
        // instead.
        if (row < rowCount) {
            Vector r = (Vector)cells.elementAt(row);
            if (col < columnCount) {
                return (ScrollPanel)r.elementAt(col);
            }
        }
        ScrollPanel c = new ScrollPanel();
        c.parent = this;
        // A delta is positive only on an axis that must grow. Example: with 2 rows and 3 columns,
        // cellAt(4, 1) gives deltaRows 3 and deltaColumns -1.
        int deltaRows = row + 1 - rowCount;
        int deltaColumns = col + 1 - columnCount;
        // New columns add placeholder cells to every existing row, and new rows to every column,
        // so those rows or columns are all placed again.
        int firstChangedRow = deltaColumns > 0 ? 0 : Math.min(rowCount, row);
        // Continuing the example, firstChangedRow is min(2, 4) = 2, and firstChangedColumn is 0
        // because the new rows need y positions in every column.
        int firstChangedColumn = deltaRows > 0 ? 0 : Math.min(columnCount, col);
        // Columns are added before rows, so the new rows are built with the already enlarged
        // columnCount.
        if (deltaColumns > 0) {
            // добавляем ячейки в каждой существующей строке как новая колонка
            for (int r = 0; r < rowCount; r++)
                for (int l = 0; l < deltaColumns; l++)
                    ((Vector)cells.elementAt(r)).addElement(new ScrollPanel());
            columnCount += deltaColumns;
            if (columnHeights == null) {
                columnHeights = new int[columnCount];
            }
            else {
                // The old sizes carried over here are recomputed by relayout anyway.
                columnHeights = growArray(columnHeights, columnCount);
            }
        }
        if (deltaRows > 0) {
            // добавляем требуемое число строк
            for (int l = 0; l < deltaRows; l++) {
                Vector r = new Vector();
                for (int lc = 0; lc < columnCount; lc++) {
                    r.addElement(new ScrollPanel());
                }
                cells.addElement(r);
            }
            rowCount += deltaRows;
            if (rowWidths == null) {
                rowWidths = new int[rowCount];
            }
            else {
                rowWidths = growArray(rowWidths, rowCount);
            }
        }
        ((Vector)cells.elementAt(row)).setElementAt(c, col);
        relayout(firstChangedRow, firstChangedColumn);
        return c;
    }
    
    // recomputes row and column sizes, then updates cell positions
    final void relayout(int fromRow, int fromColumn) {
        // Sizes are rebuilt from every cell whatever fromRow and fromColumn are; only the
        // positioning pass below uses them.
        for (int c = 0; c < columnCount; c++)
            columnHeights[c] = 0;
        for (int r = 0; r < rowCount; r++) {
            Vector rv = (Vector)cells.elementAt(r);
            rowWidths[r] = 0;
            for (int c = 0; c < columnCount; c++) {
                ScrollPanel ri = (ScrollPanel)rv.elementAt(c);
                rowWidths[r] = Math.max(rowWidths[r], ri.getWidth());
                columnHeights[c] = Math.max(columnHeights[c], ri.height);
            }
        }

        int resizeToWidth = 0;
        for (int r = 0; r < rowCount; r++) {
            resizeToWidth += rowWidths[r];
        }
        int resizeToHeight = 0;
        for (int c = 0; c < columnCount; c++) {
            resizeToHeight += columnHeights[c];
        }
        // The grid's size is the sum of the row widths by the sum of the column heights.
        setSize(resizeToWidth, resizeToHeight);
        // теперь обновляем координаты ячеек
        int currentx = posX;
        // Rows before fromRow keep their x; placing starts at the right edge of cell (fromRow - 1,
        // 0), a cell that already exists, so this cellAt call does not grow the grid.
        if (fromRow > 0) {
            ScrollPanel c = cellAt(fromRow - 1, 0);
            currentx = c.posX + c.getWidth();
        }
        // Each cell in a row gets the row's x and is stretched to the row's width.
        for (int r = fromRow; r < rowCount; r++) {
            Vector rv = (Vector)cells.elementAt(r);
            int w = rowWidths[r];
            for (int c = 0; c < columnCount; c++) {
                ScrollPanel ri = (ScrollPanel)rv.elementAt(c);
                ri.setX(currentx);
                ri.setWidth(w);
            }
            currentx += w;
        }
        int currenty = posY;
        if (fromColumn > 0) {
            Widget starterCell = cellAt(0, fromColumn - 1);
            currenty = starterCell.posY + starterCell.height;
        }
        // Every row is walked, but only columns from fromColumn on are moved, each cell stretched
        // to its column's height.
        for (int r = 0; r < rowCount; r++) {
            Vector rv = (Vector)cells.elementAt(r);
            int curY = currenty;
            for (int c = fromColumn; c < columnCount; c++) {
                ScrollPanel ri = (ScrollPanel)rv.elementAt(c);
                ri.setY(curY);
                ri.setHeight(columnHeights[c]);
                curY += columnHeights[c];
            }
        }
    }

    public final void setRowWidth(int row, int w) {
        // Changes one row without a full relayout. Example: widths 10 and 20, with row 0 set to
        // 15, give a delta of 5: the grid grows by 5 and the cells of row 1 move 5 to the right.
        int delta = w - rowWidths[row];
        if (delta == 0) return;
        setWidth(getWidth() + delta);
        rowWidths[row] = w;
        Vector r = (Vector)cells.elementAt(row);
        for (int c = 0; c < columnCount; c++) {
            ScrollPanel ri = (ScrollPanel)r.elementAt(c);
            ri.setWidth(w);
        }
        for (int irow = row + 1; irow < rowCount; irow++) {
            r = (Vector)cells.elementAt(irow);
            for (int c = 0; c < columnCount; c++) {
                ScrollPanel ri = (ScrollPanel)r.elementAt(c);
                ri.setX(ri.posX + delta);
            }
        }
    }

    /**
     * Copies the old entries into a longer, zero-filled array; newLength must be at least
     * src.length or arraycopy throws.
     */
    private static int[] growArray(int[] src, int newLength) {
        int[] newArray = new int[newLength];
        System.arraycopy(src, 0, newArray, 0, src.length);
        return newArray;
    }

    /**
     * Moves every cell by the same delta, so the layout inside the grid is kept.
     */
    public final void setX(int pX) {
        if (pX == posX) return;
        int delta = pX - posX;
        super.setX(pX);
        for (int r = 0; r < rowCount; r++) {
            Vector ro = (Vector)cells.elementAt(r);
            for (int c = 0; c < columnCount; c++) {
                ScrollPanel co = (ScrollPanel)ro.elementAt(c);
                co.setX(co.posX + delta);
            }
        }
    }
    public final void setY(int pY) {
        if (pY == posY) return;
        int delta = pY - posY;
        super.setY(pY);
        for (int r = 0; r < rowCount; r++) {
            Vector ro = (Vector)cells.elementAt(r);
            for (int c = 0; c < columnCount; c++) {
                ScrollPanel co = (ScrollPanel)ro.elementAt(c);
                co.setY(co.posY + delta);
            }
        }
    }
    /**
     * Skips the base call when the width is unchanged; cells are not resized here.
     */
    public final void setWidth(int pWidth) {
        if (pWidth == getWidth()) return;
        super.setWidth(pWidth);
    }
    public final void setHeight(int pHeight) {
        if (pHeight == height) return;
        super.setHeight(pHeight);
    }
}
