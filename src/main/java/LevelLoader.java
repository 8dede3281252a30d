import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the figures from /levels.txt: line n holds level n as seven placements, four numbers
 * each: piece type, variant, col, row.
 */
public class LevelLoader {

    public LevelLoader(final GameScreen screen) {
    }

    /**
     * Lays the level's seven pieces into a fresh board: a whole cell gives 1, a lone half s gives
     * 6 - s, and two halves of one cell give 1.
     */
    public byte[][] load(final int level) {
        final int[][] sums = new int[GameScreen.boardHeight][GameScreen.boardWidth];
        final int[] values = new int[28];
        int count = 0;
        try {
            final InputStream in = this.getClass().getResourceAsStream("/levels.txt");
            int c = 0;
            for (int line = 1; line < level && c != -1; ) {
                c = in.read();
                if (c == '\n') {
                    ++line;
                }
            }
            int value = -1;
            do {
                c = in.read();
                if (c >= '0' && c <= '9') {
                    value = (value < 0 ? 0 : value * 10) + c - '0';
                }
                else if (value >= 0) {
                    values[count++] = value;
                    value = -1;
                }
            } while (count < 28 && c != -1 && c != '\n');
            in.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        for (int i = 0; i + 3 < count; i += 4) {
            final PieceState piece = new PieceState(values[i], values[i + 2], values[i + 3]);
            piece.variant = values[i + 1];
            piece.animate();
            for (int r = 0; r < piece.height; ++r) {
                for (int col = 0; col < piece.width; ++col) {
                    sums[piece.row + r][piece.col + col] += piece.shape[r][col];
                }
            }
        }
        final byte[][] board = new byte[GameScreen.boardHeight][GameScreen.boardWidth];
        for (int r = 0; r < GameScreen.boardHeight; ++r) {
            for (int col = 0; col < GameScreen.boardWidth; ++col) {
                if (sums[r][col] == 5) {
                    board[r][col] = 1;
                }
                else if (sums[r][col] != 0) {
                    board[r][col] = (byte)(6 - sums[r][col]);
                }
            }
        }
        return board;
    }
}
