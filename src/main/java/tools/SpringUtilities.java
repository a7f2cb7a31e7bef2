package tools;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Helpers for containers laid out with a {@link SpringLayout}.
 */
public class SpringUtilities {
    /**
     * Lays out the first rows*cols children of parent as a grid, filled row by row. Each column is
     * as wide as its widest cell and each row as tall as its tallest cell. The grid starts at
     * (initialX, initialY), with xPad and yPad between cells, and the parent is sized to fit it.
     * The parent must use a SpringLayout.
     */
    public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad) {
        // Any other layout would ignore the Spring constraints, so the call is reported and
        // skipped.
        if (!(parent.getLayout() instanceof SpringLayout)) {
            System.err.println("makeCompactGrid needs a container with a SpringLayout");
            return;
        }
        SpringLayout layout = (SpringLayout) parent.getLayout();
        // Cells past the last child are left out, so a short last row is allowed. Children beyond
        // rows*cols are left untouched.
        int count = Math.min(rows * cols, parent.getComponentCount());

        Spring x = Spring.constant(initialX);
        for (int c = 0; c < cols; c++) {
            // Widths are Springs, not numbers, so a column keeps following its cells' sizes
            // whenever the layout is recomputed.
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows; r++) {
                SpringLayout.Constraints cell = cell(parent, layout, r, c, cols, count);
                if (cell != null) {
                    width = Spring.max(width, cell.getWidth());
                }
            }
            for (int r = 0; r < rows; r++) {
                SpringLayout.Constraints cell = cell(parent, layout, r, c, cols, count);
                if (cell != null) {
                    cell.setX(x);
                    cell.setWidth(width);
                }
            }
            // Example: initialX 5, xPad 5 and column widths 40 and 60 give x = 5+40+5+60+5 = 115,
            // the parent's east edge.
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }

        Spring y = Spring.constant(initialY);
        for (int r = 0; r < rows; r++) {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols; c++) {
                SpringLayout.Constraints cell = cell(parent, layout, r, c, cols, count);
                if (cell != null) {
                    height = Spring.max(height, cell.getHeight());
                }
            }
            for (int c = 0; c < cols; c++) {
                SpringLayout.Constraints cell = cell(parent, layout, r, c, cols, count);
                if (cell != null) {
                    cell.setY(y);
                    cell.setHeight(height);
                }
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }

        // The last pad added after each axis becomes the margin on the right and bottom.
        SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
        // Tying the parent's east and south edges to the sums gives it a preferred size that fits
        // the grid.
        parentConstraints.setConstraint(SpringLayout.EAST, x);
        parentConstraints.setConstraint(SpringLayout.SOUTH, y);
    }

    /**
     * Returns the constraints of the cell at (row, col), or null past the last child.
     */
    private static SpringLayout.Constraints cell(Container parent, SpringLayout layout, int row, int col, int cols, int count) {
        // Row-major order: with cols 3, (row 1, col 2) is child 5.
        int index = row * cols + col;
        if (index >= count) {
            return null;
        }
        Component component = parent.getComponent(index);
        return layout.getConstraints(component);
    }
}
