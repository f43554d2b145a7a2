package dalrarel.A.G;

/** The component layouter under its short name; see {@link dalrarel.layout.mapping.ComponentLayouter}. */
public interface J_2 {
    /** Marks the nodes that keep their place: their components are not moved while flag 32 is set. */
    Object ᆽ = "dalrarel.A.G.J_2.FIXED_KEY";

    void setFlags(byte flags);

    byte getFlags();

    void setComponentSpacing(double spacing);

    double getComponentSpacing();

    void setGroupingActive(boolean active);

    default void s(byte flags) { setFlags(flags); }

    default byte ө() { return getFlags(); }

    default void ă(double spacing) { setComponentSpacing(spacing); }

    default double Ӱ() { return getComponentSpacing(); }

    default void ō(boolean active) { setGroupingActive(active); }
}
