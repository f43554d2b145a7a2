package ralrazo;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeMap;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.ObjectDataProvider;

/**
 * Swaps the edge-key DataProvider for a filter while edges are routed, then puts the previous
 * provider and mode back.
 */
class EdgeDataProviderHelper {

  private OrthogonalEdgeRouter state;
  private LayoutGraph graph;

  private byte savedMode;

  //the DataProvider registered for the edge key before the filter was installed
  private DataProvider savedProvider;

  //this is a container for the edges of the graph that form a
  //subset which will be routed one after another.
  private EdgeMap boolProvider;

  public EdgeDataProviderHelper(LayoutGraph graph,
                            OrthogonalEdgeRouter state) {
    this.graph = graph;
    this.state = state;
  }

  EdgeMap getBoolProvider() {
    return boolProvider;
  }


  /**
   * Only modes 2 and 4 need a registered provider; any other mode passes without a check.
   */
  public void checkDataProviders() {
    Object key;
    //mode 2: edges marked by the edge key, mode 4: edges at selected nodes
    if( state.getMode() == 2 ) {
      key = state.getEdgeKey();
      if( graph.getDataProvider( key ) == null )
        throw new IllegalStateException("No DataProvider "+key+" registered with graph!");
    } else if( state.getMode() == 4 ) {
      key = state.getSelectedNodesKey();
      if( graph.getDataProvider( key ) == null )
        throw new IllegalStateException("No DataProvider "+key+" registered with graph!");
    }
  }

  public void copyEdgeBools() {
    Object key;
    DataProvider dp;
    EdgeCursor ec;

    // installFilter must run first, since it records the mode and provider that
    // restoreDataProvider puts back.
    installFilter();
    key = state.getEdgeKey();
    dp = graph.getDataProvider( key );
    if( dp != null ) {
      //copy the boolean values into an EdgeMap
      boolProvider = DataProviderFactory.createEdgeMap();
      ec = graph.edges();
      while( ec.ok()) {
        boolProvider.setBool( ec.edge(), dp.getBool( ec.edge() ));
        ec.next();
      }
      // Replaces the filter with a snapshot, so later changes to the selection no longer change
      // which edges are routed.
      graph.addDataProvider( key, boolProvider );
    }
  }

  public void installFilter() {
    Object key;
    ObjectDataProvider odp = null;
    final DataProvider selectedNodesDP;
        
    // The mode is saved before being forced to 2, so callers see mode 2 until restoreDataProvider
    // runs.
    savedMode = state.getMode();
    state.setMode( (byte) 2 );

    key = state.getEdgeKey();
    savedProvider = graph.getDataProvider( key );
    // Read once here; the mode 4 filter keeps using this provider, not one registered later.
    selectedNodesDP = graph.getDataProvider( state.getSelectedNodesKey());

    //no filtering -> allow any edge to be routed
    if( savedMode == 0 ) {
      odp = new ObjectDataProvider() {
        public boolean getBool( Object o ) { return true; }
      };
    } else if( savedMode == 4 ) {
      odp = new ObjectDataProvider() {

        public boolean getBool( Object o ) {
          Edge e = (Edge)o;

          //if no dataprovider exists allow any edge
          if( selectedNodesDP == null ) return true;

          //otherwise restrict to edges with at least one
          //selected end node
          return selectedNodesDP.getBool( e.source() ) ||
                  selectedNodesDP.getBool( e.target() );
        }
      };
    }
    // With saved mode 2 no filter is installed and the existing edge provider stays registered.
    if( odp != null ) {
      state.setMode( (byte) 2 );
      graph.addDataProvider( key, odp );
    }
  }

  public void restoreDataProvider() {
    Object key;

    // With saved mode 2 and no snapshot nothing was replaced, so nothing is restored.
    if( boolProvider != null || savedMode != 2 ) {
      key = state.getEdgeKey(); //unregister the EdgeMap
      if( savedProvider != null )
        graph.addDataProvider( key, savedProvider );
      else
        graph.removeDataProvider( key );
      state.setMode( savedMode );
    }
    // Cleared so that a later call, when the saved mode was 2, leaves the graph untouched unless
    // copyEdgeBools ran again.
    boolProvider = null;
  }
}
