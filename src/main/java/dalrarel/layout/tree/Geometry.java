/*
 * Models the quarter-turn and mirror transforms of a subtree as 2 x 2 matrices of signed unit
 * rows, and border directions as unit vectors. index() and index(i) convert between a direction
 * and its border line number, 0 to 3.
 */
package dalrarel.layout.tree;

import dalrarel.graph.geom.PointD;

/**
 * Vectors and the transforms that turn or mirror a subtree's shape by quarter turns.
 */
final class Geometry {
    /** Read only to break out of loops; nothing sets it. */
    static boolean FLAG;

    private Geometry() {
    }

    /** A 2 x 2 matrix of 0, 1 and -1 entries, one non-zero entry in each row and column. */
    static final class Transform {
        private final Vector[] rows;

        Transform(Vector row0, Vector row1) {
            rows = new Vector[]{row0, row1};
        }

        Vector get(int i) {
            return rows[i];
        }

        /** The transposed matrix, which such a matrix's inverse is. */
        Transform inverse() {
            // Rows (0, 1) and (-1, 0) become rows (0, -1) and (1, 0).
            return new Transform(Vector.of(rows[0].get(0), rows[1].get(0)), Vector.of(rows[0].get(1), rows[1].get(1)));
        }
    }

    static final class Vector {
        /** The outward directions of the border lines: top, right, bottom, left. */
        private static final double[][] SIDES = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

        private final double x;
        private final double y;

        private Vector(double x, double y) {
            this.x = x;
            this.y = y;
        }

        static Vector of(double x, double y) {
            return new Vector(x, y);
        }

        static Vector of(PointD p) {
            return new Vector(p.x, p.y);
        }

        /** The outward direction of border line i. */
        static Vector index(int i) {
            return new Vector(SIDES[i][0], SIDES[i][1]);
        }

        /** The border line whose outward direction this is. */
        int index() {
            // The larger absolute entry picks the axis and ties go to y, so (1, 0) gives 1 and (0,
            // -1) gives 0; index(i).index() is i for each of 0 to 3.
            return Math.abs(x) > Math.abs(y) ? (x > 0 ? 1 : 3) : (y > 0 ? 2 : 0);
        }

        double get(int i) {
            return i == 0 ? x : y;
        }

        /** The sign of the vector's one non-zero entry. */
        double sign() {
            // Adding the entries gives the sign only because the other entry is zero; (0, -1)
            // gives -1.
            return Math.signum(x + y);
        }

        Vector transform(Transform t) {
            // Each new entry is a row of t times this vector, so (1, 0) under rows (0, 1) and (-1,
            // 0) becomes (0, -1).
            return new Vector(t.get(0).x * x + t.get(0).y * y, t.get(1).x * x + t.get(1).y * y);
        }
    }
}
