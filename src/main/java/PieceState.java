/**
 * A tangram piece on the 25 x 22 board. Variants are the piece turned clockwise in 45 degree steps,
 * each the nearest shape on the grid of 5 px cells. A shape cell is 0 empty, 5 whole, or the half
 * whose right angle is top-left 4, top-right 3, bottom-left 2 or bottom-right 1.
 */
public class PieceState {
    // Rows of each variant's shape, top to bottom, separated by '/'.
    private static final String[][] shapes = new String[][] {
        // small triangles (types 1, 2)
        { "0120/1552", "355/035/003", "20/52/54/40", "001/015/155", "3554/0340", "200/520/552", "01/15/35/03", "554/540/400" },
        // parallelogram (type 3)
        { "355520/035552", "200/520/552/355/035/003", "01/15/55/55/54/40", "001554/015540/155400" },
        // middle triangle (type 4)
        { "001200/015520/155552", "3555/0355/0035/0003", "200/520/552/554/540/400", "0001/0015/0155/1555", "355554/035540/003400", "2000/5200/5520/5552", "001/015/155/355/035/003", "5554/5540/5400/4000" },
        // square (type 5)
        { "555/555/555", "0120/1552/3554/0340" },
        // large triangles (types 6, 7)
        { "00012000/00155200/01555520/15555552", "355555/035555/003555/000355/000035/000003", "2000/5200/5520/5552/5554/5540/5400/4000", "000001/000015/000155/001555/015555/155555", "35555554/03555540/00355400/00034000", "200000/520000/552000/555200/555520/555552", "0001/0015/0155/1555/3555/0355/0035/0003", "555554/555540/555400/554000/540000/400000" }
    };
    // The row of shapes for each type.
    private static final int[] shapeSets = new int[] { 0, 0, 1, 2, 3, 4, 4 };
    public int type;
    public int variant;
    // 0 in the tray, 1 held, 2 placed
    public int state;
    public int col;
    public int row;
    public int width;
    public int height;
    public int[][] shape;
    // the centre cell within the footprint
    public int dx;
    public int dy;
    // 2, 4, 6 or 8 while that arrow is down, else 0
    private int action;
    private int heldFrames;

    public PieceState(final int type, final int col, final int row) {
        this.type = type;
        this.variant = 1;
        this.col = col;
        this.row = row;
        this.animate();
    }

    /**
     * Sets width, height, shape and the centre for the current variant.
     */
    public void animate() {
        final String rows = PieceState.shapes[PieceState.shapeSets[this.type - 1]][this.variant - 1];
        this.width = rows.indexOf('/');
        this.height = (rows.length() + 1) / (this.width + 1);
        this.shape = new int[this.height][this.width];
        for (int r = 0; r < this.height; ++r) {
            for (int c = 0; c < this.width; ++c) {
                this.shape[r][c] = rows.charAt(r * (this.width + 1) + c) - '0';
            }
        }
        this.dx = this.width / 2;
        this.dy = this.height / 2;
    }

    public void reset(final int col, final int row) {
        this.col = col;
        this.row = row;
    }

    public void setMode(final int state) {
        this.state = state;
    }

    /**
     * A press moves the piece one cell at once; refresh keeps it moving while the key is held.
     */
    public void setAction(final int action) {
        this.action = action;
        this.heldFrames = 0;
        this.move();
    }

    public void refresh() {
        if (++this.heldFrames > 3) {
            this.move();
        }
    }

    private void move() {
        switch (this.action) {
            case 2: {
                if (this.row > 0) {
                    --this.row;
                }
                break;
            }
            case 4: {
                if (this.col > 0) {
                    --this.col;
                }
                break;
            }
            case 6: {
                if (this.col + this.width < GameScreen.boardWidth) {
                    ++this.col;
                }
                break;
            }
            case 8: {
                if (this.row + this.height < GameScreen.boardHeight) {
                    ++this.row;
                }
                break;
            }
        }
    }
}
