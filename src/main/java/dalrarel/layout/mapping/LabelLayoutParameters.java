/*
 * Packs all flips into one byte of bits and keeps the angle as NaN until set, so hasAngle tells a
 * set angle from none. Flips only accumulate, as no method clears a bit; setAngle(Double.NaN) does
 * clear the angle. The copy constructor copies both fields.
 */
package dalrarel.layout.mapping;

/**
 * The flips, swap flips and angle with which a label is laid out.
 */
public class LabelLayoutParameters {
    private byte flips;
    private double angle = Double.NaN;

    public LabelLayoutParameters() {
    }

    public LabelLayoutParameters(LabelLayoutParameters other) {
        this.flips = other.flips;
        this.angle = other.angle;
    }

    /** Adds a flip: 1 in x, 2 in y. */
    public void addFlip(byte flip) {
        flips |= flip;
    }

    /** Adds a flip taken after the label is swapped: 32 in x, 16 in y; the swap itself is 4. */
    public void addSwapFlip(byte flip) {
        // The swap bit 4 always comes with it: addSwapFlip((byte) 32) adds 36, so isSwapped turns
        // true as well.
        flips |= flip | 4;
    }

    public boolean isFlipX() {
        return (flips & 1) != 0;
    }

    public boolean isFlipY() {
        return (flips & 2) != 0;
    }

    public boolean isSwapped() {
        return (flips & 4) != 0;
    }

    public boolean isSwapFlipX() {
        return (flips & 32) != 0;
    }

    public boolean isSwapFlipY() {
        return (flips & 16) != 0;
    }

    public boolean hasAngle() {
        return !Double.isNaN(angle);
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }
}
