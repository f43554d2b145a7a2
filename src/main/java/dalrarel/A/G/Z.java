package dalrarel.A.G;

/** Keys of edge data an orthogonal engine is told about. */
public interface Z {
    /** Key of the provider that gives each edge its incidence order entries (an {@link O_2} array). */
    Object É = "dalrarel.A.G.Z.ORDER_KEY";
    /** Key of a second kind of edge data; the engine is told whether the graph has it. */
    Object Ê = "dalrarel.A.G.Z.DATA_KEY";
}
