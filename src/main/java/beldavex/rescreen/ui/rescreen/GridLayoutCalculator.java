/*
 * Chooses a rows-by-columns grid for a number of containers, and builds the grid shape after a
 * split. findOptimalLayout builds one candidate for each possible row count, scores each candidate
 * with calculateScore and keeps the highest. Every GridConfig starts with equal row and column
 * fractions.
 */
package beldavex.rescreen.ui.rescreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridLayoutCalculator {

    public static class GridConfig {
        public int rows, cols;
        public float[] colFracs;
        public float[] rowFracs;
        /**
         * The constructor leaves this map empty; it is filled only by callers.
         */
        public Map<Container, GridCell> positioning = new HashMap<>();

        public static class GridCell {
            public int row, col;
            public GridCell(int row, int col) {
                this.row = row;
                this.col = col;
            }
        }

        public GridConfig(int rows, int cols) {
            this.rows = rows;
            this.cols = cols;
            this.colFracs = new float[cols];
            this.rowFracs = new float[rows];

            for (int i = 0; i < cols; i++) {
                colFracs[i] = 1.0f / cols;
            }
            for (int i = 0; i < rows; i++) {
                rowFracs[i] = 1.0f / rows;
            }
        }

        /**
         * Higher is better, and the score is at most 0. Each empty cell costs 10, the gap between
         * cols/rows and the target aspect costs 5 per unit, and each extra row or column over the
         * other costs 2.
         */
        public float calculateScore(int containerCount, float aspectRatio) {
            int totalCells = rows * cols;
            int emptyCells = totalCells - containerCount;

            float emptyCellPenalty = emptyCells * 10.0f;

            float gridAspectRatio = (float) cols / rows;
            float aspectDiff = Math.abs(gridAspectRatio - aspectRatio);
            float aspectPenalty = aspectDiff * 5.0f;

            float balancePenalty = Math.abs(rows - cols) * 2.0f;

            return -(emptyCellPenalty + aspectPenalty + balancePenalty);
        }
    }

    public static GridConfig findOptimalLayout(int containerCount, float aspectRatio) {
        // With zero or negative counts a single 1x1 cell is returned, without scoring.
        if (containerCount <= 0) {
            return new GridConfig(1, 1);
        }

        List<GridConfig> candidates = generateCandidates(containerCount);

        // The first candidate is a single row. Since a later one must score strictly higher to
        // replace it, ties keep the candidate with fewer rows. For 5 containers at aspect 1.0, 3x2
        // scores about -13.67 and beats 2x3 at -14.5.
        GridConfig best = candidates.getFirst();
        float bestScore = best.calculateScore(containerCount, aspectRatio);

        for (GridConfig config : candidates) {
            float score = config.calculateScore(containerCount, aspectRatio);
            if (score > bestScore) {
                bestScore = score;
                best = config;
            }
        }

        return best;
    }

    private static List<GridConfig> generateCandidates(int count) {
        List<GridConfig> candidates = new ArrayList<>();

        for (int rows = 1; rows <= count; rows++) {
            // Rounding the columns up means rows * cols always covers count, so every row count
            // from 1 to count yields one candidate.
            int cols = (int) Math.ceil((double) count / rows);
            if (rows * cols >= count) {
                candidates.add(new GridConfig(rows, cols));
            }
        }

        return candidates;
    }

    public static GridConfig createConfigForSplit(
            ContainerGroupManager.Group group,
            Container existingContainer,
            DropZoneManager.DropZoneType splitType) {

        int newRows = group.rows;
        int newCols = group.cols;

        switch (splitType) {
            case SPLIT_LEFT:
            case SPLIT_RIGHT:
                newCols++;
                break;
            case SPLIT_TOP:
            case SPLIT_BOTTOM:
                newRows++;
                break;
            default:
                break;
        }

        return new GridConfig(newRows, newCols);
    }
}
